package main;

import org.junit.Test;

/**
 * Jobs 1 and 3 for a JAD of the "rhdx" channel (channelType 3, code table exitSprites): its splash
 * ends in the loading steps and the menu, and the network setting entry (56) opens setCm_dx.xml.
 */
public class DxChannelTest {
    @Test
    public void dxChannelReachesTheMenuAndItsNetworkSetting() throws Exception {
        Emulator.start("main.MainMidlet", "http://127.0.0.1:1", "game: rhdx-dx");
        Emulator.menu("exitSprites", 56);
        Emulator.until("the network setting", () -> Emulator.top().startsWith("cm"), 20000);
    }
}

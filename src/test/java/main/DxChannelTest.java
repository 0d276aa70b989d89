package main;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Jobs 1 and 3 for a JAD of the "rhdx" channel (channelType 3, code table rhdxMenuCodes): its splash
 * ends in the loading steps and the menu, and the network setting entry (56) opens setCm_dx.xml,
 * whose choice is saved on the phone.
 */
public class DxChannelTest {
    @Test
    public void dxChannelReachesTheMenuAndItsNetworkSetting() throws Exception {
        Emulator.start("main.MainMidlet", "http://127.0.0.1:1", "game: rhdx-dx");
        Emulator.menu("rhdxMenuCodes", 56);
        Emulator.until("the network setting", () -> Emulator.top().startsWith("cm"), 20000);

        // the choice is saved in a record store that no start has made yet
        Emulator.focus("CMWAP");
        Emulator.fire();
        Emulator.until("the saved network setting", () -> {
            String[] stores = (String[]) Emulator.call(Emulator.type("javax.microedition.rms.RecordStore").getMethod("listRecordStores"), null);
            return stores != null && Arrays.asList(stores).contains("http");
        }, 20000);
        assertArrayEquals(new byte[] { 0 }, (byte[]) Emulator.call(Emulator.type("main.GameResources").getMethod("loadRecord", String.class), null, "http"));
    }
}

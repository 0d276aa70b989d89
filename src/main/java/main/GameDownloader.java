/*
 * The "imitated download" of the channel-0 builds on CMWAP: the game's page on the channel portal
 * (the same address the "more games" key opens) is fetched over HTTP, as a download from the
 * portal would fetch it. state is 1 once such a fetch has succeeded; it is kept in the
 * "ImitateDownState" record, which the GameScreen constructor reads back, so the automatic run at
 * login (new GameDownloader(true), only while state is 0) happens once. The "imitateDown" command
 * (new GameDownloader(false)) fetches again without touching the record.
 */
package main;

import unnamed.HttpRequestThread;

public final class GameDownloader extends Thread {

    public static byte state;

    private boolean remember;

    public GameDownloader(boolean remember) {
        this.remember = remember;
        start();
    }

    public void run() {
        HttpRequestThread request = new HttpRequestThread(GameScreen.instance.buildChannelUrl(), null, GameScreen.instance.accountType);
        request.startRequest();
        try {
            request.join();
        } catch (InterruptedException e) {
            return;
        }
        if (remember && request.getStatus() == 1) {
            state = 1;
            GameResources.saveRecord(new byte[] {state}, "ImitateDownState");
        }
    }
}

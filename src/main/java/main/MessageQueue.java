/*
 * Runs network requests one at a time from a FIFO list. Each pump advances only the head request
 * by one step. Once it reports state 4, it is removed, and if it has follow-up actions, a new
 * request for the first one takes its place at the head.
 */
package main;

import java.util.Vector;

public final class MessageQueue {

    private static Vector queue = new Vector();

    public static void pump() {
        if (queue.size() > 0) {
            NetRequest request;
            NetRequest next;
            (request = (NetRequest) queue.elementAt(0)).step();
            if (request.getState() == 4) {
                if (request.nextActions.size() > 0) {
                    next = new NetRequest((Byte) request.nextActions.elementAt(0));
                    request.nextActions.removeElementAt(0);
                    // The remaining actions are handed on, so a chain runs one action per request.
                    next.nextActions = request.nextActions;
                    
                    if (next != null) {
                        queue.insertElementAt(next, 0);
                    }
                }
                queue.removeElement(request);
            }

        }
    }

    public static void enqueue(NetRequest req) {
        if (req == null) {
            return;
        }
        queue.addElement(req);
    }
}

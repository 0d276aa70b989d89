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
                if (request.bytes.size() > 0) {
                    next = new NetRequest((Byte) request.bytes.elementAt(0));
                    request.bytes.removeElementAt(0);
                    next.bytes = request.bytes;
                    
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

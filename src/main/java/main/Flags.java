package main;

public final class Flags {

    public static boolean debugMode = false;
    public static boolean netEnabled = false;
    public static boolean sendPending = false;
    public static boolean visible;
}

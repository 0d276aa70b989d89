/*
 * Global switches for the program; touchLayout makes the chat box half-width and centred.
 */
package main;

public final class Flags {

    public static boolean touchLayout = false;
    public static boolean cacheFrames = false;
    public static boolean cacheMapImages = false;
    public static boolean visible;
}

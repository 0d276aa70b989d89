/*
 * How fast the state-3 loading bar creeps while the map data is still on its way: drawLoadingBar
 * adds 5 per frame when fast is set and 1 otherwise (it stops at 80 until the data arrives).
 */
package main;

public final class LoadState {

    public static boolean fast;
}

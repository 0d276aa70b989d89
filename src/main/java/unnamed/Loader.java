package unnamed;

/**
 * A map kept for reuse (TileMap.savedMaps): its name, background colour and the map data as
 * received, which TileMap.loadMap reads again when the server names a map that is kept.
 */
public final class Loader {
    public String name;
    public int backgroundColor;
    public byte[] mapData;
}

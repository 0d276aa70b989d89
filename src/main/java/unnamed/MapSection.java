/*
 * Holds one 60 by 60 block of tile ids and flags, plus entity bytes.
 */
package unnamed;

final class MapSection {
    public short[][] tileFlags = new short[60][60];
    public byte[][] tileInfo = new byte[60][60];
    public byte[] entityData = null;
    public int chunkIndex;

    MapSection(Puzzle puzzle) {
    }
}

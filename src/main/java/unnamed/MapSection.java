package unnamed;

final class MapSection {
    public short[][] tileId = new short[60][60];
    public byte[][] tile = new byte[60][60];
    public byte[] trueVal = null;
    public int count;

    MapSection(Puzzle puzzle) {
    }
}

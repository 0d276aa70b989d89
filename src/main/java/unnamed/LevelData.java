/*
 * Holds one level's grid layout and marker points, and turns compressed frames into tile data on
 * the shared TileMap board. loadLayout reads the grid and chunk sizes, gives each point its chunk
 * index, then either initializes the puzzle or copies chunk-local positions into TileMap. Because
 * of that, points and pointChunks must already be allocated with equal lengths before it runs.
 * applyFrame decompresses a frame, splits it into an interleaved cell layer and an optional record
 * layer, copies one page of ids and flags into TileMap at the puzzle's slot for currentPage, then
 * loads tile images. The other methods convert between isometric screen and tile coordinates and
 * classify cells by position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import main.Decompressor;

public final class LevelData {
    String name = "";
    /**
     * Static, so one value is shared by every LevelData; the level-start message writes it.
     */
    public static String tileset = "";
    String background;
    int startX;
    int startY;
    byte direction;
    int[][] points;
    String[] labels;
    boolean[] visited;
    byte[] pointChunks;
    /**
     * Screen x of the grid's apex, used by all four coordinate conversions; loadLayout recomputes
     * it.
     */
    private int isoOriginX = 0;
    public int rowCount;
    public int columnCount;
    public int tileWidth;
    public int tileHeight;
    public int heightStep;
    public int chunkWidth;
    public int chunkHeight;
    short currentPage;
    byte chunksAcross;
    byte chunksDown;

    /**
     * Reads seven big-endian ints in a fixed order, then derives the chunk counts by integer
     * division. If chunkWidth or chunkHeight is zero, the division throws. The catch below then
     * prints the error, leaving later fields and pointChunks unset.
     */
    public final void loadLayout(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            this.rowCount = dataStream.readInt();
            this.columnCount = dataStream.readInt();
            this.tileWidth = dataStream.readInt();
            this.tileHeight = dataStream.readInt();
            this.heightStep = dataStream.readInt();
            this.chunkWidth = dataStream.readInt();
            this.chunkHeight = dataStream.readInt();
            // Rows are split by chunkWidth and columns by chunkHeight; e.g. rowCount 120 and
            // chunkWidth 60 give 2. The byte cast wraps counts above 127.
            this.chunksAcross = (byte)(this.rowCount / this.chunkWidth);
            this.chunksDown = (byte)(this.columnCount / this.chunkHeight);
            // Multiplication binds tighter than the shift, so this is half the product; e.g.
            // tileWidth 32 and columnCount 10 give 160.
            this.isoOriginX = this.tileWidth * this.columnCount >> 1;
            dataStream.close();
            byteStream.close();

            // Points are cut to short before mapping, so pointChunks must be exactly as long as
            // points, or indexing throws.
            int count = pointChunks.length;
            for (int idx = 0; idx < count; idx++) {
                pointChunks[idx] = (byte)chunkIndex((short)points[idx][0], (short)points[idx][1]);
            }

            // In render mode 2, markers become chunk-local positions; any other mode hands control
            // to the puzzle instead.
            if (TileMap.renderMode != 2) {
                TileMap.puzzle.initialize();
                return;
            }
            this.mapPoints();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reduces each point modulo the chunk size; e.g. (130, 75) with 60 by 60 chunks gives (10,
     * 15). Labels come from TileMap.levelData as the same array reference, not a copy.
     */
    private void mapPoints() {
        int i = 0;
        TileMap.objectPositions = new int[points.length][2];
        TileMap.objectLabels = TileMap.levelData.labels;

        while (i < points.length) {
            TileMap.objectPositions[i][0] = (short)(points[i][0] % this.chunkWidth);
            TileMap.objectPositions[i][1] = (short)(points[i][1] % this.chunkHeight);
            i++;
        }
    }

    /**
     * Only IOException is caught below; index errors from a short layer propagate to the caller.
     */
    public final void applyFrame(byte[] data) {
        try {
            byte[][] layers = decodeLayers(new Decompressor().decompress(data));
            // The level-start message sets enabled, so the first frame after it fills the board's
            // info with 32. It also marks hasMoved so entities are rebuilt further down, and
            // clears enabled so this happens once.
            if (TileMap.puzzle.enabled) {
                Puzzle puzzle = TileMap.puzzle;

                int row;
                for (row = 0; row < puzzle.boardWidth; row++) {
                    for (int col = 0; col < puzzle.boardHeight; col++) {
                        TileMap.tileInfo[row][col] = 32;
                    }
                }

                TileMap.puzzle.hasMoved = true;
                TileMap.puzzle.enabled = false;
            }

            Puzzle puzzle;
            byte slot;
            // A negative slot means currentPage has no place on the board, and the frame is then
            // ignored. Slots form a grid three pages wide: slot 4 lands in block row 1, block
            // column 1, so rows start at cellWidth and columns at cellHeight.
            if ((slot = (puzzle = TileMap.puzzle).indexOf(this.currentPage)) >= 0) {
                // Layer 0 stores three bytes per cell, so ids are read from offset 0 and flags
                // from offset 2.
                short[][] ids = decodeTile(layers[0], Puzzle.cellWidth, Puzzle.cellHeight, 0);
                byte[][] flags = decodeFlag(layers[0], Puzzle.cellWidth, Puzzle.cellHeight, 2);

                int row;
                for (row = 0; row < Puzzle.cellWidth; row++) {
                    // Each copy moves 60 entries per row into the page's rectangle of the shared
                    // arrays.
                    System.arraycopy(ids[row], 0, TileMap.tileFlags[slot / 3 * Puzzle.cellWidth + row], slot % 3 * Puzzle.cellHeight, 60);
                    System.arraycopy(flags[row], 0, TileMap.tileInfo[slot / 3 * Puzzle.cellWidth + row], slot % 3 * Puzzle.cellHeight, 60);
                }

                // layers[1] is null in the legacy format.
                Puzzle.addRecords(slot, layers[1]);
                // The image pak is loaded on demand, before any loadTileImages call below.
                if (StringUtil.pakData == null) {
                    StringUtil.loadPak("png");
                }

                short tileId;
                short imageId;
                int recordsLength;
                // With moves recorded, or filledCount other than exactly 1, images are loaded for
                // chunk tiles that notContains reports against puzzle.tileIds. Each 6-byte record
                // also gets its image loaded. A filledCount of 1 instead clears the tiles and the
                // pak.
                if (puzzle.recordedMoves.size() > 0) {
                    for (row = 0; row < TileMap.levelData.chunkWidth; row++) {
                        for (int col = 0; col < TileMap.levelData.chunkHeight; col++) {
                            if (Puzzle.notContains(tileId = (short)TileMap.getTileIdFrom(row, col, ids), puzzle.tileIds)) {
                                TileMap.loadTileImages(tileId);
                            }
                        }
                    }

                    if (layers[1] != null) {
                        recordsLength = layers[1].length;

                        for (row = 0; row < recordsLength; row += 6) {
                            // Bytes 4 and 5 of each record form a big-endian image id; e.g. 0x01,
                            // 0x2C gives 300.
                            TileMap.loadTileImages(imageId = (short)((layers[1][row + 4] & 255) << 8 | layers[1][row + 5] & 255));
                        }
                    }
                } else if (puzzle.filledCount - 1 == 0) {
                    puzzle.clearTiles();
                    StringUtil.clearPak();
                } else {
                    for (row = 0; row < TileMap.levelData.chunkWidth; row++) {
                        for (int col = 0; col < TileMap.levelData.chunkHeight; col++) {
                            if (Puzzle.notContains(tileId = (short)TileMap.getTileIdFrom(row, col, ids), puzzle.tileIds)) {
                                TileMap.loadTileImages(tileId);
                            }
                        }
                    }

                    if (layers[1] != null) {
                        recordsLength = layers[1].length;

                        for (row = 0; row < recordsLength; row += 6) {
                            TileMap.loadTileImages(imageId = (short)((layers[1][row + 4] & 255) << 8 | layers[1][row + 5] & 255));
                        }
                    }
                }

                // After a move, the entity list is rebuilt holding only the action bar, which is
                // snapped back to its tiles.
                if (puzzle.hasMoved) {
                    EntityManager.clearAll();
                    EntityManager.addEntity(ActionBar.getInstance());
                    ActionBar.getInstance().snapTilesToPosition();
                    puzzle.hasMoved = false;
                }

                // Counts down once per applied frame and stops tracking at zero or below.
                if (puzzle.trackRemaining) {
                    puzzle.filledCount--;
                    if (puzzle.filledCount <= 0) {
                        puzzle.trackRemaining = false;
                    }
                }

                // Byte 1 of the oldest recorded move is a frame countdown; once it reaches zero,
                // the move is dropped and finished is set.
                if (puzzle.recordedMoves.size() > 0) {
                    byte[] entry = (byte[])puzzle.recordedMoves.elementAt(0);
                    entry[1] = (byte)(entry[1] - 1);
                    if (entry[1] <= 0) {
                        puzzle.recordedMoves.removeElementAt(0);
                        puzzle.finished = true;
                    }
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Each cell takes 3 bytes: a big-endian tile id followed by a flag byte.
    private static short[][] decodeTile(byte[] data, int rows, int cols, int offset) {
        short[][] ids = new short[rows][cols];
        int pos = offset;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Big-endian id from the first two bytes; the stride of 3 skips the flag byte.
                // data needs at least offset plus rows*cols*3 bytes.
                ids[row][col] = (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
                pos += 3;
            }
        }
        return ids;
    }

    /**
     * Same stride of 3 as decodeTile; offset 2 picks each cell's third byte.
     */
    private static byte[][] decodeFlag(byte[] data, int rows, int cols, int offset) {
        byte[][] flags = new byte[rows][cols];
        int pos = offset;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                flags[row][col] = data[pos];
                pos += 3;
            }
        }
        return flags;
    }

    /**
     * Numbers chunks column-major: x chunk times chunksDown plus y chunk. With 60 by 60 chunks and
     * chunksDown 2, point (130, 75) gives 2*2+1 = 5.
     */
    public final short chunkIndex(short x, short y) {
        return (short)(x / this.chunkWidth * this.chunksDown + y / this.chunkHeight);
    }

    /**
     * Layout: a UTF string for the legacy flag, one extra byte unless legacy, then width, height
     * and three unused ints. After that come width*height*3 cell bytes, then, unless legacy, a
     * skipped short and the records. Size is computed as a long so huge dimensions can't wrap
     * before the check; 60 by 60 needs 10800 bytes.
     */
    private static byte[][] decodeLayers(byte[] data) throws IOException {
        byte[][] layers = new byte[2][];

        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            TileMap.setLegacyFlag(input.readUTF());
            if (!TileMap.legacyFormat) {
                input.readByte();
            }

            int width = input.readInt();
            int height = input.readInt();
            input.readInt();
            input.readInt();
            input.readInt();
            long size = (long) width * height * 3;
            if (width < 0 || height < 0 || size > input.available()) {
                throw new IOException("Invalid layer size: " + width + "x" + height);
            }
            layers[0] = new byte[(int) size];
            int count = layers[0].length;

            int idx;
            for (idx = 0; idx < count; idx++) {
                layers[0][idx] = input.readByte();
            }

            if (!TileMap.legacyFormat) {
                layers[1] = null;
                input.readShort();
                // On an in-memory stream, available() is the exact remaining count, so the record
                // layer takes every byte left.
                layers[1] = new byte[input.available()];
                input.read(layers[1]);
            } else {
                layers[1] = null;
            }
        } catch (Exception ex) {
            // Every failure, including a bad size, reaches the caller as an IOException carrying
            // the original text.
            throw new IOException(ex.toString());
        }

        return layers;
    }

    /**
     * Inverts tileToScreenX/Y. With tileWidth 32, tileHeight 16 and origin 160, screen (192, 40)
     * gives dx = 32 and 32*16/32 = 16, so (40+16)/16 = 3. Integer division truncates toward zero.
     */
    public final short screenToTileX(int screenX, int screenY) {
        return (short)((screenY + (screenX - this.isoOriginX) * this.tileHeight / this.tileWidth) / this.tileHeight);
    }

    public final short screenToTileY(int screenX, int screenY) {
        // Same example: (40-16)/16 = 1, recovering tile (3, 1).
        return (short)((screenY - (screenX - this.isoOriginX) * this.tileHeight / this.tileWidth) / this.tileHeight);
    }

    public final int tileToScreenX(int tileX, int tileY) {
        // Tile (3, 1) maps to (32*2 >> 1) + 160 = 192.
        return (this.tileWidth * (tileX - tileY) >> 1) + this.isoOriginX;
    }

    public final int tileToScreenY(int tileX, int tileY) {
        // Adds half a tile height, so tile (3, 1) maps to (16*4 >> 1) + 8 = 40.
        return (this.tileHeight * (tileX + tileY) >> 1) + (this.tileHeight >> 1);
    }

    /**
     * Returns 3 times a row class plus a column class, where each class is 0 for first, 1 for
     * middle and 2 for last. Corners give 0, 2, 6 and 8, and the interior gives 4. Corner tests
     * come first so corners never match the edge tests. In a 4 by 5 grid, cell (3, 0) has index 15
     * = 3*5 and gives 6.
     */
    public final byte edgeType(int x, int y) {
        byte edge;
        int index;
        if ((index = x * this.columnCount + y) == 0) {
            edge = 0;
        } else if (index == TileMap.levelData.columnCount - 1) {
            edge = 2;
        } else if (index == (TileMap.levelData.rowCount - 1) * TileMap.levelData.columnCount) {
            edge = 6;
        } else if (index == TileMap.levelData.rowCount * TileMap.levelData.columnCount - 1) {
            edge = 8;
        } else if (index > 0 && index < TileMap.levelData.columnCount - 1) {
            edge = 1;
        } else if ((index + 1) % TileMap.levelData.columnCount == 0) {
            edge = 5;
        } else if (index < TileMap.levelData.rowCount * TileMap.levelData.columnCount - 1 && index > (TileMap.levelData.rowCount - 1) * TileMap.levelData.columnCount) {
            edge = 7;
        } else {
            if (index % TileMap.levelData.columnCount == 0) {
                edge = 3;
            } else {
                edge = 4;
            }
        }

        return edge;
    }

    public final byte chunkIndexOf(int x, int y) {
        int index;
        // Recovers row and column from the flattened index, then numbers chunks as chunkIndex
        // does; for y below columnCount the two agree.
        return (byte)((index = x * this.columnCount + y) / this.columnCount / this.chunkWidth * this.chunksDown + index % this.columnCount / this.chunkHeight);
    }
}

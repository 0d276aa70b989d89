/*
 * Keeps a 3x3 window of map chunks around the player's chunk as one board in TileMap's tile arrays
 * and entity records, and slides that window when the player's tile nears a board edge. initialize
 * must run first: it sizes the board from the level's chunk size, moves the player into the centre
 * cell, fills cells through updateNeighbors and builds the per-direction world shifts. Each step
 * call moves chunk tiles and entity records across the board, caches chunks it drops in
 * recentTiles, shifts entity world positions, then refills the incoming cells from that cache or
 * sends a packet for chunks not cached. The flags loaded, loadFailed, complete and finished gate a
 * later step call that releases tile images the board no longer uses.
 */
package unnamed;

import java.util.Vector;
import main.GameScreen;

public final class Puzzle
{

    /*方块宽高,以游戏地图为准*/
    public static int cellWidth, cellHeight;
    /*保存9个格子的索引值,没有方块则为-1*/
    public short[] cells;
    /**
     * Three-cell lines of the board, where cell i sits at row i/3 and column i%3: entries 0 to 2
     * are columns and 3 to 5 are rows. A straight move walks three consecutive entries g, g+step,
     * g+2*step taken from moveTable, overwriting g+2*step with g+step and then g+step with g.
     */
    private byte[][] triples = {
        {0, 3, 6},
        {1, 4, 7},
        {2, 5, 8},
        {0, 1, 2},
        {3, 4, 5},
        {6, 7, 8}
    };
    /**
     * Four-cell squares for corner moves, copied position by position from quads[g] onto
     * quads[g+step]; for direction 0, quads[0] {0,3,4,1} lands on quads[1] {4,7,8,5}, so old cell
     * 0 becomes the centre.
     */
    private byte[][] quads = {
        {0, 3, 4, 1},
        {4, 7, 8, 5},
        {2, 1, 4, 5},
        {4, 3, 6, 7}
    };
    /**
     * Five cells emptied after a corner move, indexed by moveTable's first group; after direction
     * 0 the new centre is old cell 0 and rings[0] clears the L-shaped side 2, 1, 0, 3, 6.
     */
    private byte[][] rings = {
        {2, 1, 0, 3, 6},
        {6, 7, 8, 5, 2},
        {8, 5, 2, 1, 0},
        {0, 3, 6, 7, 8}
    };
    //移动方向,移动方式
    private byte[][] moveTable = {
        {0,  1},
        {3,  1},
        {2,  1},
        {0,  1},
        {0,  0},
        {2, -1},
        {3, -1},
        {5, -1},
        {1, -1}
    };
    /*每个方格所能移动到的方向*/
    private byte[][] offsets = {
        {-1, -1},
        {-1,  0},
        {-1,  1},
        { 0, -1},
        {},
        { 0,  1},
        { 1, -1},
        { 1,  0},
        { 1,  1}
    };
    //每个方格的相邻方格，包括自己
    public byte[][] neighbors = {
        { 0, 1, 3, 2, 6},
        { 1, 0, 2},
        { 2, 1, 5, 0, 8},
        { 3, 0, 6},
        {},
        { 5, 2, 8},
        { 6, 3, 7, 0, 8},
        { 7, 6, 8},
        { 8, 5, 7, 2, 6}
    };
    //相邻方格的相对距离,同一关卡中每个方块的长宽是相同的
    private short[][] shifts;
    /**
     * Move records {direction, number of chunks requested} kept only for moves that needed chunk
     * data; while it is non-empty step starts no new move, and inside this class only initialize
     * empties it.
     */
    Vector recordedMoves;
    /**
     * 判定边框
     * 边界宽度为:宽度/2
     */
    private short edgeMargin = 30;
    /**
     * 从地图上重新取得宽高
     */
    public short boardWidth, boardHeight;
    /**
     * 保存当前的方格索引
     */
    public short currentIndex;
    /**
     * 保存移动前的方格索引
     */
    private short[] savedCells;
    public boolean hasMoved;
    public boolean enabled = true;
    /**
     * Cache of chunks dropped from the board, oldest first and held to nine entries by step:
     * captures are appended, the first entry is evicted when full, and a chunk restored from it is
     * moved to the end.
     */
    public Vector recentTiles;
    /**
     * 在整个移动过程中,记录的临时状态图片
     */
    public short[] tileIds = null;
    /**
     * Set when an incoming chunk was not in recentTiles; together with finished it decides when
     * step runs its image cleanup.
     */
    public boolean loadFailed;
    /**
     * Set when at least one incoming chunk was restored from recentTiles; together with complete
     * it decides when step runs its image cleanup.
     */
    public boolean loaded;
    /**
     * While true, every updateNeighbors call adds the number of non-empty cells to filledCount, so
     * the count keeps growing across moves.
     */
    public boolean trackRemaining = true;
    /**
     * Not set anywhere in this class; step only reads it next to loadFailed and clears it after
     * cleanup.
     */
    public boolean finished;
    /**
     * Set once pendingCount drops to zero while cached chunks are restored.
     */
    public boolean complete;
    public int filledCount;
    /**
     * Cached incoming chunks still to restore; step adds all of a move's cached chunks in a first
     * pass, decrements per restore, and resets it to 0 only during cleanup.
     */
    public int pendingCount;

    /**
     * Allocates the nine-cell arrays and both vectors; board sizes, edgeMargin and shifts keep
     * their defaults until initialize runs.
     */
    public Puzzle()
    {
        cells = new short[9];
        savedCells = new short[9];
        recordedMoves = new Vector();
        recentTiles = new Vector();
    }

    /**
     * Must run before step, because it sets the static cell size, board size, edgeMargin and
     * shifts that step reads. The board is three cells each way, so a 20 by 16 chunk gives TileMap
     * arrays of 60 by 48.
     */
    public final void initialize()
    {
        cellWidth = TileMap.levelData.chunkWidth;
        cellHeight = TileMap.levelData.chunkHeight;
        // Both vectors start empty for the new board, so no cached chunk or waiting move carries
        // over.
        recordedMoves.removeAllElements();
        recentTiles.removeAllElements();
        edgeMargin = ((short) (cellWidth >> 1));
        boardWidth = (short) (cellWidth * 3);
        boardHeight = (short) (cellHeight * 3);
        TileMap.mapWidth = boardWidth;
        TileMap.mapHeight = boardHeight;
        TileMap.tileWidth = TileMap.levelData.tileWidth;
        TileMap.tileHeight = TileMap.levelData.tileHeight;
        TileMap.heightStep = TileMap.levelData.heightStep;
        // Example: tileWidth 32 and boardHeight 48 give originX 768.
        TileMap.originX = TileMap.tileWidth * boardHeight >> 1;
        TileMap.tileFlags = new short[boardWidth][boardHeight];
        TileMap.tileLayer = new byte[boardWidth][boardHeight];
        TileMap.tileInfo = new byte[boardWidth][boardHeight];
        // No entity records are on the board yet; addRecords allocates the array the first time it
        // receives data.
        TileMap.entityData = null;
        // One row per level point, filled by updateNeighbors with board coordinates or -1.
        TileMap.objectPositions = new int[TileMap.levelData.points.length][2];
        TileMap.objectLabels = TileMap.levelData.labels;
//修改主角图像坐标
        ActionBar.getInstance().mapTileX = TileMap.levelData.screenToTileY(ActionBar.getInstance().mapX, ActionBar.getInstance().mapY);
        ActionBar.getInstance().mapTileY = TileMap.levelData.screenToTileX(ActionBar.getInstance().mapX, ActionBar.getInstance().mapY);
        /**
         *修改世界坐标
         *主角新图片绘制位置减去原图片绘制位置.
         */
        int originX = TileMap.levelData.tileToScreenX(ActionBar.getInstance().mapTileY, ActionBar.getInstance().mapTileX);
        int originY = TileMap.levelData.tileToScreenY(ActionBar.getInstance().mapTileY, ActionBar.getInstance().mapTileX);
        // Reducing the player's tile modulo the cell size and adding one cell places it in the
        // centre cell: with cellWidth 20 and mapTileY 47 the board coordinate is 7 + 20 = 27. The
        // screen-space difference from the original position is then added to mapX and mapY to
        // give worldX and worldY.
        int newX = TileMap.screenYFor(ActionBar.getInstance().mapTileY % cellWidth + cellWidth, ActionBar.getInstance().mapTileX % cellHeight + cellHeight);
        int newY = TileMap.screenXFor(ActionBar.getInstance().mapTileY % cellWidth + cellWidth, ActionBar.getInstance().mapTileX % cellHeight + cellHeight);
        ActionBar.getInstance().worldX = ActionBar.getInstance().mapX + newY - originX;
        ActionBar.getInstance().worldY = ActionBar.getInstance().mapY + newX - originY;
//修改当前格子索引值
        cells[4] = TileMap.levelData.screenToTileX(ActionBar.getInstance().mapTileY, ActionBar.getInstance().mapTileX);
        updateNeighbors();
//修改世界坐标偏移
        int deltaX = cellWidth * TileMap.levelData.tileWidth;
        int deltaY = cellHeight * TileMap.levelData.tileHeight;
        // Indexed by move direction, each pair is added to entity world positions so they follow
        // the ground when board content shifts by one cell; corner directions move a full delta
        // along one axis, straight ones half of each, and direction 4 nothing.
        shifts = new short[][]{
            {0, (short) deltaY},
            {(short) (deltaX >> 1), (short) (deltaY >> 1)},
            {(short) deltaX, 0},
            {(short) -(deltaX >> 1), (short) (deltaY >> 1)},
            {0, 0},
            {(short) (deltaX >> 1), (short) -(deltaY >> 1)},
            {(short) -deltaX, 0},
            {(short) -(deltaX >> 1), (short) -(deltaY >> 1)},
            {0, (short) -deltaY}
        };
    }

    /**
     * Each call first releases unused tile images if the previous move's loading has settled,
     * then, if no move is waiting in recordedMoves, compares the player's board tile with
     * edgeMargin and performs at most one board move.
     */
    public final void step()
    {
        short x = ActionBar.getInstance().tileX;
        short y = ActionBar.getInstance().tileY;
        // The flags needed depend on how the last move loaded chunks: cached and requested chunks
        // need complete and finished, cached only needs complete, requested only needs finished.
        if (loaded && loadFailed)
        {
            if (complete && finished)
            {
                // clearTiles resets seenTiles and calls loadTileImages for every id still on the
                // board or in entity records; any loaded image slot whose index is missing from
                // the resulting keep list is then set to null.
                clearTiles();
                short[] keepFlags = TileMap.removeEmpty(TileMap.seenTiles);
                for (int index = 0; index < TileMap.tileImages.length; index++)
                {
                    if (TileMap.tileImages[index] != null && !TileMap.containsShort(keepFlags, index))
                    {
                        TileMap.tileImages[index] = null;
                    }
                }
                // Afterwards the pak data is cleared, counters and flags reset, and tileIds
                // dropped so the next move collects a fresh set.
                StringUtil.clearPak();
                pendingCount = 0;
                complete = false;
                finished = false;
                loaded = false;
                loadFailed = false;
                tileIds = null;
            }
        }
        else if (loaded)
        {
            if (complete)
            {
                // Same release as above, for a move that only restored cached chunks.
                clearTiles();
                short[] keepFlags = TileMap.removeEmpty(TileMap.seenTiles);
                for (int index = 0; index < TileMap.tileImages.length; index++)
                {
                    if (TileMap.tileImages[index] != null && !TileMap.containsShort(keepFlags, index))
                    {
                        TileMap.tileImages[index] = null;
                    }
                }
                StringUtil.clearPak();
                pendingCount = 0;
                complete = false;
                loaded = false;
                tileIds = null;
            }
        }
        else if (loadFailed && finished)
        {
            // Same release as above, for a move that only requested chunks.
            clearTiles();
            short[] keepFlags = TileMap.removeEmpty(TileMap.seenTiles);
            for (int index = 0; index < TileMap.tileImages.length; index++)
            {
                if (TileMap.tileImages[index] != null && !TileMap.containsShort(keepFlags, index))
                {
                    TileMap.tileImages[index] = null;
                }
            }
            StringUtil.clearPak();
            finished = false;
            loadFailed = false;
            tileIds = null;
        }
        int pendingMove = 0;
        boolean nearLeft = false;
        boolean nearTop = false;
        boolean nearRight = false;
        boolean nearBottom = false;
        // Edges are checked only while recordedMoves is empty, so the board cannot shift again
        // while a recorded move remains.
        if (recordedMoves.size() <= 0)
        {
            // x is compared with the first board dimension and y with the second; every edge
            // within edgeMargin adds one to pendingMove, so one edge means a straight move and two
            // a corner move.
            if (x < edgeMargin)
            {
                nearLeft = true;
                pendingMove = 1;
            }
            if (y < edgeMargin)
            {
                nearTop = true;
                pendingMove++;
            }
            if (x > boardWidth - edgeMargin)
            {
                nearRight = true;
                pendingMove++;
            }
            if (y > boardHeight - edgeMargin)
            {
                nearBottom = true;
                pendingMove++;
            }
            if (pendingMove > 0)
            {
                // moveRecord[0] is the direction, used as an index into offsets, moveTable,
                // neighbors and shifts; moveRecord[1] first holds the incoming cell count (3 or 5,
                // the lengths of the matching neighbors rows) and is later replaced by the number
                // of chunks requested.
                byte[] moveRecord = new byte[2];
                //上下左右
                if (pendingMove == 1)
                {
                    // nearLeft gives 1 and nearRight 7, offsets that change the first coordinate
                    // by -1 and +1; nearTop gives 3 and nearBottom 5, which change the second.
                    if (nearLeft)
                    {
                        moveRecord[0] = 1;
                    }
                    else if (nearRight)
                    {
                        moveRecord[0] = 7;
                    }
                    else if (nearBottom)
                    {
                        moveRecord[0] = 5;
                    }
                    else if (nearTop)
                    {
                        moveRecord[0] = 3;
                    }
                    moveRecord[1] = 3;
                }
                //四角
                else if (pendingMove == 2)
                {
                    // A corner combines both offsets, e.g. nearTop with nearLeft gives 0, offset
                    // {-1,-1}.
                    if (nearBottom && nearLeft)
                    {
                        moveRecord[0] = 2;
                    }
                    else if (nearBottom && nearRight)
                    {
                        moveRecord[0] = 8;
                    }
                    else if (nearTop && nearLeft)
                    {
                        moveRecord[0] = 0;
                    }
                    else if (nearTop && nearRight)
                    {
                        moveRecord[0] = 6;
                    }
                    moveRecord[1] = 5;
                }

                /*成功移动,记录新的格子索引*/
                System.arraycopy(cells, 0, savedCells, 0, savedCells.length);
                // Chunk indices are first*chunksDown + second, so with chunksDown 10 a centre of
                // 23 becomes 12 for direction 0 and 24 for direction 5.
                cells[4] += offsets[moveRecord[0]][0] * TileMap.levelData.chunksDown + offsets[moveRecord[0]][1];
                updateNeighbors();

                /*格子移动*/
                if (moveRecord[0] % 2 != 0)
                {
                    // For direction 1, firstGroup 3 and step 1 pick rows {0,1,2}, {3,4,5},
                    // {6,7,8}, and content moves from each row to the next.
                    byte firstGroup = moveTable[moveRecord[0]][0];
                    byte groupStep = moveTable[moveRecord[0]][1];
                    //保存行动前的地图对象
                    for (byte index = 0; index < 3; index++)
                    {
                        // Only line g+2*step loses its content, so its non-empty chunks are
                        // captured unless a chunk with the same index is already cached.
                        if (savedCells[triples[firstGroup + groupStep + groupStep][index]] >= 0)
                        {
                            boolean uncached = true;
                            int cachedIndex = 0;
                            while (cachedIndex < recentTiles.size())
                            {
                                MapSection tile;
                                if ((tile = (MapSection) recentTiles.elementAt(cachedIndex)).chunkIndex == savedCells[triples[firstGroup + groupStep + groupStep][index]])
                                {
                                    uncached = false;
                                    break;
                                }
                                cachedIndex++;
                            }
                            //记录最近出现的图片
                            if (uncached)
                            {
                                // A full cache evicts its oldest entry before the capture is
                                // appended.
                                if (recentTiles.size() >= 9)
                                {
                                    recentTiles.removeElementAt(0);
                                }
                                MapSection tile = captureTile(savedCells[triples[firstGroup + groupStep + groupStep][index]], triples[firstGroup + groupStep + groupStep][index]);
                                recentTiles.addElement(tile);
                            }

                        }
                    }
                    // Line g+step is copied onto g+2*step before g overwrites g+step, so no line
                    // is overwritten before it has been copied; records of the overwritten cell
                    // are removed before the source cell's records are moved in.
                    for (byte index = 0; index < 3; index++)
                    {
                        //第一次,复制2逻辑坐标方格的显示数据到1逻辑坐标方格
                        for (int toRow = triples[firstGroup + groupStep + groupStep][index] / 3 * cellWidth,
                                fromRow = triples[firstGroup + groupStep][index] / 3 * cellWidth,
                                fromRowEnd = fromRow + cellWidth,
                                toColumn = triples[firstGroup + groupStep + groupStep][index] % 3 * cellHeight,
                                fromColumn = triples[firstGroup + groupStep][index] % 3 * cellHeight; fromRow < fromRowEnd; fromRow += 1, toRow += 1)
                        {
                            // Each board row of a cell copies cellHeight entries starting at
                            // column (cell%3)*cellHeight.
                            System.arraycopy(TileMap.tileFlags[fromRow], fromColumn, TileMap.tileFlags[toRow], toColumn, cellHeight);
                            System.arraycopy(TileMap.tileInfo[fromRow], fromColumn, TileMap.tileInfo[toRow], toColumn, cellHeight);
                        }
                        //清空地图对象数据
                        if (savedCells[triples[firstGroup + groupStep + groupStep][index]] >= 0)
                        {
                            removeRecords(triples[firstGroup + groupStep + groupStep][index]);
                        }
                        shiftRecords(triples[firstGroup + groupStep][index], triples[firstGroup + groupStep + groupStep][index]);
                    }
                    for (byte index = 0; index < 3; index++)
                    {
                        //第二次,复制原逻辑坐标方格的显示数据到2逻辑坐标方格
                        for (int toRow = triples[firstGroup + groupStep][index] / 3 * cellWidth,
                                fromRow = triples[firstGroup][index] / 3 * cellWidth,
                                fromRowEnd = fromRow + cellWidth,
                                toColumn = triples[firstGroup + groupStep][index] % 3 * cellHeight,
                                fromColumn = triples[firstGroup][index] % 3 * cellHeight; fromRow < fromRowEnd; fromRow += 1, toRow += 1)
                        {
                            System.arraycopy(TileMap.tileFlags[fromRow], fromColumn, TileMap.tileFlags[toRow], toColumn, cellHeight);
                            System.arraycopy(TileMap.tileInfo[fromRow], fromColumn, TileMap.tileInfo[toRow], toColumn, cellHeight);
                        }
                        // Records of line g+step were already moved on in the previous pass, so no
                        // removal is needed before these arrive.
                        shiftRecords(triples[firstGroup][index], triples[firstGroup + groupStep][index]);
                    }
                    // Line g now lives one line further on, so its tiles are reset to flags 0,
                    // layer 0 and info 32, the same values used for every cleared cell here.
                    for (byte index = 0; index < 3; index++)
                    {
                        //第三次,设置原逻辑坐标方格的显示数据为0
                        for (int row = triples[firstGroup][index] / 3 * cellWidth,
                                rowEnd = row + cellWidth,
                                columnStart = triples[firstGroup][index] % 3 * cellHeight,
                                columnEnd = columnStart + cellHeight; row < rowEnd; row += 1)
                        {
                            for (int column = columnStart; column < columnEnd; column++)
                            {
                                TileMap.tileFlags[row][column] = 0;
                                TileMap.tileLayer[row][column] = 0;
                                TileMap.tileInfo[row][column] = 32;
                            }
                        }
                    }
                }
                else
                {
                    // For direction 8, firstGroup 1 and step -1 move cells 4, 7, 8, 5 onto 0, 3,
                    // 4, 1.
                    byte firstGroup = moveTable[moveRecord[0]][0];
                    byte groupStep = moveTable[moveRecord[0]][1];
                    //保存行动前的地图对象
                    for (byte index = 0; index < 4; index++)
                    {
                        if (savedCells[quads[firstGroup + groupStep][index]] >= 0)
                        {
                            boolean uncached = true;
                            int cachedIndex = 0;
                            while (cachedIndex < recentTiles.size())
                            {
                                MapSection tile;
                                if ((tile = (MapSection) recentTiles.elementAt(cachedIndex)).chunkIndex == savedCells[quads[firstGroup + groupStep][index]])
                                {
                                    uncached = false;
                                    break;
                                }
                                cachedIndex++;
                            }
                            //记录最近出现的图片
                            if (uncached)
                            {
                                if (recentTiles.size() >= 9)
                                {
                                    recentTiles.removeElementAt(0);
                                }
                                MapSection tile = captureTile(savedCells[quads[firstGroup + groupStep][index]], quads[firstGroup + groupStep][index]);
                                recentTiles.addElement(tile);
                            }
                        }
                    }
                    for (byte step = 0; step < 4; step++)
                    {
                        //第一次,复制2逻辑坐标方格的显示数据到1逻辑坐标方格
                        // towards cells 0 and 2 the centre cell is copied on (to 8 or 6) before it is overwritten, so those go last to first
                        byte index = (byte) (groupStep > 0 ? 3 - step : step);
                        for (int toRow = quads[firstGroup + groupStep][index] / 3 * cellWidth,
                                fromRow = quads[firstGroup][index] / 3 * cellWidth,
                                fromRowEnd = fromRow + cellWidth,
                                toColumn = quads[firstGroup + groupStep][index] % 3 * cellHeight,
                                fromColumn = quads[firstGroup][index] % 3 * cellHeight; fromRow < fromRowEnd; fromRow += 1, toRow += 1)
                        {
                            System.arraycopy(TileMap.tileFlags[fromRow], fromColumn, TileMap.tileFlags[toRow], toColumn, cellHeight);
                            System.arraycopy(TileMap.tileInfo[fromRow], fromColumn, TileMap.tileInfo[toRow], toColumn, cellHeight);
                        }
                        //清空地图对象数据
                        if (savedCells[quads[firstGroup + groupStep][index]] >= 0)
                        {
                            removeRecords(quads[firstGroup + groupStep][index]);
                        }
                        // Records lying in the source cell are moved by editing their board
                        // coordinates; a diagonal step differs in cell index by 4 when both
                        // coordinates change the same way and by 2 when they change in opposite
                        // ways.
                        for (int recordOffset = 0; TileMap.entityData != null && recordOffset < TileMap.entityData.length; recordOffset += 6)
                        {
                            // A record's cell is (byte0/cellWidth)*3 + byte1/cellHeight, with both
                            // bytes read unsigned.
                            if ((TileMap.entityData[recordOffset] & 0xFF) / cellWidth * 3 + (TileMap.entityData[recordOffset + 1] & 0xFF) / cellHeight == quads[firstGroup][index])
                            {
                                if (Math.abs(quads[firstGroup + groupStep][index] - quads[firstGroup][index]) == 4)
                                {
                                    // Example with cells 20 by 16: moving 0 to 4 adds 20 and 16;
                                    // moving 2 to 4, a difference of 2, adds 20 to byte 0 and
                                    // subtracts 16 from byte 1.
                                    TileMap.entityData[recordOffset] += (cellWidth * ((quads[firstGroup + groupStep][index] - quads[firstGroup][index]) / 4));
                                    TileMap.entityData[recordOffset + 1] += (cellHeight * ((quads[firstGroup + groupStep][index] - quads[firstGroup][index]) / 4));
                                }
                                else if (Math.abs(quads[firstGroup + groupStep][index] - quads[firstGroup][index]) == 2)
                                {
                                    TileMap.entityData[recordOffset] += (cellWidth * ((quads[firstGroup + groupStep][index] - quads[firstGroup][index]) / 2));
                                    TileMap.entityData[recordOffset + 1] -= (cellHeight * ((quads[firstGroup + groupStep][index] - quads[firstGroup][index]) / 2));
                                }
                            }
                        }
                    }
                    // All five ring cells lose their records and tiles, including the cells the
                    // shifted content came from.
                    for (byte index = 0; index < 5; index++)
                    {
                        //第四次,清理边上方格的旧数据
                        removeRecords(rings[firstGroup][index]);
                        for (int row = rings[firstGroup][index] / 3 * cellWidth,
                                rowEnd = row + cellWidth,
                                columnStart = rings[firstGroup][index] % 3 * cellHeight,
                                columnEnd = columnStart + cellHeight; row < rowEnd; row += 1)
                        {
                            for (int column = columnStart; column < columnEnd; column++)
                            {
                                TileMap.tileFlags[row][column] = 0;
                                TileMap.tileLayer[row][column] = 0;
                                TileMap.tileInfo[row][column] = 32;
                            }
                        }
                    }
                }
                // Collects every tile id above zero on the shifted board into tileIds, growing the
                // array by one per new id; the array persists across moves until the cleanup in
                // step sets it to null.
                short tileId;
                for (int boardX = 0; boardX < boardWidth; boardX++)
                {
                    for (int boardY = 0; boardY < boardHeight; boardY++)
                    {
                        if ((tileId = (short) TileMap.getTileId(boardX, boardY)) > 0)
                        {
                            if (tileIds == null)
                            {
                                tileIds = new short[1];
                                tileIds[0] = tileId;
                            }
                            else if (notContains(tileId, tileIds))
                            {
                                short[] array = new short[tileIds.length + 1];
                                System.arraycopy(tileIds, 0, array, 0, tileIds.length);
                                array[tileIds.length] = tileId;
                                tileIds = array;
                            }
                        }
                    }
                }
                /*移动地图实体*/
                byte moveDirection = moveRecord[0];
                // Every entity gets the direction's world shift, and its tile is recomputed from
                // the new world position.
                for (int i = 0; i < EntityManager.entities.size(); i++)
                {
                    GameObject entity = null;
                    boolean edgeEntity = true;
                    // An entity whose target equals its tile is standing still, so its target
                    // follows it; a moving entity's target is offset by the same tile change so
                    // its path is kept.
                    if ((entity = (GameObject) EntityManager.entities.elementAt(i)).targetTileX == entity.tileX && entity.targetTileY == entity.tileY)
                    {
                        edgeEntity = false;
                    }
                    entity.worldX += shifts[moveDirection][0];
                    entity.worldY += shifts[moveDirection][1];
                    entity.setTile(TileMap.tileYAt(entity.worldX, entity.worldY), TileMap.tileXAt(entity.worldX, entity.worldY));
                    if (!edgeEntity)
                    {
                        entity.targetTileX = entity.tileX;
                        entity.targetTileY = entity.tileY;
                    }
                    else
                    {
                        // The change is tileX - prevTileX, read after setTile has run.
                        entity.targetTileX = (short) (entity.targetTileX + entity.tileX - entity.prevTileX);
                        entity.targetTileY = (short) (entity.targetTileY + entity.tileY - entity.prevTileY);
                    }
                }
                TileMap.setOccupied(GameScreen.instance.player.tileX, GameScreen.instance.player.tileY, true);
                // Linked entries' effects receive the same world shift as the entities.
                for (int linkedIndex = 0; linkedIndex < EntityManager.linkedEntities.size(); linkedIndex++)
                {
                    ObjectEntry entry = (ObjectEntry) EntityManager.linkedEntities.elementAt(linkedIndex);
                    entry.effect.x += shifts[moveDirection][0];
                    entry.effect.y += shifts[moveDirection][1];
                }
                // The board content changed, so a refresh is flagged.
                TileMap.needsRefresh = true;
                // Counts incoming chunks that were not cached and had to be requested.
                byte loadFlag = 0;
                /**
                 *1. 第一遍统计相邻格子中已缓存的Tile数量.
                 *2. 第二遍将缓存的Tile数据复制回地图并加载其图片,未缓存的则发送请求.
                 */
                for (byte neighborId = 0; neighborId < neighbors[moveRecord[0]].length; neighborId++)
                {
                    // neighbors[direction] lists exactly the cells the move emptied on the side it
                    // moved toward; only cells holding a real chunk (>= 0) are considered.
                    currentIndex = cells[neighbors[moveRecord[0]][neighborId]];
                    if (currentIndex >= 0)
                    {
                        MapSection tile;
                        if ((tile = findTile(currentIndex)) != null)
                        {
                            // pendingCount is summed before any restore so complete is set only
                            // after the last cached chunk of this move.
                            pendingCount++;
                        }
                    }
                }
                // Second pass restores each cached chunk into its cell and sends a packet for each
                // one not cached.
                for (byte neighborId = 0; neighborId < neighbors[moveRecord[0]].length; neighborId++)
                {
                    currentIndex = cells[neighbors[moveRecord[0]][neighborId]];
                    if (currentIndex >= 0)
                    {
                        MapSection tile;
                        if ((tile = findTile(currentIndex)) != null)
                        {
                            // loaded makes the next cleanup wait for complete.
                            loaded = true;
                            if (StringUtil.pakData == null)
                            {
                                // The pak data is loaded on demand before tile images are loaded
                                // below.
                                StringUtil.loadPak("png");
                            }
                            byte neighborIndex = neighbors[moveRecord[0]][neighborId];
                            // Rows of the cached chunk go to board rows from (cell/3)*cellWidth
                            // on, starting at column (cell%3)*cellHeight.
                            for (int row = 0; row < cellWidth; row++)
                            {
                                System.arraycopy(tile.tileFlags[row],
                                        0,
                                        TileMap.tileFlags[neighborIndex / 3 * cellWidth + row],
                                        neighborIndex % 3 * cellHeight,
                                        60);
                                System.arraycopy(tile.tileInfo[row],
                                        0,
                                        TileMap.tileInfo[neighborIndex / 3 * cellWidth + row],
                                        neighborIndex % 3 * cellHeight,
                                        60);
                            }
                            // addRecords turns the chunk's local record coordinates back into
                            // board coordinates for this cell.
                            addRecords(neighborIndex, tile.entityData);
                            //将用到的Tile移到最近使用列表的末尾
                            short nextImageId;
                            int index = 0;
                            while (index < recentTiles.size())
                            {
                                MapSection cached;
                                if ((cached = (MapSection) recentTiles.elementAt(index)).chunkIndex == currentIndex)
                                {
                                    break;
                                }
                                index++;
                            }
                            // Since findTile matched, index is always found, so usedIndex equals
                            // index; if that entry is already last the vector is kept, otherwise a
                            // new vector is built with it moved to the end.
                            int usedIndex = index >= recentTiles.size() - 1 ?
                                    recentTiles.size() - 1
                                    : index;
                            Vector vector = null;
                            if (usedIndex == recentTiles.size() - 1)
                            {
                                vector = recentTiles;
                            }
                            else
                            {
                                vector = new Vector();
                                MapSection usedTile = null;
                                for (int recentIndex = 0; recentIndex < recentTiles.size(); recentIndex++)
                                {
                                    if (recentIndex == usedIndex)
                                    {
                                        usedTile = (MapSection) recentTiles.elementAt(recentIndex);
                                    }
                                    else
                                    {
                                        vector.addElement((MapSection) recentTiles.elementAt(recentIndex));
                                    }
                                }
                                vector.addElement(usedTile);
                            }
                            recentTiles = vector;
                            // Images of the restored chunk's tiles not already on the board (not
                            // in tileIds) are loaded; a null tileIds counts as containing nothing.
                            for (short column = 0; column < TileMap.levelData.chunkWidth; column++)
                            {
                                for (short row = 0; row < TileMap.levelData.chunkHeight; row++)
                                {
                                    if (notContains(nextImageId = (short) TileMap.getTileIdFrom(column, row, tile.tileFlags), tileIds))
                                   //记录所有在Tile对象中的现实图片ID
                                    {
                                        TileMap.loadTileImages(nextImageId);
                                    }
                                }
                            }
                            //预先加载地图实体图片
                            if (tile.entityData != null)
                            {
                                for (int recordOffset = 0; recordOffset < tile.entityData.length; recordOffset += 6)
                                {
                                    // Each record's image id is bytes 4 and 5 read big-endian,
                                    // e.g. 0x01 and 0x2C give 300.
                                    nextImageId = (short) (((tile.entityData[recordOffset + 4] & 0xFF) << 8)
                                            | (tile.entityData[recordOffset + 5] & 0xFF));
                                    TileMap.loadTileImages(nextImageId);
                                }
                            }
                            // Restoring the last counted cached chunk sets complete.
                            pendingCount--;
                            if (pendingCount <= 0)
                            {
                                complete = true;
                            }
                        }
                        else
                        {
                            // loadFailed makes the next cleanup wait for finished; loadFlag counts
                            // this chunk.
                            loadFailed = true;
                            GameScreen.connection.sendPacket(33554448, null);
                            loadFlag++;
                        }
                    }
                }
                // Only a move that requested chunks is stored, and while it stays in recordedMoves
                // no new move starts.
                moveRecord[1] = loadFlag;
                if (moveRecord[1] > 0)
                {
                    recordedMoves.addElement(moveRecord);
                }
            }
        }
    }

    /**
     * Snapshots one board cell into a new MapSection tagged with chunkIndex: its tile rows plus
     * the entity records lying in that cell, with coordinates reduced to chunk-local values by
     * modulo. Counting first sizes the record array exactly; with cells 20 by 16, a record at (27,
     * 40) sits in cell 5 and is stored as (7, 8).
     */
    private MapSection captureTile(int chunkIndex, int neighborIdx)
    {
        MapSection tile = new MapSection(this);
        for (int row = neighborIdx / 3 * cellWidth,
                endRow = row + cellWidth,
                startCol = neighborIdx % 3 * cellHeight,
                targetRow = 0; row < endRow; row++, targetRow++)
        {
            System.arraycopy(TileMap.tileFlags[row], startCol, tile.tileFlags[targetRow], 0, cellHeight);
            System.arraycopy(TileMap.tileInfo[row], startCol, tile.tileInfo[targetRow], 0, cellHeight);
        }
        // With no records on the board, tile.entityData is not assigned here.
        if (TileMap.entityData != null)
        {
            int offset = 0;
            int count = 0;
            for (int i = 0; i < TileMap.entityData.length; i += 6)
            {
                int evalIdx = (TileMap.entityData[i] & 0xFF) / cellWidth * 3 + (TileMap.entityData[i + 1] & 0xFF) / cellHeight;
                if (evalIdx == neighborIdx)
                {
                    count++;
                }
            }
            tile.entityData = new byte[count * 6];
            for (int i = 0; i < TileMap.entityData.length; i += 6)
            {
                if ((TileMap.entityData[i] & 0xFF) / cellWidth * 3 + (TileMap.entityData[i + 1] & 0xFF) / cellHeight == neighborIdx)
                {
                    System.arraycopy(TileMap.entityData, i, tile.entityData, offset, 6);
                    offset += 6;
                }
            }
            for (int i = 0; i < tile.entityData.length; i += 6)
            {
                tile.entityData[i] = (byte) ((tile.entityData[i] & 0xFF) % cellWidth);
                tile.entityData[i + 1] = (byte) ((tile.entityData[i + 1] & 0xFF) % cellHeight);
            }
        }
        tile.chunkIndex = chunkIndex;
        return tile;
    }

    /**
     * Moves records lying in fromCell into toCell for straight moves: a cell difference of ±1
     * changes byte 1 by cellHeight, ±3 changes byte 0 by cellWidth, so cell 3 to 4 with cellHeight
     * 16 adds 16 to byte 1. Other differences leave records unchanged.
     */
    private static void shiftRecords(int fromCell, int toCell)
    {
        for (int i = 0; TileMap.entityData != null && i < TileMap.entityData.length; i += 6)
        {
            int evalIdx = (TileMap.entityData[i] & 0xFF) / cellWidth * 3 + (TileMap.entityData[i + 1] & 0xFF) / cellHeight;
            if (evalIdx == fromCell)
            {
                if (Math.abs(toCell - fromCell) == 1)
                {
                    TileMap.entityData[i + 1] = (byte) ((TileMap.entityData[i + 1] & 0xFF) + cellHeight * (toCell - fromCell));
                }
                else if (Math.abs(toCell - fromCell) == 3)
                {
                    TileMap.entityData[i] = (byte) ((TileMap.entityData[i] & 0xFF) + cellWidth * ((toCell - fromCell) / 3));
                }
            }
        }
    }

    /**
     * Deletes every record lying in neighborIdx from TileMap.entityData, building a shorter array
     * for each run and setting the field to null when nothing remains. With no match nothing
     * changes, except that an empty array becomes null.
     */
    private static void removeRecords(byte neighborIdx)
    {
        if (TileMap.entityData != null)
        {
            int count = 0;
            int offset = 0;
            for (int i = 0; i < TileMap.entityData.length; i += 6)
            {
                int evalInd = (TileMap.entityData[i] & 0xFF) / cellWidth * 3 + (TileMap.entityData[i + 1] & 0xFF) / cellHeight;
                if (evalInd == neighborIdx)
                {
                    if (count == 0)
                    {
                        offset = i;
                    }
                    count++;
                }
                else if (count > 0)
                {
                    break; // one run of records at a time; the call below takes the next runs
                }
            }
            // The run ends the array: keep only the prefix, or drop the whole array when the run
            // is all of it.
            if (offset + (count * 6) == TileMap.entityData.length)
            {
                if (offset == 0)
                {
                    TileMap.entityData = null;
                    return;
                }
                byte[] data = new byte[TileMap.entityData.length - count * 6];
                System.arraycopy(TileMap.entityData, 0, data, 0, offset);
                TileMap.entityData = data;
            }
            else if (offset + count * 6 < TileMap.entityData.length && count > 0)
            {
                byte[] data = new byte[TileMap.entityData.length - count * 6];
                System.arraycopy(TileMap.entityData, 0, data, 0, offset);
                System.arraycopy(TileMap.entityData, offset + count * 6, data, offset, TileMap.entityData.length - (offset + count * 6));
                TileMap.entityData = data;
            }
            if (count > 0)
            {
                removeRecords(neighborIdx);
            }
        }
    }

    /**
     * Appends a chunk's records to TileMap.entityData, turning local coordinates into board ones
     * by adding the cell's origin: for cell 5 with cells 20 by 16, (7, 8) becomes (27, 40). Null
     * data is ignored; bytes 2 to 5 are copied unchanged.
     */
    public static void addRecords(byte neighborIdx, byte[] data)
    {
        if (data != null)
        {
            if (TileMap.entityData == null)
            {
                TileMap.entityData = new byte[data.length];
                for (int i = 0, len = data.length; i < len; i += 6)
                {
                    TileMap.entityData[i] = (byte) (data[i] + neighborIdx / 3 * cellWidth);
                    TileMap.entityData[i + 1] = (byte) (data[i + 1] + neighborIdx % 3 * cellHeight);
                    TileMap.entityData[i + 2] = data[i + 2];
                    TileMap.entityData[i + 3] = data[i + 3];
                    TileMap.entityData[i + 4] = data[i + 4];
                    TileMap.entityData[i + 5] = data[i + 5];
                }
            }
            else
            {
                int oldLen = TileMap.entityData.length;
                int newLen = data.length;
                byte[] newRecords = new byte[oldLen + newLen];
                System.arraycopy(TileMap.entityData, 0, newRecords, 0, oldLen);
                for (int i = 0; i < newLen; i += 6)
                {
                    newRecords[oldLen + i] = (byte) (data[i] + neighborIdx / 3 * cellWidth);
                    newRecords[oldLen + i + 1] = (byte) (data[i + 1] + neighborIdx % 3 * cellHeight);
                    newRecords[oldLen + i + 2] = data[i + 2];
                    newRecords[oldLen + i + 3] = data[i + 3];
                    newRecords[oldLen + i + 4] = data[i + 4];
                    newRecords[oldLen + i + 5] = data[i + 5];
                }
                TileMap.entityData = newRecords;
            }
        }
    }

    /**
     * Resets every seenTiles slot to -1, then calls loadTileImages for each tile id on the board
     * and each entity image id, so only ids now in use are passed through before step releases
     * other images.
     */
    public final void clearTiles()
    {
        for (int i = 0; i < TileMap.seenTiles.length; i++)
        {
            TileMap.seenTiles[i] = -1;
        }
        for (int boardX = 0; boardX < boardWidth; boardX++)
        {
            for (int y = 0; y < boardHeight; y++)
            {
                TileMap.loadTileImages((short) TileMap.getTileId(boardX, y));
            }
        }
        short nextImageId;
        for (int i = 0; TileMap.entityData != null && i < TileMap.entityData.length; i += 6)
        {
            nextImageId = (short) (((TileMap.entityData[i + 4] & 0xFF) << 8)
                    | (TileMap.entityData[i + 5] & 0xFF));
            TileMap.loadTileImages(nextImageId);
        }
    }

    /**
     * Linear search of recentTiles by chunkIndex, returning the first match or null.
     */
    private MapSection findTile(short number)
    {
        for (int i = 0; i < recentTiles.size(); i++)
        {
            MapSection tile;
            if ((tile = (MapSection) recentTiles.elementAt(i)).chunkIndex == number)
            {
                return tile;
            }
        }
        return null;
    }

    /**
     * True when k is absent from arr or arr is null.
     */
    public static boolean notContains(short k, short[] arr)
    {
        if (arr == null)
        {
            return true;
        }
        for (int i = 0; i < arr.length; i += 1)
        {
            if (arr[i] == k)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Derives the eight surrounding chunk indices from cells[4], blanks those beyond the level
     * grid, and recomputes which level points fall on the board.
     */
    private void updateNeighbors()
    {
        int edgeCase = 0;
        int centre;
        for (int index = 0; index < 9; index += 1)
        {
            if (index != 4)
            {
                // Each cell is centre + dFirst*chunksDown + dSecond, so centre 23 with chunksDown
                // 10 gives cell 0 = 12 and cell 8 = 34.
                cells[index] = (short) (cells[4] + offsets[index][0]
                        * TileMap.levelData.chunksDown + offsets[index][1]);
            }
        }
        // edgeCase is the neighbors row listing the off-grid cells; corners are tested before
        // sides because a corner centre also passes a side test. With chunksAcross 4 and
        // chunksDown 5: centre 4 gives 2, 9 gives 5, 15 gives 6, 19 gives 8 and 12 gives 4, which
        // clears nothing.
        if ((centre = cells[4])
                == 0)
        {
            edgeCase = 0;
        }
        else if (centre == TileMap.levelData.chunksDown - 1)
        {
            edgeCase = 2;
        }
        else if (centre == (TileMap.levelData.chunksAcross - 1) * TileMap.levelData.chunksDown)
        {
            edgeCase = 6;
        }
        else if (centre == TileMap.levelData.chunksAcross * TileMap.levelData.chunksDown - 1)
        {
            edgeCase = 8;
        }
        else if (centre > 0 && centre < TileMap.levelData.chunksDown - 1)
        {
            edgeCase = 1;
        }
        else if ((centre + 1) % TileMap.levelData.chunksDown == 0)
        {
            edgeCase = 5;
        }
        else if (centre < TileMap.levelData.chunksAcross * TileMap.levelData.chunksDown - 1
                && centre > (TileMap.levelData.chunksAcross - 1) * TileMap.levelData.chunksDown)
        {
            edgeCase = 7;
        }
        else if (centre % TileMap.levelData.chunksDown == 0)
        {
            edgeCase = 3;
        }
        else
        {
            edgeCase = 4;
        }
        // Off-grid cells become -1; this also discards wrapped values, e.g. centre 5 with
        // chunksDown 5 first gives cell 3 = 4, an index from the previous first-coordinate row,
        // and edgeCase 3 clears it.
        for (int index = 0, len = neighbors[edgeCase].length; index < len; index++)
        {
            cells[neighbors[edgeCase][index]] = -1;
        }
        if (trackRemaining)
        {
            for (int i = 0; i < 9; i++)
            {
                if (cells[i] != -1)
                {
                    filledCount++;
                }
            }
        }
        // A level point is marked visited and given board coordinates when its chunk is one of the
        // nine cells; otherwise visited is false and its position is -1, -1.
        for (int i = 0, len = TileMap.levelData.pointChunks.length; i < len; i++)
        {
            TileMap.levelData.visited[i] = false;
            TileMap.objectPositions[i][0] = -1;
            TileMap.objectPositions[i][1] = -1;
            for (byte j = 0; j < 9; j++)
            {
                if (cells[j] == TileMap.levelData.pointChunks[i])
                {
                    TileMap.levelData.visited[i] = true;
                    TileMap.objectPositions[i][0] = cellX(TileMap.levelData.points[i][0], j);
                    TileMap.objectPositions[i][1] = cellY(TileMap.levelData.points[i][1], j);
                    break;
                }
            }
        }
    }

    /**
     * Board coordinate along the first dimension: (gridId/3)*cellWidth plus x modulo cellWidth,
     * e.g. x 47 in cell 5 with cellWidth 20 gives 20 + 7 = 27.
     */
    public static short cellX(int x, byte gridId)
    {
        return (short) (gridId / 3 * cellWidth + x % cellWidth);
    }

    /**
     * Same along the second dimension: y 40 in cell 5 with cellHeight 16 gives 32 + 8 = 40.
     */
    public static short cellY(int y, byte gridId)
    {
        return (short) (gridId % 3 * cellHeight + y % cellHeight);
    }

    /*在格子列表中查找给定tileId, 成功返回索引, 失败返回-1*/
    public final byte indexOf(short id)
    {
        // Returns the first matching position, so passing -1 finds the first empty cell.
        byte index = -1;
        for (int i = 0; i < 9; i++)
        {
            if (cells[i] == id)
            {
                index = (byte) i;
                break;
            }
        }
        return index;
    }
}

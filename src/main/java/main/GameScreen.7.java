/*
 * Draws the in-game screen of a Java ME game: sprites, an optional falling-particle effect, a
 * square minimap with markers, the chat panel, item slots for the player and the current target, a
 * location caption, the action bar and, in offline mode, a score and tug-of-war bar. initLayout
 * derives the minimap rectangle and per-width layout constants from screenWidth into static
 * fields, so it must run before paintScreen reads them. toScreenX and toScreenY project tile
 * coordinates into a diamond-shaped view, and clampToRadar pins projected points to the minimap
 * border. Much of the state is public and static, so other classes can set markers, the arrow
 * cursor and the scores between frames.
 */
package main;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Character;
import unnamed.EntityManager;
import unnamed.ItemCallback;
import unnamed.LevelData;
import unnamed.GameCanvas2;
import unnamed.Painter;
import unnamed.Player2;
import unnamed.StringUtil;
import unnamed.TextLayout;
import unnamed.TileMap;

public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable {
    public static int charWidth = 0;
    public static int lineHeight = 0;
    public Font font = null;
    public static GameScreen instance = null;
    public static byte state = 0;
    public static String loginName;
    public static String logUrl = "http://www.gamelog.example/log/sl.php";
    public static String serverUrl            = "http://203.0.113.22:80";
    public static String registerUrl          = PASSPORT_URL + "register";
    public static String passwordUrl          = PASSPORT_URL + "password";
    public static String chargeUrl            = PASSPORT_URL + "clientCharge";
    public static String queryBalanceUrl      = PASSPORT_URL + "clientQueryBalance";
    public static String listServerUrl        = PASSPORT_URL + "listServer";
    public static String loginUrl2;
    public static String channelName;
    public static String appName;
    public static String appVersion;
    public String userId="b10451295";
    public static Vector chatLog;
    /**
     * Shared GameResources instance; paintScreen draws all numbered icons through its drawIcon.
     */
    public static GameResources config = new GameResources();
    public static Vector messages = new Vector();


    /**
     * Set to 10 on 128-pixel-wide screens and 0 otherwise; it moves the player slot from x 12 to 2
     * and the target slot from 95 to 65.
     */
    private byte layoutOffset = 0;
    public static byte sessionMode;
    public static byte cellHeight;
    public static byte cellCount;
    public static boolean compactMode;
    public static int animFrame = 0;
    /**
     * Each row is {tileX, tileY, type}; only types 4, 2 and 5 appear on the minimap, type 4 with
     * frameImageC and the other two with enemyIcon.
     */
    public byte[][] markers = null;
    public static boolean autoLogin = false;
    public static boolean offlineMode = false;
    public static int blueScore = 0;
    public static int redScore = 0;
    /**
     * healthLeft over healthMax places the white marker on the 60-pixel offline bar, so healthMax
     * must be nonzero while offlineMode is on.
     */
    public static int healthLeft;
    public static int healthMax;
    /**
     * Picks the arrow icon: -2 hides it, while -1, 0 and 1 select icon bases 856, 853 and 859; any
     * other value also draws nothing.
     */
    public static byte lastKey;
    /**
     * counter is the tile x and cursorY the tile y of the arrow cursor drawn in paintScreen.
     */
    public static int cursorY = 0;
    public static int counter = 0;

    /**
     * -1 means no ping; any value of 0 or more is a frame counter that paintScreen advances while
     * the ping at mapOffsetX/mapOffsetY blinks.
     */
    private byte mapDirection = -1;
    /**
     * Added straight to mapCols/mapRows without projection, so these hold already-projected
     * offsets, not tile coordinates.
     */
    private int mapOffsetX = 0;
    private int mapOffsetY = 0;

    private boolean listVisible = true;
    /**
     * Both start at the inherited screen centre; boxY is recomputed on every toScreenY call.
     */
    private int boxX = centerX;
    private int boxY = centerY;
    /**
     * Projection scale factors used as value/500, so a scale of 500 maps one tile of difference to
     * one pixel.
     */
    private int scaleA = 0;
    private int scaleB = 0;
    private int blinkTick2 = 0;
    private int blinkCount = 0;
    /**
     * Tile extent of the map whose four corners paintScreen projects.
     */
    private int imageWidth;
    private int imageHeight;
    private Image frameImage;
    private Image frameImageB;
    private Image frameImageC;
    private Image enemyIcon;
    /**
     * mapLeft is the minimap width and bannerOffset its height, mapStepX its left edge,
     * bannerHeight its top edge, and anchorX/anchorY its centre.
     */
    private static short mapLeft;
    private static short bannerOffset;
    private static short anchorX;
    private static short anchorY;
    /**
     * Offsets that move the player's projected position onto the anchor; every minimap point adds
     * them.
     */
    private static short mapCols;
    private static short mapRows;
    private static short mapStepX;
    private static short bannerHeight;

    public Character player = Player2.current();
    /**
     * Scroll offset in pixels for a location caption too wide to fit under the minimap.
     */
    private int mapTick;
    public byte mapLevel;
    /**
     * gridCells is indexed [column][row][0 for x, 1 for y], so it must hold at least 17 by 11
     * cells of two ints before mapLevel becomes nonzero.
     */
    private byte columnCount = 17;
    private byte gridRows = 11;
    private int[][][] gridCells;
    /**
     * True when the location caption is wider than the minimap plus 10 pixels, which switches it
     * to scrolling.
     */
    private boolean menuOpen;

    private  void initLayout() {
        frameImage = null;
        frameImageB = null;
        frameImageC = null;
        enemyIcon = null;
        // The minimap is a quarter of the screen width plus 5, capped at 65; a 176-pixel screen
        // gives 44 + 5 = 49, and any width above 240 hits the cap.
        mapLeft = (short) ((screenWidth >> 2)+5);
        if (mapLeft > 65) {
            mapLeft = 65;
        }
        // Height equals width, so the minimap is square.
        bannerOffset = mapLeft;
        // Right-aligns the box with a 10-pixel margin, so for width 176 the left edge is 176 - 49
        // - 10 = 117.
        mapStepX = (short)(screenWidth - mapLeft - 10);
        bannerHeight = 5;
        // Centre of the box; for width 176 that is 117 + 24 = 141 across and 5 + 24 = 29 down.
        anchorX = (short) (mapStepX + (mapLeft) / 2 );
        anchorY = (short) ( bannerHeight + (bannerOffset) / 2 );
        // The fields were cleared first, so a failed load leaves that image and the ones after it
        // null.
        try {
            frameImage = Image.createImage("/ui/smallMaptrim.png");
            frameImageB = Image.createImage("/ui/smallMapFrom.png");
            frameImageC = Image.createImage("/ui/icon0.png");
            enemyIcon = Image.createImage("/ui/icon1.png");
        } catch (Exception ex) {
        }

        if (screenWidth == 128) {
            this.layoutOffset = 10;
            sessionMode = 2;
            compactMode = true;
            cellHeight = 14;
        } else if (screenWidth == 176) {
            sessionMode = 22;
            this.layoutOffset = 0;
            cellHeight = 16;
            compactMode = false;
        } else {
            sessionMode = 40;
            this.layoutOffset = 0;
            cellHeight = 16;
            compactMode = false;
        }

        // Fits 8-pixel cells into the width left after sessionMode and nine cell heights: width
        // 240 gives (240 - 40 - 144) / 8 = 7, width 176 gives (176 - 22 - 144) / 8 = 1, and width
        // 128 gives 0.
        cellCount = (byte) ((screenWidth - sessionMode - 9 * cellHeight) / 8);
    }

    // Projects tile coordinates onto the minimap (x axis)
    private int toScreenX(int tx, int ty) {
        // Tiles with the same tx - ty share a column; with scaleA 500, tile (3, 1) lands 2 pixels
        // right of boxX plus half of blinkTick2.
        return (tx - ty) * scaleA / 500 + (blinkTick2 >> 1) + boxX;
    }

    // Projects tile coordinates onto the minimap (y axis)
    private int toScreenY(int tx, int ty) {
        // The base line moves up by one lineHeight + 2 for each chat line, so the projection
        // follows the chat panel's current height.
        boxY = screenHeight-20-35 -ChatPanel.normalLines* (lineHeight+2) - (blinkCount >> 1);
        return (tx + ty) * scaleB / 500 + boxY;
    }

    // Keeps a point inside the minimap frame
    private int[] clampToRadar(int x, int y){
        // Returns a new {x, y}: each axis is kept if strictly inside the box and otherwise snapped
        // to the nearer edge, so an off-map point sticks to the border in its direction; for
        // example x = 100 with mapStepX 117 becomes 117.
        int[] rs = new int[2];
        if(y<= bannerHeight){
            if( mapStepX >= x){
                rs[0] = mapStepX;
                rs[1] = bannerHeight;
            }else if( x > mapStepX && x < mapStepX + mapLeft ){
                rs[0] = x;
                rs[1] = bannerHeight;
            }else{
                rs[0] = mapStepX + mapLeft;
                rs[1] = bannerHeight;
            }
        }else if( y > bannerHeight  &&  y < bannerHeight + bannerOffset){
            if( mapStepX >= x){
                rs[0] = mapStepX;
                rs[1] = y;
            }else if( x > mapStepX && x < mapStepX + mapLeft ){
                rs[0] = x;
                rs[1] = y;
            }else{
                rs[0] = mapStepX + mapLeft;
                rs[1] = y;
            }
        }else {
            if( mapStepX >= x){
                rs[0] = mapStepX;
                rs[1] = bannerHeight + bannerOffset;
            }else if( x > mapStepX && x < mapStepX + mapLeft ){
                rs[0] = x;
                rs[1] = bannerHeight + bannerOffset;
            }else{
                rs[0] = mapStepX + mapLeft;
                rs[1] = bannerHeight + bannerOffset;
            }
        }
        return rs;
    }

    private void paintScreen(Graphics g) {
        // Resets the clip, because the previous frame may have ended with the scrolling caption's
        // narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        EntityManager.drawSprites(g);
        // mapLevel 1 draws rain as 3-pixel lines falling 10 pixels a frame; mapLevel 2 draws snow
        // as dots falling 1 pixel a frame with random sideways drift.
        if(mapLevel!=0) {
            g.setColor(0xFFFFFF);
            for(int i = 0; i < columnCount; ++i) {
                for(int j = 0; j < gridRows; ++j) {
                    gridCells[i][j][1] += (byte)(mapLevel == 2?1:10);
                    // In rain, every fourth column falls to the screen bottom while the others
                    // restart at a random height in the lower part of the screen; snow always
                    // reaches the bottom. && binds tighter than ||, so each level's test stands
                    // alone.
                    if(mapLevel==1&&(gridCells[i][j][1] > (screenHeight - (i % 4 == 0?0:GameResources.randomInt((screenHeight>>1)-20)))) || mapLevel==2&&gridCells[i][j][1] > screenHeight) {
                        // The last column is pinned to screenWidth - 2 so it stays on screen; the
                        // others spread as 2 + i * width / 16, so column 8 on a 176-pixel screen
                        // sits at x 90.
                        if(i == columnCount-1) {
                            gridCells[i][j][0] = screenWidth-2;
                        } else{
                            gridCells[i][j][0] = 2+i * screenWidth/(columnCount-1);
                        }
                        // Respawned cells restart just above or at the top edge, offset by
                        // randomInt(10).
                        gridCells[i][j][1] = -10 + GameResources.randomInt(10);

                    }
                    if(mapLevel == 2) {
                        if(GameResources.randomInt(10) > 4) {
                            ++gridCells[i][j][0];
                        } else{
                            --gridCells[i][j][0];
                        }
                        g.drawRect(gridCells[i][j][0], gridCells[i][j][1],1,1);
                    } else if(mapLevel == 1) {
                        g.drawLine(gridCells[i][j][0], gridCells[i][j][1],gridCells[i][j][0], gridCells[i][j][1]+2);
                    }
                }
            }
        }
        // Becomes the minimap height when the minimap is shown, so the location caption is drawn
        // below it.
        byte bannerShift = 0;
        if(listVisible) {
            mapCols = (short) (anchorX - toScreenX(player.tileX, player.tileY));
            mapRows = (short) (anchorY - toScreenY(player.tileX, player.tileY));
            int[][] corners = new int[][]{{0,0},{imageWidth,0},{imageWidth,imageHeight},{0,imageHeight}};
            int[] xExps = new int[4];
            int[] yExps = new int[4];

            for (int i=0;i<4;i++){
                xExps[i] = toScreenX(corners[i][0], corners[i][1]) + mapCols;
                yExps[i] = toScreenY(corners[i][0], corners[i][1]) + mapRows;
            }

            // Clips to the box plus a 1-pixel border, so markers snapped to an edge and the frame
            // trims stay inside it.
            g.setClip(mapStepX-1, bannerHeight-1, mapLeft+2, bannerOffset+2);
            StringUtil.drawBox(g, mapStepX, bannerHeight, mapLeft + 5, bannerOffset + 5, 0x77586E6F, 0x77586E6F, 0);
            if (markers != null) {
                int length = markers.length;
                for (int i = 0; i < length; i++) {
                    if (markers[i][2] == 4 || markers[i][2] == 2 || markers[i][2] == 5) {
                        int markerX = toScreenX(markers[i][0], markers[i][1]) + mapCols;
                        int markerY = toScreenY(markers[i][0], markers[i][1]) + mapRows;
                        g.setColor(0xFF);
                        // Clamping keeps far markers visible on the border as direction hints.
                        int[] decart = clampToRadar(markerX, markerY);
                        if (markers[i][2] == 4) {
                            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the icon hangs
                            // centred below the clamped point, 2 pixels to the right.
                            g.drawImage(this.frameImageC, decart[0] + 2, decart[1], 17);
                        } else {
                            g.drawImage(this.enemyIcon, decart[0] + 2, decart[1], 17);
                        }
                    }
                }
            }

            g.setColor(0xFC2400);
            int objectCount = TileMap.objectPositions.length;
            for (int i = 0; i < objectCount; i++) {
                int posX = TileMap.objectPositions[i][0];
                int posY = TileMap.objectPositions[i][1];
                // An entry of (-1, -1) is an empty slot; a position with only one coordinate at -1
                // is still drawn.
                if (posX != -1 || posY != -1) {
                    int[] decart = clampToRadar(toScreenX(posX, posY) + mapCols, toScreenY(posX, posY) + mapRows);
                    g.fillRect(decart[0], decart[1], 3, 3);
                }
            }

            // The player square at the anchor is drawn after the objects, so it sits on top of
            // them.
            g.setColor(0x1FF07);
            g.fillRect(anchorX,anchorY,4,4);
            g.setColor(0x155FF);
            for(int i = 0; i < 10; i++) {
                Character child = Player2.current().children[i];
                // Only non-null children whose ticks equal the player's are shown, and those with
                // a negative tile coordinate are skipped.
                if(child != null && child.ticks == this.player.ticks) {
                    short posX = child.tileX;
                    short posY = child.tileY;
                    if(posX >= 0 && posY >= 0) {
                        int[] decart = clampToRadar(toScreenX(posX, posY) + mapCols,
                                toScreenY(posX, posY) + mapRows);
                        g.fillRect(decart[0], decart[1],4,4);
                    }
                }
            }
            if( mapDirection >= 0 ){
                // The post-increment compares the old value: at 101 the ping ends and resets to
                // -1, whose remainder of -1 hides it at once. Until then it shows on frames where
                // the count mod 5 is 3 or 4.
                if(mapDirection++>100){
                    mapDirection=-1;
                }
                if(mapDirection%5>2){
                    int[] decart = clampToRadar( mapOffsetX + mapCols, mapOffsetY + mapRows);
                    g.setColor( 0x95430C);
                    g.fillRect(decart[0], decart[1],3,3);
                }
            }

            // The arrow is drawn twice, first at its minimap projection and then at its world
            // position; adding animFrame % 3 to the base cycles three icon frames.
            int arrowX = toScreenX(counter, cursorY);
            int arrowY = toScreenY(counter, cursorY);
            if (lastKey != -2) {
                if (lastKey == -1) {
                    GameScreen.config.drawIcon(g, 856 + animFrame % 3, arrowX - 3, arrowY - 2, 0);
                } else if (lastKey == 0) {
                    GameScreen.config.drawIcon(g, 853 + animFrame % 3, arrowX - 3, arrowY - 2, 0);
                } else if (lastKey == 1) {
                    GameScreen.config.drawIcon(g, 859 + animFrame % 3, arrowX - 3, arrowY - 2, 0);
                }
            }
            // World pixel position: the tile's pixel point minus the camera scroll, lifted by its
            // elevation times elevationStep.
            int pixelX = TileMap.tileToPixelX(counter, cursorY) - TileMap.scrollX;
            int pixelY = TileMap.tileToPixelY(counter, cursorY) - TileMap.scrollY
                    - TileMap.tileElevation(counter, cursorY) * TileMap.elevationStep;
            if (lastKey != -2) {
                if (lastKey == -1) {
                    GameScreen.config.drawIcon(g, 856 + animFrame % 3, pixelX - 3, pixelY - 2, 0);
                } else if (lastKey == 0) {
                    GameScreen.config.drawIcon(g, 853 + animFrame % 3, pixelX - 3, pixelY - 2, 0);
                } else if (lastKey == 1) {
                    GameScreen.config.drawIcon(g, 859 + animFrame % 3, pixelX - 3, pixelY - 2, 0);
                }
            }

            // Mirrored and rotated copies of one trim image decorate the four edges, then
            // frameImageB caps the four corners.
            StringUtil.painter.drawTransformed(this.frameImage, mapStepX + 15,bannerHeight,6,StringUtil.transformFlipDiag);
            StringUtil.painter.drawTransformed(this.frameImage, mapStepX + 15, bannerHeight + bannerOffset,6,StringUtil.transformRotate90);
            StringUtil.painter.drawTransformed(this.frameImage, mapStepX + mapLeft-15,bannerHeight,10,StringUtil.transformRotate90);
            StringUtil.painter.drawTransformed(this.frameImage,mapStepX + mapLeft-15,bannerHeight + bannerOffset,10,StringUtil.transformRotate);
            StringUtil.painter.drawTransformed(this.frameImage,mapStepX,bannerHeight + bannerOffset-15,33, 0);
            StringUtil.painter.drawTransformed(this.frameImage,mapStepX+mapLeft,bannerHeight + bannerOffset-15,33,StringUtil.transformMirrorX);
            StringUtil.painter.drawTransformed(this.frameImage,mapStepX,bannerHeight + 15,17,StringUtil.transformMirrorY);
            StringUtil.painter.drawTransformed(this.frameImage,mapStepX+mapLeft,bannerHeight + 15,17,StringUtil.transformRotate180);

            StringUtil.painter.drawTransformed(this.frameImageB,mapStepX-1,bannerHeight + bannerOffset+1,36,0);
            StringUtil.painter.drawTransformed(this.frameImageB,mapStepX-1,bannerHeight - 1,0,StringUtil.transformMirrorY);
            StringUtil.painter.drawTransformed(this.frameImageB,mapStepX+mapLeft+1,bannerHeight - 1,24,StringUtil.transformRotate180);
            StringUtil.painter.drawTransformed(this.frameImageB,mapStepX+mapLeft+1,bannerHeight + bannerOffset+1,40,StringUtil.transformMirrorX);

            // Restores the full clip before the panels are drawn outside the minimap.
            g.setClip(0,0, screenWidth, screenHeight);
            bannerShift = (byte) bannerOffset;
        }
        ChatPanel.drawPanel(g, ChatPanel.mode);
        this.drawItemSlot(g, this.player, 12-this.layoutOffset, 0, 18);
        String locText;
        // The target slot and label appear only for a target other than the player; otherwise the
        // player's location caption is shown.
        if(EntityManager.currentTarget != null && EntityManager.currentTarget != this.player) {
            drawItemSlot(g, EntityManager.currentTarget, 95-(3*layoutOffset), 0, 18);
            g.setColor(0xff0000);
            if(EntityManager.currentTarget.label != null) {
                // indexOf > 0 means a colon after the first character; only the first piece from
                // splitLiteral is shown. A label starting with a colon is drawn whole. The label
                // moves down one text line while chatLog holds entries, so chatLog must not be
                // null here.
                if(EntityManager.currentTarget.label.indexOf(":")>0) {
                    g.drawString(GameResources.splitLiteral(EntityManager.currentTarget.label,":")[0],95-(3*layoutOffset), 24+(chatLog.size()>0?TextLayout.fontHeight+4:0),20);
                }else{
                    g.drawString(EntityManager.currentTarget.label,95-(3*layoutOffset), 24+(chatLog.size()>0?TextLayout.fontHeight+4:0),20);
                }
            }
        } else {
            // renderMode 0 shows the tile position; other modes show the world position with the
            // LevelData tileset.
            if(TileMap.renderMode == 0) {
                locText = TileMap.currentMode+"("+this.player.tileX+","+this.player.tileY+")";
            } else {
                locText = LevelData.tileset+"("+this.player.worldX+","+this.player.worldY+")";
            }
            g.setColor(0x1DF4);
            if(this.font.stringWidth(locText) > mapLeft+10) {
                menuOpen = true;
            } else {
                menuOpen = false;
            }

            if(menuOpen) {
                // Text too wide for the minimap: scroll it
                g.setClip(mapStepX-10, bannerHeight+bannerShift+4, screenWidth-(mapStepX-10), 20);
                GameResources.drawOutlinedString(g, locText, mapStepX-mapTick, bannerHeight+bannerShift+4, 0x999999, 0x1DF4, 4 | 16);
                // Moves 4 pixels a frame; once the text's right end passes mapStepX, mapTick
                // becomes mapStepX - screenWidth, so the next frame draws it from x = screenWidth
                // again.
                mapTick += 4;
                if(mapStepX-mapTick+this.font.stringWidth(locText) < mapStepX) {
                    mapTick = mapStepX-screenWidth;
                }
            } else {
                GameResources.drawOutlinedString(g, locText, mapStepX+mapLeft/2, bannerHeight+bannerShift+4, 0x999999, 0x1DF4, 1 | 16);
            }
        }

        // In debug mode buttons are painted only when no form is active; otherwise the action bar
        // is always painted.
        if(Flags.debugMode) {
            if(this.getActiveForm() == null) {
                Player2.current().paintButtons(g);
            }
        } else {
            Player2.current().paintActionBar(g);
        }

        Player2.current().paintChildren(g);
        // The score overlay shows only in offlineMode with no active form.
        if(this.getActiveForm() == null && offlineMode) {
            int f=100;
            int h=150;
            // f is the score column and h the bar's left edge: above 176 pixels f = 80 and h =
            // 150; at 176, f = 18 and h = 88; at 128, f = 4 and h = 54.
            if (screenWidth > 176) {
                f = f-20;
            } else if (screenWidth > 140 && screenWidth <= 176) {
                f = (screenWidth - 140)/2;
                h = f+70;
            } else {
                f = (screenWidth - 120)/2;
                h = f+50;
            }
            GameScreen.config.drawIcon(g, 856 + animFrame%3,f,27, 0);
            g.setColor(0xFF);
            g.drawString(blueScore + "", f+6, 22, 20);
            GameScreen.config.drawIcon(g, 859 + animFrame%3,f,45, 0);
            g.setColor(0xff0000);
            g.drawString(redScore + "", f+6, 40, 20);
            g.setColor(0xF8CD55);
            // A 60-pixel frame holding a 20-pixel blue section, a 19-pixel grey one and a 20-pixel
            // red one; with healthLeft 30 of 60 the marker sits at h + 30.
            g.drawRect(h, 35, 60, 6);
            g.setColor(0xFF);
            g.fillRect(h+1, 36, 20, 5);
            g.setColor(0x54565B);
            g.fillRect(h+21, 36, 19, 5);
            g.setColor(0xff0000);
            g.fillRect(h+40, 36, 20, 5);
            g.setColor(0xffffff);
            g.fillRect(h+healthLeft*60/healthMax, 34, 2, 9);
            // The blue team icon sits just left of the bar and the red one just right of it.
            GameScreen.config.drawIcon(g, 856 + animFrame%3,h-7,36, 0);
            GameScreen.config.drawIcon(g, 859 + animFrame%3,h+63,36, 0);
        }

    }

    // Always returns 1 shifted left 31 times; the arguments are ignored
    private static long shiftedOne(int x, int y) {
        // The result is 2^31 = 2147483648, one above Integer.MAX_VALUE, so it only fits in a long.
        long value = 1L;
        for(int i = 0; i < 31; ++i) {
            value <<= 1;
        }
        return value;
    }

}

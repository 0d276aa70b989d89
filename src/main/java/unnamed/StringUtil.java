/*
 * Draws interface pieces (icons, framed boxes, gradient strips, small numbers, transformed image
 * regions) and loads the data they come from. load reads a sprite count and an icon table from
 * /uiId.dat once. It then unpacks a .pak resource pack into pakData and pakNames, and fills the
 * sprites array with the set chosen by main.GameScreen.deviceLevel. drawIcon, iconWidth and
 * iconHeight index that array through the table, so load must run before any table icon is drawn
 * or measured. loadImages separately fills uiSprites for drawPanelFrame by theme, and subclasses
 * supply glyph and shape drawing through the abstract methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘制界面元素的工具
 */
public abstract class StringUtil {

    /**
     * Two bytes per icon code: byte 2n is the index into sprites and byte 2n+1 the frame. It is
     * read only while still null, so it survives later load calls.
     */
    private static byte[] uiTable;
    /**
     * Length of the sprites array; the initial 39 is replaced by the first int of /uiId.dat when
     * that file is read.
     */
    private static int spriteCount = 39;

    /**
     * Decoded entries of the current pack, parallel by index to pakNames; both are set by loadPak
     * and dropped by clearPak.
     */
    public static byte[][] pakData;
    private static String[] pakNames;

    /**
     * Sheets indexed by the first byte of each uiTable pair; slots the active loader skips, or
     * fails to load, stay null.
     */
    private static SpriteSheet[] sprites = null;

    public static Hashtable imageCache = new Hashtable();
    /**
     * Rebuilt by loadImages with eight slots; drawPanelFrame reads them in groups of three
     * starting at slot 2.
     */
    public static SpriteSheet[] uiSprites = null;
    /**
     * Set only on deviceLevel 2, by loadImages, as is ballImage.
     */
    public static Image chestImage = null;
    public static Image ballImage = null;
    public static SpriteSheet[] softKeyIcons = null; // 额外的 精灵图 (Card: the ok/back soft-key icons)
    /**
     * Filled from /ball0.png to /ball18.png by loadImages, only when main.Flags.touchLayout is
     * set.
     */
    public static SpriteSheet[] ballSprites = new SpriteSheet[19];
    public static SpriteSheet defaultSprite;

    /**
     * Created on first use by putNamedImage; values are SpriteSheet wrappers, not raw images.
     */
    public static Hashtable namedImages;
    
    /**
     * Subclass hooks for icon codes of 840 and up: drawIcon, iconWidth and iconHeight pass icon -
     * 840 as the code.
     */
    public abstract void drawGlyph(Graphics g, int code, int x, int y, int z);
    public abstract int glyphWidth(int code);
    public abstract int glyphHeight(int code);

    /**
     * Subclass hooks behind drawShape, shapeWidth and shapeHeight.
     */
    public abstract void paintShape(Graphics g, short[] data, int x, int y, int width, int height, int transform);
    public abstract int measureShapeWidth(short[] data);
    public abstract int measureShapeHeight(short[] data);

    /**
     * Holds the renderer made by the latest drawImageClipped or drawImageMode call; each call
     * replaces it.
     */
    public static SpriteRenderer renderer = null;
    
    /**
     * Non-final transform codes. Each nonzero one equals a TRANS_ constant, e.g. MODE_2 is 16 like
     * TRANS_MIRROR_ROT180 and MODE_5 is 8 like TRANS_ROT90. drawImageClipped treats 0, 1, 16 and 4
     * as keeping width and height, and 2, 8, 3 and 18 as swapping them.
     */
    public static int MODE_0 = 0;
    public static int MODE_1 = 1;
    public static int MODE_2 = 16;
    public static int MODE_3 = 2;
    public static int MODE_4 = 4;
    public static int MODE_5 = 8;
    public static int MODE_6 = 3;
    public static int MODE_7 = 18;

    /** The same codes by name (drawImageClipped, drawImageMode, SpriteRenderer; not MIDP's Sprite values) */
    public static final int TRANS_MIRROR = 1;
    public static final int TRANS_ROT90 = 8;
    public static final int TRANS_ROT180 = 4;
    public static final int TRANS_ROT270 = 2;
    public static final int TRANS_MIRROR_ROT90 = 3;
    public static final int TRANS_MIRROR_ROT180 = 16;
    public static final int TRANS_MIRROR_ROT270 = 18;

    /**
     * 根据图标代号绘制界面图标，图标与精灵帧的对应关系来自 uiId.dat
     * 
     * @param g
     * @param icon 图标代号
     * @param x x坐标
     * @param y y坐标
     * @param transform 翻转方式
     */
    public final void drawIcon(Graphics g, int icon, int x, int y, int transform) {
        // Themes above 3 count as 0. Under theme t of 1 to 3, icons 1 to 4 become 161 + 4(t-1) +
        // icon, so icon 4 under theme 2 is drawn as 169.
        byte theme = Widget.theme;
        if (theme > 3)
            theme = 0;
        // 图标 1~4 按界面风格换用对应的图标
        if ((icon > 0) && (icon < 5))
            if (theme > 0)
                icon += 161 + ((theme - 1) << 2);

        // 10000~10009 的图标不绘制
        if (icon < 10000 || icon >= 10010) {
            // Code 10020 draws a cyan outline sized by iconWidth and iconHeight, which for codes
            // from 10010 up report the sprites[8] frame size. Every other code from 10010 up draws
            // frame 0 of sprites[8].
            if(icon==10020){
                g.setColor(0x00FFFF);
                g.drawRect(x, y, iconWidth(icon), iconHeight(icon));
            } else if (icon >= 10010) {
                sprites[8].drawFrame(g, x, y, 0, transform);
            }
            else if (icon < 840) {
                // Table lookup: icon 5 uses sheet uiTable[10] and frame uiTable[11], both read
                // unsigned through & 0xff. On deviceLevel 0, icons 7, 10, 28 and 29 ignore the
                // caller's transform and use MODE_5, none, MODE_2 and MODE_3.
                if (main.GameScreen.deviceLevel == 0) {
                    if(icon == 7){
                        sprites[uiTable[icon << 1] & 0xff].drawFrame(g, x, y, uiTable[(icon << 1) + 1] & 0xff,StringUtil.MODE_5);
                    }else if(icon == 10){
                        sprites[uiTable[icon << 1] & 0xff].drawFrame(g, x, y, uiTable[(icon << 1) + 1] & 0xff,0);
                    }else if(icon == 28){
                        sprites[uiTable[icon << 1] & 0xff].drawFrame(g, x, y, uiTable[(icon << 1) + 1] & 0xff,StringUtil.MODE_2);
                    }else if(icon == 29){
                        sprites[uiTable[icon << 1] & 0xff].drawFrame(g, x, y, uiTable[(icon << 1) + 1] & 0xff,StringUtil.MODE_3);
                    }else{
                        sprites[uiTable[icon << 1] & 0xff].drawFrame(g, x, y, uiTable[(icon << 1) + 1] & 0xff, transform);
                    }
                } else {
                    // Other device levels always honour the caller's transform for table icons.
                    sprites[uiTable[icon << 1] & 0xff].drawFrame(g, x, y, uiTable[(icon << 1) + 1] & 0xff, transform);
                }
            } else {
                // On deviceLevel 0, codes 886 to 889 become filled ovals of fixed colour. Codes
                // 894 to 897 become a ! or ? in the current font, drawn black one pixel up and one
                // up-right before the coloured mark at (x, y). Any other code from 840 goes to
                // drawGlyph.
                if (main.GameScreen.deviceLevel == 0) {
                    if(icon - 840 == 46){
                        g.setColor(0xC955FF);
                        // The oval is 30 by 17 pixels, inset 5 from x and y, whatever iconWidth
                        // reports for that code.
                        g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                    }else if(icon - 840 == 47){
                        g.setColor(0xFF7B93);
                        g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                    }else if(icon - 840 == 48){
                        g.setColor(0x4A84FF);
                        g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                    }else if(icon - 840 == 49){
                        g.setColor(0x08BBFF);
                        g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                    }else if(icon - 840 == 54){
                        g.setColor(0x000000);
                        g.drawString("！", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString("！", x, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0x748D7B);
                        g.drawString("！", x, y, Graphics.TOP | Graphics.LEFT);
                    }else if(icon - 840 == 55){
                        g.setColor(0x000000);
                        g.drawString("！", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString("！", x, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xFFC400);
                        g.drawString("！", x, y, Graphics.TOP | Graphics.LEFT);
                    }else if(icon - 840 == 56){
                        g.setColor(0x000000);
                        g.drawString("？", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString("？", x, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0x748D7B);
                        g.drawString("？", x, y, Graphics.TOP | Graphics.LEFT);
                    }else if(icon - 840 == 57){
                        g.setColor(0x000000);
                        g.drawString("？", x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString("？", x, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xFFC400);
                        g.drawString("？", x, y, Graphics.TOP | Graphics.LEFT);
                    }else {
                        drawGlyph(g, icon - 840, x, y, transform);
                    }
                } else {
                    drawGlyph(g, icon - 840, x, y, transform);
                }
            }
        }
    }

    /**
     * 绘制形状数据，最后一个参数固定传 0
     */
    public final void drawShape(Graphics g, short[] data, int x, int y, int width, int height, int transform) {
        paintShape(g, data, x, y, width, height, 0);
    }

    // 计算宽
    public final int shapeWidth(short[] data) {
        return this.measureShapeWidth(data);
    }

    // 计算高
    public final int shapeHeight(short[] data) {
        return this.measureShapeHeight(data);
    }

    /**
     * 返回图标的宽
     * @param res 图标id
     * @return
     */
    public final int iconWidth(int icon) {
        // Uses the same ranges as drawIcon, but without the theme swap or the deviceLevel 0 ovals
        // and marks. Sizes for codes 1 to 4 therefore come from the unswapped table entry, and
        // codes 10000 to 10009 report 16 though drawIcon draws nothing for them.
        if(icon >= 10000 && icon < 10010){
            return 16;
        } else if (icon >= 10010) {
            return sprites[8].frameWidth;
        } else if (icon < 840) {
            return sprites[uiTable[icon << 1] & 0xff].frameWidth;
        } else {
            return glyphWidth(icon - 840);
        }
    }

    // 取得图标的高
    public final int iconHeight(int icon) {
        // Same ranges as iconWidth, reading frameHeight instead.
        if(icon >= 10000 && icon < 10010){
            return 16;
        } else if (icon >= 10010) {
            return sprites[8].frameHeight;
        } else if (icon < 840) {
            return sprites[uiTable[icon << 1] & 0xff].frameHeight;
        } else {
            return glyphHeight(icon - 840);
        }
    }

    /**
     * 加载 uiId.dat、资源包与界面精灵图
     */
    public static void load(String name) {
        // If reading stops partway, the error is printed; uiTable stays null when the length was
        // never read, or keeps zeros after the last byte read.
        if (uiTable == null) {
            InputStream in = main.GameScreen.instance.midlet.getClass().getResourceAsStream("/uiId.dat");
            DataInputStream dis = new DataInputStream(in);
            try {
                // File layout: an int sprite count, an int table length, then that many bytes.
                spriteCount = dis.readInt();
                uiTable = new byte[dis.readInt()];
                for (int i = 0; i < uiTable.length; ++i) {
                    uiTable[i] = dis.readByte();
                }
                in.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The sprite set is picked in this order: deviceLevel 0, deviceLevel 1, then touchLayout,
        // else the default set. Each loader replaces the whole sprites array.
        loadPak(name);
        if (main.GameScreen.deviceLevel == 0) {
            loadSpritesMode0();
        } else if (main.GameScreen.deviceLevel == 1) {
            loadSpritesMode1();
        } else if (main.Flags.touchLayout) {
            loadSpritesDebug();
        } else {
            loadSpritesDefault();
        }
    }

    /**
     * deviceLevel 1 set. The listed indexes are skipped and stay null, and a few sheets get two
     * extra numbers; the rest use the single-argument constructor. Unlike loadSpritesDefault, it
     * also skips 35 and 36.
     */
    private static void loadSpritesMode1() {
        sprites = new SpriteSheet[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            if(i==2 || i == 6 || i ==22 || i ==23 || i == 26 || i == 27 || i == 30 || i== 31 || i== 35 ||i== 36){
                continue;
            }

            try {
                if (i == 0) {
                    sprites[i] = new SpriteSheet(i + ".png", 6, 9);
                } else if (i == 7) {
                    sprites[i] = new SpriteSheet(i + ".png", 5, 7);
                } else if (i == 16) {
                    sprites[i] = new SpriteSheet(i + ".png", 18, 11);
                }else if (i==20) {
                    sprites[i] = new SpriteSheet(i + ".png", 15, 14);
                }else if (i==11) {
                    sprites[i] = new SpriteSheet(i + ".png", 8, 18);
                } else if(i == 17){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 18){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else if(i == 33){
                    sprites[i] = new SpriteSheet(i + ".png", 13, 15);
                } else if(i == 34){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 37){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else if(i == 38){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else {
                    sprites[i] = new SpriteSheet(i + ".png");
                }
            } catch (Exception e) {
                // A sheet that fails to load is printed and left null, and the loop goes on to the
                // next index.
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing on deviceLevel 0. uiSprites slot x is read from /ui/<theme*10+x>.png, e.g.
     * theme 2 reads /ui/20.png to /ui/27.png. Themes above 3 read /ui/10.png to /ui/17.png, the
     * same files as theme 1.
     */
    public static void loadImages() {
        if (main.GameScreen.deviceLevel == 0) return;
        if(main.GameScreen.deviceLevel == 2){
            chestImage = main.GameResources.loadImage("/chest.png");
            ballImage = main.GameResources.loadImage("/ball.png");
        }
        uiSprites = null;
        uiSprites = new SpriteSheet[8];
        int x=0;
        // One try covers every load: the first image that fails ends the loop, leaving later
        // uiSprites slots null and ballSprites unloaded.
        try {
            do {
                // On deviceLevel 1, slot 1 is left null.
                if (x == 1 && main.GameScreen.deviceLevel == 1) {
                } else if (Widget.theme <= 3) {
                    uiSprites[x] = new SpriteSheet(
                            Image.createImage("/ui/" + (Widget.theme * 10 + x) + ".png"));
                }else{
                    uiSprites[x] = new SpriteSheet(
                            Image.createImage("/ui/" + (x+10) + ".png"));
                }
            } while (++x < 8);
            if(main.Flags.touchLayout){
                for(x=0;x<ballSprites.length;x++){
                    ballSprites[x] = new SpriteSheet(Image.createImage("/ball"+x+".png"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * touchLayout set: the same skips as loadSpritesDefault, but sheets 17, 18, 20 and 34 to 38
     * get 32, 32 instead of the default set's smaller numbers.
     */
    private static void loadSpritesDebug() {
        sprites = new SpriteSheet[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            if(i==2 || i == 6 || i ==22 || i ==23 || i == 26 || i == 27 || i == 30 || i== 31){
                continue;
            }

            try {
                if (i == 0) {
                    sprites[i] = new SpriteSheet(i + ".png", 6, 9);
                } else if (i == 7) {
                    sprites[i] = new SpriteSheet(i + ".png", 5, 7);
                } else if (i == 16) {
                    sprites[i] = new SpriteSheet(i + ".png", 18, 11);
                }else if (i==20) {
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                }else if (i==11) {
                    sprites[i] = new SpriteSheet(i + ".png", 8, 18);
                } else if(i == 17){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else if(i == 18){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else if(i == 33){
                    sprites[i] = new SpriteSheet(i + ".png", 13, 15);
                } else if(i == 34){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else if(i == 35){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else if(i == 36){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else if(i == 37){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else if(i == 38){
                    sprites[i] = new SpriteSheet(i + ".png", 32, 32);
                } else {
                    sprites[i] = new SpriteSheet(i + ".png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when deviceLevel is neither 0 nor 1 and touchLayout is off; sheets 0, 7, 11, 16, 17,
     * 18, 20 and 33 to 38 get extra numbers.
     */
    private static void loadSpritesDefault() {
        sprites = new SpriteSheet[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            if(i==2 || i == 6 || i ==22 || i ==23 || i == 26 || i == 27 || i == 30 || i== 31){
                continue;
            }

            try {
                if (i == 0) {
                    sprites[i] = new SpriteSheet(i + ".png", 6, 9);
                } else if (i == 7) {
                    sprites[i] = new SpriteSheet(i + ".png", 5, 7);
                } else if (i == 16) {
                    sprites[i] = new SpriteSheet(i + ".png", 18, 11);
                }else if (i==20) {
                    sprites[i] = new SpriteSheet(i + ".png", 15, 14);
                }else if (i==11) {
                    sprites[i] = new SpriteSheet(i + ".png", 8, 18);
                } else if(i == 17){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 18){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else if(i == 33){
                    sprites[i] = new SpriteSheet(i + ".png", 13, 15);
                } else if(i == 34){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 35){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 36){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 37){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else if(i == 38){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else {
                    sprites[i] = new SpriteSheet(i + ".png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * deviceLevel 0 set: only indexes 0 to 19 are loaded, minus 2, 6, 9 and 13. The indexes given
     * extra numbers differ from the other sets, e.g. 14 gets 16, 16 and 17 gets 15, 14.
     */
    private static void loadSpritesMode0() {
        sprites = new SpriteSheet[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            if(i==2 || i == 6 || i ==9 || i == 13 || i > 19 ){
                continue;
            }

            try {
                if (i == 0) {
                    sprites[i] = new SpriteSheet(i + ".png", 6, 9);
                } else if (i == 7) {
                    sprites[i] = new SpriteSheet(i + ".png", 5, 7);
                }else if (i == 11) {
                    sprites[i] = new SpriteSheet(i + ".png", 8, 18);
                } else if(i == 14){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else if(i == 15){
                    sprites[i] = new SpriteSheet(i + ".png", 12, 12);
                } else if(i == 17){
                    sprites[i] = new SpriteSheet(i + ".png", 15, 14);
                } else if(i == 18){
                    sprites[i] = new SpriteSheet(i + ".png", 13, 15);
                } else if(i == 19){
                    sprites[i] = new SpriteSheet(i + ".png", 16, 16);
                } else {
                    sprites[i] = new SpriteSheet(i + ".png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 裁剪并按变换模式绘制图像的一部分，锚点固定为左上角，参数 a 未使用
     */
    public static void drawImageClipped(Graphics g, Image src, int sx, int sy, int sw, int sh, int transform,
                                              int ox, int oy, int a) {
        // The caller's clip is saved here and restored after drawing, whatever the transform.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // setClip replaces the clip with the region as it appears after transforming, placed at
        // (ox, oy): sw by sh when the axes stay, sh by sw for the quarter-turn codes. Any other
        // value keeps the saved clip.
        if (transform == MODE_0 || transform == MODE_1 ||
                transform == MODE_2 || transform == MODE_4) {
            g.setClip(ox, oy, sw, sh);
        } else if (transform == MODE_3 || transform == MODE_5 ||
                transform == MODE_6 || transform == MODE_7) {

            g.setClip(ox, oy, sh, sw);
        }

        renderer = ImageFactory.createRenderer(g);
        int transformedX = 0;
        int transformedY = 0;
        if (src != null) {
            // Untransformed, the whole image is drawn shifted by (sx, sy), so only the wanted
            // region falls inside the clip.
            if (transform == MODE_0) {
                g.drawImage(src, ox - sx, oy - sy, Graphics.TOP | Graphics.LEFT);
            } else {
                SpriteRenderer transformRenderer = ImageFactory.createRenderer(g);
                // Each branch finds where the region's top-left lands in the transformed image and
                // shifts the draw back by it. For MODE_1, a 100-wide source, sx 10 and sw 20 gives
                // 100 - 10 - 20 = 70, so the image is drawn at ox - 70.
                if (transform == MODE_1) {
                    transformedX = src.getWidth() - sx - sw;
                    transformedY = sy;
                    transform = MODE_1;
                } else if (transform == MODE_2) {
                    transformedX = sx;
                    transformedY = src.getHeight() - sy - sh;
                    transform = MODE_2;
                } else if (transform == MODE_3) {
                    transformedX = src.getHeight() - sy - sh;
                    transformedY = sx;
                    transform = MODE_5;
                } else if (transform == MODE_4) {
                    transformedX = src.getWidth() - sx - sw;
                    transformedY = src.getHeight() - sy - sh;
                    transform = MODE_4;
                } else if (transform == MODE_5) {
                    transformedX = sy;
                    transformedY = src.getWidth() - sx - sw;
                    transform = MODE_3;
                } else if (transform == MODE_6) {
                    transformedX = src.getHeight() - sy - sh;
                    transformedY = src.getWidth() - sx - sw;
                    transform = MODE_6;
                } else if (transform == MODE_7) {
                    transformedX = sy;
                    transformedY = sx;
                    transform = MODE_7;
                }
                transformRenderer.drawTransformed(src, ox - transformedX, oy - transformedY, Graphics.TOP | Graphics.LEFT, transform);
            }
        }

        g.setClip(cx, cy, cw, ch);
    }

    /**
     * 按变换模式绘制整张图像.
     *
     * @param g         the g
     * @param src       the src
     * @param sx1       未使用
     * @param sx2       未使用
     * @param mode      变换模式
     * @param ox        the ox 横坐标
     * @param oy        the oy 纵坐标
     */
    public static void drawImageMode(Graphics g, Image src, int sx1, int sx2, int mode, int ox, int oy) {
        // MODE_0 draws directly. Every other value, including codes outside the MODE_ set, goes to
        // drawTransformed unchanged with a top-left anchor.
        if (mode == MODE_0) {
            g.drawImage(src, ox, oy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        renderer = ImageFactory.createRenderer(g);
        if (mode != MODE_1 && mode != MODE_2 && mode != MODE_3 && mode != MODE_4 && mode != MODE_5 && mode != MODE_6) {
            int otherMode = MODE_7;
        }
        renderer.drawTransformed(src, ox, oy, Graphics.TOP | Graphics.LEFT, mode);
    }

    // 用渐变条平铺填充区域，type 0/1 横向平铺，2/3 纵向平铺
    public static void drawTiledStrip(Graphics g, int sx, int sy, int sw, int sh, int color1, int color2, int type) {
        // The strip is 4 pixels wide and as tall as the area for types 0 and 1, or as the area's
        // width for types 2 and 3. getUiImage caches it, so repeated calls with the same size and
        // colours reuse one image; other types draw nothing.
        Image stripImage = null;
        switch (type) {
            case 0:
                stripImage = getUiImage(4, sh, color1, color2, type);
                break;
            case 1:
                stripImage = getUiImage(4, sh, color1, color2, type);
                break;
            case 2:
                stripImage = getUiImage(4, sw, color1, color2, type);
                break;
            case 3:
                stripImage = getUiImage(4, sw, color1, color2, type);
                break;
            default:
                break;
        }
        if (stripImage != null) {
            int tmpClipX = g.getClipX();
            int tmpClipY = g.getClipY();
            int tmpClipW = g.getClipWidth();
            int tmpClipH = g.getClipHeight();

            // clipRect intersects with the current clip, so the last tile is cut at the area edge.
            // sw / 4 + 1 tiles always reach past sw, e.g. sw 10 gives 3 tiles reaching 12.
            g.clipRect(sx, sy, sw, sh);
            switch (type) {
                case 0:
                    for (int i = 0; i < sw / 4 + 1; i++) {
                        g.drawImage(stripImage, sx + (i << 2), sy, 0);
                    }
                    break;
                case 1:
                    for (int i = 0; i < sw / 4 + 1; i++) {
                        g.drawImage(stripImage, sx + (i << 2), sy, 0);
                    }
                    break;
                case 2:
                    // Vertical types turn the strip with MODE_3 and step 4 pixels down per tile.
                    // drawImageClipped sets each tile's own clip and restores the area clip after
                    // it.
                    for (int i = 0; i < sh / 4 + 1; i++) {
                        drawImageClipped(g, stripImage, 0, 0,
                                stripImage.getWidth(), stripImage.getHeight(), MODE_3,
                                sx, sy + (i << 2), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 3:
                    for (int i = 0; i < sh / 4 + 1; i++) {
                        drawImageClipped(g, stripImage, 0, 0,
                                stripImage.getWidth(), stripImage.getHeight(), MODE_3,
                                sx, sy + (i << 2), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                default:
                    break;
            }
            g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);

        }
    }

    /**
     * Looks the gradient up in main.ObjectCache under group UI, keyed by all five numbers appended
     * after "ui". On a miss it stores whatever createGradientImage returns.
     */
    public static Image getUiImage(int width, int height, int color1, int color2, int type) {
        StringBuffer cacheKey = new StringBuffer("ui");

        cacheKey.append(width).append(height).append(color1).append(color2).append(type);
        main.CacheItem item = main.ObjectCache.getEntry("UI", cacheKey.toString());
        if (item == null) {
            Image image = createGradientImage(width, height, color1, color2, type);
            item = new main.CacheItem(image);
            main.ObjectCache.putEntry("UI", cacheKey.toString(), item);
        }
        return (Image) item.value;
    }

    /**
     * Returns null unless both sides are positive. Alpha is taken with >>> so it stays within 0 to
     * 255.
     */
    private static Image createGradientImage(int width, int height, int color1, int color2, int type) {
        if (width > 0 && height > 0) {
            int[] rgb = new int[width * height];

            int a1 = (color1 >>> 24);
            int r1 = (color1 >> 16) & 0xFF;
            int g1 = (color1 >> 8) & 0xFF;
            int b1 = color1 & 0xFF;

            int a2 = (color2 >>> 24);
            int r2 = (color2 >> 16) & 0xFF;
            int g2 = (color2 >> 8) & 0xFF;
            int b2 = color2 & 0xFF;

            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;

            if (type == 0 || type == 2) {

                // 自上而下渐变
                for (int i = 0; i < height; ++i) {
                    // Row i gets c1 + (c2 - c1) * i / height per channel, so the last row stops
                    // one step short of color2. Red 0 to 200 over height 4 gives rows of 0, 50,
                    // 100 and 150.
                    alpha = (a2 - a1) * i / height + a1;
                    alpha = alpha > 255 ? 255 : alpha < 0 ? 0 : alpha;
                    red = (r2 - r1) * i / height + r1;
                    red = red > 255 ? 255 : red < 0 ? 0 : red;
                    green = (g2 - g1) * i / height + g1;
                    green = green > 255 ? 255 : green < 0 ? 0 : green;
                    blue = (b2 - b1) * i / height + b1;
                    blue = blue > 255 ? 255 : red < 0 ? 0 : blue;
                    for (int k = i * width; k < i * width + width; ++k) {
                        rgb[k] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                    }
                }
            } else if (type == 1 || type == 3) {
                // 从上下两边向中间对称渐变
                if (height == 1) {
                    // A one-row image is plain color1.
                    for (int i = 0; i < width; ++i) {
                        rgb[i] = color1;
                    }
                } else {
                    // Rows 0 to r-1 blend from color1 toward color2, and each pixel is copied to
                    // the mirrored position from the end. Both edges are therefore color1 and the
                    // middle nears color2.
                    int r = height >> 1;
                    for (int i = 0; i < r; ++i) {

                        alpha = (a2 - a1) * i / r + a1;
                        alpha = alpha > 255 ? 255 : alpha < 0 ? 0 : alpha;
                        red = (r2 - r1) * i / r + r1;
                        red = red > 255 ? 255 : red < 0 ? 0 : red;
                        green = (g2 - g1) * i / r + g1;
                        green = green > 255 ? 255 : green < 0 ? 0 : green;
                        blue = (b2 - b1) * i / r + b1;
                        blue = blue > 255 ? 255 : red < 0 ? 0 : blue;

                        for (int j = i * width; j < i * width + width; ++j) {
                            rgb[j] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                            rgb[width * height - 1 - j] = rgb[j];//对称
                        }
                    }
                    // An odd height leaves the centre row unset by the loop, so it copies the row
                    // above. Height 5 gives r 2: rows 0 and 1 are set, 3 and 4 mirrored, and row 2
                    // copied from row 1.
                    if ((height & 1) != 0) {
                        for (int j = 0; j < width; ++j) {
                            rgb[r * width + j] = rgb[(r - 1) * width + j];
                        }
                    }
                }
            }

            // 创建图像
            Image image = Image.createRGBImage(rgb, width, height, true);

            return image;
        }
        return null;
    }

    /**
     * Types 0 and 3 draw a three-line theme frame with icon 4 flipped onto each corner. Type 2
     * draws fixed-colour bevel lines with icon 5 corners, and type 1 paints a whole window with
     * title and soft-key bars; other types draw nothing.
     */
    public final void drawBox(Graphics g, int x, int y, int width, int height, int type) {
        switch (type) {

            case 3:
            case 0:
                //边框
                g.setColor(Widget.THEME_COLORS[Widget.theme][8]);
                g.drawRect(x, y, width, height);

                g.drawRect(x + 2, y + 2, width - 4, height - 4);

                g.setColor(Widget.THEME_COLORS[Widget.theme][9]);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);

                // Corner icons start 3 pixels outside the box, and the far ones are placed from
                // iconWidth(4) and iconHeight(4). A 10-wide icon on a box at x 0 of width 100
                // lands at 0 + 3 + 100 - 10 + 1 = 94.
                drawIcon(g, 4, x - 3, y - 3, 0);
                drawIcon(g, 4, x - 3, y + 3 + height - iconHeight(4) + 1, MODE_2);
                drawIcon(g, 4, x + 3 + width - iconWidth(4) + 1, y - 3, MODE_1);
                drawIcon(g, 4, x + 3 + width - iconWidth(4) + 1, y + 3 + height - iconHeight(4) + 1, MODE_4);
                break;
            case 1:
                // 背景
                g.setColor(Widget.THEME_COLORS[Widget.theme][2]);

                // Case 1 uses width and height as positions, not as sizes from x and y: the bottom
                // band starts at height - 5 - softkeyHeight - 4 and the right band at width - 5.
                g.fillRect(x, y, width, y + 5 + Card.titleHeight + 4);
                g.fillRect(x, height - 5 - Card.softkeyHeight - 4, width, 5 + Card.softkeyHeight + 4);
                g.fillRect(x, y + 5 + Card.titleHeight, 5, height - ((5 + Card.titleHeight) << 1));
                g.fillRect(width - 5, y + 5 + Card.titleHeight, 5, height - ((5 + Card.titleHeight) << 1));

                //顶部背景
                int panelX = x + 5, panelY = y + 5;
                int panelWidth = width - 10;

                // The title bar is a vertical gradient from theme colour 19 to 20, one row per
                // pixel. The first and last rows are inset 2 and their neighbours inset 1,
                // rounding the ends.
                for (int i = 0; i < Card.titleHeight; ++i) {

                    int color = Widget.blendColor(Widget.THEME_COLORS[Widget.theme][19], Widget.THEME_COLORS[Widget.theme][20], i, Card.titleHeight);
                    g.setColor(color);

                    if (i != 0 && i != Card.titleHeight - 1) {
                        if (i != 1 && i != Card.titleHeight - 2) {
                            g.fillRect(panelX, panelY + i, panelWidth, 1);

                        } else {
                            g.fillRect(panelX + 1, panelY + i, panelWidth - 2, 1);
                        }
                    } else {
                        g.fillRect(panelX + 2, panelY + i, panelWidth - 4, 1);
                    }
                }
                g.setColor(Widget.THEME_COLORS[Widget.theme][21]);

                // Colour 21 grid: horizontal lines every 7 pixels from 4 down and vertical lines
                // every 8 pixels. titleHeight 22 gives (22 - 8) / 7 + 1 = 3 lines, at 4, 11 and
                // 18.
                for (int i = 0; i <= (Card.titleHeight - 8) / 7; ++i) {
                    g.drawLine(panelX, panelY + 4 + i * 7, panelX + width - 10 - 1, panelY + 4 + i * 7);
                }

                for (int i = 0; i < (width - 8) / 8; ++i) {
                    g.drawLine(x + 4 + i * 8, panelY, x + 4 + i * 8, panelY + Card.titleHeight - 1);

                }

                g.setColor(Widget.THEME_COLORS[Widget.theme][22]);
                g.drawRoundRect(panelX, panelY, width - 11, Card.titleHeight - 1, 5, 5);
                g.drawRect(x + 6, y + 6, width - 13, Card.titleHeight - 3);

                //中间背景
                g.drawRoundRect(panelX, panelY + Card.titleHeight + 2, panelWidth - 1, height - ((5 + Card.titleHeight + 2) << 1) - 1, 5, 5);
                g.drawRect(panelX + 1, panelY + Card.titleHeight + 2 + 1, panelWidth - 3, height - ((5 + Card.titleHeight + 2) << 1) - 3);

                //底部
                int barX = panelX,
                        barY = height - (5 + Card.softkeyHeight);

                // The soft-key bar repeats the title bar's gradient and inset rows at the bottom.
                for (int i = 0; i < Card.softkeyHeight; ++i) {

                    int color = Widget.blendColor(Widget.THEME_COLORS[Widget.theme][19], Widget.THEME_COLORS[Widget.theme][20], i, Card.softkeyHeight);
                    g.setColor(color);

                    if (i != 0 && i != Card.softkeyHeight - 1) {
                        if (i != 1 && i != Card.softkeyHeight - 2) {
                            g.fillRect(barX, barY + i, panelWidth, 1);
                        } else {
                            g.fillRect(barX + 1, barY + i, panelWidth - 2, 1);
                        }
                    } else {
                        g.fillRect(barX + 2, barY + i, panelWidth - 4, 1);
                    }
                }

                g.setColor(Widget.THEME_COLORS[Widget.theme][22]);
                g.drawRoundRect(barX, barY, width - 11, Card.softkeyHeight - 1, 5, 5);

                g.drawRect(x + 6, barY + 1, width - 13, Card.softkeyHeight - 3);
                g.setColor(Widget.THEME_COLORS[Widget.theme][22]);
                //外边框
                g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 5, 5);
                g.drawRect(x + 2, y + 2, width - 5, height - 5);
                break;
            case 2:
                g.setColor(0);
                g.drawRect(x, y, width, height);

                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                g.setColor(0xFFCD54);
                g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
                g.setColor(0xDD9E31);
                g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
                g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);

                g.setColor(0xAB5400);
                g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);

                drawIcon(g, 5, x, y, 0);
                drawIcon(g, 5, x, y + height - iconHeight(5) + 1, MODE_2);
                drawIcon(g, 5, x + width - iconWidth(5) + 1, y, MODE_1);
                drawIcon(g, 5, x + width - iconWidth(5) + 1, y + height - iconHeight(5) + 1, MODE_4);
                break;
            default:
                break;

        }
    }

    /**
     * 绘制三位以内的数字
     * 
     * @param g
     * @param num 数字
     * @param x x坐标
     * @param y y坐标
     */
    public final void drawNumber(Graphics g, int num, int x, int y) {
        // Digit d becomes icon 16 + d, so only nonzero digits exceed 16. A leading zero moves x 4
        // left and is skipped, and the tens are kept once the hundreds are drawn. So 7 draws one
        // icon at x + 4, 42 draws at x and x + 4, and 307 at x, x + 4 and x + 8.
        byte[] digitIcons = new byte[3];

        digitIcons[0] = (byte) (num / 100);
        digitIcons[1] = (byte) ((num % 100) / 10);
        digitIcons[2] = (byte) (num % 10);

        for (int i = 0; i < 3; ++i) {
            if (digitIcons[i] == 0) {
                digitIcons[i] = 16;
            } else {
                digitIcons[i] += 16;
            }
        }

        if (digitIcons[0] > 16) {
            drawIcon(g, digitIcons[0], x, y, 0);
        } else {
            x -= 4;
        }
        if (digitIcons[0] > 16 || digitIcons[1] > 16)
            drawIcon(g, digitIcons[1], x + 4, y, 0);
        drawIcon(g, digitIcons[2], x + 8, y, 0);
    }

    // 按间距依次绘制数字 1~9 的图标
    public final void drawDigitRow(Graphics g, int x, int y, int spacing) {
        // Icons 17 to 25 are digits 1 to 9 under drawNumber's mapping; each is placed spacing
        // pixels after the previous, plus 1.
        for (int i = 0; i < 9; i++) {
            drawIcon(g, i + 17, x + spacing * i + 1, y, 0);
        }
    }

    /**
     * Reads one character whose stored bytes are each inverted with XOR 0xFF, then decoded from
     * the one-, two- and three-byte UTF-8 forms. Returns the code, or -1 at end of stream or on
     * any malformed or failed read, since every exception is caught.
     */
    public static int readUtfChar(InputStream in) {
        int ch2, ch3;
        try {
            int c = in.read();
            if (c == -1) {
                return -1;
            }
            // For example, a stored 0xBE inverts to 0x41, a one-byte character.
            c = (c ^ 0xFF) & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    break;
                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx */
                    ch2 = in.read() ^ 0xFF;
                    // A continuation byte must begin with bits 10 after inversion. A read of -1
                    // inverts to a value with those bits clear, so a truncated sequence also fails
                    // here.
                    if ((ch2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    c = (c & 0x1F) << 6 | (ch2 & 0x3F);
                    break;
                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    ch2 = in.read() ^ 0xFF;
                    ch3 = in.read() ^ 0xFF;
                    if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    c = (c & 0xF) << 12 | (ch2 & 0x3F) << 6 | (ch3 & 0x3F);
                    break;
                // Lead bytes of the form 10xxxxxx or 1111xxxx are rejected.
                default:
                    throw new UTFDataFormatException();
            }
            return c;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 替换字符串中所有出现的子串
     * 
     * @param str 原先的字符串
     * @param target 被替换的内容
     * @param replacement 要替换成的内容
     * @return 替换后的字符串
     */
    public static final String replaceAll(String str, String target, String replacement) {
        // Any null argument returns str as given. The scan resumes after the inserted text, so a
        // replacement holding target is not matched again: replacing a with aa in aba gives aabaa.
        if (str != null && target != null && replacement != null) {
            try {
                int from = 0;
                while (-1 != (from = str.indexOf(target, from))) {
                    str = str.substring(0, from) + replacement + str.substring(from + target.length());
                    from += replacement.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * 把字符串按 writeUTF 编码（去掉两字节长度前缀）转为输入流
     * 
     * @param str
     * @return
     */
    public static InputStream toUtfStream(String str) {
        // writeUTF puts a two-byte length before the encoded bytes, and the copy from offset 2
        // drops it. "AB" is written as 00 02 41 42, so the stream yields 41 42; its bytes are not
        // inverted.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            dout.writeUTF(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final byte tmp[] = new byte[bout.size() - 2];
        System.arraycopy(bout.toByteArray(), 2, tmp, 0, tmp.length);
        return new ByteArrayInputStream(tmp);
    }

    /**
     * 取出以 : 分隔的第 index 段
     * 
     * @param text 字符串
     * @param index 第几个:
     * @return
     */
    public static String getField(String text, int index) {
        // Counts colons while scanning and keeps characters while the count equals index. The scan
        // stops at the first non-colon character after the count passes index, so
        // getField("a:bc:d", 1) is bc. Null text, a negative index or one past the last field give
        // an empty string.
        StringBuffer field = new StringBuffer();

        try {
            if (text != null) {
                int fieldIndex = 0;
                int len = text.length();
                char ch;
                for (int i = 0; i < len; i++) {
                    if ((ch = text.charAt(i)) == ':')
                        fieldIndex++;
                    else {
                        if (index == fieldIndex - 1) {
                            break;
                        }
                        if(index == fieldIndex) {
                            field.append(ch);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return field.toString();
    }

    /**
     * 替换以 : 分隔的第 index 段
     * 
     * @param text 字符串
     * @param index 第几个：
     * @param replacement 要替换的字符
     * @return
     */
    public static String replaceField(String text, int index, String replacement) {
        // Copies text, but when the colon count reaches index it writes replacement once and drops
        // that field's characters. For index above 0, the dropped leading colon is written back
        // before replacement, so replaceField("a:b:c", 1, "X") gives a:X:c. An index past the last
        // field returns text without replacement.
        StringBuffer result = new StringBuffer();
        boolean replaced = false;
        try {
            if (text != null) {
                int fieldIndex = 0;
                int len = text.length();
                char ch;
                for (int i = 0; i < len; i++) {
                    if ((ch = text.charAt(i)) == ':')
                        fieldIndex++;
                    if(fieldIndex == index ){
                        if(!replaced ){
                            replaced = true;
                            if(index != 0){
                                result.append(":");
                            }
                            result.append(replacement);
                        
                        }
                    }else{
                        result.append(ch);
                    }
                }
                
            }
        } catch (Exception e) {
        }
        return result.toString();
    }

    /**
     * 读取资源包
     * @param name
     */
    public static void loadPak(String name) {
        // Pack layout: a short entry count, that many UTF names, then per entry three 4-byte sizes
        // followed by the three parts. Any read error is printed and leaves pakData and pakNames
        // filled only as far as reading got.
        try {
            InputStream in = main.GameScreen.instance.midlet.getClass().getResourceAsStream("/" + name + ".pak");

            DataInputStream dis = new DataInputStream(in);

            int[] patchSize = new int[3];
            int i = 0;
            short len = dis.readShort();
            pakData = new byte[len][];
            pakNames = new String[len];
            for (i = 0; i < len; ++i) {
                pakNames[i] = dis.readUTF();
            }

            byte[][] patchData = new byte[3][];

            for (i = 0; i < len; ++i) {
                for (int j = 0; j < 3; ++j) {
                    byte[] size = new byte[4];

                    dis.readFully(size);
                    // Sizes are little-endian: bytes 10 01 00 00 give 0x0110 = 272.
                    patchSize[j] = ((size[3] & 0xff) << 24) | ((size[2] & 0xff) << 16) | ((size[1] & 0xff) << 8) | (size[0] & 0xff);
                }
                for (int j = 0; j < 3; ++j) {
                    patchData[j] = new byte[patchSize[j]];
                    dis.readFully(patchData[j]);
                }
                pakData[i] = buildPakEntry(patchData, patchSize);
            }
            dis.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * 重构文件
     * @param patchData
     * @param patchSize
     * @return 一个资源包的内容
     */
    private static byte[] buildPakEntry(byte[][] patchData, int[] patchSize) {
        // The output length is the total of the three parts. Each stored byte b becomes 127 - b,
        // so a stored 27 becomes 100; patchSize gives each part's length and matches patchData as
        // loadPak fills them.
        int len = 0;
        for(int i=0;i<patchData.length;i++){
        	len +=patchData[i].length;
        }
        byte[] result =new byte[len];
        
        // 依次写入第一、第三、第二部分
        for (int j = 0; j < patchSize[0]; ++j) {
            result[j] = (byte) (127 - patchData[0][j]);
        }

        for (int j = 0; j < patchSize[2]; ++j) {
        	result[j+patchSize[0]] = (byte) (127 - patchData[2][j]);
        }

        for (int j = 0; j < patchSize[1]; ++j) {
        	result[j+patchSize[0]+patchSize[2]] = (byte) (127 - patchData[1][j]);
        }
        
        return result;
    }

    /**
     * 从资源包中取得图片
     * 
     * @param name 图片名，資源名
     * @return
     */
    public static Image getPakImage(String name) {
        // name is lower-cased before comparing, so only lower-case pack names can match. With no
        // match, data stays null and createImage throws; the error is printed and null is
        // returned, as it also is when pakNames is null after clearPak.
        byte data[] = null;
        Image image = null;
        try {
            name = name.toLowerCase();
            for (int i = 0; i < pakNames.length; ++i) {
                if (name.equals(pakNames[i])) {
                    data = pakData[i];
                    break;
                }
            }
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return image;
    }

    /**
     * 清空
     */
	public static void clearPak() {
		// Drops both pack arrays before System.gc, so getPakImage returns null until loadPak runs
		// again.
		pakData = null;
		pakNames = null;
        System.gc();
	}

	/**
	 * 设置图片元件  
	 * @param key
	 * @param image
	 */
	public static void putNamedImage(String key, Image image) {
		// An existing key is replaced; the image is stored wrapped in a SpriteSheet.
		if (namedImages == null) {
			namedImages = new Hashtable();
		}
		namedImages.put(key, new SpriteSheet(image));
	}
	
	public static void drawPanelFrame(Graphics g, int x, int y, int width, int height, int index) {
		// Index i uses three uiSprites: 2 + 3i for corners, the next for top and bottom edges, the
		// one after for the sides. Index 0 uses slots 2 to 4 and index 1 slots 5 to 7, the last in
		// the array. Nothing is drawn until loadImages has run.
		if (uiSprites != null) {
			// 左上
            uiSprites[2 + index * 3].drawFrame(g,x, y,0, MODE_1);
			// One corner piece is flipped into all four corners; offsets of 11 from the right and
			// 8 from the bottom place the far ones.
			uiSprites[2 + index * 3].drawFrame(g,x + width - 11, y, 0, 0);
            uiSprites[2 + index * 3].drawFrame(g,x, y + height - 8, 0,MODE_4);
            uiSprites[2 + index * 3].drawFrame(g,x + width - 11, y + height - 8, 0, MODE_2);

			// Edge tiles start at x + 11, step 6 and repeat (width - 22) / 6 + 1 times, so width
			// 100 gives 14 tiles, the last at x + 89. Side tiles start at y + 8 and step 3 the
			// same way.
			for (int k = 0; k <= (width - 22) / 6; k++) {
                uiSprites[2 + index * 3 + 1].drawFrame(g,x + 11 + k * 6, y, 0, 0);
                uiSprites[2 + index * 3 + 1].drawFrame(g,x + 11 + k * 6, y + height - 4, 0, MODE_4);
			}

			for (int k = 0; k <= (height - 16) / 3; k++) {
                uiSprites[2 + index * 3 + 2].drawFrame(g,x, y + 8 + k * 3, 0, MODE_1);
                uiSprites[2 + index * 3 + 2].drawFrame(g,x + width - 4, y + 8 + k * 3, 0, 0);
			}
		}
	}
}

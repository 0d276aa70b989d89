/*
 * Builds the main game canvas and routes every touch to it. The constructor reads JAD properties
 * and saved records into static fields, then sizes the image caches from the heap. setState and
 * setSubState switch the screen mode, and they clear or pause the data and cards that belong to
 * the mode being left. The pointer handlers then pick their actions by reading the static state
 * field. Nearly all fields are static and hang off the single GameScreen.instance, so other code
 * reads the same login, URL and cache values that this class sets.
 */
package main;

import java.util.Hashtable;
import java.util.Vector;
import java.util.Calendar;
import java.util.TimeZone;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.io.ConnectionNotFoundException;

import unnamed.CountdownTimer;
import unnamed.Character;
import unnamed.ActionBar;
import unnamed.EntityManager;
import unnamed.Player3;
import unnamed.TextLayout;
import unnamed.ItemCallback;
import unnamed.GameCanvas2;
import unnamed.Painter;
import unnamed.Card;
import unnamed.WorldMap;
import unnamed.HttpRequestThread;
import unnamed.NetworkClient;
import unnamed.TileMap;
import unnamed.Scheduler;
import unnamed.GameObject;
import unnamed.Beacon;
import unnamed.StringUtil;
import unnamed.Widget;
import unnamed.LevelData;
import unnamed.MapItem;
import unnamed.SpriteSheet;
import unnamed.UiWidget;
import unnamed.Image2;
import unnamed.EntityDef;
import unnamed.Friend;
import unnamed.ContainerNode;
import unnamed.Panel;

/**
 * Single canvas that also acts as item callback, painter and runnable; the constructor stores
 * itself in instance before any state change runs.
 * The one drawable screen object, stored in the static instance field; drawScene is its per-frame
 * entry point and each call does at most one small piece of work per state.
 * Main game screen that manages network connection and UI.
 * Implements ItemCallback, Painter, and Runnable interfaces.
 * Acts as its own callback target: the static instance is passed as both callback arguments when
 * markup is parsed, and paintMenu is the Painter hook cards call back into.
 * Acts as the canvas, item callback, painter and runnable all at once, so the screen state lives
 * both in static fields shared with other classes and in instance fields used while drawing.
 */
public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable
{
	/**
	 * 每帧的目标间隔（毫秒）
	 */
	private static int frameDelay = 120;
	/**
	 * 每个会话的最大消息数 *
	 */
	private static final int MAX_CHAT_MESSAGES = 30;
	// 字符宽度、行高度
	/**
	 * Horizontal spacing unit used to place the soft-key labels on screens 9 and 10.
	 * Text row height used for the vertical layout of the prompt screens, the chat area height and
	 * the subState 1 message box.
	 * Used as the text line spacing for the intro lines, the chat area height and the speech
	 * bubble height.
	 */
	public static int charWidth, lineHeight;
	// 全局实例对象
	/**
	 * The single screen object; the joystick code writes key bits through this reference rather
	 * than through this.
	 */
	public static GameScreen instance;
	// 界面字体
	public Font font;
	// 线程对象
	private volatile Thread gameThread;
	// 游戏画面状态
	/**
	 * Selects the branch drawScene runs; the values handled here are 0, 1, 2, 3, 4, 7, 8, 9 and
	 * 10, and the joystick also reacts to 100.
	 * Set by switchScreen to 2 for login or 100, and by drawIntro to 4 when the intro ends;
	 * drawPanel draws nothing unless this is 4.
	 */
	public static byte state;
	// 子状态
	/**
	 * Only read while state is 4: 0 is normal play and 1 is a timed overlay message that drops
	 * back to 0 once animFrame reaches 600.
	 */
	public static byte subState;
	/**
	 * One-slot timer start in milliseconds from GameResources.now; resetTimer sets it and a
	 * successful checkTimeout clears it to 0.
	 */
	private long[] timerStart = new long[1];
	// 主菜单当前选项
	/**
	 * Index of the selected main-menu label; it wraps at both ends of the current label table.
	 */
	private byte menuIndex = 0;
	// 瓦片地图实例
	private TileMap tileMap;
	/**
	 * Starts as the ActionBar panel; setCurrentPanel swaps it, and the state-4 touch handlers
	 * forward to whichever panel is current.
	 */
	public Character player = ActionBar.getInstance();
	// 进入菜单前保存的移动数据，返回时恢复
	public Player3 savedPanelState;
	// 网络客户端实例
	/**
	 * 网络连接 *
	 */
	public static NetworkClient connection;
	private static int loadProgress;
	/**
	 * Reset to 0 whenever the screen enters state 4 or state 3.
	 * Loading step counter for state 1: it rises by one per frame and is capped at 34, and
	 * reaching 34 opens the main menu.
	 * Set back to 0 whenever switchScreen returns to the login screen.
	 */
	private static int loadStep;
	// 配置信息
	/**
	 * Shared GameResources instance; paintScreen draws all numbered icons through its drawIcon.
	 * 游戏资源配置 *
	 */
	public static GameResources config = new GameResources();
	public static Vector messages = new Vector();
	// 日志url
	public static String logUrl = "http://stats.example/log/sl.php";
	// 游戏地址url
	public static String serverUrl = "http://203.0.113.22:80";
	// passport地址url
	public static String passportUrl = serverUrl + "/passport/";
	// pp渠道使用的游戏地址url
	private static String defaultServerUrl = "http://portal.example";
	// passport-phonerequest
	public static String phoneRequestUrl = passportUrl + "phonerequest";
	// passport-login
	public static String loginUrl = passportUrl + "login";
	// passport-register
	public static String registerUrl = passportUrl + "register";
	// passport-password
	/**
	 * Built at class initialisation by appending a path to passportUrl; the constructor builds
	 * them again when the pp channel or the "server" property changes passportUrl.
	 */
	public static String passwordUrl = passportUrl + "password";
	// passport-clientCharge
	public static String chargeUrl = passportUrl + "clientCharge";
	// passport-clientQueryBalance
	public static String queryBalanceUrl = passportUrl + "clientQueryBalance";
	// passport-listServer
	public static String listServerUrl = passportUrl + "listServer";
	// passport-clientQueryRecord
	public static String queryRecordUrl = passportUrl + "clientQueryRecord";
	// yeePay请求地址
	public static String yeePayUrl = serverUrl + "/yeePay/request";
	// passport-push
	public static String pushUrl = passportUrl + "push";
	// passport-registerPrompt
	public static String registerPromptUrl = passportUrl + "registerPrompt";
	// HTTP请求下载类对象
	private HttpRequestThread downloadTask = null;
	// 用户ID，默认值
	/**
	 * Holds a fixed default value, and both reply parsers restore that value on failure.
	 * parseLoginResult treats any other value as proof that the server sent an id.
	 */
	public String userId = "b10451295";
	public String extraInfo = "";
	// 帐号类型
	// 接入方式：0=CMWAP，1=CMNET
	public byte accountType = 1;
	public static String smsText;
	// 保存的用户名
	public static String loginKey;
	// 保存的密码
	public static String userPassword;
	public static String newPassword;
	// 当前的状态文字
	public static String statusText = "";
	public static String errorText;
    public byte chatChannel;
    public String chatMessage;
    public int chatTarget;
    public byte mapId;
    // JAD属性game中"-"之后的部分
    // 当前渠道ID
    public static String channelId;
    // JAD属性game中"-"之前的部分
    public static String gameName;
    // 应用程序提供商代码
    public static String providerCode;
    // 推荐码
    public static String refCode;
    // JAD属性jad
	// 是否显示特殊图标
	public static byte deviceLevel;
    // 记录存储的键
	/**
	 * slotsKey becomes the current role id as text and names the record holding slot assignments;
	 * settingsKey names the record for the settings bytes.
	 */
	private static String slotsKey = "";
	/**
	 * Record name whose stored bytes replace the default settings at loading step 13.
	 */
	private static String settingsKey = "set";
	private static String httpKey = "http";
    /**
     * Record keys read by the constructor: deviceIdKey gives deviceId, oldKey gives two
     * credential strings, roleKey gives mapId from its first byte, and netTipKey only has
     * to exist to turn Actions off.
     */
    private static String deviceIdKey = "subgame";
    private static String oldKey = "old";
    private static String roleKey = "oldRole";
    private static String netTipKey = "nettip";
    // 手机号记录的键
	public static String phoneKey = "PHONE";
    /**
     * Holds entries of type 0 or 1 as pairs of elements, the type as a string followed by the
     * message; higher types go to bottomMessages instead.
     */
    public static Vector chatLog = new Vector();
    /**
     * Cleared, together with chatLog, tickerOffset and bottomTimer, each time state 2 is entered.
     */
    private static Vector bottomMessages = new Vector();
    private static short tickerOffset = 0;
    private static short bottomTimer = 0;
    private byte tickerPasses = 0;
    /**
     * Set to 10 on 128-pixel-wide screens and 0 otherwise; it moves the player slot from x 12 to 2
     * and the target slot from 95 to 65.
     */
    private byte layoutOffset = 0;
    public static byte slotBarMargin = 0;
    public static byte cellHeight = 0;
    public static byte cellCount;
    public static boolean compactMode = false;
    private int[] tickerColors = {0xFFFF00, 0xffffff, 0x00ff00, 0xff0000, 0xf683ed};
    public boolean showHelp;
    /**
     * Global frame counter, increased at the top of every drawScene call and reset to 0 when it
     * would pass Integer.MAX_VALUE.
     * 动画帧计数器 *
     */
    public static int animFrame;
    public boolean guestMode;
    // 菜单的项目名称
    public String[] menuItems = new String[5];
    /**
     * Twenty-six bytes of settings passed to applySettings; a saved record may replace them entirely
     * or only overwrite a leading part.
     * Indexed by setting number; refreshSettingsPanel reads indices 4 to 9 and 24 to 25, so it
     * must hold at least 26 bytes.
     */
    public byte[] settings;
    /**
     * Shown as a number next to a badge sprite by drawPanel when it is positive and the panel is
     * not full-screen; switchScreen sets it back to 0.
     */
    public byte badgeCount;
    /**
     * Menu form container, created at loading step 5, filled from XML at step 7, and attached as
     * the active form when the in-game menu key is pressed.
     */
    public static Card formLoader;
    /**
     * Intro phase for state 0. With its initial value 48, and when channelType is not 3, none of
     * the intro branches match, so the first frame goes straight to loading unless something has
     * first set it below 32.
     */
    private int splashStep = 48;
    private static Image[] iconImages = new Image[14];
    private static Image logo12Image;
    private static Image backgroundImage;    
    public byte balanceQueryType;
    /**
     * Each row is {tileX, tileY, type}; only types 4, 2 and 5 appear on the minimap, type 4 with
     * markerIcon and the other two with enemyIcon.
     */
    public byte[][] markers;
    // 播放音乐标识
    private static boolean audioEnabled;
    public static boolean fullMode;
    /**
     * While set, an open modal form in play marks coveredWhileConnecting so that the scene is refreshed
     * once the form closes.
     */
    public static boolean connecting;
    public static boolean gameOver;
    /**
     * Set while a modal form covers play during connecting; cleared on the first uncovered frame,
     * which also sets TileMap.needsRefresh.
     */
    private static boolean coveredWhileConnecting;
	/**
	 * Set at loading step 9 when the screen is at most 180 pixels wide.
	 * True when the location caption is wider than the minimap plus 10 pixels, which switches it
	 * to scrolling.
	 */
	private boolean captionScrolls;
	public static String deviceId = "0";
	// 渠道标识
	public byte channelType;
	public static String gameCode;
    private int heartbeatTick = 0;
    public static boolean autoLogin;
	/**
	 * Receives the default time zone's raw UTC offset in milliseconds at loading step 29.
	 * Added to frameTime to get the millisecond value the panel clock shows.
	 */
	private long timeZoneOffset;
	// 设备平台名称
    public static String devicePlatform;
	private Image dxSplash;	
	private Image djfcSplash;
	private Image zdfcSplash;
	private Image ppSplash;
	public static boolean offlineMode;
	public static int blueScore;
	public static int redScore;
	/**
	 * healthLeft over healthMax places the white marker on the 60-pixel offline bar, so healthMax
	 * must be nonzero while offlineMode is on.
	 */
	public static int healthLeft = -1;
	public static int healthMax = 900;
    /**
     * Picks the arrow icon: -2 hides it, while -1, 0 and 1 select icon bases 856, 853 and 859; any
     * other value also draws nothing.
     */
    public static byte arrowKind = -2;
    /**
     * arrowTileX is the tile x and arrowTileY the tile y of the arrow cursor drawn in paintScreen.
     */
    public static int arrowTileY = 0;
    public static int arrowTileX = 0;
	// 是否可以购买
	public static boolean canPurchase;
	private Image cachedImage = null;
	public static boolean loginBusy;
	public static Hashtable settingsTable;
	public static Hashtable cacheTable;	
	public static int flowBytes = 0;
	/**
	 * Replaced in the constructor by the array loaded under oldKey, so after construction it may
	 * be null; hasSavedLogin is true only when that load returned data.
	 * Holds two entries, the joined "ip:port:device:tokens" string and the tokens alone, filled
	 * only while bindPending is set.
	 * Index 0 fills the $act placeholder and index 1 fills $old in the login XML, but only when
	 * hasSavedLogin is set.
	 */
	private static String[] credentials = new String[2];
	private static boolean hasSavedLogin;
	/**
	 * When true, the next handleLogin saves the credentials and then clears this flag, so only
	 * that first login writes them.
	 */
	private static boolean bindPending;	
	public static boolean autoStart;
	public static long phoneSavedTime = 0;
	// 手机号
	public static String mobileNumber = "";
	public static boolean serverLocked;
	/**
	 * These defaults are always overwritten by the heap tiers at the end of the constructor.
	 */
	public static int memoryLevel = 5;
	public static byte imageCacheA = 50;
	public static byte imageCacheB = 50;
	public static byte imageCacheC;
    private long lastPacketTime = 0;
    // 用于检测是否运行在模拟器上的类名
    private static byte[] probeClassName = {101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114};
    // 是否运行在模拟器上
    public static boolean emulatorDetected;
    private int spinnerFrame = 0;
    private int barX = 0;
    private long frameElapsed;
	public static String[] loadedTexts;
	/**
	 * Brightness value that swings between about 100 and 240 in steps of 20 while the main menu is
	 * shown.
	 */
	private int pulseAlpha = 100;
	private boolean pulseUp = true;
	/**
	 * Half-width of the clip that reveals the selected menu label; it grows by 5 per frame and
	 * drops to 0 whenever the selection changes.
	 */
	private int revealHalfWidth;
	/**
	 * Y of the label above the selected one: 100 pixels above the bottom on screens taller than
	 * 230, otherwise 70.
	 */
	private int listTop;
	/**
	 * When true, the countdown timers are pushed down by radarTop plus radarHeight.
	 */
	private boolean radarVisible = true;
	/**
	 * Field initializers run before the constructor body, so this uses whatever screenWidth held
	 * before the constructor stores getWidth() into it.
	 */
	private int radarCenterX = GameCanvas2.screenWidth - 29;
	private int radarCenterY = 0;
	/**
	 * Both start at the inherited screen centre; boxY is recomputed on every toScreenY call.
	 */
	private int boxX = radarCenterX;	
	private int boxY = radarCenterY;	
    /**
     * Projection scale factors used as value/500, so a scale of 500 maps one tile of difference to
     * one pixel.
     */
    private int scaleA = 0;    
    private int scaleB = 0;
    private int radarMapWidth = 0;
    private int radarMapHeight = 0;
    /**
     * Tile extent of the map whose four corners paintScreen projects.
     */
    private int mapTileWidth = 0;
    private int mapTileHeight = 0;        
    private Image radarEdgeImage;    
    private Image radarCornerImage;    
    private Image markerIcon;
    private Image enemyIcon;
    /**
     * radarWidth is the minimap width and radarHeight its height, radarLeft its left edge,
     * radarTop its top edge, and anchorX/anchorY its centre.
     */
    private static short radarWidth;
    private static short radarHeight;
    private static short anchorX;
    private static short anchorY;
    /**
     * Offsets that move the player's projected position onto the anchor; every minimap point adds
     * them.
     */
    private static short radarShiftX;
    private static short radarShiftY;
    private static short radarLeft;
    private static short radarTop;
    /**
     * -1 means no ping; any value of 0 or more is a frame counter that paintScreen advances while
     * the ping at pingX/pingY blinks.
     */
    private byte pingFrame = -1; 
    /**
     * Added straight to radarShiftX/radarShiftY without projection, so these hold already-projected
     * offsets, not tile coordinates.
     */
    private int pingX = 0;
    private int pingY = 0;
    /**
     * Scroll offset in pixels for a location caption too wide to fit under the minimap.
     */
    private int captionScroll;
    public byte weatherKind;
    /**
     * Grid column count, replaced at loading step 3 by screenWidth/16 + 1, so a 240-pixel-wide
     * screen gets 16 columns.
     * gridCells is indexed [column][row][0 for x, 1 for y], so it must hold at least 17 by 11
     * cells of two ints before weatherKind becomes nonzero.
     */
    private byte columnCount = 17;
    private byte gridRows = 11;    
    /**
     * Per grid cell, index 0 holds an x and index 1 a y, both filled at loading step 3.
     */
    private int[][][] gridCells;
    /**
     * introCameraX and introCameraY are the intro camera position; they step toward introTargetX/introTargetY
     * and are passed to TileMap.setView every intro frame.
     */
    private int introCameraX;
    private int introCameraY;
	private int introTargetX;
	private int introTargetY;
	private int colorIndex;
	private int lineCount;
	/**
	 * topBandHeight is the height of the top gradient band, and lowerBandTop is the top of the lower band and
	 * the y origin of the intro text. In the last intro stage they change by -1 and +4 per frame.
	 */
	private int topBandHeight;
	private int lowerBandTop;
	/**
	 * Intro stage, 0 to 3: approach, settle on target, colour flash, scroll out.
	 */
	private byte introState;
	/**
	 * Row 0 holds the resource names and row 1 their content types; both rows go with soundLoops
	 * into the SoundPlayer built in the constructor.
	 */
	private static String[][] soundFiles = {{"/hill.mid"}, {"audio/midi"}};
	private static int[] soundLoops = {1, 1};
	/**
	 * Stopped before a main-menu entry is handled so that menu music does not keep playing into
	 * the next screen.
	 */
	private static SoundPlayer midiPlayer;
	/**
	 * When set, the next drawScene call first calls stop().
	 */
	boolean stopPending = false;
	/**
	 * clockHour and clockMinute are refreshed only every 50 animation frames; between refreshes
	 * the earlier values are drawn.
	 */
	private int clockHour = 0;
	private int clockMinute = 0;
	/**
	 * Maps indicator position to ChatPanel.tabUnread index, so the leftmost light shows tab 6, the
	 * next tab 0, and so on.
	 */
	private byte[] tabLightOrder = {6,0,1,3,2,4,7,5};
	/**
	 * While set, drawPanel alternates the shortcut icon between two sprites and may show the
	 * menuLabels bubble.
	 */
	public boolean animating;
	public String[] menuLabels;
	/**
	 * Counted down on each non-full panel draw while animating; the bubble is drawn only while the
	 * decremented value stays above 0.
	 */
	public int bubbleTicks;
	public int shortcutX;
	/**
	 * shortcutX, shortcutY, shortcutWidth and shortcutHeight are overwritten on every non-full, non-debug
	 * drawPanel call with the icon's x, y and cellHeight.
	 */
	public int shortcutY;
    public int shortcutWidth;  
    public int shortcutHeight;
    public int blinkTick;
	public static Vector commandQueue;	

	/**
	 * Order matters: the instance is published and the string tables are loaded before the font
	 * metrics, because charWidth is measured on a localized string; setState(0) runs only after
	 * the images are loaded.
	 */
	public GameScreen(MIDlet midlet)
	{
		super(midlet);				
		this.midlet = midlet;	
		GameCanvas2.screenWidth = this.getWidth();
		GameCanvas2.screenHeight = this.getHeight();
		// Only whether the property exists matters here; its value is never read.
		String debugProp = this.midlet.getAppProperty("ts");
		if (debugProp != null) {
			Flags.touchLayout = true;
		}
		String netProp = this.midlet.getAppProperty("bf");
		if (netProp != null) {
			Flags.cacheFrames = true;
		}
		String sendProp = this.midlet.getAppProperty("bm");
		if(sendProp != null)
		{
			Flags.cacheMapImages = true;
		}
		// 实例赋值
		GameScreen.instance = this;
		GameResources.loadTables();
		GameResources.initStrings();		

		// 获取游戏中使用的字体		
		this.font = Font.getFont(0, 0, Flags.touchLayout ? 16 : 8);
		// 设置字符宽度
		GameScreen.charWidth = (byte)this.font.charWidth(GameResources.localizedStrings[53].charAt(0));
		// 设置行高
		GameScreen.lineHeight = (byte)this.font.getHeight();
		TextLayout.setFont(this.font);
		CountdownTimer.updateWidth();
        
		this.setSpriteBank(config);
		// 获取当前游戏包ID
		String prop = midlet.getAppProperty("game");
		if(prop == null)
		{
			GameScreen.gameName = "rhas";
			GameScreen.channelId = "at";
		}
		else
		{
			// 获取游戏名称
			GameScreen.gameName = prop.substring(0, prop.indexOf("-"));
			GameScreen.channelId = prop.substring(prop.indexOf("-") + 1, prop.length());
		}

		// The value must parse as a byte or parseByte throws. The result decides whether a
		// SoundPlayer is created and which heap target is used.
		prop = midlet.getAppProperty("jad");
		if(prop == null)
		{
			GameScreen.deviceLevel = 1;
		}
		else
		{
			GameScreen.deviceLevel = Byte.parseByte(prop);
		}
		// 应用程序提供商代码
		prop = midlet.getAppProperty("provider");
		if(prop == null)
		{
			GameScreen.providerCode = "-1";
		}
		else
		{
			GameScreen.providerCode = prop;
		}
		// 推荐码
		prop = midlet.getAppProperty("refcode");
		if(prop == null)
		{
			GameScreen.refCode = "empty";
		}
		else
		{
			GameScreen.refCode = prop;
		}

		// 根据游戏名称判断所属渠道	
		if("rhas".equals(GameScreen.gameName))
		{
			channelType = 1;
		}		
		else if("rhdx".equals(GameScreen.gameName))
		{
			channelType = 3;
		}
		else
		{
			// 其它
			channelType = 0;
		}		
		prop = midlet.getAppProperty("gn");
		if(prop == null)
		{
			GameScreen.gameCode = "all_b";
		} 
		else
		{
			GameScreen.gameCode = prop;
		}
		// Scrolling is on unless the "buf" property is present.
		TileMap.hasScroll = midlet.getAppProperty("buf") == null; 
		// The "server" property points serverUrl, and every URL built from it, at another address.
		String serverProp = midlet.getAppProperty("server");

		// 读取保存的用户信息
		String[] savedLogin = GameResources.loadStrings("user", 2);
		if(savedLogin != null)
		{
			GameScreen.loginKey = savedLogin[0];
			GameScreen.userPassword = savedLogin[1];
		}
		else
		{
			if("pp".equals(GameScreen.channelId))
			{
				GameScreen.loginKey = midlet.getAppProperty("ppuserid");
				GameScreen.userPassword = "";
			}
		}
		// pp渠道使用另一组服务器地址
		if("pp".equals(GameScreen.channelId))
		{
			GameScreen.serverUrl = GameScreen.defaultServerUrl;
		}
		if(serverProp != null)
		{
			GameScreen.serverUrl = serverProp;
		}
		if("pp".equals(GameScreen.channelId) || serverProp != null)
		{
			GameScreen.passportUrl = GameScreen.serverUrl + "/passport/";
			GameScreen.phoneRequestUrl = GameScreen.passportUrl + "phonerequest";
			GameScreen.loginUrl = GameScreen.passportUrl + "login";
			GameScreen.registerUrl = GameScreen.passportUrl + "register";
			GameScreen.passwordUrl = GameScreen.passportUrl + "password";
			GameScreen.chargeUrl = GameScreen.passportUrl + "clientCharge";
			GameScreen.queryBalanceUrl = GameScreen.passportUrl + "clientQueryBalance";
			GameScreen.listServerUrl = GameScreen.passportUrl + "listServer";
			GameScreen.queryRecordUrl = GameScreen.passportUrl + "clientQueryRecord";
			GameScreen.yeePayUrl = GameScreen.serverUrl + "/yeePay/request";
			GameScreen.pushUrl = GameScreen.passportUrl + "push";
			GameScreen.registerPromptUrl = GameScreen.passportUrl + "registerPrompt";
		}
		
		String[] savedStrings = GameResources.loadStrings(GameScreen.deviceIdKey, 1);
		if(savedStrings!=null)
		{
			GameScreen.deviceId = savedStrings[0];
		}
		this.accountType = 1;		
		GameScreen.credentials = GameResources.loadStrings(GameScreen.oldKey, 2);
		if(GameScreen.credentials != null)
		{
			GameScreen.hasSavedLogin = true;
		}		
		byte[] record = GameResources.loadRecord(roleKey);
		if(record != null)
		{
            this.mapId = record[0];
		}
		record = GameResources.loadRecord(netTipKey);
		if(record != null)
		{
            NetRequest.showNetTip = false;
		}		
	    // 读取手机号信息
		savedStrings = GameResources.loadStrings(GameScreen.phoneKey, 2);
		if(savedStrings != null)
		{
			GameScreen.phoneSavedTime = Long.parseLong(savedStrings[0]);
			GameScreen.mobileNumber = savedStrings[1];
		}
		// 得到上次下载标识
		record = GameResources.loadRecord("ImitateDownState");		
		if(record != null)
		{
			GameDownloader.state = record[0];
		}
       	// 获得运行的设备名字
		String platformName = System.getProperty("microedition.platform");
		if(platformName==null)
		{
			GameScreen.devicePlatform = "N/A";
		}
		else
		{
			// Spaces are stripped from the platform name before it is stored; "N/A" is used when
			// the property is absent.
			GameScreen.devicePlatform = GameScreen.stripSpaces(platformName);
		}		
		this.loadImages("/logo/logo");
		// When deviceLevel is 0, midiPlayer stays null, and every play or stop call on it
		// checks for null first.
		if(GameScreen.deviceLevel != 0)
		{
 	   		GameScreen.midiPlayer = new SoundPlayer(GameScreen.soundFiles[0], GameScreen.soundFiles[1], GameScreen.soundLoops);
		}
		this.setState((byte)0);
		// 获取总内存
		long totalMemory = Runtime.getRuntime().totalMemory();
		// 根据不同的版本来定义目标内存
		long targetHeapSize = 0;
		// 内存不足标识
		int insufficientMemory = 0;
		
		// 目标内存2.5M
		if(GameScreen.deviceLevel == 2)
		{
			targetHeapSize = 2560000;
		}
		// 目标内存1.8M
		else if(GameScreen.deviceLevel == 1)
		{
			targetHeapSize = 1843200;
		}
		// 目标内存1.1M
		else if(GameScreen.deviceLevel == 0)
		{
			targetHeapSize = 1126400;
		}
		
		// 总内存与目标内存对比
		if(totalMemory < targetHeapSize)
		{
			insufficientMemory = 1;
		}		
		// 超出目标内存的部分(KB)
		int excessKB = (int)(totalMemory - targetHeapSize) / 1024;
		int remainingMemoryKB = excessKB - 200;
		
		// 按剩余内存分配各项缓存配额
		if(remainingMemoryKB >= 300 || insufficientMemory != 0)
		{
			imageCacheA = 50;
			imageCacheB = 50;
			imageCacheC = 100;
			memoryLevel = 20;
		}
		else
		{
			if(remainingMemoryKB >= 200)
			{
				imageCacheA = 50;
				imageCacheB = 50;
				imageCacheC = 100;
				// Example: a remaining 250 KB gives (250 - 100)/5 = 30.
				memoryLevel = (remainingMemoryKB - 100) / 5;
			}
			else
			{
				if(remainingMemoryKB >= 100)
				{
					imageCacheA = 50;
					imageCacheB = 50;
					imageCacheC = 50;
					memoryLevel = (remainingMemoryKB - 100) / 5;
				}
				else
				{
					if(remainingMemoryKB >= 80)
					{
						imageCacheA = 50;
						imageCacheB = 50;
						imageCacheC = 30;
						memoryLevel = (remainingMemoryKB - 80) / 5;
					}
					else
					{
						if(remainingMemoryKB >= 50)
						{
							imageCacheA = 20;
							imageCacheB = 20;
							imageCacheC = 30;
							memoryLevel = (remainingMemoryKB - 50) / 5;
						}
						else
						{
							if(remainingMemoryKB >= 30)
							{
								imageCacheA = 0;
								imageCacheB = 0;
								imageCacheC = 30;
								memoryLevel = (remainingMemoryKB - 30) / 5;
							}
							else
							{
								if(remainingMemoryKB >= 0)
								{
									imageCacheA = 0;
									imageCacheB = 0;
									// Below 30 KB, the remaining KB count itself becomes the cache
									// C quota.
									imageCacheC = (byte)remainingMemoryKB;
									memoryLevel = 0;
								}
								else
								{
									imageCacheA = 0;
									imageCacheB = 0;
									imageCacheC = 0;
									memoryLevel = 0;
								}
							}
						}
					}
				}
			}
		}		
		// 检测是否运行在模拟器上
		try
		{
			Class.forName(new String(GameScreen.probeClassName));
			GameScreen.emulatorDetected = true;
			GameScreen.devicePlatform = new String(new byte[] {75,69,109,117,108,97,116,111,114}) + "_" + GameScreen.devicePlatform;
		}
		catch (ClassNotFoundException ex)
		{
			GameScreen.emulatorDetected = false;
		}
	}

	// 按键值读取保存的数据表
	public static void loadSlotCodes(long roleId)
	{
		GameScreen.slotsKey = null;
		GameScreen.slotsKey = Long.toString(roleId);
		// 通过键值读取数据
		byte[] readByteData = GameResources.loadRecord(GameScreen.slotsKey);
		if(readByteData != null && readByteData.length <= 18)
		{
			readByteData = null;
		}
		// 读取的状态数据
		String dataStr = null;
		if(readByteData != null)
		{
			// 类型转换
			try
			{
				dataStr = new String(readByteData, "UTF-8");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// 将字符串分解
		String[] splitDataStr = GameResources.splitComma(dataStr,',');
		if(splitDataStr != null && splitDataStr.length != 27)
		{
			splitDataStr = null;
		}
		// 没有有效数据时使用默认表
		if(splitDataStr == null)
		{
			ActionBar.getInstance().slotCodes = Flags.touchLayout ?
				GameResources.defaultTouchSlots :
				GameResources.defaultSlots;
			return;
		}
		// Fills the slots row by row; field col + row*slotCnt goes to slots[row][col]. Each row's own
		// length is used as the stride, so the 27 fields line up only if all rows are the same
		// length and together hold 27 slots.
		for(int row = 0; row < ActionBar.getInstance().slotCodes.length; row++)
		{
			int slotCnt = ActionBar.getInstance().slotCodes[row].length;
			for(int col = 0; col < slotCnt; col++)
			{
				ActionBar.getInstance().slotCodes[row][col] = splitDataStr[col + row * slotCnt];
			}
		}
	}

	// 设置游戏状态
	public final void setState(byte state)
	{

		GameScreen.state = state;

		// State 4 clears the loaded texts, so the next entry into state 3 picks a new random text;
		// state 3 keeps its text if one is already loaded.
		if(state == 4)
		{
			GameScreen.loadStep = 0;
			GameScreen.loadedTexts = null;
			GameScreen.subState = 0;
			// 播放背景音乐
			if(audioEnabled && GameScreen.midiPlayer != null)
			{
				GameScreen.midiPlayer.play(0, 1, true);
			}
		}
		else if(state == 3)
		{
			// 随机选取一段文字
			if(GameScreen.loadedTexts == null)
			{
				GameScreen.loadedTexts = GameScreen.wrapText(GameResources.readTextResource(
					GameResources.loadingTips[GameResources.randomInt(GameResources.loadingTips.length)]));
			}
			GameScreen.instance.attach(null);
			Flags.visible = false;
			GameScreen.loadStep = 0;
			setAllActive(true);
		}
		else if(state == 0)
		{
			GameScreen.instance.resetTimer((byte)0);
		}
		else if(state == 2)
		{
			// Entering state 2 empties both message lists, drops the connection reference, clears
			// the status text, pauses everything, detaches the card and restarts the music if
			// audio is on.
			GameScreen.chatLog.removeAllElements();
			GameScreen.bottomMessages.removeAllElements();
			GameScreen.tickerOffset = 0;
			GameScreen.bottomTimer = 0;
			// 断开网络连接
			GameScreen.connection = null;
			GameScreen.statusText = "";
			GameScreen.instance.setAllActive(true);		
			GameScreen.instance.attach(null);
			if(audioEnabled && GameScreen.midiPlayer != null)
			{
				GameScreen.midiPlayer.play(0, 1, true);
			}
		}

		if (state != 2)
		{
			this.cachedImage = null;
		}
	}

	// 设置子状态
	public static void setSubState(byte state)
	{
		// Every sub-state change restarts animFrame at 0 and closes any attached card or popup.
		GameScreen.subState = state;
		GameScreen.animFrame = 0;
		GameScreen.instance.attach(null);
		Flags.visible = false;
	}

	/**
	 * Restoring happens only when a saved state exists and the next panel is the ActionBar panel. It
	 * copies position and movement back, then clears the saved state. Saving writes into the
	 * existing savedPanelState object, so that object must already exist; dest and step fields are
	 * saved but not restored here.
	 */
	public final void setCurrentPanel(Character nextPanel)
	{    	       	
		// 从菜单返回时恢复保存的移动数据
		if(savedPanelState != null && nextPanel == ActionBar.getInstance())
		{
			ActionBar.getInstance().worldX = savedPanelState.worldX;
			ActionBar.getInstance().worldY = savedPanelState.worldY;     
			ActionBar.getInstance().mapX = savedPanelState.mapX;        
			ActionBar.getInstance().mapY = savedPanelState.mapY;

			savedPanelState = null;
			TileMap.needsRefresh = true;
		}
		// 从游戏世界进入菜单时保存移动数据
		if(TileMap.renderMode == 1 && nextPanel.kind == 3)
		{
			savedPanelState.worldX = ActionBar.getInstance().worldX;
			savedPanelState.worldY = ActionBar.getInstance().worldY;
			savedPanelState.mapX = ActionBar.getInstance().mapX;
			savedPanelState.mapY = ActionBar.getInstance().mapY;
			savedPanelState.targetTileX = ActionBar.getInstance().targetTileX;
			savedPanelState.targetTileY = ActionBar.getInstance().targetTileY;
			savedPanelState.mapTileX = ActionBar.getInstance().mapTileX;
			savedPanelState.mapTileY = ActionBar.getInstance().mapTileY;
		}
		// The new panel is assigned only after the save and restore steps, because both read the
		// ActionBar panel directly, not the player field.
		this.player = nextPanel;
	}

	public final void onPointerUp(int x, int y)
	{
		// Release events are handled only in debug (touch) mode.
		if(Flags.touchLayout)
		{
			if(state == 4)
			{
				super.leftHeld = false;
				player.onMoved(x, y);
				GameScreen.loginBusy = false;
				player.onReset();
				return;
			}
			if(state == 7)
			{
				// 点击摇杆区域之外
				if(x >= GameCanvas2.joystickSize << 1 || y <= GameCanvas2.joystickY - GameCanvas2.joystickSize ||
					y >= GameCanvas2.screenHeight - TextLayout.lineHeight - 8)
				{
					WorldMap.handleTouch(x, y);
				}
			}            
		}
	}
	public final void onPointerDrag(int x, int y)
	{
		if(state == 4)
		{
			// Only the y coordinate of a drag is forwarded to the panel.
			player.onEvent(y);
		}
	}
	public final void onPointerDown(int x, int y)
	{
		if(state == 0)
		{
			// 选择是否开启音乐
			if(this.splashStep == 1)
			{
				if(y > GameCanvas2.screenHeight - 50)
				{
					if((x < (GameCanvas2.screenWidth - 120)>>1))
					{
						audioEnabled = true;
						if(this.channelType == 1)
						{
							this.splashStep++;
						}
						else
						{
							this.splashStep = 48;
						}
						return;
					}
					if(x > (GameCanvas2.screenWidth + 120)>>1)
					{
						audioEnabled = false;
						if(this.channelType == 1)
						{
							this.splashStep++;
						}
						else
						{
							this.splashStep = 48;
						}
						return;
					}
				}
			}
		}
		else if(state == 7)
		{
			WorldMap.handleTouch(x, y);
			return;
		}
		else if(state == 4)
		{
			if(!Flags.touchLayout)
			{
				// The tap box lies inside these bounds, none of them inclusive; on a 240x320
				// screen x runs 221 to 236 and y 280 to 295. A tap there detaches formLoader's
				// child card, attaches formLoader, pauses everything and clears the keys.
				int rgtClkLeft = GameCanvas2.screenWidth - 20;
				int rgtClkTop = GameCanvas2.screenHeight - 41;
				int rgtClkRight = GameCanvas2.screenWidth - 3;
				int rgtClkBottom = GameCanvas2.screenHeight - 24;
				boolean rgtClkAreaClicked = (x > rgtClkLeft && y > rgtClkTop && x < rgtClkRight && y < rgtClkBottom);

				if(rgtClkAreaClicked == true)
				{
					GameScreen.formLoader.attach(null);
					this.attach(GameScreen.formLoader);
					setAllActive(true);
					clearKeys();
				}
				else
				{
					player.onMoved(x, y);
					GameScreen.loginBusy = false;
				}
			}
			else
			{
				// hitButton is called again in each branch. Buttons 2 and 3 OR a key bit into
				// keyStatePrev and copy it to keyState, just like a key press.
				if(GameCanvas2.hitButton(x, y) == 1)
				{
					GameScreen.formLoader.attach(null);
					this.attach(GameScreen.formLoader);
					setAllActive(true);
					clearKeys();
				}
				else if (GameCanvas2.hitButton(x, y) == 2)
				{
					GameScreen.instance.keyStatePrev |= 0x4000;
					GameScreen.instance.keyState = GameScreen.instance.keyStatePrev;
				}
				else if (GameCanvas2.hitButton(x, y) == 3)
				{
					GameScreen.instance.keyStatePrev |= 0x10000;
					GameScreen.instance.keyState = GameScreen.instance.keyStatePrev;
				}
			}
			return;
		}
		else if(state == 2)
		{
			if(GameCanvas2.hitButton(x, y) == 2)
			{
				if (GameScreen.midiPlayer != null)
				{
					GameScreen.midiPlayer.stopAll();
				}
				this.handleMenuSelect();
				pulseAlpha = 0;
				return;
			}
			else
			{
				// The item count comes from the table that matches the channel, so the menu wraps
				// correctly for each distribution.
				int cnt = 
				(this.channelType == 1)?GameResources.rhasMenuCodes.length:
				(this.channelType == 3)?GameResources.rhdxMenuCodes.length:
				"kznet".equals(GameScreen.channelId)?GameResources.kznetMenuCodes.length:
				GameResources.otherMenuCodes.length;
				// 选项区宽度和行高
				int top = GameScreen.charWidth << 2;
				int hgt = TextLayout.lineHeight + 1;
				// The row from listTop to listTop+hgt is the item above the selection and the row
				// above it is two up; any other tap above steps back one. Adding cnt before the
				// subtraction keeps the operand non-negative: with cnt 5 and index 0, going back
				// two gives 3.
				if(y < listTop + hgt)
				{
					// 上一项
					if(y > listTop && y < listTop + hgt && x > GameCanvas2.screenWidth - top >> 1 && x < GameCanvas2.screenWidth + top >> 1)
					{
						// This branch and the two-up branch do not return, so after moving,
						// control falls through to handleMenuSelect; tapping a neighbouring item
						// moves to it and selects it.
						revealHalfWidth = 0;
						menuIndex = (byte)((menuIndex + cnt - 1) % cnt);
					}
					// 上二项
					else if(!"kznet".equals(GameScreen.channelId) && 
							(y > listTop - hgt && y < listTop && x > GameCanvas2.screenWidth - top >> 1 && x < GameCanvas2.screenWidth + top >> 1))
					{                    
						revealHalfWidth = 0; 
						menuIndex = (byte)((menuIndex + cnt - 2) % cnt);                                                     
					}
					else
					{                  					
						revealHalfWidth = 0; 					    
						menuIndex--;
						if(menuIndex < 0)
						{
							menuIndex = (byte)(cnt - 1);
							return;
						}
						return;
					}
				}
				else if(y > (listTop + (hgt << 1)))
				{
					// 下一项
					if(y > (listTop + (hgt << 1)) && y < (listTop + (hgt * 3)) && x > GameCanvas2.screenWidth - top >> 1 && x < GameCanvas2.screenWidth + top >> 1)
					{						
						revealHalfWidth = 0; 
						menuIndex = (byte)((menuIndex + cnt + 1) % cnt);
					}
					// 下二项
					else if(y > (listTop + (hgt * 3)) && y < (listTop + (hgt << 2)) && x > GameCanvas2.screenWidth - top >> 1 && x < GameCanvas2.screenWidth + top >> 1)
					{						
						revealHalfWidth = 0;						
						menuIndex = (byte)((menuIndex + cnt + 2) % cnt);
					}
					else
					{						
						revealHalfWidth = 0;						
						menuIndex++;
						if(menuIndex == cnt)
						{
							menuIndex = 0;
							return;
						}
						return;
					}
				}
				// Also reached by taps on the selected middle row, between listTop+hgt and
				// listTop+2hgt, which select without moving.
				handleMenuSelect();
			}			
		}         
		else if(state == 10)
		{
			// In states 10 and 9 the soft buttons are 50x50 corners at the bottom of the screen;
			// other taps do nothing.
			if(y > GameCanvas2.screenHeight - 50 && x < 50)
			{
				this.openPlatformUrl(buildChannelUrl());
				return;
			}
			else if(y > GameCanvas2.screenHeight - 50 && x > GameCanvas2.screenWidth - 50)
			{
				stop();
				return;
			}
		}
		else if(state == 9)
		{
			if(y > GameCanvas2.screenHeight - 50 && x < 50)
			{
				this.setState((byte)2);
				clearKeys();				
				return;
			}
			else if(y > GameCanvas2.screenHeight - 50 && x > GameCanvas2.screenWidth - 50)
			{
				this.setState((byte)10);
				clearKeys();				
				return;
			}
		}
        else if(state == 8)
        {
            // Any tap leaves this screen: all entities become visible, a map refresh is requested,
            // state 4 is entered, the game state is reset and the intro restarts at 0.
            EntityManager.markAllVisible(true);
            TileMap.needsRefresh = true;
            this.setState((byte)4);       
            this.initLayout();
            this.introState = 0;
        }
	}
	// 指针是否位于摇杆区域
	public static boolean isTouchInArea()
	{

		// Uses the last stored pointer position. There is no left bound: any x left of
		// joystickX+joystickSize counts if y is strictly within joystickSize of joystickY.
		if(GameCanvas2.pointerPos[0] < (GameCanvas2.joystickX + GameCanvas2.joystickSize) &&
			GameCanvas2.pointerPos[1] > (GameCanvas2.joystickY - GameCanvas2.joystickSize) &&
			GameCanvas2.pointerPos[1] < (GameCanvas2.joystickY + GameCanvas2.joystickSize))
		{
			return true;
		}

		return false;
	}

	/*
	 * Drives one frame of the game's screen state machine. The static state byte picks which screen
	 * drawScene paints and which keys it reads, and screens move forward through setState: splash and
	 * intro (0), step-by-step loading (1), the main menu (2), in-game play (4, with subState), and the
	 * prompt screens 9 and 10. The in-game and LevelData screens can also get joystick key bits from
	 * pointer drags, written into instance.keyStatePrev before the switch runs. Many counters are
	 * static or kept on the single instance and carry over between frames, so each branch depends on
	 * what earlier frames left in them.
	 */
    public final void drawScene(Graphics graphics) {
        // Checked before any drawing, so a pending stop still lets the rest of this frame run.
        if (stopPending) {
            stop();
        }
        // Post-increment compares the old value: the frame on which it equals Integer.MAX_VALUE
        // resets it to 0, so the counter never turns negative.
        if (animFrame++ >= Integer.MAX_VALUE) {
            animFrame = 0;
        }
        // The packet is sent only on the frame the counter reaches exactly 40 with an open
        // connection; after that it is held at 45, so each frame raises it to 46 and sets it back
        // to 45, and it never equals 40 again unless something else lowers it.
        if (++GameObject.labelModeTicks >= 40) {
            if (connection != null && !connection.isClosed()) {
                if (GameObject.labelModeTicks == 40) {
                    connection.sendPacket(16777239, null);
                }
            }
            GameObject.labelModeTicks = 45;
        }
        // When the canvas reports less height than the stored screen height, full-screen mode is
        // asked for again on every frame until the heights match.
        if (getHeight() < GameCanvas2.screenHeight) {
            setFullScreenMode(true);
        }
        // Touch joystick: turns a drag away from the joystick centre into direction key bits
        if (Flags.touchLayout && instance.form == null && (state == 4 || state == 7 || state == 100) &&
                (GameCanvas2.pointerDragging || GameCanvas2.pointerDown)) {
            // isqrt gives the integer distance from the joystick centre; drags within
            // joystickInset of the centre leave the key bits as they were.
            if (isTouchInArea()) {
                int distance = GameResources.isqrt((GameCanvas2.pointerX - GameCanvas2.joystickX) * (GameCanvas2.pointerX - GameCanvas2.joystickX) +
                        (GameCanvas2.pointerY - GameCanvas2.joystickY) * (GameCanvas2.pointerY - GameCanvas2.joystickY));
                if (distance > GameCanvas2.joystickInset) {
                    int dx = GameCanvas2.pointerX - GameCanvas2.joystickX;
                    int dy = GameCanvas2.pointerY - GameCanvas2.joystickY;
                    // Zero components are replaced by 1 so the ratio divisions below cannot divide
                    // by zero; a purely horizontal drag of dx 40 becomes dy 1 and gives ratio 40.
                    if (dx == 0) {
                        dx = 1;
                    }
                    if (dy == 0) {
                        dy = 1;
                    }
                    // Integer ratio of the longer axis to the shorter one. A ratio of 2 or more
                    // sets a single axis bit; below 2 both bits are set as a diagonal. For example
                    // dx 30, dy 10 gives ratio 3 and only the x bit, while dx 15, dy 10 gives
                    // ratio 1 and both bits.
                    int ratio;
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        ratio = Math.abs(dx) / Math.abs(dy);
                    } else {
                        ratio = Math.abs(dy) / Math.abs(dx);
                    }
                    // Earlier bits are cleared so that the quadrant tests below, which exclude one
                    // another, decide the full key state for this frame.
                    instance.keyStatePrev = 0;
                    // Across the four quadrants, 8192 goes with positive dx, 4096 with negative
                    // dx, 2048 with positive dy and 1024 with negative dy.
                    if (dx > 0 && dy > 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 8192;
                            } else {
                                instance.keyStatePrev |= 8192;
                                instance.keyStatePrev |= 2048;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 2048;
                        } else {
                            instance.keyStatePrev |= 8192;
                            instance.keyStatePrev |= 2048;
                        }
                    }
                    if (dx < 0 && dy > 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 4096;
                            } else {
                                instance.keyStatePrev |= 4096;
                                instance.keyStatePrev |= 2048;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 2048;
                        } else {
                            instance.keyStatePrev |= 4096;
                            instance.keyStatePrev |= 2048;
                        }
                    }
                    if (dx < 0 && dy < 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 4096;
                            } else {
                                instance.keyStatePrev |= 4096;
                                instance.keyStatePrev |= 1024;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 1024;
                        } else {
                            instance.keyStatePrev |= 4096;
                            instance.keyStatePrev |= 1024;
                        }
                    }
                    if (dx > 0 && dy < 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 8192;
                            } else {
                                instance.keyStatePrev |= 8192;
                                instance.keyStatePrev |= 1024;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 1024;
                        } else {
                            instance.keyStatePrev |= 8192;
                            instance.keyStatePrev |= 1024;
                        }
                    }
                }
            }
        }
        graphics.setFont(font);
        switch (state) {
            case 0: {
                // Splash screens and the animated logo intro
                int iconOffset = 25;

                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // Side icons sit 2 * iconOffset + 2 pixels from the centre: 52 pixels normally, or
                // 40 when deviceLevel is 0.
                if (deviceLevel == 0) {
                    iconOffset = 19;
                }
                // channelType 3 uses its own sequence: a logo on white for 2000 ms, then the icon
                // for another 2000 ms, then the start screen, which sets 48 to end the intro.
                if (channelType == 3) {
                    switch (splashStep) {
                        case 0:
                            if (dxSplash == null) {
                                dxSplash = GameResources.loadImage("/logo/lt.png");
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                            graphics.drawImage(dxSplash, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            // Timer slot 0 is reset on each phase change, so each splash phase
                            // starts its own 2000 ms count.
                            if (checkTimeout(2000, (byte) 0)) {
                                ++splashStep;
                                resetTimer((byte) 0);
                            }
                            break;
                        case 1:
                            graphics.drawImage(iconImages[6], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            if (checkTimeout(2000, (byte) 0)) {
                                if (deviceLevel == 0) {
                                    splashStep = 48;
                                } else {
                                    ++splashStep;
                                    resetTimer((byte) 0);
                                }
                            }
                            break;
                        case 2:
                            drawStartScreen(graphics);
                    }

                } else {
                    // Phase 0 shows a splash chosen by channelId; the extra images are loaded
                    // lazily and kept in their fields so they are not reloaded every frame.
                    if (splashStep == 0) {
                        if ("pp".equals(channelId)) {
                            if (ppSplash == null) {
                                ppSplash = GameResources.loadImage("/pp.png");
                            }
                            graphics.drawImage(ppSplash, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        } else if ("djfc".equals(channelId)) {
                            if (djfcSplash == null) {
                                djfcSplash = GameResources.loadImage("/logo/dl.png");
                            }
                            graphics.drawImage(iconImages[6], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(djfcSplash, GameCanvas2.screenWidth >> 1,
                                    GameCanvas2.screenHeight - GameCanvas2.screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER);
                        } else if ("zdfc".equals(channelId)) {
                            if (zdfcSplash == null) {
                                zdfcSplash = GameResources.loadImage("/logo/y6.png");
                            }
                            graphics.drawImage(zdfcSplash, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            graphics.drawImage(iconImages[6], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (checkTimeout(2000, (byte) 0) && checkTimeout(2000, (byte) 0)) {
                            // Without the special icon, the intro jumps to 40, which is past 32
                            // and so hands over to loading in the same frame; channelType 1
                            // instead goes to 2 and plays the icon animation frames.
                            if (deviceLevel == 0) {
                                splashStep = 40;
                                if (channelType == 1) {
                                    splashStep = 2;
                                }
                            } else {
                                ++splashStep;
                                resetTimer((byte) 0);
                            }
                        }
                    } else if (splashStep == 1) {
                        // The "pp" splash image is released once the start screen takes over.
                        ppSplash = null;
                        drawStartScreen(graphics);
                    } else if (splashStep >= 2 && splashStep < 10) {
                        graphics.drawImage(iconImages[7], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(iconImages[2], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(iconImages[0], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(iconImages[1], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        ++splashStep;
                    } else if (splashStep >= 10 && splashStep <= 20) {
                        graphics.drawImage(iconImages[7], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        if (splashStep % 3 == 0) {
                            graphics.drawImage(iconImages[5], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(iconImages[5], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(iconImages[5], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (splashStep % 3 == 1) {
                            graphics.drawImage(iconImages[8], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(iconImages[9], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(iconImages[8], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (splashStep % 3 == 2) {
                            graphics.drawImage(iconImages[9], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(iconImages[8], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(iconImages[9], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        ++splashStep;
                    } else if (splashStep >= 21 && splashStep <= 31) {
                        graphics.drawImage(iconImages[7], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(iconImages[3], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(iconImages[2], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(iconImages[4], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        ++splashStep;
                    }
                }

                // At 32 the intro ends (48 ends it at once, for every channel): the icon images
                // are released, state 1 begins with splashStep back at 0, BuildInfo is loaded and a
                // collection is requested.
                if (splashStep >= 32) {
                    splashStep = 0;

                    iconImages = null;
                    setState((byte) 1);
                    BuildInfo.load();
                    System.gc();
                }
                break;
            }
            case 1: {
                // Loading: one step of initialisation per frame, then a progress bar
                switch (loadStep) {
                    case 3:
                        weatherKind = 0;
                        // Screen size sets the grid: a 240 by 320 screen gives 16 columns and 11
                        // rows.
                        columnCount = (byte) (GameCanvas2.screenWidth / 16 + 1);
                        gridRows = (byte) (GameCanvas2.screenHeight / 30 + 1);
                        gridCells = new int[columnCount][gridRows][2];

                        for (int column = 0; column < columnCount; ++column) {
                            for (int row = 0; row < gridRows; ++row) {
                                if (column == columnCount - 1) {
                                    // Inner columns are spaced by width/(columnCount-1) from x 2,
                                    // the multiplication coming first; on a 240-wide screen with
                                    // 16 columns, column 1 is at 2 + 240/15 = 18, and the last
                                    // column is pinned to width - 2 = 238.
                                    gridCells[column][row][0] = GameCanvas2.screenWidth - 2;
                                } else {
                                    gridCells[column][row][0] = 2 + column * GameCanvas2.screenWidth / (columnCount - 1);
                                }

                                // Each cell's y is its row times a random step of at least 30,
                                // drawn again for every cell.
                                gridCells[column][row][1] = row * (30 + GameResources.randomInt(15));
                            }
                        }
                        break;
                    case 5:
                        formLoader = new Card(this, this);
                        break;
                    case 7:
                        try {
                            String menuPath = "";
                            // The menu XML depends on channelId first and then on channelType;
                            // other channel types leave the path empty. Exceptions are printed and
                            // loading goes on.
                            if ("djfc".equals(channelId)) {
                                menuPath = "/xml/mainMenu_dl.xml";
                            } else if (channelType == 1) {
                                menuPath = "/xml/mainMenu_zw.xml";
                            } else if (channelType == 0) {
                                menuPath = "/xml/mainMenu.xml";
                            } else if (channelType == 3) {
                                menuPath = "/xml/mainMenu_dx.xml";
                            }
                            formLoader.load(openEncodedResource(menuPath), "form");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 9:
                        ChatPanel.init();
                        if (GameCanvas2.screenWidth <= 180) {
                            captionScrolls = true;
                        }
                        break;
                    case 11:
                        tileMap = new TileMap();
                        TileMap.viewWidth = GameCanvas2.screenWidth;
                        break;
                    case 13: {
                        byte[] record;
                        settings = new byte[26];
                        settings[0] = 2;
                        settings[1] = GameObject.labelMode;
                        settings[11] = 1;
                        settings[22] = 0;
                        settings[23] = 0;
                        // A saved record shorter than the defaults overwrites only its leading
                        // bytes and keeps the remaining defaults; one of equal or greater length
                        // replaces the array, so applySettings then sees the record's full length.
                        if ((record = GameResources.loadRecord(settingsKey)) != null) {
                            if (record.length < settings.length) {
                                System.arraycopy(record, 0, settings, 0, record.length);
                            } else {
                                settings = record;
                            }
                        } else {
                            // With no saved settings, the map view height is the screen height
                            // minus 20 and minus one (lineHeight + 2) row for each of
                            // ChatPanel.normalLines.
                            TileMap.viewHeight = GameCanvas2.screenHeight - 20 - (lineHeight + 2) * ChatPanel.normalLines;
                        }

                        applySettings(settings);

                        break;
                    }
                    case 15: {
                        // Custom UI colours: three bytes (RGB) per entry
                        byte[] record;
                        if ((record = GameResources.loadRecord("SetUi")) != null) {
                            // Ten colours of three bytes each are read from the record; masking
                            // with 255 stops sign extension, so the bytes 0x12, 0x34, 0x56 give
                            // 0x123456.
                            for (int i = 0; i < 10; ++i) {
                                Widget.THEME_COLORS[4][i] = 0;
                                Widget.THEME_COLORS[4][i] |= (record[i * 3] & 255) << 16;
                                Widget.THEME_COLORS[4][i] |= (record[i * 3 + 1] & 255) << 8;
                                Widget.THEME_COLORS[4][i] |= record[i * 3 + 2] & 255;
                            }
                        }
                        break;
                    }
                    case 17:
                        StringUtil.load("xfui");
                        break;
                    case 19:
                        GameResources.loadSprites("sui");
                        break;
                    case 21:
                        Character.loadImages();
                        break;
                    case 23:
                        Character.loadTables();
                        break;
                    case 25:
                        Character.loadSecondaryTables();
                        break;
                    case 27:
                        Scheduler.loadBase();
                        break;
                    case 29:
                        timeZoneOffset = TimeZone.getDefault().getRawOffset();
                        StringUtil.loadImages();
                        break;
                    default:
                        break;
                }

                // The cap keeps the counter at 34 once loading finishes, however many more frames
                // arrive.
                if (++loadStep >= 34) {
                    loadStep = 34;
                }

                // The shown percentage is step * 3 + 1, so step 1 gives 4% and the last drawn
                // step, 33, gives 100%.
                int step = loadStep;

                graphics.setColor(16234851);

                Calendar calendar;
                if (channelType != 1 && (calendar = Calendar.getInstance()).get(1) == 2010 && calendar.get(2) + 1 == 9 && calendar.get(5) > 6 &&
                        calendar.get(5) < 9 && calendar.get(11) == 10 && calendar.get(12) > 0) {
                    calendar.get(12);
                }

                if (BuildInfo.image != null) {
                    graphics.drawImage(BuildInfo.image, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // The state change happens on the frame the counter reaches 34, so 100% is not
                // drawn on that frame.
                if (loadStep >= 34) {
                    setState((byte) 2);
                } else {
                    graphics.drawString(GameResources.localizedStrings[57] + (step * 3 + 1) + "%", GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - 50, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(2693376);
                    graphics.fillRoundRect(GameCanvas2.screenWidth - 100 >> 1, GameCanvas2.screenHeight - 30, 100, 9, 6, 6);
                    graphics.setColor(14012019);
                    graphics.drawRoundRect(GameCanvas2.screenWidth - 100 >> 1, GameCanvas2.screenHeight - 30, 100, 9, 6, 6);
                    graphics.setColor(14393361);
                    // The fill is 96 * percent / 100 pixels wide inside the 100-pixel bar: 3
                    // pixels at 4% and 96 pixels at 100%.
                    graphics.fillRect((GameCanvas2.screenWidth - 100 >> 1) + 2, GameCanvas2.screenHeight - 28, 96 * (step * 3 + 1) / 100, 6);
                    graphics.drawImage(StringUtil.getUiImage(98, 6, 1711276032, 0, 1), (GameCanvas2.screenWidth - 100 >> 1) + 2, GameCanvas2.screenHeight - 28, 0);
                }
                break;
            }
            case 2: {
                // Main menu: a scrolling list with the selected entry in the middle
                if (form != null) {
                    if (form == null) {
                        return;
                    }

                    // A full-screen form hides the menu, so nothing is drawn and no keys are
                    // handled on this frame.
                    if (form.isFullScreen()) {
                        return;
                    }
                }

                listTop = GameCanvas2.screenHeight > 230 ? GameCanvas2.screenHeight - 100 : GameCanvas2.screenHeight - 70;
                // The brightness moves 20 per frame and turns at the limits: from 100 it climbs to
                // 240, which is above 235, and then falls back until it drops below 100.
                if (pulseUp) {
                    pulseAlpha += 20;
                } else {
                    pulseAlpha -= 20;
                }

                if (pulseAlpha > 235) {
                    pulseUp = false;
                } else if (pulseAlpha < 100) {
                    pulseUp = true;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                BuildInfo.draw(graphics, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight);
                int top = listTop;

				// The label table, and the length used further down for wrapping, are both picked
				// by channelType first and then by channelId, so the two always refer to the same
				// table.
				String[] labels;
				if (channelType == 1) {
					labels = GameResources.getLabels(GameResources.rhasMenuCodes);
				} else if (channelType == 3) {
					labels = GameResources.getLabels(GameResources.rhdxMenuCodes);
				} else if ("kznet".equals(channelId)) {
					labels = GameResources.getLabels(GameResources.kznetMenuCodes);
				} else {
					labels = GameResources.getLabels(GameResources.otherMenuCodes);
				}

                // Once the selection changes, the two mirrored side frames move outward 5 pixels
                // per frame until revealHalfWidth exceeds 2 * charWidth + 5.
                if (revealHalfWidth < (TextLayout.charWidth << 1) + 5) {
                    revealHalfWidth += 5;
                }

                int rowHeight = TextLayout.lineHeight + 1;
                config.drawIcon(graphics, 69, (GameCanvas2.screenWidth >> 1) - revealHalfWidth - config.iconWidth(69),
                        top + rowHeight, 0);
                config.drawIcon(graphics, 69, (GameCanvas2.screenWidth >> 1) + revealHalfWidth, top + rowHeight, StringUtil.TRANS_MIRROR);
                // Neighbours wrap around: with 5 labels and menuIndex 0, prev is 4, the label two
                // above is 3, next is 1 and the label two below is 2.
                int prev = menuIndex - 1 < 0 ? labels.length - 1 : menuIndex - 1;
                int next = menuIndex + 1 > labels.length - 1 ? 0 : menuIndex + 1;

                GameResources.drawOutlinedString(graphics, labels[prev], GameCanvas2.screenWidth >> 1, top, 0, 16740368, 17);
                // The second label above is left out for the "kznet" channel and on screens
                // exactly 240 pixels tall.
                if (!"kznet".equals(channelId) && GameCanvas2.screenHeight != 240) {
                    GameResources.drawOutlinedString(graphics, labels[prev - 1 < 0 ? labels.length - 1 : prev - 1], GameCanvas2.screenWidth >> 1, top - rowHeight, 0, 16740368, 17);
                }

                GameResources.drawOutlinedString(graphics, labels[next], GameCanvas2.screenWidth >> 1, top + (rowHeight << 1), 0, 16740368, 17);
                GameResources.drawOutlinedString(graphics, labels[next + 1 > labels.length - 1 ? 0 : next + 1], GameCanvas2.screenWidth >> 1, top + rowHeight * 3, 0, 16740368, 17);
                // Only the middle part of the selected label, revealHalfWidth pixels either side of
                // centre, is drawn, so the label opens out from the centre after each move; the
                // full clip is restored straight after.
                graphics.setClip((GameCanvas2.screenWidth >> 1) - revealHalfWidth, top + rowHeight, revealHalfWidth << 1, TextLayout.lineHeight);
                GameResources.drawOutlinedString(graphics, labels[menuIndex], GameCanvas2.screenWidth >> 1,
                        top + rowHeight, 0, 16580352, 17);
                graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(16740368);
                graphics.drawString(GameResources.localizedStrings[58] + GameProtocol.version + GameProtocol.versionSuffix, GameCanvas2.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                if (form == null && !GameCanvas2.isPaused()) {
                    int length;
                    if (channelType == 1) {
                        length = GameResources.rhasMenuCodes.length;
                    } else if (channelType == 3) {
                        length = GameResources.rhdxMenuCodes.length;
                    } else if ("kznet".equals(channelId)) {
                        length = GameResources.kznetMenuCodes.length;
                    } else {
                        length = GameResources.otherMenuCodes.length;
                    }

                    // Keys 14 and 17 both select the entry, and selection is checked before
                    // movement; key 10 moves up and key 11 moves down, each wrapping and
                    // restarting the reveal.
                    if (!isKeyHeld((byte) 14) && !isKeyHeld((byte) 17)) {
                        if (isKeyHeld((byte) 10)) {
                            revealHalfWidth = 0;
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = (byte) (length - 1);
                            }
                        } else if (isKeyHeld((byte) 11)) {
                            revealHalfWidth = 0;
                            ++menuIndex;
                            if (menuIndex == length) {
                                menuIndex = 0;
                            }
                        }
                    } else {
                        if (midiPlayer != null) {
                            midiPlayer.stopAll();
                        }
                        handleMenuSelect();
                        pulseAlpha = 0;
                    }
                    // Keys are cleared after every handled frame, so a held key moves the menu
                    // once per frame.
                    clearKeys();
                }
                break;
            }
            case 3:
                drawLoadingBar(graphics);
                break;
            case 4:
                switch (subState) {
                    case 0:
                        // Play input is read only when the player is not waiting and no form is
                        // open; key 18 opens the menu form as the root form and pauses everything,
                        // and key 15 refreshes the settings panel.
                        if (canAccept() && !ActionBar.getInstance().moveBlocked) {
                            if (form == null && state != 7) {
                                if (isKeyHeld((byte) 18)) {
                                    formLoader.attach(null);
                                    attach(formLoader);
                                    setAllActive(true);
                                    clearKeys();
                                } else if (isKeyHeld((byte) 15)) {
                                    refreshSettingsPanel();
                                }
                            }
                        }

                        // Entities and chat are updated before drawing, whether or not a form is
                        // open.
                        EntityManager.updateAll();
                        ChatPanel.tick();
                        drawing: {
                            // A modal form covers the scene: only the effects are drawn
                            if (form != null && form.isShown()) {
                                if (connecting && !coveredWhileConnecting) {
                                    coveredWhileConnecting = true;
                                }
                                Scheduler.drawEffects(graphics);
                                break drawing;
                            }

                            // For a kind-4 player (negative id), the hint form is loaded every 1000 frames,
                            // counted by animFrame.
                            if (ActionBar.getInstance().kind == 4 && animFrame % 1000 == 0) {
                                loadResource("/xml/LoginClew.xml");
                            }

                            if (coveredWhileConnecting) {
                                TileMap.needsRefresh = true;
                                coveredWhileConnecting = false;
                            }

                            // Draw order matters: map, effects, then the screen contents, with the
                            // frame 62 indicator and the panel drawn on top.
                            tileMap.render(graphics);
                            Scheduler.drawEffects(graphics);
                            paintScreen(graphics);
                            if (form == null) {
                                if (!Flags.touchLayout) {
                                    // The indicator is drawn mirrored 41 pixels above the bottom
                                    // when no form is open, and unmirrored just above the bottom
                                    // text row when a form is open.
                                    config.drawIcon(graphics, 62, GameCanvas2.screenWidth - 20, GameCanvas2.screenHeight - 41,
                                            StringUtil.TRANS_MIRROR_ROT180);
                                }

                                Beacon.highlighted = leftHeld;
                            } else if (!Flags.touchLayout) {
                                config.drawIcon(graphics, 62, GameCanvas2.screenWidth - 20,
                                        GameCanvas2.screenHeight - TextLayout.lineHeight - 2, 0);
                            }

                            drawPanel(graphics, false);
                        }
                        // autoLogin is set on every frame of play without a form, including frames
                        // where input was not accepted.
                        if (form == null) {
                            autoLogin = true;
                        }
                        break;
                    case 1:
                        // The overlay ends once the global frame counter reaches 600, so its
                        // length depends on animFrame's value when the overlay began.
                        if (animFrame >= 600) {
                            setSubState((byte) 0);
                        }

                        tileMap.render(graphics);
                        Scheduler.drawEffects(graphics);
                        paintScreen(graphics);
                        graphics.setColor(Widget.THEME_COLORS[Widget.theme][7]);
                        // A 100 by 30 box centred on the screen, filled with colour 7 of the
                        // default theme and bordered, holds the message label.
                        graphics.fillRect(GameCanvas2.screenWidth - 100 >> 1, (GameCanvas2.screenHeight - 30 >> 1) - 15, 100, 30);
                        config.drawBox(graphics, GameCanvas2.screenWidth - 100 >> 1, (GameCanvas2.screenHeight - 30 >> 1) - 15, 100, 30, 3);
                        graphics.setColor(16777215);
                        graphics.drawString(GameResources.getLabel(4), GameCanvas2.screenWidth >> 1, (GameCanvas2.screenHeight - 30 >> 1) - 15 +
                                (30 - lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                        break;
                    default:
                        break;
                }

                // Timers hang from the right edge, below the banner when radarVisible is set and
                // one text row plus 10 pixels further down.
                CountdownTimer.drawAll(graphics, GameCanvas2.screenWidth - CountdownTimer.width - 2,
                        (radarVisible ? radarTop + radarHeight : 0) + TextLayout.lineHeight + 10);
                // Both chat counters are reset to a positive value just before Integer.MAX_VALUE
                // so that incrementing them can never overflow.
                if (ChatPanel.framesSinceHorn++ > 2147483642) {
                    ChatPanel.framesSinceHorn = 250;
                }

                if (ChatPanel.framesSinceSay++ > 2147483642) {
                    ChatPanel.framesSinceSay = 30;
                }
                break;
            case 7:
                WorldMap.paint(graphics);
                break;
            case 8:
                drawIntro(graphics);
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                if (channelType == 1) {
                    if (backgroundImage == null) {
                        backgroundImage = GameResources.loadImage("/logo/logo13.png");
                    }

                    graphics.drawImage(backgroundImage, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - (lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
                }

                graphics.setColor(16777215);
                graphics.drawString(GameResources.localizedStrings[27], charWidth, GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                graphics.drawString(GameResources.localizedStrings[28], GameCanvas2.screenWidth - (charWidth << 1),
                        GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                graphics.drawString(GameResources.localizedStrings[29], GameCanvas2.screenWidth >> 1,
                        GameCanvas2.screenHeight - (lineHeight << 1) - lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                // Key 18 either opens the channel URL, for channelIds starting
                // with "dj", or goes to state 10; keys 17 and 14 return to the main menu.
                if (isKeyHeld((byte) 18)) {
                    if (channelId.startsWith("dj")) {
                        openPlatformUrl(buildChannelUrl());
                        return;
                    }
                    setState((byte) 10);
                    clearKeys();
                    return;
                }
                if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
                    break;
                }
                setState((byte) 2);
                clearKeys();
                return;
            case 10: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                String[] lines = {GameResources.localizedStrings[30], GameResources.localizedStrings[31], GameResources.localizedStrings[32]};
                if (channelType == 1) {
                    if (logo12Image == null) {
                        logo12Image = GameResources.loadImage("/logo/logo12.png");
                    }

                    if (backgroundImage == null) {
                        backgroundImage = GameResources.loadImage("/logo/logo13.png");
                    }

                    graphics.drawImage(logo12Image, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(backgroundImage, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - (lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
                }

                graphics.setColor(16777215);
                graphics.drawString(GameResources.localizedStrings[45], charWidth, GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                graphics.drawString(GameResources.localizedStrings[46], GameCanvas2.screenWidth - charWidth * 3,
                        GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
                // The three text rows are centred in the space above the two bottom rows.
                int textTop = GameCanvas2.screenHeight - (lineHeight << 1) - lineHeight * 3 >> 1;

                for (int i = 0; i < 3; ++i) {
                    graphics.drawString(lines[i], GameCanvas2.screenWidth >> 1, textTop + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
                }

                // Keys 17 and 14 open the channel URL; key 18 stops instead.
                if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
                    if (isKeyHeld((byte) 18)) {
                        stop();
                    }
                    break;
                }

                openPlatformUrl(buildChannelUrl());
                return;
            }
            default:
                break;
        }

    }

   public final void drawOverlay(Graphics g) {
      if (!isIdle()) {
         this.spinnerFrame++;
         if (this.spinnerFrame > 5) {
            this.spinnerFrame = 0;
         }

         config.drawIcon(g, 6, screenWidth - 20, 20, 0);
         config.drawIcon(g, 14, screenWidth - 30, 20, 0);
         config.drawIcon(g, this.spinnerFrame / 2 + 11, this.spinnerFrame == 0 ? screenWidth - 13 : (this.spinnerFrame == 1 ? screenWidth - 14 : screenWidth - 21), 15, 0);
         if (NetRequest.busy) {
            int barWidth = screenWidth * 6 / 10;
            int barLeft = (screenWidth - barWidth) / 2;
            g.setColor(Widget.THEME_COLORS[Widget.theme][1]);
            g.fillRect(barLeft, screenHeight - lineHeight - 2 >> 1, barWidth, 9);
            config.drawBox(g, barLeft, screenHeight - lineHeight - 2 >> 1, barWidth, 9, 3);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(barLeft + 5, screenHeight - lineHeight - 2 >> 1, barWidth - 10, 9);
            g.setColor(Widget.THEME_COLORS[Widget.theme][26]);
            if (this.barX == 0) {
               this.barX = barLeft - 16;
            }

            g.fillRect(this.barX, (screenHeight - lineHeight - 2 >> 1) + 3, 16, 4);
            this.barX += 10;
            if (this.barX >= screenWidth - barLeft) {
               this.barX = barLeft - 16;
            }

            g.setClip(clipX, clipY, clipW, clipH);
            String s = config.localizedStrings[47];
            if (screenWidth <= 140) {
               s = config.localizedStrings[48];
            }

            config.drawOutlinedString(g, s, (screenWidth - this.font.stringWidth(s)) / 2, (screenHeight - lineHeight - 2 >> 1) - lineHeight, 0, Widget.THEME_COLORS[Widget.theme][3], 20);
         } else {
            this.barX = 0;
         }
      }

      int tickerHeight = this.font.getHeight() + 4;
      // 顶部滚动消息
      if (chatLog.size() > 0) {
         byte chatType = (byte)Integer.parseInt(chatLog.elementAt(0).toString());
         String chatText = chatLog.elementAt(1).toString();
         if (chatText != null) {
            int messageWidth = this.font.stringWidth(chatText);
            tickerOffset += 5;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, tickerHeight);
            g.setColor(this.tickerColors[chatType]);
            g.drawString(chatText, screenWidth - tickerOffset, (tickerHeight - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            config.drawBox(g, 0, 0, screenWidth, tickerHeight, 3);
            if (screenWidth - tickerOffset + messageWidth <= 0) {
               this.tickerPasses++;
               tickerOffset = 0;
            }

            if (chatType == 0 && this.tickerPasses >= 2 || chatType == 1 && this.tickerPasses > 0) {
               chatLog.removeElementAt(0);
               chatLog.removeElementAt(0);
               tickerOffset = 0;
               this.tickerPasses = 0;
            }
         }
      }

      // 底部提示框
      if (bottomMessages.size() > 0) {
         int marginY = 30;
         int topY = screenHeight - marginY;
         int marginX = 10;
         int frameWidth = screenWidth - (marginX << 1);
         byte type = (byte)Integer.parseInt(bottomMessages.elementAt(0).toString());
         String content = bottomMessages.elementAt(1).toString();
         String[] wrapped = Widget.wrapText(content, frameWidth, font);
         int fontH = font.getHeight();
         int boxH = wrapped.length * fontH + 4;
         int bottomStartY = topY - boxH;
         g.setColor(0);
         g.fillRect(marginX, bottomStartY, frameWidth, boxH + 5);
         g.setColor(tickerColors[type]);
         for (int i = 0; i < wrapped.length; i++) {
            g.drawString(wrapped[i], screenWidth >> 1, bottomStartY + 2 + i * fontH, Graphics.HCENTER | Graphics.TOP);
         }
         config.drawBox(g, marginX - 2, bottomStartY - 2, frameWidth + 4, boxH + 6, 3);
         bottomTimer++;
         int duration = (!content.equals(config.localizedStrings[49]) && !content.equals(config.localizedStrings[50])) ? 5 : 20;
         if (bottomTimer > duration) {
            bottomMessages.removeElementAt(0);
            bottomMessages.removeElementAt(0);
            bottomTimer = 0;
         }
      }

      MessageQueue.pump();
      if (connection != null && connection.isClosed()) {
         switchScreen((byte)0);
         showMessage(config.localizedStrings[51]);
      }

   }

   public final void run() {
      Thread currentThread = Thread.currentThread();

      while(currentThread == this.gameThread) {
         try {
            if (connection != null && !connection.isClosed()) {
               connection.dispatchReceived();
               ++this.heartbeatTick;
               if (this.heartbeatTick >= 250) {
                  connection.sendPacket(16777224, Long.toString(frameTime));
                  this.heartbeatTick = 0;
               }

               GameScreen gs;
               StringBuffer packet;
               // 每60秒上报一次用户标识，标识补足到10位
               if (channelType == 1 && frameTime - (gs = this).lastPacketTime >= 60000L) {
                  for(packet = new StringBuffer(gs.userId); packet.length() < 10; packet.append(" ")) {
                  }

                  try {
                     connection.sendRaw(new StringBuffer().append("CMCCGAME_userId=").append(packet).toString());
                  } catch (IOException ioe) {
                     ioe.printStackTrace();
                  }

                  gs.lastPacketTime = frameTime;
                  System.out.println(new StringBuffer().append("________________________").append(config.localizedStrings[90]).append("userId:").append("CMCCGAME_userId=").append(packet).append(config.localizedStrings[91]).append("________________").toString());
               }
            }

            long currentTime = GameResources.now();
            if (isShown()) {
               if (animFrame % 2 == 0) {
                  if (commandQueue != null && commandQueue.size() > 0) {
                     Card card = null;
                     Widget target = null;
                     String windowName = null;
                     String widgetName = null;
                     String cmd;
                     int dotIndex;
                     if (this.form == null) {
                        cmd = (String)commandQueue.elementAt(0);
                        if ((dotIndex = cmd.indexOf(46)) != -1) {
                           windowName = cmd.substring(0, dotIndex);
                           widgetName = cmd.substring(dotIndex + 1);
                        } else {
                           windowName = cmd;
                        }

                        if (windowName != null) {
                           card = this.findCard(windowName);
                        }

                        if (card == null) {
                           commandQueue.removeAllElements();
                        } else {
                           attach(card);
                        }
                     } else {
                        cmd = (String)commandQueue.elementAt(0);
                        commandQueue.removeElementAt(0);
                        if ((dotIndex = cmd.indexOf(46)) != -1) {
                           windowName = cmd.substring(0, dotIndex);
                           widgetName = cmd.substring(dotIndex + 1);
                        } else {
                           windowName = cmd;
                        }

                        if (windowName != null) {
                           card = this.findCard(windowName);
                        }

                        if (widgetName != null && card != null) {
                           target = card.findByName(widgetName);
                        }

                        if (card == null) {
                           commandQueue.removeAllElements();
                        } else if (target != null) {
                           card.focusWidget(target);
                           target.onPress(1, 1);
                        }
                     }
                  }
               }

               super.repaint();
               super.serviceRepaints();
            } else if (state == 4) {
               ChatPanel.tick();
               if (ChatPanel.framesSinceHorn++ > 2147483642) {
                  ChatPanel.framesSinceHorn = 250;
               }

               if (ChatPanel.framesSinceSay++ > 2147483642) {
                  ChatPanel.framesSinceSay = 30;
               }
            }

            this.frameElapsed = GameResources.now() - currentTime;
            if (this.frameElapsed < frameDelay) {
               synchronized(this) {
                  this.wait(frameDelay - this.frameElapsed);
               }
            } else {
               Thread.yield();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public final synchronized void startThread() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
      }

      this.gameThread.start();
   }

   public final void stop() {
      this.gameThread = null;
      super.midlet.notifyDestroyed();
   }

   private void drawStartScreen(Graphics g) {
      g.drawImage(iconImages[6], screenWidth >> 1, screenHeight / 6, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(iconImages[10], screenWidth >> 1, screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
      if (!isKeyHeld((byte)17) && !isKeyHeld((byte)14)) {
         if (isKeyHeld((byte)18)) {
            if (channelType == 1) {
               ++splashStep;
            } else {
               splashStep = 48;
            }

            audioEnabled = false;
         }
      } else {
         if (channelType == 1) {
            ++splashStep;
         } else {
            splashStep = 48;
         }

         audioEnabled = true;
         if (midiPlayer != null) {
            midiPlayer.play(1, 1, true);
         }
      }

      if (checkTimeout(3000, (byte)0)) {
         if (channelType == 1) {
            ++splashStep;
         } else {
            splashStep = 48;
         }

         audioEnabled = false;
      }

      g.setColor(16777215);
      long currentTime = GameResources.now();
      long delta = this.timerStart[0] + 3000L - currentTime;
      if (delta > 0L) {
         g.drawString("" + (delta / 1000L + 1L), screenWidth >> 1, screenHeight - 25, Graphics.HCENTER | Graphics.TOP);
      }

   }

   private void loadImages(String prefix) {
      int len = iconImages.length;

      for(int i = 0; i < len; ++i) {
         if (channelType != 1) {
            if (i == 6 || i == 10) {
               iconImages[i] = GameResources.loadImage(prefix + i + ".png");
            }
         } else {
            iconImages[i] = GameResources.loadImage(prefix + i + ".png");
         }
      }

   }

   private void drawLoadingBar(Graphics g) {
      boolean packetSent = false;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (deviceLevel == 2) {
         if (StringUtil.defaultSprite == null) {
            try {
               StringUtil.defaultSprite = new SpriteSheet(Image.createImage("/loadbg.png"));
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         if (StringUtil.defaultSprite.image != null) {
            g.drawImage(StringUtil.defaultSprite.image, screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      g.setColor(65535);
      int len = loadedTexts.length;

      for(int i = 0; i < len; ++i) {
         g.drawString(loadedTexts[i], screenWidth >> 1, 20 + lineHeight * i, Graphics.HCENTER | Graphics.TOP);
      }

      int motionFrame;
      if (deviceLevel != 0) {
         motionFrame = loadProgress % Character.motionData[Character.sortTable[6][2]].length;
         short motionId = Character.motionData[Character.sortTable[6][2]][motionFrame];
         short[] shapeTable;
         if (ActionBar.getInstance().offsets != null) {
            shapeTable = ActionBar.getInstance().offsets;
         } else {
            shapeTable = Character.npcData[0];
         }

         if (deviceLevel == 1 && shapeTable.length >= 4 && shapeTable[3] > 48) {
            byte[] mapTable = new byte[]{2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
            shapeTable[3] = (short)mapTable[(shapeTable[3] - 49) / 3];
         }

         Character.drawSprite(g, Character.spriteImages, motionId, Character.tileData, shapeTable, screenWidth >> 1, screenHeight - 3 * lineHeight - 10, true);
      }

      if (!unnamed.MessageCodec.loaded) {
         if (loadProgress < 10) {
            loadProgress = 10;
         } else if (loadProgress >= 80) {
            loadProgress = 80; //卡在80等数据
         } else if (LoadState.fast) {
            loadProgress += 5;
         } else {
            loadProgress += 1;
         }
      } else {
         loadProgress += 10; //数据到了快速跑完
         if (loadProgress > 10 && loadProgress < 20) loadProgress = 10;
         if (loadProgress >= 20 && loadProgress < 90) loadProgress = 90;
      }

      if (loadProgress >= 100) loadProgress = 100;

      g.drawString(config.localizedStrings[54] + loadProgress + "%", screenWidth >> 1, screenHeight - 3 * lineHeight, Graphics.HCENTER | Graphics.TOP);
      g.setColor(2693376);
      g.fillRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
      g.setColor(14012019);
      g.drawRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
      g.setColor(14393361);
      g.fillRect((screenWidth - 100 >> 1) + 2, screenHeight - 28, 96 * loadProgress / 100, 6);
      Image shadow = StringUtil.getUiImage(98, 6, 1711276032, 0, 1);
      g.drawImage(shadow, (screenWidth - 100 >> 1) + 2, screenHeight - 28, 0);

      if (loadProgress == 90) {
         formLoader.focusWidget(formLoader.findByName("man"));
         this.radarCenterX = screenWidth - 35;
         this.radarCenterY = screenHeight - 20 - 35 - ChatPanel.normalLines * (lineHeight + 2);
         this.mapTileWidth = unnamed.TileMap.mapWidth;
         this.mapTileHeight = unnamed.TileMap.mapHeight;
         // 按地图宽高比计算小地图尺寸
         if (this.mapTileWidth != 0 && this.mapTileHeight != 0) {
            if (this.mapTileWidth > this.mapTileHeight) {
               this.radarMapWidth = 50;
               this.scaleA = this.radarMapWidth * 1000;
               this.scaleA /= this.mapTileWidth;
               this.scaleB = this.scaleA >> 1;
               this.radarMapHeight = this.scaleB * this.mapTileHeight;
               this.radarMapHeight /= 1000;
            } else {
               this.radarMapHeight = 25;
               this.scaleB = this.radarMapHeight * 1000;
               this.scaleB /= this.mapTileHeight;
               this.scaleA = this.scaleB << 1;
               this.radarMapWidth = this.scaleA * this.mapTileWidth;
               this.radarMapWidth /= 1000;
            }

            this.boxX = this.radarCenterX - (this.radarMapWidth >> 1);
            this.boxY = this.radarCenterY - (this.radarMapHeight >> 1);
            radarShiftX = (short)(anchorX - this.toScreenX(this.player.tileX, this.player.tileY));
            radarShiftY = (short)(anchorY - this.toScreenY(this.player.tileX, this.player.tileY));
         }

         System.gc();
         ActionBar.getInstance().resetSession((byte)1);
         connection.sendPacket(33554434, null);
         packetSent = true;
      } else if (loadProgress == 10) {
         unnamed.TileMap.viewHeight = screenHeight - 20 - (lineHeight + 2) * ChatPanel.normalLines;
         MapItem.sizeBubbles();
         arrowKind = -2;
         arrowTileY = 0;
         arrowTileX = 0;
         offlineMode = false;
         blueScore = 0;
         redScore = 0;
         healthLeft = -1;
      }

      if (loadProgress >= 100) {
         if (ActionBar.getInstance().companion != null) {
            ActionBar.getInstance().companion.placeOnTrail();
         }

         if (!packetSent) {
            connection.sendPacket(33554434, null);
         }

         if (!unnamed.TileMap.currentMode.equals(config.localizedStrings[55]) && !unnamed.TileMap.currentMode.equals(config.localizedStrings[56])) {
            setMaxLines(ChatPanel.lines);
         } else {
            setMaxLines((byte)1);
         }

         setState((byte)4);
         initLayout();
         unnamed.TileMap.needsRefresh = true;
         setAllActive(true);
         ActionBar.getInstance().nextActionTime = 0;
         if (ActionBar.getInstance().state == 2) {
            instance.loadResource("/xml/deathatn.xml");
         }

         if (StringUtil.defaultSprite != null) {
            StringUtil.defaultSprite = null;
         }
      }

   }

   public static String[] wrapText(String text) {
      return Widget.wrapText(text, screenWidth - 10, instance.font);
   }

   private void handleMenuSelect() {
      short code;
      if (channelType == 1) {
         code = config.rhasMenuCodes[this.menuIndex];
      } else if (channelType == 3) {
         code = config.rhdxMenuCodes[this.menuIndex];
      } else if ("kznet".equals(channelId)) {
         code = config.kznetMenuCodes[this.menuIndex];
      } else {
         code = config.otherMenuCodes[this.menuIndex];
      }

      switch(code) {
         case 0:
            this.loadLogonPage();
            BuildInfo.release();
            return;
         case 1:
            if (channelType == 3) {
               this.loadResource("/xml/gamehelp_dx.xml");
            } else {
               this.loadResource("/xml/gamehelp.xml");
            }

            return;
         case 2:
         case 60:
            if (channelType == 1) {
               this.loadResource("/xml/about_zw.xml");
            } else if ("pp".equals(channelId)) {
               this.loadResource("/xml/about_pp.xml");
            } else {
               this.loadResource("/xml/about.xml");
            }

            return;
         case 3:
            this.setState((byte)9);
            return;
         case 53:
            MessageQueue.enqueue(new NetRequest((byte)13));
            return;
         case 54:
            return;
         case 55:
            this.setState((byte)10);
            return;
         case 56:
            if (channelType == 3) {
               this.loadResource("/xml/setCm_dx.xml");
            } else {
               this.loadResource("/xml/setCm.xml");
            }

            Card form;
            if ((form = findOrCurrent("cm")) != null) {
               Widget choice;
               if ((choice = form.findByName(this.accountType + "")) != null) {
                  form.focusWidget(choice);
               }
            }

            return;
         case 57:
            onClose();
            return;
         case 58:
            return;
         case 59:
            if (loginKey == null) {
               bindPending = true;
               MessageQueue.enqueue(new NetRequest((byte)18));
            } else if (hasSavedLogin) {
               autoStart = true;
               this.handleLogin(new StringBuffer(credentials[0]));
            } else {
               MessageQueue.enqueue(new NetRequest((byte)1));
            }

            if (this.accountType == 0 && this.channelType == 0 && GameDownloader.state == 0) {
               new GameDownloader(true);
            }

            BuildInfo.release();
            CountdownTimer.clearAll();
            break;
         default:
            break;
      }

   }

   private void openRecharge(String account) {
      NetRequest req = null;
      String act;
      String uc;
      switch(this.channelType) {
         case 0:
            act = "charge_yuenan.xml";
            if ("djfc".equals(channelId)) {
               act = "dlcharge.xml";
            }

            uc = "-1";
            if (this.player != null) {
               uc = new StringBuffer().append("").append(this.player.uid).toString();
            }

            req = new NetRequest((byte)7);
            req.setUrl(new StringBuffer().append(passportUrl).append("ui?ui=").append(act).append("&user=").append(account).append("&game=").append(gameName).append("&subgame=").append(deviceId).append("&chanId=").append(channelId).append("&provider=").append(providerCode).append("&refcode=").append(refCode).append("&roleid=").append(uc).toString());
            break;
         case 1:
            if (this.accountType == 1) {
               showMessage(config.localizedStrings[59]);
               return;
            }

            if (canPurchase) {
               req = new NetRequest((byte)12);
            } else {
               req = new NetRequest((byte)10);
               req.setNextAction((byte)12);
            }

            MessageQueue.enqueue(req);
            return;
         case 3:
            if (canPurchase) {
               req = new NetRequest((byte)12);
            }
            break;
         default:
            return;
      }

      MessageQueue.enqueue(req);
   }

   private static void submitCard(String account, String cardId, String cardPwd, String amount) {
      NetRequest r;
      (r = new NetRequest((byte)29)).setUrl(new StringBuffer().append(passportUrl).append("chargeUp?user=").append(account).append("&game=").append(gameName).append("&subgame=").append(deviceId).append("&chanId=").append(channelId).append("&provider=").append(providerCode).append("&refcode=").append(refCode).append("&serial=").append(cardId).append("&pin=").append(cardPwd).append("&card=").append(amount).append("&o_type=stream_s&detail=1").toString());
      MessageQueue.enqueue(r);
   }

	/*
	 * Loads UI forms from plain or encoded streams, stacks them on the active form, and turns widget
	 * action strings into traffic on a shared network connection. apply splits each action on colons
	 * and uses the first token's leading letter to choose one of these: send a packet on the current
	 * connection, log in, run a command, or reconnect to another address. Login records the device id
	 * and, when a bind is pending, saves the credentials through GameResources before it opens the
	 * socket. The static connection is replaced on every login or reconnect, so every later send goes
	 * to the newest one.
	 */
    /**
     * The request of type 7 is handed to MessageQueue rather than being sent here.
     */
    private static void openBindPage() {
        NetRequest request;
        (request = new NetRequest((byte) 7)).bindState = 0;
        request.setUrl(serverUrl + "/passport/ui?ui=bind.xml");
        MessageQueue.enqueue(request);
    }

    /**
     * A null stream is ignored, so no empty form gets attached.
     */
    public final void loadForm(InputStream uiStream) {
        if (uiStream == null) {
            return;
        }
        showForm(uiStream);
    }

    /**
     * openEncodedResource returns null on an IOException, and that null goes straight on to
     * showForm.
     */
    public final void loadResource(String uiResourceName) {
        showForm(openEncodedResource(uiResourceName));
    }

    /**
     * Opens an encoded resource by reading and decrypting its data. Resources
     * are stored
     * with inverted bit values for simple obfuscation. The first 4 bytes
     * indicate the data length,
     * followed by the encoded byte data.
     * 
     * @param resourceName the name of the resource to open
     * @return an InputStream of the decoded resource data
     */
    public static InputStream openEncodedResource(String resourceName) {
        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourceName);
            // Read 4-byte length header (big-endian)
            int dataLength = ((inputStream.read() & 0xff) << 24)
                    | ((inputStream.read() & 0xff) << 16)
                    | ((inputStream.read() & 0xff) << 8)
                    | (inputStream.read() & 0xff);
            // Header bytes 00 00 01 00 give dataLength 256, so 256 encoded bytes are read after
            // them.
            byte[] decodedBuffer = new byte[dataLength];
            // Decode bytes by inverting bits (XOR with 0xFF)
            for (int index = 0; index < dataLength; index++) {
                // read returns an int, and the cast after the XOR keeps only its low 8 bits.
                decodedBuffer[index] = (byte) (inputStream.read() ^ 0xff);
            }
            inputStream.close();
            // The whole payload sits in memory and the source is already closed, so the returned
            // stream does not depend on the resource.
            return new ByteArrayInputStream(decodedBuffer);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * The screen is passed to Card twice, and any exception from load, not only an IOException,
     * gives a null result.
     */
    public final Card parseForm(InputStream uiStream) {
        Card uiForm = new Card(this, this);
        try {
            uiForm.load(uiStream, "form");
        } catch (Exception exception) {
            exception.printStackTrace();
            uiForm = null;
        }
        return uiForm;
    }

    private void showForm(InputStream uiStream) {
        Card uiForm;
        if ((uiForm = parseForm(uiStream)) == null) {
            return;
        }
        // A painter is set only when hasMenu returns true.
        if (uiForm.hasMenu()) {
            uiForm.setPainter(this);
        }
        // The new form nests inside the active form if there is one, and is attached to the screen
        // directly otherwise.
        if (getActiveForm() != null) {
            getActiveForm().attach(uiForm);
        } else {
            this.attach(uiForm);
        }
        setAllActive(true);
    }

    public final void apply(Widget uiWidget, String actionKey) {
        StringBuffer actionBuffer = new StringBuffer(actionKey);
        // Example: "r:sm:1A:data" reads type "r", then "sm", then action 0x1A = 26, pauses
        // everything, and sends 26 with "data". "r:1A:data" also sends 26 but unpauses.
        String actionType = UiWidget.readToken(actionBuffer, ':');
        if (actionType.startsWith("r")) {
            int action;
            if ((actionType = UiWidget.readToken(actionBuffer, ':')).equals("sm")) {
                action = Integer.parseInt(UiWidget.readToken(actionBuffer, ':'), 16);
                setAllActive(true);
            } else {
                action = Integer.parseInt(actionType, 16);
                setAllActive(false);
            }
            connection.sendPacket(action, actionBuffer.toString());
            return;
        }
        // "u" actions always pause, and their second token is parsed as hex.
        if (actionType.startsWith("u")) {
            int actionID = Integer.parseInt(actionType = UiWidget.readToken(actionBuffer, ':'), 16);
            setAllActive(true);
            connection.sendPacket(actionID, actionBuffer.toString());
            return;
        }
        // Only the first letter of the type is tested, and the r and u checks run before n, g and
        // c.
        if (actionType.startsWith("n")) {
            handleLogin(actionBuffer);
        } else if (actionType.startsWith("g")) {
            handleCommand(actionBuffer);
        } else if (actionType.startsWith("c")) {
            this.setAllActive(false);
            actionType = UiWidget.readToken(actionBuffer, ':');
            String serverAddress = UiWidget.readToken(actionBuffer, ':');
            // "c:<hexCmd>:<host>:<port>": the port joins the address
            if (!actionBuffer.toString().equals("")) {
                serverAddress = serverAddress + ":" + actionBuffer.toString();
            }
            // The previous connection is closed before it is replaced, so at most one stays open
            // in this branch.
            if (connection != null) {
                connection.close();
            }
            connection = new NetworkClient("socket://" + serverAddress);
            int command = Integer.parseInt(actionType, 16);
            connection.sendPacket(command, actionType);
            this.heartbeatTick = 0;
        }
    }

    /**
     * Reads four tokens in order: server IP, port, device id and account tokens.
     */
    private void handleLogin(StringBuffer actionBuffer) {
        this.setAllActive(false);
        String serverIp = UiWidget.readToken(actionBuffer, ':');
        String serverPort = UiWidget.readToken(actionBuffer, ':');
        String deviceToken = UiWidget.readToken(actionBuffer, ':');
        String accTokens = UiWidget.readToken(actionBuffer, ':');

        deviceId = deviceToken;

        if (bindPending) {

            if (credentials == null) {
                credentials = new String[2];
            }

            credentials[0] = serverIp + ":" + serverPort + ":" + deviceToken + ":" + accTokens;
            credentials[1] = accTokens;

            // The device id is stored under deviceIdKey and the credential pair under oldKey.
            GameResources.saveStrings(new String[] { deviceId }, deviceIdKey);
            GameResources.saveStrings(new String[] { credentials[0], credentials[1] }, oldKey);

            bindPending = false;
        }
        // The two packets are always sent in this order, the first carrying the device id and the
        // second a null payload.
        connection = new NetworkClient("socket://" + serverIp + ":" + serverPort);
        connection.sendPacket(0x1000011, deviceId);
        connection.sendPacket(0x1000000, null);

        // With autoStart, three more packets follow and the screen moves to state 3.
        if (autoStart) {
            connection.sendPacket(0x12000002, null);
            connection.sendPacket(0x3000004, null);
            connection.sendPacket(0x3000007, null);
            setState((byte) 3);
        }
        guestMode = false;
        heartbeatTick = 0;

        hasSavedLogin = true;

    }


    // Dispatches a UI command of the form "name:arg1:arg2..."
    private void handleCommand(StringBuffer args) {
        String command = UiWidget.readToken(args, ':');
        if (command.equals("exit")) {
            byte exitMode = Byte.parseByte(UiWidget.readToken(args, ':'));
            if (exitMode == 0) {
                connection.sendPacket(16777217, null);
                switchScreen((byte) 0);
            } else if (exitMode == 1) {
                attach(null);
                setSubState((byte) 1);
                connection.sendPacket(16777225, null);
            } else if (exitMode != 2) {
                if (exitMode == 3) {
                    ActionBar.zoomLevel = 3;
                    setAllActive(false);
                    connection.sendPacket(100663321, null);
                }
            } else {
                attach(null);
                setSubState((byte) 1);
            }
        } else if (command.equals("exit1")) {
            switchScreen((byte) 0);
        } else if (command.equals("state")) {
            setState(Byte.parseByte(UiWidget.readToken(args, ':')));
        } else if (command.equals("subs")) {
            setSubState(Byte.parseByte(UiWidget.readToken(args, ':')));
        } else if (command.equals("skill2")) {
            UiWidget skillCell = (UiWidget) findScreen("sk").getFocus();
            String skillId = StringUtil.getField(skillCell.getValue(), 8);
            EntityDef skill = ActionBar.findItem(skillId);

            String xml = StringUtil.replaceAll(GameResources.readTextResource("/xml/skillDetail.xml"), "$name", skill.name);
            xml = StringUtil.replaceAll(xml, "$lev", skill.level + "/" + skill.param2);
            xml = StringUtil.replaceAll(xml, "$rl", skill.minLevel + "");
            xml = StringUtil.replaceAll(xml, "$ty", GameResources.getLabels(GameResources.skillTypeCodes)[skill.type]);
            byte level = skill.param1;
            String levelText;
            if (level == 0) {
                levelText = GameResources.localizedStrings[60];
            } else {
                levelText = Integer.toString(level) + GameResources.localizedStrings[61];
            }
            xml = StringUtil.replaceAll(xml, "$sg", levelText);
            short cooldown = skill.duration;
            String cooldownText;
            if (cooldown == 0) {
                cooldownText = GameResources.localizedStrings[62];
            } else {
                cooldownText = Integer.toString(cooldown) + GameResources.localizedStrings[63];
            }
            xml = StringUtil.replaceAll(xml, "$cd", cooldownText);
            int mp = skill.getIndex();
            String mpText;
            if (mp == 0) {
                mpText = GameResources.localizedStrings[64];
            } else {
                mpText = Integer.toString(mp);
            }
            xml = StringUtil.replaceAll(xml, "$mp", mpText);
            xml = StringUtil.replaceAll(xml, "$pic", skill.iconId + "");
            xml = StringUtil.replaceAll(xml, "$de", skill.detail);
            byte prereqLevel = skill.param3;
            String prereqId = skill.script;
            String prereqText;
            if (prereqId.equals("-1")) {
                prereqText = GameResources.localizedStrings[65];
            } else {
                EntityDef prereq = ActionBar.findItem(prereqId);
                prereqText = prereq.name + prereqLevel + GameResources.localizedStrings[66];
            }
            xml = StringUtil.replaceAll(xml, "$ps", prereqText);
            loadForm(StringUtil.toUtfStream(xml));
        } else if (command.equals("team")) {
            if (!ActionBar.busy) {
                loadTeamXml();
                return;
            }
            if (!ActionBar.getInstance().teamLeader) {
                this.loadResource("/xml/group2.xml");
                return;
            }
            this.loadResource("/xml/group1.xml");
        } else if (command.equals("team1")) {
            String childId = UiWidget.readToken(args, ':');
            loadForm(StringUtil.toUtfStream(ActionBar.getInstance().buildChildForm(childId)));
        } else {
            if (command.equals("import")) {
                refreshSkillKeys();
            } else if (command.equals("export")) {
                saveSkillKeysFromText(args);
            } else if (command.equals("say")) {
                chatChannel = Byte.parseByte(UiWidget.readToken(args, ':'));
                if (chatChannel == 6) {
                    if (ChatPanel.tabClosed[chatChannel] == 1) {
                        showMessage(GameResources.localizedStrings[67]);
                        return;
                    } else if (ChatPanel.framesSinceHorn <= 250) {
                        showMessage(GameResources.localizedStrings[68]);
                        return;
                    }
                } else if (chatChannel == 5) {
                } else if (ChatPanel.tabClosed[chatChannel] == 1) {
                    showMessage(GameResources.localizedStrings[69]);
                    return;
                } else if (ChatPanel.framesSinceSay <= 30) {
                    showMessage(GameResources.localizedStrings[70]);
                    return;
                }
                String message = UiWidget.readToken(args, ':');
                String target = UiWidget.readToken(args, ':');
                String sender = UiWidget.readToken(args, ':');
                if (message == null || message.length() <= 0) {
                    return;
                }
                chatMessage = message;
                if (message != null) {
                    chatTarget = Integer.parseInt(target);
                }
                if (chatChannel != 0) {
                    connection.sendPacket(301989888, null);
                } else {
                    ChatPanel.addMessage(chatChannel, chatTarget, sender, message, true);
                    if (chatTarget == 0) {
                        chatMessage = sender + ":" + chatMessage;
                    }
                    connection.sendPacket(301989889, null);
                }
                ChatPanel.framesSinceSay = 0;
            } else if (command.equals("pop")) {
                Card loginForm;
                String path = UiWidget.readToken(args, ':');
                loadResource(path);
                if (!"/xml/reg.xml".equals(path)) {
                    if ("/xml/guestReg.xml".equals(path) && (loginForm = findScreen("login")) != null) {
                        String phone = getMobileNumber(7);
                        Widget nameField = loginForm.findByName("name");
                        if (nameField != null) {
                            ((Image2) nameField).setDisplayText(phone);
                            Widget passwordField = loginForm.findByName("password");
                            ((Image2) passwordField).setDisplayText(phone);
                            Widget confirmField = loginForm.findByName("password1");
                            ((Image2) confirmField).setDisplayText(phone);
                            Widget nickField = loginForm.findByName("ni");
                            ((Image2) nickField).setDisplayText(phone.substring(phone.length() - 6, phone.length()));
                            loginForm.focusWidget(loginForm.findByName("sub"));
                        }
                    }
                } else if ("/xml/reg.xml".equals(path) && (loginForm = findScreen("login")) != null) {
                    String phone = getMobileNumber(7);
                    Widget nameField = loginForm.findByName("name");
                    if (nameField != null) {
                        ((Image2) nameField).setDisplayText(phone);
                        Widget passwordField = loginForm.findByName("password");
                        ((Image2) passwordField).setDisplayText(phone);
                        Widget confirmField = loginForm.findByName("password1");
                        ((Image2) confirmField).setDisplayText(phone);
                        loginForm.focusWidget(loginForm.findByName("sub"));
                    }
                }
            } else if (command.equals("register")) {
                // a new account binds the phone as "logon" does, so the "n:" that follows saves the
                // credentials the login page then uses (also when reg.xml came from the login page)
                bindPending = true;
                loginKey = UiWidget.readToken(args, ':');
                userPassword = UiWidget.readToken(args, ':');
                MessageQueue.enqueue(new NetRequest((byte) 2));
            } else if (command.equals("modifypd")) {
                loginKey = UiWidget.readToken(args, ':');
                userPassword = UiWidget.readToken(args, ':');
                newPassword = UiWidget.readToken(args, ':');
                if ("kznet".equals(providerCode)) {
                    MessageQueue.enqueue(new NetRequest((byte) 26));
                } else {
                    MessageQueue.enqueue(new NetRequest((byte) 5));
                }
            } else if (command.equals("logon")) {
                bindPending = true;
                loginKey = UiWidget.readToken(args, ':');
                userPassword = UiWidget.readToken(args, ':');
                autoStart = false;
                NetRequest request = null;
                if (channelType != 3 && accountType == 0) {
                    if (channelType == 1) {
                        if (!canPurchase) {
                            request = new NetRequest((byte) 10);
                        }
                    } else if (channelType == 0 && GameDownloader.state == 0) {
                        new GameDownloader(true);
                    }
                }
                if (request != null) {
                    if ("kznet".equals(providerCode)) {
                        request.setNextAction((byte) 22);
                    } else {
                        request.setNextAction((byte) 1);
                    }
                    MessageQueue.enqueue(request);
                } else if ("kznet".equals(providerCode)) {
                    MessageQueue.enqueue(new NetRequest((byte) 22));
                } else {
                    MessageQueue.enqueue(new NetRequest((byte) 1));
                }
            } else if ("get".equals(command)) {
                loginKey = UiWidget.readToken(args, ':');
                userPassword = UiWidget.readToken(args, ':');
                bindPending = false;
                if (accountType == 0 && channelType == 0 && GameDownloader.state == 0) {
                    new GameDownloader(true);
                }
            } else if (command.equals("guest")) {
                guestMode = true;
                errorText = UiWidget.readToken(args, ':');
                UiWidget.readToken(args, ':');
                String host = UiWidget.readToken(args, ':');
                String port = UiWidget.readToken(args, ':');
                deviceId = UiWidget.readToken(args, ':');
                String url = "socket://" + host + ":" + port;
                connection = new NetworkClient(url);
                connection.sendPacket(16777233, deviceId);
                connection.sendPacket(16777221, null);
                loadStep = 0;
                heartbeatTick = 0;
            } else if (command.equals("visitor")) {
                MessageQueue.enqueue(new NetRequest((byte) 13));
            } else if (command.equals("creatRole")) {
                this.loadResource("/xml/creatRole.xml");
                Card roleForm = findScreen("cr");
                if (roleForm != null) {
                    String phone = getMobileNumber(7);
                    Widget callField = roleForm.findByName("call");
                    if (callField != null) {
                        ((Image2) callField).setDisplayText(phone);
                    }
                }
            } else if (command.equals("enter")) {
                String roleIndex = args.toString();
                ActionBar.getInstance().offsets = GameResources.parseCodes(GameProtocol.roleData[Integer.parseInt(roleIndex)][6]);
                mapId = GameProtocol.roleIds[Integer.parseInt(roleIndex)];
                ActionBar.getInstance().setState((byte) 0);
                ActionBar.getInstance().restoreCooldowns();
                CountdownTimer.clearAll();
                GameResources.saveRecord(new byte[]{mapId}, roleKey);
                connection.sendPacket(16777219, null);
                connection.sendPacket(301989890, null);
                connection.sendPacket(50331652, null);
                connection.sendPacket(50331655, null);
                setState((byte) 3);
            } else if (command.equals("family")) {
                loadResource(UiWidget.readToken(args, ':'));
            } else if (command.equals("priChat")) {
                String sendCommand = UiWidget.readToken(args, ':');
                refreshSettingsPanel();
                ChatPanel.form.selectTab("1");
                ((Image2) ChatPanel.form.findByName("othName")).setDisplayText(EntityManager.target.name);
                Image2 talkField = (Image2) ChatPanel.form.findByName("talk1");
                ((UiWidget) ChatPanel.form.findByName("send1")).setCommand(sendCommand);
                if (talkField != null) {
                    ChatPanel.form.focusWidget(talkField);
                    talkField.openEditor(ChatPanel.form, true);
                }
            } else if (command.equals("addbarChat")) {
                if (ChatPanel.privateEntryPending) {
                    updatePriChart();
                    ChatPanel.privateEntryPending = false;
                }
            } else if (command.equals("barChat")) {
                String sender = UiWidget.readToken(args, ':');
                String target = UiWidget.readToken(args, ':');
                String message = UiWidget.readToken(args, ':');
                byte channel = 0;
                if (message == null || message.length() <= 0) {
                    return;
                }
                chatMessage = message;
                if (target != null) {
                    chatTarget = Integer.parseInt(target);
                }
                ChatPanel.addMessage(channel, chatTarget, sender, message, true);
                connection.sendPacket(301989889, null);
                updatePriChart();
            } else if (command.equals("trade")) {
                showMessage(GameResources.localizedStrings[71]);
            } else if (command.equals("chat")) {
                refreshSettingsPanel();
            } else if (command.equals("lookNpc")) {
                String position = UiWidget.readToken(args, ':');
                int index = position.indexOf(",");
                short mapX = Short.parseShort(position.substring(0, index));
                short mapY = Short.parseShort(position.substring(index + 1, position.length()));
                if (mapX == 0) {
                    mapX = (short) (mapX + 1);
                }
                if (mapY == 0) {
                    mapY = (short) (mapY + 1);
                }
                if (cellHeight == 0 && TileMap.renderMode == 2) {
                    showMessage(GameResources.localizedStrings[72]);
                } else if (player.state == 3 || player.state == 4 ||
                        player.state == 6 || player.state == 5) {
                    addLogEntry(GameResources.localizedStrings[73], 3);
                } else {
                    pingFrame = 0;
                    pingX = toScreenX(mapY, mapX);
                    pingY = toScreenY(mapY, mapX);
                    this.player.goTo(mapX, mapY, false);
                    loginBusy = true;
                }
            } else if (command.equals("setting")) {
                for (int i = 0; i < 26; i++) {
                    settings[i] = (byte) Integer.parseInt(UiWidget.readToken(args, ':'));
                }
                applyAndStoreSettings(settings);
                connection.sendPacket(301989890, null);
                connection.sendPacket(50331652, null);
                connection.sendPacket(50331655, null);
            } else if (command.equals("worldmap")) {
                onBack();
            } else if (command.equals("cm")) {
                accountType = (byte) Integer.parseInt(UiWidget.readToken(args, ':'));
                GameResources.saveRecord(new byte[]{accountType}, httpKey);
            } else if (command.equals("back")) {
                if (connection != null) {
                    connection.close();
                }
                setState((byte) 2);
            } else if (command.equals("chaUI")) {
                Widget.theme = (byte) Integer.parseInt(UiWidget.readToken(args, ':'));
            } else if (command.equals("help")) {
                String title = UiWidget.readToken(args, ':');
                String content = UiWidget.readToken(args, ':');
                String xml = GameResources.readTextResource("/xml/helpc.xml");
                xml = StringUtil.replaceAll(xml, "$tl", title);
                xml = StringUtil.replaceAll(xml, "$con", content);
                loadForm(StringUtil.toUtfStream(xml));
            } else if (command.equals("countdown")) {
                connection.sendPacket(16777265, null);
            } else {
                int index;
                if (command.equals("popSet")) {
                    String skillList = buildSkillKeyList();
                    String template = StringUtil.replaceAll(GameResources.readTextResource("/xml/setform.xml"), "$skill", skillList);
                    String autoSkill = ActionBar.getInstance().slotCodes[0][4];
                    String autoSkillKind = StringUtil.getField(autoSkill, 0);
                    String formXml;
                    if (!autoSkillKind.equals("0") && !autoSkillKind.equals("1")) {
                        formXml = StringUtil.replaceAll(template, "$skname", GameResources.localizedStrings[74]);
                        formXml = StringUtil.replaceAll(formXml, "$defsk", "-1");
                        formXml = StringUtil.replaceAll(formXml, "$sktime", "0");
                    } else {
                        formXml = StringUtil.replaceAll(template, "$skname", StringUtil.getField(autoSkill, 2));
                        formXml = StringUtil.replaceAll(formXml, "$defsk", autoSkill);
                        formXml = StringUtil.replaceAll(formXml, "$sktime", "" + ActionBar.getInstance().delaySeconds);
                    }
                    Card setForm = new Card(this, this);
                    try {
                        setForm.load(StringUtil.toUtfStream(formXml), "form");
                    } catch (Exception e) {
                        System.out.println("loadsetForm error");
                    }
                    Card chatPage = setForm.findChild("cc");
                    Card tabPage = setForm.findChild("tban");

                    settings[1] = GameObject.labelMode;
                    for (int i = 0; i < 26; i++) {
                        if (i < 4) {
                            Widget field = setForm.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[i][settings[i]]);
                                ((UiWidget) field).setValue(settings[i] + "");
                            }
                        } else if (i < 10 || i == 24 || i == 25) {
                            Widget field = chatPage.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[4][settings[i]]);
                                ((UiWidget) field).setValue(settings[i] + "");
                            }
                        } else if (i < 12) {
                            Widget field = setForm.findByName(i + "");
                            if (field instanceof UiWidget) {
                                String label = i == 10 ? GameResources.menuLabels[4][audioEnabled ? 0 : 1] : GameResources.menuLabels[5][ChatPanel.normalLines];
                                ((UiWidget) field).setCaption(label);
                                ((UiWidget) field).setValue(i == 10 ? (audioEnabled ? 0 : 1) + "" : ChatPanel.normalLines + "");
                            }
                        } else if (i < 13) {
                            Widget field = setForm.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[2][settings[i]]);
                                ((UiWidget) field).setValue(settings[i] + "");
                            }
                        } else if (i < 20) {
                            Widget field = tabPage.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[4][settings[i]]);
                                ((UiWidget) field).setValue(settings[i] + "");
                            }
                        } else if (i == 20) {
                            Widget field = setForm.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[6][settings[i]]);
                                ((UiWidget) field).setValue(settings[i] + "");
                            }
                        } else if (i == 22) {
                            Widget field = setForm.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[4][settings[22]]);
                                ((UiWidget) field).setValue(settings[22] + "");
                            }
                        } else if (i == 23) {
                            Widget field = setForm.findByName(i + "");
                            if (field instanceof UiWidget) {
                                ((UiWidget) field).setCaption(GameResources.menuLabels[4][settings[23]]);
                                ((UiWidget) field).setValue(settings[23] + "");
                            }
                        }
                    }
                    setForm.attach(null);
                    attach(setForm);
                    setAllActive(true);
                } else if (command.equals("gtreg")) {
                    if (ActionBar.getInstance().kind == 5) {
                        showMessage(GameResources.localizedStrings[75]);
                    } else {
                        menuItems[0] = UiWidget.readToken(args, ':');
                        menuItems[1] = UiWidget.readToken(args, ':');
                        menuItems[2] = UiWidget.readToken(args, ':');
                        if (menuItems[2].indexOf(" ") >= 0) {
                            showMessage(GameResources.localizedStrings[358]);
                        } else {
                            menuItems[3] = channelId;
                            menuItems[4] = refCode;
                            connection.sendPacket(16777223, null);
                        }
                    }
                } else if (command.equals("chatset")) {
                    for (int i = 4; i < 10; i++) {
                        settings[i] = Byte.parseByte(UiWidget.readToken(args, ':'));
                    }
                    settings[24] = Byte.parseByte(UiWidget.readToken(args, ':'));
                    settings[25] = Byte.parseByte(UiWidget.readToken(args, ':'));
                    applyAndStoreSettings(settings);
                    connection.sendPacket(301989890, null);
                } else if (command.equals("pri")) {
                    String sendCommand = UiWidget.readToken(args, ':');
                    String targetName = UiWidget.readToken(args, ':');
                    ChatPanel.form.selectTab("1");
                    ((Image2) ChatPanel.form.findByName("othName")).setDisplayText(targetName);
                    Image2 talkField = (Image2) ChatPanel.form.findByName("talk1");
                    ((UiWidget) ChatPanel.form.findByName("send1")).setCommand(sendCommand);
                    if (talkField != null) {
                        ChatPanel.form.focusWidget(talkField);
                        talkField.openEditor(ChatPanel.form, true);
                    }
                } else if (command.equals("chach")) {
                    index = Integer.parseInt(UiWidget.readToken(args, ':'));
                    ChatPanel.selectTab((byte) index);
                } else if (command.equals("adduic")) {
                    boolean valid = true;
                    for (int i = 0; i < 10; i++) {
                        if (i == 5) {
                            Widget.THEME_COLORS[4][i] = 0;
                        } else {
                            try {
                                int color = Integer.parseInt(UiWidget.readToken(args, ':'), 16);
                                Widget.THEME_COLORS[4][i] = color & 0xFFFFFF;
                            } catch (Exception e) {
                                System.out.println("iserroe");
                                valid = false;
                                break;
                            }
                        }
                    }
                    if (valid) {
                        Widget.theme = 4;
                        saveUiColors();
                    }
                } else if (command.equals("send")) {
                    String count = UiWidget.readToken(args, ':');
                    String number = UiWidget.readToken(args, ':');
                    String text = args.toString();
                    SmsSender.sendSms(Integer.parseInt(count), text, number);
                } else if (command.equals("send1")) {
                    SmsSender.limit = Integer.parseInt(UiWidget.readToken(args, ':'));
                    MessageQueue.enqueue(new NetRequest((byte) 11));
                } else if (command.equals("send2")) {
                    if (channelType == 0) {
                        if (!canPurchase) {
                            NetRequest request = new NetRequest((byte) 10);
                            request.setNextAction((byte) 20);
                            MessageQueue.enqueue(request);
                        }
                        setAllActive(false);
                        connection.sendPacket(16777231, null);
                    } else {
                        this.loadResource("/xml/banHelp.xml");
                    }
                } else if (command.equals("send3")) {
                    if (channelType == 0 && !canPurchase) {
                        NetRequest request = new NetRequest((byte) 10);
                        request.setNextAction((byte) 20);
                        MessageQueue.enqueue(request);
                    }
                } else if (command.equals("ini2")) {
                    Card form = instance.findScreen("DangLe");
                    if (form != null) {
                        Widget userIdField = form.findByName("UserId");
                        ((Image2) userIdField).setDisplayText(loginKey.toString());
                    }
                } else if (command.equals("ini3")) {
                    Card form = instance.findScreen("wzf");
                    if (form != null) {
                        Widget userIdField = form.findByName("UserId");
                        ((Image2) userIdField).setDisplayText(loginKey.toString());
                    }
                } else if (command.equals("imitateDown")) {
                    new GameDownloader(false);
                } else if (command.equals("sendC")) {
                    ActionBar.zoomLevel = Byte.parseByte(UiWidget.readToken(args, ':'));
                    connection.sendPacket(100663321, null);
                } else if (command.equals("rbk")) {
                    Card form = findOrCurrent("ssk");
                    if (form != null) {
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 9; col++) {
                                if (!GameResources.defaultSlots[row][col].startsWith("-1")) {
                                    UiWidget slotCell = (UiWidget) form.findByName((row * 9 + col) + "a");
                                    short code = Short.parseShort(StringUtil.getField(GameResources.defaultSlots[row][col], 1));
                                    int functionIndex = code - 50;
                                    String[][] functionTable = GameResources.functionTable;
                                    int number = Integer.parseInt(functionTable[functionIndex][1]);
                                    slotCell.setNumber(number);
                                    slotCell.setCaption(functionTable[functionIndex][2]);
                                    slotCell.setValue(functionTable[functionIndex][0]);
                                }
                            }
                        }
                    }
                } else if (command.equals("clsnet")) {
                    connection.close();
                } else if (command.equals("upd")) {
                    String url = "http://" + UiWidget.readToken(args, ':');
                    openPlatformUrl(url);
                } else if (command.equals("del")) {
                    UiWidget.readToken(args, ':');
                    int roleIndex = Integer.parseInt(UiWidget.readToken(args, ':'));
                    GameResources.deleteRecord(GameProtocol.roleData[roleIndex][7]);
                } else if (command.equals("chrcard")) {
                    String account = UiWidget.readToken(args, ':');
                    String cardId = UiWidget.readToken(args, ':');
                    String cardPwd = UiWidget.readToken(args, ':');
                    String amount = UiWidget.readToken(args, ':');
                    submitCard(account, cardId, cardPwd, amount);
                } else if (command.equals("chr")) {
                    openRecharge(UiWidget.readToken(args, ':'));
                } else if (command.equals("chr1")) {
                    if (state == 4) {
                        setAllActive(false);
                        connection.sendPacket(16777231, null);
                    } else {
                        NetRequest request;
                        if (canPurchase) {
                            request = new NetRequest((byte) 12);
                        } else {
                            request = new NetRequest((byte) 10);
                            request.setNextAction((byte) 12);
                        }
                        MessageQueue.enqueue(request);
                    }
                } else if (command.equals("sms")) {
                    String count = UiWidget.readToken(args, ':');
                    smsText = UiWidget.readToken(args, ':');
                    SmsSender.sendSms(Integer.parseInt(count), smsText, SmsSender.smsNumber);
                } else if (command.equals("lchr")) {
                    NetRequest request = new NetRequest((byte) 4);
                    request.setParams(args);
                    MessageQueue.enqueue(request);
                } else if (command.equals("lo2")) {
                    openBindPage();
                } else if (command.equals("lo3")) {
                    bindPending = true;
                    loginKey = UiWidget.readToken(args, ':');
                    userPassword = UiWidget.readToken(args, ':');
                    if ("kznet".equals(providerCode)) {
                        MessageQueue.enqueue(new NetRequest((byte) 27));
                    } else {
                        MessageQueue.enqueue(new NetRequest((byte) 1));
                    }
                    if (accountType == 0 && channelType == 0 && GameDownloader.state == 0) {
                        new GameDownloader(true);
                    }
                } else if (command.equals("bdste")) {
                    Card form = instance.findOrCurrent("bd");
                    if (form != null) {
                        Card statusPage = form.findChild("bdste");
                        form.attach(statusPage);
                    }
                    Card statusForm = instance.findOrCurrent("bdste");
                    if (statusForm != null) {
                        Image2 nameField = (Image2) statusForm.findByName("n");
                        nameField.setDisplayText(loginKey);
                    }
                } else if (command.equals("lo4")) {
                    String user = UiWidget.readToken(args, ':');
                    NetRequest request = new NetRequest((byte) 21);
                    request.setUrl(serverUrl + "/passport/getBindStatus?user=" + user + "&game=" + gameName + "&o_type=stream_s&detail=1");
                    MessageQueue.enqueue(request);
                } else if (command.equals("vsm")) {
                    try {
                        super.midlet.platformRequest("http://" + UiWidget.readToken(args, ':'));
                    } catch (ConnectionNotFoundException e) {
                        setAllActive(true);
                        System.out.println(GameResources.localizedStrings[76]);
                        e.printStackTrace();
                    }
                    setAllActive(true);
                } else if (command.equals("htp")) {
                    String host = args.toString();
                    setAllActive(false);
                    this.downloadTask = null;
                    this.downloadTask = new HttpRequestThread("http://" + host, null, accountType);
                    this.downloadTask.startRequest();
                } else if (command.equals("compa")) {
                    String url = "http://" + UiWidget.readToken(args, ':');
                    String requestType = UiWidget.readToken(args, ':');
                    NetRequest request;
                    if ("".equals(requestType)) {
                        request = new NetRequest(Byte.parseByte("4"));
                    } else {
                        request = new NetRequest(Byte.parseByte(requestType));
                    }
                    request.setUrl(url);
                    MessageQueue.enqueue(request);
                } else if ("idk".equals(command)) {
                    parseLoginResult(UiWidget.readToken(args, ':'));
                } else if ("ldc".equals(command)) {
                    NetRequest request = new NetRequest((byte) 7);
                    String url = new StringBuffer().append(passportUrl).append("passport/ui?ui=charge.xml&passport=").append(loginKey).append("&game=").append(gameName).append("&subgame").append(deviceId).append("&chanId=").append(providerCode).append("&userId=").append(userId).append("&key=").append(extraInfo).toString();
                    request.setUrl(url);
                    MessageQueue.enqueue(request);
                } else if ("yecx".equals(command)) {
                    balanceQueryType = Byte.parseByte(UiWidget.readToken(args, ':'));
                    MessageQueue.enqueue(new NetRequest((byte) 6));
                } else if ("query".equals(command)) {
                    NetRequest request = new NetRequest((byte) 8);
                    String first = UiWidget.readToken(args, ':');
                    String second = UiWidget.readToken(args, ':');
                    String third = UiWidget.readToken(args, ':');
                    request.setQuery(first, second, third);
                    MessageQueue.enqueue(request);
                } else if ("bcds".equals(command)) {
                    this.loadResource("/xml/dianMenu.xml");
                } else if ("world".equals(command)) {
                    byte action = Byte.parseByte(UiWidget.readToken(args, ':'));
                    if (action == 0) {
                        WorldMap.descend();
                    } else if (action == 1) {
                        connection.sendPacket(33554437, WorldMap.getPositionKey());
                        setAllActive(false);
                    } else if (action == 2) {
                        connection.sendPacket(33554440, null);
                        setAllActive(false);
                    } else if (action == 3) {
                        WorldMap.ascend();
                    }
                } else if ("tuijian".equals(command)) {
                    NetRequest request = new NetRequest((byte) 9);
                    String name = UiWidget.readToken(args, ':');
                    args.toString();
                    request.setCommand(name);
                    MessageQueue.enqueue(request);
                } else if ("popAutoSk".equals(command)) {
                    String skillList = buildSkillKeyList();
                    String template = StringUtil.replaceAll(GameResources.readTextResource("/xml/autoskill.xml"), "$skill", skillList);
                    String autoSkill = ActionBar.getInstance().slotCodes[0][4];
                    String autoSkillKind = StringUtil.getField(autoSkill, 0);
                    String formXml;
                    if (!autoSkillKind.equals("0") && !autoSkillKind.equals("1")) {
                        formXml = StringUtil.replaceAll(template, "$skname", GameResources.localizedStrings[77]);
                        formXml = StringUtil.replaceAll(formXml, "$defsk", "-1");
                        formXml = StringUtil.replaceAll(formXml, "$sktime", "0");
                    } else {
                        formXml = StringUtil.replaceAll(template, "$skname", StringUtil.getField(autoSkill, 2));
                        formXml = StringUtil.replaceAll(formXml, "$defsk", autoSkill);
                        formXml = StringUtil.replaceAll(formXml, "$sktime", "" + ActionBar.getInstance().delaySeconds);
                    }
                    Card skillForm = new Card(this, this);
                    try {
                        skillForm.load(StringUtil.toUtfStream(formXml), "form");
                    } catch (Exception e) {
                        System.out.println("loadsetForm error");
                    }
                    skillForm.attach(null);
                    if (getActiveForm() != null) {
                        getActiveForm().attach(skillForm);
                    } else {
                        attach(skillForm);
                    }
                    setAllActive(true);
                } else if ("saveAutoSk".equals(command)) {
                    settings[21] = Byte.parseByte(args.toString());
                    applyAndStoreSettings(settings);
                } else if ("autoskill".equals(command)) {
                    String name = args.toString();
                    if (!name.equals("")) {
                        ActionBar.getInstance().pageIndex = 0;
                        ActionBar.getInstance().setSlotCode((byte) 0, (byte) 4, name);
                    } else {
                        ActionBar.getInstance().setSlotCode((byte) 0, (byte) 4, GameResources.defaultSlots[0][4]);
                        ActionBar.getInstance().delaySeconds = 0;
                    }
                } else if ("flow".equals(command)) {
                    showMessage(GameResources.localizedStrings[78] + (flowBytes >> 10) + "k");
                } else if ("nettip".equals(command)) {
                    GameResources.saveRecord(new byte[]{1}, netTipKey);
                    NetRequest.showNetTip = false;
                } else if ("zw".equals(command)) {
                    String name = UiWidget.readToken(args, ':');
                    if (accountType == 0 && !canPurchase) {
                        NetRequest request = new NetRequest((byte) 10);
                        if ("1".equals(name)) {
                            request.setNextAction((byte) 20);
                        }
                        MessageQueue.enqueue(request);
                    }
                } else if ("cxServer".equals(command)) {
                    String xml = GameResources.readTextResource("/xml/cxServer.xml");
                    xml = StringUtil.replaceAll(xml, "$user", loginKey);
                    loadForm(StringUtil.toUtfStream(xml));
                }
            }
        }
    }


	/*
	 * Runs the main game canvas, tying server packets, saved records and the form-based UI to shared
	 * static state such as connection, state and the current player. Settings arrive as a byte array
	 * that applySettings spreads over the widget, chat, audio and player globals; applyAndStoreSettings also
	 * persists them unless in guest mode. Skill-key screens are built as table markup from the
	 * player's actions, items and the function table, and slot assignments travel as comma-joined
	 * strings saved under the role id. paintMenu draws detail text for the focused widget of a few named
	 * cards, and a single-slot timer measures delays between resetTimer and checkTimeout.
	 */
	public final void onBack() {
		// With a world map open, this switches to state 7, restores the map, then pauses and
		// detaches everything before sending; otherwise it sends a second packet first and
		// unpauses. Both branches end by sending packet 637534208 with an empty string.
		if (WorldMap.nodePositions != null) {
			state = 7;
			WorldMap.restoreState();
			setAllActive(true);
			detachAll();
			connection.sendPacket(637534208, "");
			return;
		} else {
			connection.sendPacket(33554435, null);
			connection.sendPacket(637534208, "");
			setAllActive(false);
		}

	}

	// rebuilds the "prichart" panel of the "bar" form
	private void updatePriChart() {
		// Each guard returns quietly, so a missing form, container or non-Panel chart leaves the
		// chart unchanged.
		if (getActiveForm() == null)
			return;
		ContainerNode cont = getActiveForm().find("bar");
		if (cont == null)
			return;
		Widget chartPanel = cont.findByName("prichart"); // locate chart panel by name
		if (chartPanel == null)
			return;
		if (!(chartPanel instanceof Panel))
			return;
		// The chart entry is parsed from the latest chat text, with this screen serving as both
		// callbacks.
		Widget chartWidget = Widget.parse(StringUtil.toUtfStream(ChatPanel.lastPrivateEntry), instance, instance);
		// Caps the list with the newest entry first: with 10 items the one at index 9 is dropped,
		// leaving 9, and the insert at 0 brings it back to 10.
		if (((Panel) chartPanel).getChildCount() > 9) { // check item count
			((Panel) chartPanel).removeChildAt(9);
		}
		((Panel) chartPanel).insertChild(chartWidget, 0);
	}

	String buildChannelUrl() {
		StringBuffer buf = new StringBuffer();
		// Types other than 0, 1 and 3 leave the buffer empty and return "". Type 0 needs a
		// non-null channelId, because the prefix test calls startsWith on it.
		switch (channelType) {
			case 0:
				if ("pp".equals(channelId)) {
					buf.append("http://m.wappp.com/openapi/i.php?ct=game&ac=jz&appid=YOUR_APP_ID");
				} else if ("sy".equals(channelId)) {
					buf.append("http://zq.17sy.com/jzol/?p=slcy004");
				} else if ("dj".equals(channelId)) {
					buf.append("http://3g.d.cn/bbs/wml/fcs.jw?act=listall&forumId=3715");
				} else if (channelId.startsWith("dj")) {
					buf.append("http://zt.d.cn/a091111_netgame_forum_promotion/index.pih?fid=3715&cid=108");
				} else if ("yw12".equals(channelId)) {
					buf.append("http://game.sina.cn/?from=7511");
				} else if ("jyw".equals(channelId)) {
					buf.append("http://9Game.CN/Url.Aspx?Id=418&Type=Go");
				} else if ("uc".equals(channelId) || "uc1".equals(channelId) || "uc2".equals(channelId)) {
					buf.append("http://g.uc.cn");
				} else {
					// Fallback for unknown channel ids: a query string carrying game, deviceId as
					// subgame, the passport only when loginKey is set, and the channel id.
					buf.append("http://games.example/more?");
					buf.append("game=").append(gameName);
					buf.append("&subgame=").append(deviceId);
					if (loginKey != null)
						buf.append("&passport=").append(loginKey);
					buf.append("&chanId=").append(channelId);
				}
				break;

			case 1:
				buf.append("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
				break;

			case 3:
				buf.append("http://wapgame.189.cn");
				break;

		}

		return buf.toString();
	}

	public final void loadTeamXml() {
		// Not in a team loads team0, team leader loads team1, and any other member loads team2.
		if (!ActionBar.getInstance().hasChildren())
			loadResource("/xml/team0.xml");
		else if (ActionBar.getInstance().teamLeader)
			loadResource("/xml/team1.xml");
		else
			loadResource("/xml/team2.xml");
	}


	private void applyAndStoreSettings(byte[] data) {
		// Settings take effect first. Only non-guest sessions store the same bytes under
		// settingsKey, so a guest's changes last for this run only.
		applySettings(data);
		if (guestMode)
			return;
		GameResources.saveRecord(data, settingsKey);
	}

	private void applySettings(byte[] data) {
		Widget.theme = data[0];         // theme color index
		// labelModeTicks is always reset to 0, whatever the data holds.
		GameObject.labelMode = data[1];
		GameObject.labelModeTicks = 0;

		// Slot grid position comes from byte 2 for the row and byte 12 for the column.
		ActionBar.getInstance().menuOpen = data[2];
		ActionBar.getInstance().refreshTimer = data[12];

		// Bytes 4 to 9 fill chat states 0 to 5, and bytes 24 and 25 fill states 6 and 7. These are
		// the same indices refreshSettingsPanel shows as toggles.
		for (int i = 0; i < 6; i++) {
			ChatPanel.tabClosed[i] = data[i + 4];
		}
		ChatPanel.tabClosed[6] = data[24];
		ChatPanel.tabClosed[7] = data[25];

		// Byte 10 affects audio only in state 4, and 0 means enabled; the change applies at once
		// by stopping all sound or looping track 0.
		if (state == 4) {
			audioEnabled = data[10] == 0;
			if (midiPlayer != null) {
				if (!audioEnabled)
					midiPlayer.stopAll();
				else
					midiPlayer.play(0, 1, true);
			}
		}

		// The mode must be set before ChatPanel.mode is tested. Mode 1 forces max lines to 0 and
		// ignores byte 11.
		ChatPanel.setMode(data[3]);
		if (ChatPanel.mode == 1) {
			setMaxLines((byte) 0);
		} else {
			setMaxLines(data[11]);
		}
		// Runs after setMaxLines so the active line set returns to the normal one.
		ChatPanel.lines = ChatPanel.normalLines;

		// Bytes 20, 22 and 23 follow the same rule as byte 10: 0 turns the feature on.
		Character.showSprites = data[20] == 0;

		ActionBar.getInstance().delaySeconds = data[21];

		if (data.length > 22) {
			radarVisible = data[22] == 0;
			fullMode = data[23] == 0;
		}

		// Called last so the refresh sees every value changed above.
		StringUtil.loadImages();
	}

	private static void saveUiColors() {
		// pack the ten colours of theme 4 as RGB bytes and store them
		byte[] uiRgb = new byte[30];
		// Each colour int is split into high, middle and low bytes at 3i to 3i+2; for example
		// 0x336699 becomes 0x33, 0x66, 0x99. Theme 4 must therefore have at least ten entries.
		for (int i = 0; i < 10; ++i) {
			uiRgb[i * 3] = (byte) (Widget.THEME_COLORS[4][i] >> 16);
			uiRgb[i * 3 + 1] = (byte) (Widget.THEME_COLORS[4][i] >> 8);
			uiRgb[i * 3 + 2] = (byte) (Widget.THEME_COLORS[4][i]);
		}
		GameResources.saveRecord(uiRgb, "SetUi");
	}

	public final void showMessage(String s) {
		// The text is substituted for $text in the template before parsing, so any markup in s
		// becomes part of the form.
		loadForm(StringUtil.toUtfStream(StringUtil.replaceAll(GameResources.readTextResource("/xml/message.xml"), "$text", s)));
		setAllActive(true);
	}

	private void refreshSettingsPanel() {
		ContainerNode configNode = ChatPanel.form.findChild("set");
		// A setting equal to 1 shows label 79 (or 81 for 24 and 25) with value "1". Any other byte
		// shows label 80 (or 82) with "0". Each widget must exist in "set" under its index as
		// name.
		for (int i = 4; i < 10; i++) {
			((Image2) configNode.findByName(Integer.toString(i))).setDisplayText(settings[i] == 1 ? GameResources.localizedStrings[79] : GameResources.localizedStrings[80]);
			((Image2) configNode.findByName(Integer.toString(i))).setValue(settings[i] == 1 ? "1" : "0");
		}
		for (int i = 24; i < 26; i++) {
			((Image2) configNode.findByName(Integer.toString(i))).setDisplayText(settings[i] == 1 ? GameResources.localizedStrings[81] : GameResources.localizedStrings[82]);
			((Image2) configNode.findByName(Integer.toString(i))).setValue(settings[i] == 1 ? "1" : "0");
		}
		// After attaching, the previously active tab is reselected, input is paused and held keys
		// are cleared.
		attach(ChatPanel.form);
		ChatPanel.selectTab(ChatPanel.activeTab);
		setAllActive(true);
		clearKeys();
	}

	private void refreshSkillKeys() {
		Vector choices = new Vector();
		// Candidates become "type:name:tag:speed" strings: type 0 for actions and type 1 for
		// items, each only when row > 0 and flags are non-zero. Function-table first-column
		// entries are added as they are.
		for (int i = 0, len = ActionBar.catalogue.entries.length; i < len; i++)
			if (ActionBar.catalogue.entries[i].row > 0 && ActionBar.catalogue.entries[i].flags != 0)
				choices.addElement("0:" + ActionBar.catalogue.entries[i].name + ":" + ActionBar.catalogue.entries[i].tag + ":" + ActionBar.catalogue.entries[i].iconId);
		if (ActionBar.objects != null)
			for (int i = 0, len = ActionBar.objects.length; i < len; i++)
				if (ActionBar.objects[i].row > 0 && ActionBar.objects[i].flags != 0)
					choices.addElement("1:" + ActionBar.objects[i].name + ":" + ActionBar.objects[i].tag + ":" + ActionBar.objects[i].iconId);
		for (int i = 0, len = GameResources.functionTable.length; i < len; i++)
			choices.addElement(GameResources.functionTable[i][0]);

		StringBuffer sb = new StringBuffer();
		String tmpl = "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
		String entry;
		String row;
		// Ceiling division into rows of nine: 20 candidates give 20 % 9 = 2, so 3 rows and 27
		// cells, and the last 7 cells are filled as empty. With no candidates there are no rows.
		int rows = choices.size() % 9 == 0 ? choices.size() / 9 : choices.size() / 9 + 1;
		for (int i = 0; i < rows; ++i) {
			sb.append("<tr>");
			for (int j = 0; j < 9; ++j) {
				int idx = i * 9 + j;
				row = null;
				if (idx < choices.size()) {
					entry = (String) choices.elementAt(idx);
					String kind = StringUtil.getField(entry, 0);
					String id = StringUtil.getField(entry, 1);
					if (kind.equals("0")) {
						EntityDef action = ActionBar.findItem(id);
						row = StringUtil.replaceAll(tmpl, "$nm", entry);
						row = StringUtil.replaceAll(row, "$pic", Integer.toString(action.iconId));
						row = StringUtil.replaceAll(row, "$v1", action.tag);
						row = StringUtil.replaceAll(row, "$v2", action.detail);
					} else if (kind.equals("1")) {
						Friend friend = ActionBar.findObject(id);
						row = StringUtil.replaceAll(tmpl, "$nm", entry);
						row = StringUtil.replaceAll(row, "$pic", friend.iconId + "");
						row = StringUtil.replaceAll(row, "$v1", friend.tag);
						row = StringUtil.replaceAll(row, "$v2", friend.detail);
					} else if (kind.equals("2")) {
						row = StringUtil.replaceAll(tmpl, "$nm", entry);
						row = StringUtil.replaceAll(row, "$pic", GameResources.functionTable[Short.parseShort(id) - 50][1]);
						row = StringUtil.replaceAll(row, "$v1", GameResources.functionTable[Short.parseShort(id) - 50][2]);
						row = StringUtil.replaceAll(row, "$v2", GameResources.functionTable[Short.parseShort(id) - 50][3]);
					}

				} else {
					row = StringUtil.replaceAll(tmpl, "$pic", Integer.toString(10000));
					row = StringUtil.replaceAll(row, "$v1", "");
					row = StringUtil.replaceAll(row, "$v2", "");
				}
				sb.append(row);
			}
			sb.append("</tr>");
		}
		// The touch layout is used when Flags.touchLayout is set, and the grid replaces $fun in
		// either template.
		String skill = GameResources.readTextResource(Flags.touchLayout ? "/xml/skillKey_touch.xml" : "/xml/skillKey.xml");
		skill = StringUtil.replaceAll(skill, "$fun", sb.toString());
		loadForm(StringUtil.toUtfStream(skill));
		// Fills the "ssk" card's slot widgets named "<col + i*size>a" in row-major order; for
		// example row 1, column 2 with size 9 gives "11a". Missing widgets and "-1" entries are
		// skipped.
		ContainerNode sskCard = findScreen("ssk");
		if (sskCard != null) {
			for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++)
				for (int col = 0, size = ActionBar.getInstance().slotCodes[i].length; col < size; col++) {
					UiWidget cell = ((UiWidget) sskCard.findByName((col + i * size) + "a"));
					entry = ActionBar.getInstance().slotCodes[i][col];
					String kind = StringUtil.getField(entry, 0);
					String id = StringUtil.getField(entry, 1);
					String name = StringUtil.getField(entry, 2);
					String desc = StringUtil.getField(entry, 3);
					if (cell == null || kind.equals("-1")) {
						continue;
					}
					cell.setValue(entry);
					if (kind.equals("0")) {
						EntityDef action = ActionBar.findItem(id);
						if (action != null) {
							cell.setCaption(action.tag);
							cell.setPicture(action.iconId);
						}
					} else if (kind.equals("1")) {
						// Item slots take their picture from the stored fourth field, while action
						// slots look up the action definition, and an unknown action is left with
						// only its value set.
						short speed = Short.parseShort(desc);
						cell.setCaption(name);
						cell.setPicture(speed);
					} else if (kind.equals("2")) {
						cell.setCaption(GameResources.functionTable[Short.parseShort(id) - 50][2]);
						cell.setPicture(Integer.parseInt(GameResources.functionTable[Short.parseShort(id) - 50][1]));//pic
					}
				}
		}
	}

	/**
	 * Collects the same action and item candidates without function entries. Cells are named by
	 * grid index and carry the whole entry string as value, with "-1" marking an empty cell.
	 */
	private static String buildSkillKeyList() {
		Vector choices = new Vector();
		for (int i = 0, len = ActionBar.catalogue.entries.length; i < len; i++)
			if (ActionBar.catalogue.entries[i].row > 0 && ActionBar.catalogue.entries[i].flags != 0)
				choices.addElement("0:" + ActionBar.catalogue.entries[i].name + ":" + ActionBar.catalogue.entries[i].tag + ":" + ActionBar.catalogue.entries[i].iconId);
		if (ActionBar.objects != null)
			for (int i = 0, len = ActionBar.objects.length; i < len; i++)
				if (ActionBar.objects[i].row > 0 && ActionBar.objects[i].flags != 0)
					choices.addElement("1:" + ActionBar.objects[i].name + ":" + ActionBar.objects[i].tag + ":" + ActionBar.objects[i].iconId);

		StringBuffer sb = new StringBuffer();
		String tmpl = "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>";
		String entry;
		String row;
		int rows = choices.size() % 9 == 0 ? choices.size() / 9 : choices.size() / 9 + 1;
		for (int i = 0; i < rows; ++i) {
			sb.append("<tr>");
			for (int j = 0; j < 9; ++j) {
				int idx = i * 9 + j;
				row = null;
				if (idx < choices.size()) {
					entry = (String) choices.elementAt(idx);
					String kind = StringUtil.getField(entry, 0);
					String id = StringUtil.getField(entry, 1);
					if (kind.equals("0")) {
						EntityDef action = ActionBar.findItem(id);
						row = StringUtil.replaceAll(tmpl, "$nm", "" + idx);
						row = StringUtil.replaceAll(row, "$pic", Integer.toString(action.iconId));
						row = StringUtil.replaceAll(row, "$v", entry);
						row = StringUtil.replaceAll(row, "$desc", action.detail);
					} else if (kind.equals("1")) {
						Friend friend = ActionBar.findObject(id);
						row = StringUtil.replaceAll(tmpl, "$nm", "" + idx);
						row = StringUtil.replaceAll(row, "$pic", friend.iconId + "");
						row = StringUtil.replaceAll(row, "$v", entry);
						row = StringUtil.replaceAll(row, "$desc", friend.detail);
					}

				} else {
					row = StringUtil.replaceAll(tmpl, "$nm", idx + "");
					row = StringUtil.replaceAll(row, "$pic", Integer.toString(10000));
					row = StringUtil.replaceAll(row, "$v", "-1");
					row = StringUtil.replaceAll(row, "$desc", "");
				}
				sb.append(row);
			}
			sb.append("</tr>");
		}
		return sb.toString();
	}

	private static void saveSkillKeysFromText(StringBuffer sb) {
		try {
			slotsKey = null;
			slotsKey = Long.toString(ActionBar.getInstance().uid);
			// Slots are filled row-major from the split text, so it needs at least as many fields
			// as slots. Any exception is caught and printed, which can leave the slots partly
			// updated and nothing saved.
			String[] codes = GameResources.splitComma(sb.toString(), ',');
			for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++)
				for (int col = 0, size = ActionBar.getInstance().slotCodes[i].length; col < size; col++) {
					ActionBar.getInstance().slotCodes[i][col] = codes[col + i * size];
				}
			// The text is stored as UTF-8 bytes under the role id record, exactly as it was
			// received.
			byte[] data = sb.toString().getBytes("UTF-8");
			GameResources.saveRecord(data, slotsKey);
			ActionBar.getInstance().restoreCooldowns();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void saveSkillKeysAndPersist(StringBuffer sb) {
		try {
			slotsKey = null;
			slotsKey = Long.toString(ActionBar.getInstance().uid);
			String[] codes = GameResources.splitComma(sb.toString(), ',');
			for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++)
				for (int col = 0, size = ActionBar.getInstance().slotCodes[i].length; col < size; col++)
					ActionBar.getInstance().slotCodes[i][col] = codes[col + i * size];


			// Differs from saveSkillKeysFromText by re-joining the split fields before storing, so
			// the record holds the joined form rather than the raw text.
			String s = GameResources.joinComma(codes, ',');
			byte[] data = s.getBytes("UTF-8");
			GameResources.saveRecord(data, slotsKey);

			ActionBar.getInstance().restoreCooldowns();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void saveSkillKeys() {
		StringBuffer sb = new StringBuffer();
		// Joins every slot row-major with commas; for example 2×2 slots a, b, c, d give "a,b,c,d"
		// once the trailing comma is removed.
		for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++)
			for (int col = 0, size = ActionBar.getInstance().slotCodes[i].length; col < size; col++) {
				sb.append(ActionBar.getInstance().slotCodes[i][col]);
				sb.append(",");
			}
		// Needs at least one slot; with none the buffer is empty and deleting index -1 throws.
		sb.deleteCharAt(sb.length() - 1);
		saveSkillKeysAndPersist(sb);
	}

	public final void paintMenu(Card card, Graphics g, int x, int y) {
		String value;
		if ("sk".equals(card.getName()) || "ask".equals(card.getName())) {
			UiWidget item = (UiWidget) card.getFocus();
			if (item == null)
				return;
			if (!item.getName().equals("newsa")) {
				value = item.getValue();
				g.setColor(Widget.THEME_COLORS[Widget.theme][3]);
				int idx = 0;
				int val = Integer.parseInt(StringUtil.getField(value, idx++));     // current value
				int max = Integer.parseInt(StringUtil.getField(value, idx++));     // max/capacity value
				int delta = Integer.parseInt(StringUtil.getField(value, 7));         // delta/extra value
				String prefix = StringUtil.getField(value, 9);                 // prefix string
				UiWidget pointsField = (UiWidget) card.findByName("skillPoints");
				int points = Integer.parseInt(pointsField.getValue()); // skill points
				// Focused names "30" to "35" show transform points instead of skill points. For
				// example, value fields 3, 10, delta 2 and prefix "Lv" draw "Lv3/10+2" followed by
				// label 21 and the points; a delta of 0 drops the "+" part.
				if (item.getName().equals("30") || item.getName().equals("31") || item.getName().equals("32") || item.getName().equals("33") || item.getName().equals("34") || item.getName().equals("35")) {
					pointsField = (UiWidget) card.findByName("transPoints");
					points = Integer.parseInt(pointsField.getValue()); // transform points
				}
				g.drawString(prefix + val + "/" + max + (delta == 0 ? "" : ("+" + delta))
						+ GameResources.getLabel(21) + points, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
				// This is checked on every paint, so holding key 15 runs processSkillPoint once
				// per frame while held.
				if (isKeyHeld((byte) 15)) {
					card.commands().run("processSkillPoint()");
				}
			}

		} else if ("sr".equals(card.getName())) {
			// Focused names starting with "p" hold a row index into roleData. Fields 0 to 2 go to
			// s0 to s2, and s3 joins fields 3, 5 and 4 in that order.
			if (GameProtocol.roleData == null || GameProtocol.roleData.length == 0)
				return;
			if (card.getFocus() != null) {
				value = card.getFocus().getName();
				if (value != null && value.startsWith("p")) {
					int idx = Byte.parseByte(((UiWidget) card.getFocus()).getValue());
					if (idx >= 0) {
						for (int j = 0; j < 3; ++j)
							((UiWidget) card.findByName("s" + j)).setCaption(GameProtocol.roleData[idx][j]);
						((UiWidget) card.findByName("s3")).setCaption((GameProtocol.roleData[idx][3]) + GameProtocol.roleData[idx][5] + GameProtocol.roleData[idx][4]);
					}
				}
			}
		} else if ("newshop".equals(card.getName())) {
			UiWidget item = (UiWidget) card.getFocus();
			if (item == null)
				return;
			String id = item.getName();
			// Only widgets whose name starts with "s" draw; an empty name would make substring
			// throw. An empty colour field draws nothing.
			if (id != null && id.substring(0, 1).equals("s")) {
				value = item.getValue();
				String colorHex = StringUtil.getField(value, 0);//颜色
				String text = "";
				if (!colorHex.equals("")) {
					// Field 0 is read as hex, so "ff0000" gives 0xFF0000.
					g.setColor(Integer.parseInt(colorHex, 16));
					text = StringUtil.getField(value, 1);
					// Text is wrapped to the screen width minus twice x. At most two lines are
					// drawn, and a third line is replaced by a row of ellipses two pixels above
					// where that line would start.
					String[] texts = Widget.wrapText(text, GameCanvas2.screenWidth - x * 2, font);
					for (int i = 0; i < texts.length; i++) {
						if (i == 2) {
							g.drawString("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026", x + 2, y + 2 + 2 * font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
							break;
						}
						g.drawString(texts[i], x + 2, y + 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);

					}
				}

			}
		}
	}


	private final boolean checkTimeout(int ms, byte slot) {
		// true once ms have passed since the timer was started; clears the timer

		if (timerStart[0] + ms > GameResources.now())
			return false;
		timerStart[0] = 0;

		return true;
	}

	private final void resetTimer(byte slot) {
		//重置计时器

		timerStart[0] = GameResources.now();
	}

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
    private  void initLayout() {
        radarEdgeImage = null;
        radarCornerImage = null;
        markerIcon = null;
        enemyIcon = null;
        // The minimap is a quarter of the screen width plus 5, capped at 65; a 176-pixel screen
        // gives 44 + 5 = 49, and any width above 240 hits the cap.
        radarWidth = (short) ((screenWidth >> 2)+5);
        if (radarWidth > 65) {
            radarWidth = 65;
        }
        // Height equals width, so the minimap is square.
        radarHeight = radarWidth;
        // Right-aligns the box with a 10-pixel margin, so for width 176 the left edge is 176 - 49
        // - 10 = 117.
        radarLeft = (short)(screenWidth - radarWidth - 10);
        radarTop = 5;
        // Centre of the box; for width 176 that is 117 + 24 = 141 across and 5 + 24 = 29 down.
        anchorX = (short) (radarLeft + (radarWidth) / 2 );
        anchorY = (short) ( radarTop + (radarHeight) / 2 );
        // The fields were cleared first, so a failed load leaves that image and the ones after it
        // null.
        try {
            radarEdgeImage = Image.createImage("/ui/smallMaptrim.png");
            radarCornerImage = Image.createImage("/ui/smallMapFrom.png");
            markerIcon = Image.createImage("/ui/icon0.png");
            enemyIcon = Image.createImage("/ui/icon1.png");
        } catch (Exception ex) {
        }

        if (screenWidth == 128) {
            this.layoutOffset = 10;
            slotBarMargin = 2;
            compactMode = true;
            cellHeight = 14;
        } else if (screenWidth == 176) {
            slotBarMargin = 22;
            this.layoutOffset = 0;
            cellHeight = 16;
            compactMode = false;
        } else {
            slotBarMargin = 40;
            this.layoutOffset = 0;
            cellHeight = 16;
            compactMode = false;
        }

        // Fits 8-pixel cells into the width left after slotBarMargin and nine cell heights: width
        // 240 gives (240 - 40 - 144) / 8 = 7, width 176 gives (176 - 22 - 144) / 8 = 1, and width
        // 128 gives 0.
        cellCount = (byte) ((screenWidth - slotBarMargin - 9 * cellHeight) / 8);
    }

    // Projects tile coordinates onto the minimap (x axis)
    private int toScreenX(int tx, int ty) {
        // Tiles with the same tx - ty share a column; with scaleA 500, tile (3, 1) lands 2 pixels
        // right of boxX plus half of radarMapWidth.
        return (tx - ty) * scaleA / 500 + (radarMapWidth >> 1) + boxX;
    }

    // Projects tile coordinates onto the minimap (y axis)
    private int toScreenY(int tx, int ty) {
        // The base line moves up by one lineHeight + 2 for each chat line, so the projection
        // follows the chat panel's current height.
        boxY = screenHeight-20-35 -ChatPanel.normalLines* (lineHeight+2) - (radarMapHeight >> 1);
        return (tx + ty) * scaleB / 500 + boxY;
    }

    // Keeps a point inside the minimap frame
    private int[] clampToRadar(int x, int y){
        // Returns a new {x, y}: each axis is kept if strictly inside the box and otherwise snapped
        // to the nearer edge, so an off-map point sticks to the border in its direction; for
        // example x = 100 with radarLeft 117 becomes 117.
        int[] rs = new int[2];
        if(y<= radarTop){
            if( radarLeft >= x){
                rs[0] = radarLeft;
                rs[1] = radarTop;
            }else if( x > radarLeft && x < radarLeft + radarWidth ){
                rs[0] = x;
                rs[1] = radarTop;
            }else{
                rs[0] = radarLeft + radarWidth;
                rs[1] = radarTop;
            }
        }else if( y > radarTop  &&  y < radarTop + radarHeight){
            if( radarLeft >= x){
                rs[0] = radarLeft;
                rs[1] = y;
            }else if( x > radarLeft && x < radarLeft + radarWidth ){
                rs[0] = x;
                rs[1] = y;
            }else{
                rs[0] = radarLeft + radarWidth;
                rs[1] = y;
            }
        }else {
            if( radarLeft >= x){
                rs[0] = radarLeft;
                rs[1] = radarTop + radarHeight;
            }else if( x > radarLeft && x < radarLeft + radarWidth ){
                rs[0] = x;
                rs[1] = radarTop + radarHeight;
            }else{
                rs[0] = radarLeft + radarWidth;
                rs[1] = radarTop + radarHeight;
            }
        }
        return rs;
    }

    private void paintScreen(Graphics g) {
        // Resets the clip, because the previous frame may have ended with the scrolling caption's
        // narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        EntityManager.drawBubbles(g);
        // weatherKind 1 draws rain as 3-pixel lines falling 10 pixels a frame; weatherKind 2 draws snow
        // as dots falling 1 pixel a frame with random sideways drift.
        if(weatherKind!=0) {
            g.setColor(0xFFFFFF);
            for(int i = 0; i < columnCount; ++i) {
                for(int j = 0; j < gridRows; ++j) {
                    gridCells[i][j][1] += weatherKind == 2?1:10;
                    // In rain, every fourth column falls to the screen bottom while the others
                    // restart at a random height in the lower part of the screen; snow always
                    // reaches the bottom. && binds tighter than ||, so each level's test stands
                    // alone.
                    if(weatherKind==1&&(gridCells[i][j][1] > (screenHeight - (i % 4 == 0?0:GameResources.randomInt((screenHeight>>1)-20)))) || weatherKind==2&&gridCells[i][j][1] > screenHeight) {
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
                    if(weatherKind == 2) {
                        if(GameResources.randomInt(10) > 4) {
                            ++gridCells[i][j][0];
                        } else{
                            --gridCells[i][j][0];
                        }
                        g.drawRect(gridCells[i][j][0], gridCells[i][j][1],1,1);
                    } else if(weatherKind == 1) {
                        g.drawLine(gridCells[i][j][0], gridCells[i][j][1],gridCells[i][j][0], gridCells[i][j][1]+2);
                    }
                }
            }
        }
        // Becomes the minimap height when the minimap is shown, so the location caption is drawn
        // below it.
        byte captionShift = 0;
        if(radarVisible) {
            radarShiftX = (short) (anchorX - toScreenX(player.tileX, player.tileY));
            radarShiftY = (short) (anchorY - toScreenY(player.tileX, player.tileY));
            int[][] corners = new int[][]{{0,0},{mapTileWidth,0},{mapTileWidth,mapTileHeight},{0,mapTileHeight}};
            int[] xExps = new int[4];
            int[] yExps = new int[4];

            for (int i=0;i<4;i++){
                xExps[i] = toScreenX(corners[i][0], corners[i][1]) + radarShiftX;
                yExps[i] = toScreenY(corners[i][0], corners[i][1]) + radarShiftY;
            }

            // Clips to the box plus a 1-pixel border, so markers snapped to an edge and the frame
            // trims stay inside it.
            g.setClip(radarLeft-1, radarTop-1, radarWidth+2, radarHeight+2);
            StringUtil.drawTiledStrip(g, radarLeft, radarTop, radarWidth + 5, radarHeight + 5, 0x77586E6F, 0x77586E6F, 0);
            if (markers != null) {
                int length = markers.length;
                for (int i = 0; i < length; i++) {
                    if (markers[i][2] == 4 || markers[i][2] == 2 || markers[i][2] == 5) {
                        int markerX = toScreenX(markers[i][0], markers[i][1]) + radarShiftX;
                        int markerY = toScreenY(markers[i][0], markers[i][1]) + radarShiftY;
                        g.setColor(0xFF);
                        // Clamping keeps far markers visible on the border as direction hints.
                        int[] pos = clampToRadar(markerX, markerY);
                        if (markers[i][2] == 4) {
                            // With the HCENTER | TOP anchor the icon hangs
                            // centred below the clamped point, 2 pixels to the right.
                            g.drawImage(this.markerIcon, pos[0] + 2, pos[1], Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawImage(this.enemyIcon, pos[0] + 2, pos[1], Graphics.HCENTER | Graphics.TOP);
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
                    int[] pos = clampToRadar(toScreenX(posX, posY) + radarShiftX, toScreenY(posX, posY) + radarShiftY);
                    g.fillRect(pos[0], pos[1], 3, 3);
                }
            }

            // The player square at the anchor is drawn after the objects, so it sits on top of
            // them.
            g.setColor(0x1FF07);
            g.fillRect(anchorX,anchorY,4,4);
            g.setColor(0x155FF);
            for(int i = 0; i < 10; i++) {
                Character child = ActionBar.getInstance().partyMembers[i];
                // Only non-null children whose ticks equal the player's are shown, and those with
                // a negative tile coordinate are skipped.
                if(child != null && child.ticks == this.player.ticks) {
                    short posX = child.tileX;
                    short posY = child.tileY;
                    if(posX >= 0 && posY >= 0) {
                        int[] pos = clampToRadar(toScreenX(posX, posY) + radarShiftX,
                                toScreenY(posX, posY) + radarShiftY);
                        g.fillRect(pos[0], pos[1],4,4);
                    }
                }
            }
            if( pingFrame >= 0 ){
                // The post-increment compares the old value: at 101 the ping ends and resets to
                // -1, whose remainder of -1 hides it at once. Until then it shows on frames where
                // the count mod 5 is 3 or 4.
                if(pingFrame++>100){
                    pingFrame=-1;
                }
                if(pingFrame%5>2){
                    int[] pos = clampToRadar( pingX + radarShiftX, pingY + radarShiftY);
                    g.setColor( 0x95430C);
                    g.fillRect(pos[0], pos[1],3,3);
                }
            }

            // The arrow is drawn twice, first at its minimap projection and then at its world
            // position; adding animFrame % 3 to the base cycles three icon frames.
            int arrowX = toScreenX(arrowTileX, arrowTileY);
            int arrowY = toScreenY(arrowTileX, arrowTileY);
            if (arrowKind != -2) {
                if (arrowKind == -1) {
                    GameScreen.config.drawIcon(g, 856 + animFrame % 3, arrowX - 3, arrowY - 2, 0);
                } else if (arrowKind == 0) {
                    GameScreen.config.drawIcon(g, 853 + animFrame % 3, arrowX - 3, arrowY - 2, 0);
                } else if (arrowKind == 1) {
                    GameScreen.config.drawIcon(g, 859 + animFrame % 3, arrowX - 3, arrowY - 2, 0);
                }
            }
            // World pixel position: the tile's pixel point minus the camera scroll, lifted by its
            // elevation times elevationStep.
            int pixelX = TileMap.screenXFor(arrowTileX, arrowTileY) - TileMap.viewX;
            int pixelY = TileMap.screenYFor(arrowTileX, arrowTileY) - TileMap.viewY
                    - TileMap.getHeightLevel(arrowTileX, arrowTileY) * TileMap.heightStep;
            if (arrowKind != -2) {
                if (arrowKind == -1) {
                    GameScreen.config.drawIcon(g, 856 + animFrame % 3, pixelX - 3, pixelY - 2, 0);
                } else if (arrowKind == 0) {
                    GameScreen.config.drawIcon(g, 853 + animFrame % 3, pixelX - 3, pixelY - 2, 0);
                } else if (arrowKind == 1) {
                    GameScreen.config.drawIcon(g, 859 + animFrame % 3, pixelX - 3, pixelY - 2, 0);
                }
            }

            // Mirrored and rotated copies of one trim image decorate the four edges, then
            // radarCornerImage caps the four corners.
            StringUtil.renderer.drawTransformed(this.radarEdgeImage, radarLeft + 15,radarTop,6,StringUtil.TRANS_MIRROR_ROT270);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage, radarLeft + 15, radarTop + radarHeight,6,StringUtil.TRANS_ROT90);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage, radarLeft + radarWidth-15,radarTop,10,StringUtil.TRANS_ROT90);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage,radarLeft + radarWidth-15,radarTop + radarHeight,10,StringUtil.TRANS_ROT270);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage,radarLeft,radarTop + radarHeight-15,33, 0);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage,radarLeft+radarWidth,radarTop + radarHeight-15,33,StringUtil.TRANS_MIRROR);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage,radarLeft,radarTop + 15,17,StringUtil.TRANS_MIRROR_ROT180);
            StringUtil.renderer.drawTransformed(this.radarEdgeImage,radarLeft+radarWidth,radarTop + 15,17,StringUtil.TRANS_ROT180);

            StringUtil.renderer.drawTransformed(this.radarCornerImage,radarLeft-1,radarTop + radarHeight+1,36,0);
            StringUtil.renderer.drawTransformed(this.radarCornerImage,radarLeft-1,radarTop - 1,0,StringUtil.TRANS_MIRROR_ROT180);
            StringUtil.renderer.drawTransformed(this.radarCornerImage,radarLeft+radarWidth+1,radarTop - 1,24,StringUtil.TRANS_ROT180);
            StringUtil.renderer.drawTransformed(this.radarCornerImage,radarLeft+radarWidth+1,radarTop + radarHeight+1,40,StringUtil.TRANS_MIRROR);

            // Restores the full clip before the panels are drawn outside the minimap.
            g.setClip(0,0, screenWidth, screenHeight);
            captionShift = (byte) radarHeight;
        }
        ChatPanel.drawPanel(g, ChatPanel.mode);
        this.drawStatus(g, this.player, 12-this.layoutOffset, 0, 18);
        String locText;
        // The target slot and label appear only for a target other than the player; otherwise the
        // player's location caption is shown.
        if(EntityManager.target != null && EntityManager.target != this.player) {
            drawStatus(g, EntityManager.target, 95-(3*layoutOffset), 0, 18);
            g.setColor(0xff0000);
            if(EntityManager.target.name != null) {
                // indexOf > 0 means a colon after the first character; only the first piece from
                // splitLiteral is shown. A label starting with a colon is drawn whole. The label
                // moves down one text line while chatLog holds entries, so chatLog must not be
                // null here.
                if(EntityManager.target.name.indexOf(":")>0) {
                    g.drawString(GameResources.splitLiteral(EntityManager.target.name,":")[0],95-(3*layoutOffset), 24+(chatLog.size()>0?TextLayout.fontHeight+4:0),Graphics.TOP | Graphics.LEFT);
                }else{
                    g.drawString(EntityManager.target.name,95-(3*layoutOffset), 24+(chatLog.size()>0?TextLayout.fontHeight+4:0),Graphics.TOP | Graphics.LEFT);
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
            if(this.font.stringWidth(locText) > radarWidth+10) {
                captionScrolls = true;
            } else {
                captionScrolls = false;
            }

            if(captionScrolls) {
                // Text too wide for the minimap: scroll it
                g.setClip(radarLeft-10, radarTop+captionShift+4, screenWidth-(radarLeft-10), 20);
                GameResources.drawOutlinedString(g, locText, radarLeft-captionScroll, radarTop+captionShift+4, 0x999999, 0x1DF4, 4 | 16);
                // Moves 4 pixels a frame; once the text's right end passes radarLeft, captionScroll
                // becomes radarLeft - screenWidth, so the next frame draws it from x = screenWidth
                // again.
                captionScroll += 4;
                if(radarLeft-captionScroll+this.font.stringWidth(locText) < radarLeft) {
                    captionScroll = radarLeft-screenWidth;
                }
            } else {
                GameResources.drawOutlinedString(g, locText, radarLeft+radarWidth/2, radarTop+captionShift+4, 0x999999, 0x1DF4, 1 | 16);
            }
        }

        // In debug mode buttons are painted only when no form is active; otherwise the action bar
        // is always painted.
        if(Flags.touchLayout) {
            if(this.getActiveForm() == null) {
                ActionBar.getInstance().paintSideButtons(g);
            }
        } else {
            ActionBar.getInstance().paintSlotBar(g);
        }

        ActionBar.getInstance().paintChildren(g);
        // The score overlay shows only in offlineMode with no active form.
        if(this.getActiveForm() == null && offlineMode) {
            int scoreX=100;
            int barLeft=150;
            // scoreX is the score column and barLeft the bar's left edge: above 176 pixels scoreX =
            // 80 and barLeft = 150; at 176, scoreX = 18 and barLeft = 88; at 128, scoreX = 4 and
            // barLeft = 54.
            if (screenWidth > 176) {
                scoreX = scoreX-20;
            } else if (screenWidth > 140 && screenWidth <= 176) {
                scoreX = (screenWidth - 140)/2;
                barLeft = scoreX+70;
            } else {
                scoreX = (screenWidth - 120)/2;
                barLeft = scoreX+50;
            }
            GameScreen.config.drawIcon(g, 856 + animFrame%3,scoreX,27, 0);
            g.setColor(0xFF);
            g.drawString(blueScore + "", scoreX+6, 22, Graphics.TOP | Graphics.LEFT);
            GameScreen.config.drawIcon(g, 859 + animFrame%3,scoreX,45, 0);
            g.setColor(0xff0000);
            g.drawString(redScore + "", scoreX+6, 40, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xF8CD55);
            // A 60-pixel frame holding a 20-pixel blue section, a 19-pixel grey one and a 20-pixel
            // red one; with healthLeft 30 of 60 the marker sits at barLeft + 30.
            g.drawRect(barLeft, 35, 60, 6);
            g.setColor(0xFF);
            g.fillRect(barLeft+1, 36, 20, 5);
            g.setColor(0x54565B);
            g.fillRect(barLeft+21, 36, 19, 5);
            g.setColor(0xff0000);
            g.fillRect(barLeft+40, 36, 20, 5);
            g.setColor(0xffffff);
            g.fillRect(barLeft+healthLeft*60/healthMax, 34, 2, 9);
            // The blue team icon sits just left of the bar and the red one just right of it.
            GameScreen.config.drawIcon(g, 856 + animFrame%3,barLeft-7,36, 0);
            GameScreen.config.drawIcon(g, 859 + animFrame%3,barLeft+63,36, 0);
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


	/*
	 * Runs the main game canvas: it draws the in-game status bars, clock and chat-channel lights,
	 * plays a scripted intro where the camera pans to the player while title lines fade in, and builds
	 * the login form. Switching screens clears a large amount of shared static state (entities, chat
	 * panel, message logs, music) before setting the new state. The intro moves to state 4 when it
	 * ends, and drawPanel draws only in state 4. Login and customer replies are parsed as key=value
	 * lines into userId and extraInfo, and the default userId marks a failed reply. Two bounded logs
	 * store each message as a type string followed by its text.
	 */
    /**
     * 绘制角色状态栏
     */
    public final void drawStatus(Graphics g, Character p, int x, int y, int barWidth) {
        // A null character draws nothing.
        if (p == null) {
            return;
        }

        // Any chat log entry pushes the whole block down by one text line plus 4 pixels.
        if (chatLog.size() > 0) {
            y += TextLayout.lineHeight + 4;
        }
        // Non-zero effect ids are drawn 14 px apart. Near the top (y < 22) all sit at y+20;
        // otherwise they drop 11 px per group of five. For example, at y=30 index 7 lands at x+98,
        // y+19.
        int effectCount = p.statusEffects.length;
        for (int i = 0; i < effectCount; i++) {
            final int idx = p.statusEffects[i];
            if (idx != 0) {
                config.drawGlyph(g, idx, x + (i * 14), y < 22
                        ? (y + 20) : (y + 4 + 4 + ((i / 5) * 11)), 0);
            }
        }
        if (deviceLevel != 0) {
            config.drawGlyph(g, 9, x, y, 0);
            config.drawGlyph(g, 26, x + 37 + barWidth, y + 9, 0);
        }
        // Stats are clamped before any bar length is computed from them.
        p.clampStats();
        // The clip is reset so the frame and bars can draw outside any clip a previous sprite call
        // left behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws the dark frame and light accent lines around the bar area, whose width grows with
        // barWidth.
        if (deviceLevel != 0) {
            g.setColor(0);
            g.fillRect(x + 37, y + 9, barWidth, 11);
            g.fillRect(x + 32 + barWidth, y + 18, 1, 2);
            g.fillRect(x + 34 + barWidth, y + 20, 1, 2);
            g.fillRect(x + 32 + barWidth + 3, y + 20, 4, 1);
            g.fillRect(x + 38 + barWidth, y + 18, 1, 2);
            g.drawLine(x + 37, y + 20, x + 32 + barWidth, y + 20);
            g.drawLine(x + 37, y + 22, x + 34 + barWidth, y + 22);
            g.drawLine(x + 37 + barWidth + 2, y + 18, x + 40 + barWidth, y + 18);

            g.setColor(10262150);
            g.drawLine(x + 37, y + 10, x + 37 + barWidth, y + 10);
            g.drawLine(x + 37 + barWidth - 4, y + 18, x + 37 + barWidth, y + 18);
            g.fillRect(x + 37 + barWidth - 4, y + 18 + 1, 1, 2);
            g.drawLine(x + 37 + barWidth - 4, y + 18 + 1, x + 37 + barWidth, y + 18 + 1);
            g.drawLine(x + 37, y + 21, x + 37 + barWidth - 4, y + 21);
        }
        // Kind 0 gets a marker: icon 13 if its id equals the local player's markedPlayerId, else a
        // gender-chosen icon (17 or 20) for party members. Both apply only when barWidth is 18.
        if (p.kind == 0) {
            if (ActionBar.getInstance().markedPlayerId == p.uid && barWidth == 18) {
                config.drawIcon(g, 13, x + 18 + 25, y + 1, 0);
            } else if (ActionBar.getInstance().containsChild(p) && barWidth == 18) {
                config.drawIcon(g, p.gender == 0
                        ? 17 : 20, x + 18 + 25, y + 1, 0);
            }
        }
        // Kinds 5, 0 and 4 draw the portrait from offsets. Kind 2 does the same only when
        // spriteSet is at least 1000, otherwise sprite 840. Kind 3 uses sprite 892, and any other
        // kind draws no portrait.
        if (p.kind != 5 && p.kind != 0 && p.kind != 4) {
            if (p.kind == 2) {
                if (p.spriteSet >= 1000) {
                    ActionBar.getInstance();
                    Character.drawPortrait(g, p.offsets, x + 11, y + 11);
                } else {
                    config.drawGlyph(g, 840, x + 3, y + 5, 0);
                }
            } else if (p.kind == 3) {
                config.drawGlyph(g, 892, x + 3, y + 5, 0);
            }
        } else {
            ActionBar.getInstance();
            Character.drawPortrait(g, p.offsets, x + 11, y + 11);
        }
        config.drawNumber(g, p.level, x + 25, y + 2);
        // The scene number is shown only on the local player's own status block and only when
        // positive.
        if (player == p && Character.sceneId > 0) {
            if (deviceLevel != 0) {
                config.drawGlyph(g, 27, x + 37, y, 0);
            }
            config.drawNumber(g, Character.sceneId, x + 40, y + 2);
        }
        // 生命条，数值过大时按满格绘制以免乘法溢出
        int hpLen = p.hp * (barWidth + 17) / p.maxHp;
        if (p.hp > shiftedOne(2, 31) / (barWidth + 17)) {
            hpLen = barWidth + 17;
        }
        if (hpLen > 0) {
            g.setColor(16711680);
            g.drawLine(x + 27, y + 12, x + 27 + hpLen, y + 12);
            g.setColor(16731648);
            g.drawLine(x + 27, y + 13, x + 27 + hpLen, y + 13);
        }
        // Only kinds 5 and 0 have an SP bar, scaled to barWidth+4; with barWidth=18, sp=30 and maxSp=60 it is
        // 11 px, drawn on rows y+18 and y+19.
        if (p.kind == 5 || p.kind == 0) {
            int spLen = p.sp * (barWidth + 4) / p.maxSp;
            if (p.sp > shiftedOne(2, 31) / (barWidth + 4)) {
                spLen = barWidth + 4;
            }
            if (spLen > 0) {
                g.setColor(16776192);
                g.drawLine(x + 27, y + 18, x + 27 + spLen, y + 18);
                g.setColor(16770048);
                g.drawLine(x + 27, y + 19, x + 27 + spLen, y + 19);
            }
        }
        if (p.teamLeader) {
            config.drawGlyph(g, 893, x, y, 0);
        }

        // The MP bar scales to barWidth+8 on rows y+15 and y+16; kind 3 shows the local player's MP
        // rather than its own.
        if (p.kind != 3) {
            int mpLen = p.mp * (barWidth + 8) / p.maxMp;
            if (mpLen > 0) {
                g.setColor(0xaeff);
                g.drawLine(x + 27, y + 15, x + 27 + mpLen, y + 15);
                g.setColor(0x66ff);
                g.drawLine(x + 27, y + 16, x + 27 + mpLen, y + 16);
            }
        } else {
            int mpLen = ActionBar.getInstance().mp * (barWidth + 8) / ActionBar.getInstance().maxMp;
            if (mpLen > 0) {
                g.setColor(0xaeff);
                g.drawLine(x + 27, y + 15, x + 27 + mpLen, y + 15);
                g.setColor(0x66ff);
                g.drawLine(x + 27, y + 16, x + 27 + mpLen, y + 16);
            }
        }
    }

    /**
     * Every call clears entities, target, badge count, chat panel, player mode, music, scene
     * number, both logs and the last command. Only screens 0 and 1 then change state; any other
     * value just leaves everything cleared.
     */
    public final void switchScreen(byte screen) {
        if (ActionBar.getInstance().busy) {
            ActionBar.getInstance().busy = false;
        }

        EntityManager.entities.removeAllElements();
        EntityManager.target = null;
        badgeCount = 0;
        ChatPanel.reset();
        ActionBar.getInstance().setState((byte) 0);
        if (midiPlayer != null) {
            midiPlayer.stopAll();
        }
        Character.sceneId = 0;
        chatLog.removeAllElements();
        bottomMessages.removeAllElements();
        ActionBar.getInstance().waypoints = null;
        // 屏幕ID
        switch (screen) {
            // 登录界面
            case 0:
                // Going back to login drops the network connection and detaches the current form
                // before the login XML is built.
                if (connection != null) {
                    connection.close();
                }
                EntityManager.clearAll();
                attach(null);
                loadStep = 0; // 重置加载步骤
                setState((byte) 2);
                loadLogonPage();
                return;
            case 1:
                EntityManager.clearAll();
                setState((byte) 100);
                break;
            default:
                break;
        }

    }

    /**
     * 加载登录页面
     */
    private void loadLogonPage() {
        // Cleared so the freshly loaded login form does not start by itself.
        autoStart = false;
        String formFile;
        // 根据渠道/类型选择登录表单
        if (channelType == 3) {
            formFile = "logon_dx";
        } else if (channelType == 0) {
            if ("pp".equals(channelId)) {
                formFile = "logon_pp";
            } else if ("zdfc".equals(channelId)) {
                formFile = "logon_y6";
            } else {
                formFile = "logon_fw";
            }
        } else {
            formFile = "logon_zw";
        }
        // 从XML文件加载登录表单
        if (channelType != 3) {
            // Non-dx forms are treated as text templates: $net becomes the network name, then $oc,
            // $old and possibly $act are filled before the form is parsed.
            String networkType = accountType == 0 ? "CMWAP" : "CMNET";
            String xml = GameResources.readTextResource("/xml/" + formFile + ".xml");
            xml = StringUtil.replaceAll(xml, "$net", networkType);
            if (hasSavedLogin) {
                // With saved credentials, the "kznet" channel keeps the check() handler and never
                // fills $act. Other channels fill $act with "n:" plus the saved account and switch
                // to check1().
                if ("kznet".equals(channelId)) {
                    xml = StringUtil.replaceAll(xml, "$oc", "check()");
                    xml = StringUtil.replaceAll(xml, "$old",
                            credentials[1]);
                } else {
                    xml = StringUtil.replaceAll(xml, "$act",
                            "n:" + credentials[0]);
                    xml = StringUtil.replaceAll(xml, "$oc", "check1()");
                    xml = StringUtil.replaceAll(xml, "$old",
                            credentials[1]);
                }
            } else {
                // Without saved credentials $old gets localized string 83 and the handler is
                // check().
                xml = StringUtil.replaceAll(xml, "$oc", "check()");
                xml = StringUtil.replaceAll(xml, "$old", GameResources.localizedStrings[83]);
            }
            // The edited template is turned into a UTF-8 stream, because loadForm takes the form
            // as data rather than a path.
            loadForm(StringUtil.toUtfStream(xml));
        } else {

            // The dx form is loaded straight from its resource path, so none of the placeholders
            // are substituted.
            loadResource("/xml/" + formFile + ".xml");

        }
        // Pre-fills both the logon and ipass screens with loginKey. The password field shows a
        // masked string but stores the real password via setValue, so the displayed text never
        // holds the secret.
        if (loginKey != null) {
            ((Image2) findScreen("logon").findByName("name")).setDisplayText(
                    loginKey);
            ((Image2) findScreen("ipass").findByName("pass")).setDisplayText(
                    loginKey);
            String pass = Image2.maskText(userPassword);
            ((Image2) findScreen("logon").findByName("password")).setDisplayText(
                    pass);
            ((Image2) findScreen("logon").findByName("password")).setValue(userPassword);
        }

        setAllActive(true);

    }

    /**
     * 绘制介绍画面
     */
    private void drawIntro(Graphics g) {
        // Colour table for the flashing intro text; it has 20 entries, so one full colour cycle
        // takes 20 frames.
        int[] colorThemes = new int[]{
            3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588,
            8016948, 8419146, 9074506, 9467722, 10123082, 657769, 11184489, 11564874,
            12220234, 12626281, 13281641
        };
        switch (introState) {
            // 第一阶段：镜头移向主角
            case 0:
                // Both axes must still be below target to keep stepping. Once either reaches it,
                // the target is recomputed to centre the view on the player, raised by the tile's
                // height step.
                if (introCameraX < introTargetX && introCameraY < introTargetY) {
                    introCameraX += ActionBar.getInstance().stepSize[0];
                    introCameraY += ActionBar.getInstance().stepSize[1];
                } else {
                    introTargetX = ActionBar.getInstance().worldX - (TileMap.viewWidth >> 1);
                    introTargetY = ActionBar.getInstance().worldY - (TileMap.viewHeight >> 1) - (TileMap.heightStep * TileMap.getHeightLevel(ActionBar.getInstance().tileX,
                            ActionBar.getInstance().tileY));
                    introState = 1;
                }
                break;
            // 第二阶段：镜头移到目标位置
            case 1:
                // Each axis now advances on its own and snaps to the target once reached or
                // passed, so overshoot from the step size is removed.
                if (introCameraX < introTargetX) {
                    introCameraX += ActionBar.getInstance().stepSize[0];
                } else {
                    introCameraX = introTargetX;
                }
                if (introCameraY < introTargetY) {
                    introCameraY += ActionBar.getInstance().stepSize[1];
                } else {
                    introCameraY = introTargetY;
                }
                if (introCameraX == introTargetX && introCameraY == introTargetY) {
                    introState = 2;
                    // Starting at the table length makes stage 2 last 20 frames, counting down to
                    // 0.
                    colorIndex = colorThemes.length;
                }
                break;
            // 第三阶段：文字颜色循环一遍
            case 2:
                colorIndex--;
                if (colorIndex == 0) {
                    introState = 3;
                }
                break;
            // 第四阶段：上下渐变遮罩移出屏幕
            case 3:
                // The lower band slides down 4 px per frame while the top band shrinks 1 px per
                // frame, until the end check below sees lowerBandTop at screenHeight.
                lowerBandTop += 4;
                topBandHeight -= 1;
                break;
            default:
                break;
        }
        // 绘制背景地图
        this.tileMap.render(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        ChatPanel.drawMessages(g, ChatPanel.normalLines);
        ActionBar.getInstance().paintSlotBar(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // 在顶部和底部绘制渐变
        drawGradient(g, 0, topBandHeight);
        drawGradient(g, lowerBandTop, 0);
        // The camera position computed this frame is handed to the map view after the map has
        // already rendered.
        TileMap.setView(introCameraX, introCameraY);
        String[] introLines = new String[]{GameResources.localizedStrings[84],
            GameResources.localizedStrings[85], GameResources.localizedStrings[86],
            GameResources.localizedStrings[87]};
        // Outside stage 2 colorIndex cycles 0 to 19. Each wrap reveals one more text line, so a
        // new line appears every 20 frames.
        if (introState != 2) {
            colorIndex++;
            if (colorIndex >= colorThemes.length) {
                colorIndex = 0;
                lineCount++;
            }
        }
        if (introState != 3) {
            // 逐行显示开场文字，最新一行颜色循环
            int lineTotal = introLines.length;
            // At most four lines are drawn. While lines are still appearing, only the newest one
            // cycles colour and older ones use the fixed tan colour. In stage 2 all lines share
            // colorThemes[colorIndex % 4], so colorIndex 19 picks entry 3.
            for (int j = 0; j < (lineCount > lineTotal ? lineTotal : lineCount); j++) {
                if (introState != 2) {
                    if (lineCount <= lineTotal) {
                        if ((j + 1) != lineCount) {
                            g.setColor(0xc7a969);
                        } else {
                            g.setColor(colorThemes[colorIndex]);
                        }
                    } else {
                        g.setColor(0xc7a969);
                    }
                } else {
                    // 所有行一起变色
                    g.setColor(colorThemes[colorIndex % lineTotal]);
                }
                // Lines stack downward from the lower band's top edge, one lineHeight apart.
                g.drawString(introLines[j], screenWidth >> 1, lowerBandTop + (j
                        * lineHeight), Graphics.HCENTER | Graphics.TOP);
            }
        }
        config.drawBox(g, 0, 0, screenWidth, screenHeight, 1);
        // 绘制标题和提示文字
        if ((introState != 3)) {
            g.setColor(0xffffff);
            g.drawString(GameResources.localizedStrings[88], screenWidth >> 1, 8,
                    Graphics.HCENTER | Graphics.TOP);
            // The bottom hint is left out for channelType 3.
            if (channelType != 3) {
                g.drawString(GameResources.localizedStrings[89], screenWidth >> 1, screenHeight - lineHeight
                        - 8, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // 如果滚动完成或按键跳过，则结束介绍
        if (lowerBandTop >= screenHeight
                || isKeyHeld((byte) 15)) {
            // Ending the intro makes all entities visible, forces a map redraw, enters state 4 and
            // clears keys so the skip key does not act in-game. A player in mode 2 also gets the
            // deathatn form.
            EntityManager.markAllVisible(true);
            TileMap.needsRefresh = true;
            setState((byte) 4);
            initLayout();
            // 清除按键
            clearKeys();
            if (ActionBar.getInstance().state == 2) {
                instance.loadResource("/xml/deathatn.xml");
            }
        }
    }

    /**
     * Fills height one-pixel rows from y=top, blending the current theme's colours 0 and 1 by row; a
     * height of 0 draws nothing.
     */
    private static void drawGradient(Graphics g, int top, int height) {
        for (int i = 0; i < height; i++) {
            g.setColor(Widget.blendColor(
                    Widget.THEME_COLORS[Widget.theme][0],
                    Widget.THEME_COLORS[Widget.theme][1], i, height));
            g.fillRect(0, top + i, screenWidth, 1);
        }
    }

    /**
     * Each entry takes two elements, so the limit of 30 elements keeps 15 messages. Adding a 16th
     * makes 32, and the oldest type/text pair is removed to get back to 30.
     */
    public static void addLogEntry(String msg, int type) {
        Vector list = type <= 1 ? chatLog : bottomMessages;

        list.addElement(Integer.toString(type));
        list.addElement(msg);
        if (list.size() > MAX_CHAT_MESSAGES) {
            // 移除最早的一条记录（类型和内容）
            list.removeElementAt(0);
            list.removeElementAt(0);
        }
    }

    /**
     * 处理屏幕隐藏事件：停止音乐并清除按键
     */
    public final void hideNotify() {
        if (midiPlayer != null) {
            midiPlayer.stopAll();
        }
        // Clearing keys on hide and show stops a key pressed before the switch from still counting
        // as held.
        clearKeys();
    }

    /**
     * 处理屏幕显示事件：停止音乐并清除按键
     */
    public final void showNotify() {
        if (midiPlayer != null) {
            midiPlayer.stopAll();
        }
        clearKeys();
    }

    /**
     * CR becomes LF, so a CRLF pair yields an empty line between entries. A trailing LF is added
     * so the last line is found. Example: "a\r\nb" gives "a", "", "b" for indexes 0 to 2 and null
     * for 3.
     */
    private static String getLine(String text, int lineNum) {
        String line;
        line = text.replace('\r', '\n');
        if (!line.endsWith("\n")) {
            line = line + "\n";
        }
        if (line != null) {
            // Skips lineNum line breaks; once the text is empty, indexOf returns -1 and the
            // substring leaves it empty, so later lines come back null.
            for (int num = 0; num < lineNum; num++) {
                if (line.indexOf('\n') + 1 <= line.length()) {
                    line = line.substring(line.indexOf('\n') + 1);
                }
            }
            if (line.indexOf('\n') != -1) {
                line = line.substring(0, line.indexOf('\n'));
            } else {
                line = null;
            }
        }
        return line;
    }

    public final void parseLoginResult(String data) {
        String hRet = "";
        String line;
        // Reads lines until getLine returns null; if a key repeats, the last value wins.
        for (int i = 0; (line = getLine(data, i)) != null; i++) {
            if (line.startsWith("userId=")) {
                userId = line.substring(line.indexOf("userId=") + "userId="
                        .length());
            } else if (line.startsWith("key=")) {
                extraInfo = line.substring(line.indexOf("key=") + "key=".length());
            } else if (line.startsWith("hRet=")) {
                hRet = line.substring(line.indexOf("hRet=") + "hRet="
                        .length());
            }
        }
        // Success needs a userId different from the default and hRet not "1"; only then is
        // purchasing enabled. userId keeps its current value when the reply has no userId line.
        if (!userId.equals("b10451295") && !hRet.equals("1") && userId != null) {
            canPurchase = true;
            return;
        }
        userId = "b10451295";
        extraInfo = "";
        canPurchase = false;
    }

    /**
     * Reads custId into userId, mobilePhone into mobileNumber and md5code into extraInfo; unlike
     * the login parser it never changes canPurchase.
     */
    public final void parseCustomerResult(String data) {
        String hRet = "";
        String line;
        for (int i = 0; (line = getLine(data, i)) != null; i++) {
            if (line.startsWith("custId=")) {
                userId = line.substring(line.indexOf("custId=") + "custId="
                        .length());
            } else if (line.startsWith("mobilePhone=")) {
                mobileNumber = line.substring(line.indexOf("mobilePhone=")
                        + "mobilePhone=".length());
            } else if (line.startsWith("hRet=")) {
                hRet = line.substring(line.indexOf("hRet=") + "hRet="
                        .length());

            } else if (line.startsWith("md5code=")) {
                extraInfo = line.substring(line.indexOf("md5code=")
                        + "md5code=".length());

            }
        }
        // 出错时重置userId
        if (userId == null || hRet.equals("1")) {
            userId = "b10451295";
            extraInfo = "";
        }
    }

    /**
     * A null url opens nothing; otherwise a PlatformOpener thread is created with this screen
     * and the url and started at once.
     */
    private void openPlatformUrl(String url) {
        if (url == null) {
            return;
        }
        PlatformOpener opener = new PlatformOpener(this, url);
        opener.start();
    }

    /**
     * 设置游戏窗口中显示的最大消息行数
     *
     * @param normalLines 要显示的最大消息行数
     */
    private static void setMaxLines(byte normalLines) {
        // 检查最大消息行数是否与当前设置不同，或者地图视图高度为0时
        if (normalLines != ChatPanel.normalLines || TileMap.viewHeight == 0) {
            // 如果消息列表中的消息数量超过指定的最大行数
            if (ChatPanel.messages.size() > normalLines) {
                // Trims from the front so the oldest messages and their colours go together and
                // both vectors stay index-aligned; 8 messages with a limit of 5 removes 3. The map
                // height then becomes screenHeight-20-(lineHeight+2)*lines, e.g. 320-20-14*5 =
                // 230.
                byte removeCount = (byte) (ChatPanel.messages.size() - normalLines);
                for (int i = 0; i < removeCount; i++) {
                    // 移除多余的消息
                    ChatPanel.messages.removeElementAt(0);
                    ChatPanel.colors.removeElementAt(0);
                }
            }
            // 更新最大消息行数
            ChatPanel.normalLines = normalLines;
            // 计算并更新地图视图的高度
            TileMap.viewHeight = screenHeight
                    - 20 - ((lineHeight + 2) * ChatPanel.normalLines);
            // 标记地图视图需要刷新
            TileMap.needsRefresh = true;
        }
    }

    /**
     * 绘制游戏界面的各个部分，包括时间、频道指示等
     *
     * @param g Graphics 对象用于绘制
     * @param full 是否为全屏绘制
     */
    public final void drawPanel(Graphics g, boolean full) {
        // 仅在游戏状态 (4) 绘制
        if (state != 4) {
            return;
        }
        // The message count moves the debug layout up by one line plus 4 px per message.
        int size = ChatPanel.messages.size();
        if (!full && badgeCount > 0) {
            int iconX;
            int iconY;
            if (Flags.touchLayout) {
                // Shift binds looser than minus, so this is (screenWidth - panelWidth) / 2, e.g.
                // (240-200)>>1 = 20.
                iconX = screenWidth - ChatPanel.panelWidth >> 1;
                iconY = screenHeight - (size * (TextLayout.lineHeight + 4)) - 62;
            } else {
                iconX = screenWidth - 80;

                // Chat mode 1 puts the badge at a fixed height; otherwise it sits above all
                // normalLines chat rows.
                if (ChatPanel.mode == 1) {
                    iconY = screenHeight - 20 - 26;

                } else {
                    iconY = screenHeight - 20 - 20 - (ChatPanel.normalLines * (lineHeight + 4));
                }
            }

            if (Flags.touchLayout) {
                g.drawImage(StringUtil.ballSprites[12].image, iconX, iconY, 0);

            } else {
                config.drawGlyph(g, 63, iconX, iconY, 0);

            }

            config.drawNumber(g, badgeCount, iconX - 9, iconY);
        }
        int clockX = screenWidth - 50;
        int clockY;
        // In full mode the clock is centred near the bottom; otherwise it follows the same
        // chat-height layout as the badge.
        if (!full) {
            if (Flags.touchLayout) {
                clockX = screenWidth - 180;
                clockY = screenHeight
                        - (size * (TextLayout.lineHeight + 4)) - 60;
            } else {
                if (ChatPanel.mode == 1) {
                    clockY = screenHeight - 20 - 20;
                } else {
                    clockY = screenHeight - 20 - 18 - (ChatPanel.normalLines * (lineHeight + 4));
                }
            }
        } else {
            clockY = screenHeight - 18;
            clockX = (screenWidth >> 1) - 10;
        }
        // Splits the millisecond total into hour and minute; 45,000,000 ms gives 12 hours and 750
        // minutes, which is 30 after mod 60, so 12:30.
        long sysTime = frameTime + timeZoneOffset;
        if ((animFrame % 50) == 0) // 每50帧更新一次时间
        {
            clockHour = (int) ((sysTime / 3600000L) % 24L);
            clockMinute = (int) ((sysTime / 60000L) % 60L);
        }

        // 绘制小时
        config.drawNumber(g, clockHour, clockX - 4, clockY);
        // 绘制冒号
        config.drawGlyph(g, 174, clockX + 6, clockY, 0);
        // 绘制分钟
        if (clockMinute > 9) {
            // Minutes below 10 get a 0 drawn 5 px to the left, so 7 shows as 07.
            config.drawNumber(g, clockMinute, clockX + 12, clockY);
        } else {
            config.drawNumber(g, 0, clockX + 12 - 5, clockY);
            config.drawNumber(g, clockMinute, clockX + 12, clockY);

        }
        // Moves left so the eight 5-px-wide lights start under the clock.
        clockX -= 11;
        /**
         * 绘制8个频道的指示灯，有新消息的频道闪烁
         */
        for (int i = 0; i < 8; i++) {
            // An unread tab shows green only on every fourth frame and blue otherwise, which makes
            // it blink.
            if (ChatPanel.tabUnread[tabLightOrder[i]] && (animFrame % 4 == 0)) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(0, 0, 255);
            }
            g.fillRect(clockX + (i * 5), clockY + 8, 4, 2);
            g.setColor(0x948f8f);
            g.drawRect(clockX + (i * 5) - 1, clockY + 7, 5, 3);
        }
        if (!Flags.touchLayout) {
            if (((!full))) {
                // blinkTick advances once per non-full draw and drives the two-frame sprite swap
                // below.
                this.blinkTick++;
                int iconX = screenWidth - cellHeight - 2;
                int iconY = clockY - cellHeight + 10;
                // With no chat lines the icon is raised a further cellHeight-2 pixels.
                if (ChatPanel.normalLines == 0) {
                    iconY -= cellHeight - 2;
                }
                if (this.animating) {
                    if ((this.blinkTick % 4) < 2) {
                        config.drawGlyph(g, 577, iconX, iconY, 0);
                    } else {
                        config.drawGlyph(g, 578, iconX, iconY, 0);
                    }

                    // The bubble needs labels with a non-empty first entry, and it is sized to one
                    // lineHeight per label and placed just above the icon.
                    if (--this.bubbleTicks > 0 && this.menuLabels != null
                            && !this.menuLabels[0].equals("")) {
                        Widget.drawBubble(g, this.menuLabels,
                                MapItem.bubbleWrapWidth, this.menuLabels.length * lineHeight, iconX
                                - MapItem.bubbleWrapWidth,
                                iconY - (this.menuLabels.length * lineHeight),
                                (byte) 1);
                    }
                } else {
                    config.drawGlyph(g, 577, iconX, iconY, 0);
                }

                // 在快捷栏中查找编号为79的物品并显示其位置
                for (int i = 0; i < 9; i++) {
                    // Slot entries are split into parts; part 0 equal to "2" means part 1 must be
                    // a numeric id, or Short.parseShort throws. Only the first match on the
                    // current page gets its 1-9 slot number drawn.
                    String slotCode = ActionBar.getInstance().slotCodes[ActionBar.getInstance().pageIndex][i];
                    String slotKind = StringUtil.getField(slotCode, 0);
                    if (slotKind.equals("2")) {
                        final short id = Short.parseShort(StringUtil.getField(slotCode, 1));

                        if (id == 79) {
                            config.drawNumber(g, i + 1, iconX - 5, iconY);
                            break;
                        }
                    }
                }


                this.shortcutX = iconX;
                this.shortcutY = iconY;
                this.shortcutWidth = cellHeight;
                this.shortcutHeight = cellHeight;
            }
        }


    }

    public static boolean isDemo() {
        return false;
    }

    private static String getMobileNumber(int length) {
        // A stored number is returned unless it is null, empty or the fixed placeholder; otherwise
        // seven values from GameResources.randomInt(10) are joined, and the length argument plays
        // no part.
        if (mobileNumber != null && !"".equals(mobileNumber) && !"13800000000".equals(mobileNumber)) {
            return mobileNumber;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            sb.append(GameResources.randomInt(10));
        }
        return sb.toString();
    }

    public final void onClose() {
    }

    /**
     * Looks in the attached form's screens first, then formLoader's children, then the chat panel
     * form; the last lookup may still return null.
     */
    private Card findCard(String name) {
        Card result = null;
        if (super.form != null) {
            result = super.findScreen(name);
        }
        if (result != null) {
            return result;
        }
        result = formLoader.findChild(name);
        if (result != null) {
            return result;
        }
        return ChatPanel.form.findChild(name);

    }

    /**
     * Removes only the plain space character, so "a b\tc" becomes "ab\tc".
     */
    private static String stripSpaces(String input) {
        char[] inputChars = input.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < inputChars.length; i++) {
            if (inputChars[i] != ' ') {
                sb.append(inputChars[i]);
            }
        }
        return sb.toString();
    }
}

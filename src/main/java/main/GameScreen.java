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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.CountdownTimer;
import unnamed.Character;
import unnamed.Player2;
import unnamed.EntityManager;
import unnamed.Player3;
import unnamed.TextLayout;
import unnamed.ItemCallback;
import unnamed.GameCanvas2;
import unnamed.MenuPopup;
import unnamed.Painter;
import unnamed.Card;
import unnamed.WorldMap;
import unnamed.HttpRequestThread;
import unnamed.NetworkClient;
import unnamed.TileMap;

/**
 * Single canvas that also acts as item callback, painter and runnable; the constructor stores
 * itself in instance before any state change runs.
 */
public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable
{
	private static int frameDelay = 120;
	// 字符宽度、行高度
	public static int charWidth, lineHeight;
	// 全局实例对象
	public static GameScreen instance;
	// 界面字体
	public Font font;
	// 线程对象
	private volatile Thread gameThread;
	// 游戏画面状态
	public static byte state;
	// 子状态
	public static byte subState;
	private long[] frameTimes = new long[1];
	// 主菜单当前选项
	private byte menuIndex = 0;
	// 瓦片地图实例
	private TileMap tileMap;
	/**
	 * Starts as the Player2 panel; setCurrentPanel swaps it, and the state-4 touch handlers
	 * forward to whichever panel is current.
	 */
	public Character player = Player2.moveByDirection();
	// 进入菜单前保存的移动数据，返回时恢复
	public Player3 savedPanelState;
	// 网络客户端实例
	public static NetworkClient connection;
	/**
	 * Reset to 0 whenever the screen enters state 4 or state 3.
	 */
	private static int guestCounter;
	// 配置信息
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
	public static String passwordUrl = passportUrl + "password";
	// passport-clientCharge
	public static String chargeUrl = passportUrl + "clientCharge";
	// passport-clientQueryBalance
	public static String queryBalanceUrl = passportUrl + "clientQueryBalance";
	// passport-listServer
	public static String listServerUrl = passportUrl + "listServer";
	// passport-clientQueryRecord
	public static String loginUrl2 = passportUrl + "clientQueryRecord";
	// yeePay请求地址
	public static String channelName = serverUrl + "/yeePay/request";
	// passport-push
	public static final String appName = passportUrl + "push";
	// passport-registerPrompt
	public static final String appVersion = passportUrl + "registerPrompt";
	// HTTP请求下载类对象
	private HttpRequestThread downloadTask = null;
	public String userId = "b10451295";
	public String extraInfo = "";
	// 帐号类型
	public byte accountType = 1;
	public static String loginName;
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
    public static String channelId;
    // JAD属性game中"-"之前的部分
    public static String gameName;
    // 应用程序提供商代码
    public static String providerCode;
    // 推荐码
    public static String refCode;
    // JAD属性jad
	public static byte hasSpecialIcon;
    // 记录存储的键
	private static String saveKey = "";
	private static String settingsKey = "set";
	private static String httpKey = "http";
    /**
     * Record keys read by the constructor: primaryKeyName gives deviceId, oldKey gives two
     * credential strings, mapFormName gives mapId from its first byte, and netTipFormName only has
     * to exist to turn Actions off.
     */
    private static String primaryKeyName = "subgame";
    private static String oldKey = "old";
    private static String mapFormName = "oldRole";
    private static String netTipFormName = "nettip";
    // 手机号记录的键
	public static String phoneKey = "PHONE";
    public static Vector chatLog = new Vector();
    /**
     * Cleared, together with chatLog, selectionRow and bottomTimer, each time state 2 is entered.
     */
    private static Vector bottomMessages = new Vector();
    private static short selectionRow = 0;
    private static short bottomTimer = 0;
    private byte prevMenuIndex = 0;
    private byte layoutOffset = 0;
    public static byte sessionMode = 0;
    public static byte cellHeight = 0;
    public static byte cellCount;
    public static boolean compactMode = false;
    private int[] colorPalette = {0xFFFF00, 0xffffff, 0x00ff00, 0xff0000, 0xf683ed};
    public boolean showHelp;
    public static int animFrame;
    public boolean guestMode;
    // 菜单的项目名称
    public String[] menuItems = new String[5];
    public byte[] settings;
    public byte packedFlag;
    public static Card formLoader;
    private int animFrame2 = 48;
    private static Image[] iconImages = new Image[14];
    private static Image logo12Image;
    private static Image backgroundImage;    
    public byte balanceQueryType;
    public byte[][] markers;
    // 播放音乐标识
    private static boolean audioEnabled;
    public static boolean fullMode;
    public static boolean connecting;
    public static boolean gameOver;
    private static boolean loginAlertShown;
	private boolean menuOpen;
	public static String deviceId = "0";
	// 渠道标识
	public byte channelType;
	public static String gameCode;
    private int animationTick = 0;
    public static boolean autoLogin;
	private long lastTickTime;
	// 设备平台名称
    public static String lastCommand;
	private Image buttonImageA;	
	private Image buttonImageB;
	private Image buttonImageC;
	private Image buttonImageD;
	public static boolean offlineMode;
	public static int blueScore;
	public static int redScore;
	public static int healthLeft = -1;
	public static int healthMax = 900;
    public static byte lastKey = -2;
    public static int cursorY = 0;
    public static int counter = 0;
	public static boolean canPurchase;
	private Image cachedImage = null;
	public static boolean loginBusy;
	public static Hashtable settingsTable;
	public static Hashtable cacheTable;	
	public static int flowBytes = 0;
	/**
	 * Replaced in the constructor by the array loaded under oldKey, so after construction it may
	 * be null; hasAccountSuffix is true only when that load returned data.
	 */
	private static String[] credentials = new String[2];
	private static boolean hasAccountSuffix;
	private static boolean bindPending;	
	public static boolean autoStart;
	public static long serverTime = 0;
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
    private int blinkTimer = 0;
    private int barX = 0;
    private long frameTime2;
	public static String[] loadedTexts;
	private int pulseAlpha = 100;
	private boolean pulseUp = true;
	private int pressFrames;
	private int listTop;
	private boolean listVisible = true;
	/**
	 * Field initializers run before the constructor body, so this uses whatever screenWidth held
	 * before the constructor stores getWidth() into it.
	 */
	private int centerX = GameCanvas2.screenWidth - 29;
	private int centerY = 0;
	private int boxX = centerX;	
	private int boxY = centerY;	
    private int scaleA = 0;    
    private int scaleB = 0;
    private int blinkTick2 = 0;
    private int blinkCount = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;        
    private Image frameImage;    
    private Image frameImageB;    
    private Image frameImageC;
    private Image enemyIcon;
    private static short mapLeft;
    private static short bannerOffset;
    private static short anchorX;
    private static short anchorY;
    private static short mapCols;
    private static short mapRows;
    private static short mapStepX;
    private static short bannerHeight;
    private byte mapDirection = -1; 
    private int mapOffsetX = 0;
    private int mapOffsetY = 0;
    private int mapTick;
    public byte mapLevel;
    private byte columnCount = 17;
    private byte gridRows = 11;    
    private int[][][] gridCells;
    private int bannerX;
    private int bannerY;
	private int mapCameraX;
	private int mapCameraY;
	private int colorIndex;
	private int lineCount;
	private int mapMinX;
	private int mapMaxX;
	private byte introState;
	/**
	 * Row 0 holds the resource names and row 1 their content types; both rows go with soundLoops
	 * into the SoundPlayer built in the constructor.
	 */
	private static String[][] soundFiles = {{"/hill.mid"}, {"audio/midi"}};
	private static int[] soundLoops = {1, 1};
	private static SoundPlayer midiPlayer;
	boolean busy = false;
	private int clockHour = 0;
	private int clockMinute = 0;
	private byte[] clockOrder = {6,0,1,3,2,4,7,5};
	public boolean animating;
	public String[] menuLabels;
	public int menuRows;
	public int menuCols;
	public int menuSelX;
    public int menuSelY;  
    public int autoSkillFlag;
    public int animFrame2f;
	public static Vector commandQueue;	

	/**
	 * Order matters: the instance is published and the string tables are loaded before the font
	 * metrics, because charWidth is measured on a localized string; setState(0) runs only after
	 * the images are loaded.
	 */
	public GameScreen(ChatMidlet midlet)
	{
		super(midlet);				
		this.midlet = midlet;	
		GameCanvas2.screenWidth = this.getWidth();
		GameCanvas2.screenHeight = this.getHeight();
		// Only whether the property exists matters here; its value is never read.
		String debugProp = this.midlet.getAppProperty("ts");
		if (debugProp != null) {
			Flags.debugMode = true;
		}
		String netProp = this.midlet.getAppProperty("bf");
		if (netProp != null) {
			Flags.netEnabled = true;
		}
		String region = this.midlet.getAppProperty("bm");
		if(region != null)
		{
			Flags.sendPending = true;
		}
		// 实例赋值
		GameScreen.instance = this;
		GameResources.loadTables();
		GameResources.initStrings();		

		// 获取游戏中使用的字体		
		this.font = Font.getFont(0, 0, Flags.debugMode ? 16 : 8);
		// 设置字符宽度
		GameScreen.charWidth = (byte)this.font.charWidth(GameResources.localizedStrings[53].charAt(0));
		// 设置行高
		GameScreen.lineHeight = (byte)this.font.getHeight();
		TextLayout.setFont(this.font);
		CountdownTimer.updateWidth();
        
		this.setSpriteBank(config);
		// 获取当前游戏包ID
		String jadName = midlet.getAppProperty("game");
		if(jadName == null)
		{
			GameScreen.gameName = "rhas";
			GameScreen.channelId = "at";
		}
		else
		{
			// 获取游戏名称
			GameScreen.gameName = jadName.substring(0, jadName.indexOf("-"));
			GameScreen.channelId = jadName.substring(jadName.indexOf("-") + 1, jadName.length());
		}

		// The value must parse as a byte or parseByte throws. The result decides whether a
		// SoundPlayer is created and which heap target is used.
		jadName = midlet.getAppProperty("jad");
		if(jadName == null)
		{
			GameScreen.hasSpecialIcon = 1;
		}
		else
		{
			GameScreen.hasSpecialIcon = Byte.parseByte(jadName);
		}
		// 应用程序提供商代码
		jadName = midlet.getAppProperty("provider");
		if(jadName == null)
		{
			GameScreen.providerCode = "-1";
		}
		else
		{
			GameScreen.providerCode = jadName;
		}
		// 推荐码
		jadName = midlet.getAppProperty("refcode");
		if(jadName == null)
		{
			GameScreen.refCode = "empty";
		}
		else
		{
			GameScreen.refCode = jadName;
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
		jadName = midlet.getAppProperty("gn");
		if(jadName == null)
		{
			GameScreen.gameCode = "all_b";
		} 
		else
		{
			GameScreen.gameCode = jadName;
		}
		// Scrolling is on unless the "buf" property is present.
		TileMap.hasScroll = midlet.getAppProperty("buf") == null; 

		// 读取保存的用户信息
		String[] savedPassword = GameResources.loadStrings("user", 2);
		if(savedPassword != null)
		{
			GameScreen.loginKey = savedPassword[0];
			GameScreen.userPassword = savedPassword[1];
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
			GameScreen.passportUrl = GameScreen.serverUrl + "/passport/";
			GameScreen.loginUrl = GameScreen.passportUrl + "login";
			GameScreen.registerUrl = GameScreen.passportUrl + "register";
			GameScreen.passwordUrl = GameScreen.passportUrl + "password";
			GameScreen.chargeUrl = GameScreen.passportUrl + "clientCharge";
			GameScreen.queryBalanceUrl = GameScreen.passportUrl + "clientQueryBalance";
			GameScreen.listServerUrl = GameScreen.passportUrl + "listServer";
			GameScreen.loginUrl2 = GameScreen.passportUrl + "clientQueryRecord";
			GameScreen.channelName = GameScreen.serverUrl + "/yeePay/request";
		}
		
		String[] dynamicStrings = GameResources.loadStrings(GameScreen.primaryKeyName, 1);
		if(dynamicStrings!=null)
		{
			GameScreen.deviceId = dynamicStrings[0];
		}
		this.accountType = 1;		
		GameScreen.credentials = GameResources.loadStrings(GameScreen.oldKey, 2);
		if(GameScreen.credentials != null)
		{
			GameScreen.hasAccountSuffix = true;
		}		
		byte[] tempByteArray = GameResources.loadRecord(mapFormName);
		if(tempByteArray != null)
		{
            this.mapId = tempByteArray[0];
		}
		tempByteArray = GameResources.loadRecord(netTipFormName);
		if(tempByteArray != null)
		{
            Actions.enabled = false;
		}		
	    // 读取手机号信息
		dynamicStrings = GameResources.loadStrings(GameScreen.phoneKey, 2);
		if(dynamicStrings != null)
		{
			GameScreen.serverTime = Long.parseLong(dynamicStrings[0]);
			GameScreen.mobileNumber = dynamicStrings[1];
		}
		// 得到上次下载标识
		tempByteArray = GameResources.loadRecord("ImitateDownState");		
		if(tempByteArray != null)
		{
			GameDownloader.state = tempByteArray[0];
		}
       	// 获得运行的设备名字
		String platformName = System.getProperty("microedition.platform");
		if(platformName==null)
		{
			GameScreen.lastCommand = "N/A";
		}
		else
		{
			// Spaces are stripped from the platform name before it is stored; "N/A" is used when
			// the property is absent.
			GameScreen.lastCommand = GameScreen.stripSpaces(platformName);
		}		
		this.loadImages("/logo/logo");
		// When hasSpecialIcon is 0, midiPlayer stays null, and every play or stop call on it
		// checks for null first.
		if(GameScreen.hasSpecialIcon != 0)
		{
 	   		GameScreen.midiPlayer = new SoundPlayer(GameScreen.soundFiles[0], GameScreen.soundFiles[1], GameScreen.soundLoops);
		}
		this.setState((byte)0);
		// 获取总内存
		long totalMemory = Runtime.getRuntime().totalMemory();
		// 根据不同的版本来定义目标内存
		long warningHeapSize = 0;
		// 内存不足标识
		int insufficientMemory = 0;
		
		// 目标内存2.5M
		if(GameScreen.hasSpecialIcon == 2)
		{
			warningHeapSize = 2560000;
		}
		// 目标内存1.8M
		else if(GameScreen.hasSpecialIcon == 1)
		{
			warningHeapSize = 1843200;
		}
		// 目标内存1.1M
		else if(GameScreen.hasSpecialIcon == 0)
		{
			warningHeapSize = 1126400;
		}
		
		// 总内存与目标内存对比
		if(totalMemory < warningHeapSize)
		{
			insufficientMemory = 1;
		}		
		// 超出目标内存的部分(KB)
		int heapSizeKB = (int)(totalMemory - warningHeapSize) / 1024;
		int remainingMemoryKB = heapSizeKB - 200;
		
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
			GameScreen.lastCommand = new String(new byte[] {75,69,109,117,108,97,116,111,114}) + "_" + GameScreen.lastCommand;
		}
		catch (ClassNotFoundException ex)
		{
			GameScreen.emulatorDetected = false;
		}
	}

	// 按键值读取保存的数据表
	public static void loadDataTable(long url)
	{
		GameScreen.saveKey = null;
		GameScreen.saveKey = Long.toString(url);
		// 通过键值读取数据
		byte[] readByteData = GameResources.loadRecord(GameScreen.saveKey);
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
			Player2.moveByDirection().slots = Flags.debugMode ?
				GameResources.mapLinksB :
				GameResources.mapLinksA;
			return;
		}
		// Fills the slots row by row; field r2 + r*slotCnt goes to slots[r][r2]. Each row's own
		// length is used as the stride, so the 27 fields line up only if all rows are the same
		// length and together hold 27 slots.
		for(int r = 0; r < Player2.moveByDirection().slots.length; r++)
		{
			int slotCnt = Player2.moveByDirection().slots[r].length;
			for(int r2 = 0; r2 < slotCnt; r2++)
			{
				Player2.moveByDirection().slots[r][r2] = splitDataStr[r2 + r * slotCnt];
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
			GameScreen.guestCounter = 0;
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
					GameResources.codeTableF[GameResources.randomInt(GameResources.codeTableF.length)]));
			}
			GameScreen.instance.attach((Card)null);
			MenuPopup.visible = false;
			GameScreen.guestCounter = 0;
			((GameCanvas2)this).setPausedAll(true);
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
			GameScreen.selectionRow = 0;
			GameScreen.bottomTimer = 0;
			// 断开网络连接
			GameScreen.connection = null;
			GameScreen.statusText = "";
			((GameCanvas2)GameScreen.instance).setPausedAll(true);		
			GameScreen.instance.attach((Card)null);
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
		GameScreen.instance.attach((Card)null);
		MenuPopup.visible = false;
	}

	/**
	 * Restoring happens only when a saved state exists and the next panel is the Player2 panel. It
	 * copies position and movement back, then clears the saved state. Saving writes into the
	 * existing savedPanelState object, so that object must already exist; dest and step fields are
	 * saved but not restored here.
	 */
	public final void setCurrentPanel(Character nextPanel)
	{    	       	
		// 从菜单返回时恢复保存的移动数据
		if(savedPanelState != null && nextPanel == Player2.moveByDirection())
		{
			Player2.moveByDirection().posX = savedPanelState.posX;
			Player2.moveByDirection().posY = savedPanelState.posY;     
			Player2.moveByDirection().moveDist = savedPanelState.moveDist;        
			Player2.moveByDirection().moveTimeRem = savedPanelState.moveTimeRem;

			savedPanelState = null;
			Player2.moveByDirection().needsUpdate = true;
		}
		// 从游戏世界进入菜单时保存移动数据
		if(TileMap.renderMode == 1 && nextPanel.panelType == 3)
		{
			savedPanelState.posX = Player2.moveByDirection().posX;
			savedPanelState.posY = Player2.moveByDirection().posY;
			savedPanelState.moveDist = Player2.moveByDirection().moveDist;
			savedPanelState.moveTimeRem = Player2.moveByDirection().moveTimeRem;
			savedPanelState.destX = Player2.moveByDirection().destX;
			savedPanelState.destY = Player2.moveByDirection().destY;
			savedPanelState.stepX = Player2.moveByDirection().stepX;
			savedPanelState.stepY = Player2.moveByDirection().stepY;
		}
		// The new panel is assigned only after the save and restore steps, because both read the
		// Player2 panel directly, not the player field.
		this.player = nextPanel;
	}

	public final void onPointerUp(int x, int y)
	{
		// Release events are handled only in debug (touch) mode.
		if(Flags.debugMode)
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
			if(this.animFrame2 == 1)
			{
				if(y > GameCanvas2.screenHeight - 50)
				{
					if((x < (GameCanvas2.screenWidth - 120)>>1))
					{
						audioEnabled = true;
						if(this.channelType == 1)
						{
							this.animFrame2++;
						}
						else
						{
							this.animFrame2 = 48;
						}
						return;
					}
					if(x > (GameCanvas2.screenWidth + 120)>>1)
					{
						audioEnabled = false;
						if(this.channelType == 1)
						{
							this.animFrame2++;
						}
						else
						{
							this.animFrame2 = 48;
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
			if(!Flags.debugMode)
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
					GameScreen.formLoader.attach((Card)null);
					this.attach(GameScreen.formLoader);
					((GameCanvas2)this).setPausedAll(true);
					((GameCanvas2)this).clearKeys();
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
					GameScreen.formLoader.attach((Card)null);
					this.attach(GameScreen.formLoader);
					((GameCanvas2)this).setPausedAll(true);
					((GameCanvas2)this).clearKeys();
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
				(this.channelType == 1)?GameResources.codeTableD.length:
				(this.channelType == 3)?GameResources.codeTableA.length:
				"kznet".equals(GameScreen.channelId)?GameResources.codeTableC.length:
				GameResources.codeTableB.length;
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
						pressFrames = 0;
						menuIndex = (byte)((menuIndex + cnt - 1) % cnt);
					}
					// 上二项
					else if(!"kznet".equals(GameScreen.channelId) && 
							(y > listTop - hgt && y < listTop && x > GameCanvas2.screenWidth - top >> 1 && x < GameCanvas2.screenWidth + top >> 1))
					{                    
						pressFrames = 0; 
						menuIndex = (byte)((menuIndex + cnt - 2) % cnt);                                                     
					}
					else
					{                  					
						pressFrames = 0; 					    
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
						pressFrames = 0; 
						menuIndex = (byte)((menuIndex + cnt + 1) % cnt);
					}
					// 下二项
					else if(y > (listTop + (hgt * 3)) && y < (listTop + (hgt << 2)) && x > GameCanvas2.screenWidth - top >> 1 && x < GameCanvas2.screenWidth + top >> 1)
					{						
						pressFrames = 0;						
						menuIndex = (byte)((menuIndex + cnt + 2) % cnt);
					}
					else
					{						
						pressFrames = 0;						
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
				this.startWorker(buildChannelUrl());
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
				((GameCanvas2)this).clearKeys();				
				return;
			}
			else if(y > GameCanvas2.screenHeight - 50 && x > GameCanvas2.screenWidth - 50)
			{
				this.setState((byte)10);
				((GameCanvas2)this).clearKeys();				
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
            this.resetGameState();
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
}

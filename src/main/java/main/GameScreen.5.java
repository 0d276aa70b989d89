package main;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import unnamed.Actor;
import unnamed.Card;
import unnamed.CommandHandler;
import unnamed.CountdownTimer;
import unnamed.EditField;
import unnamed.EntityManager;
import unnamed.FormCanvas;
import unnamed.GameObject;
import unnamed.HttpTask;
import unnamed.ItemHandler;
import unnamed.NetConnection;
import unnamed.Player2;
import unnamed.Skill;
import unnamed.StringUtil;
import unnamed.TileMap;
import unnamed.UiPanel;
import unnamed.UiTable;
import unnamed.UiWidget;
import unnamed.WorldChannel;

public final class GameScreen extends FormCanvas implements CommandHandler, ItemHandler, Runnable {
    public static int SCREEN_W;
    public static int SCREEN_H;
    public static GameScreen instance;

    public static byte state;

    private TileMap bgmPlayer;

    public Actor player = Player2.moveByDirection();

    public static NetConnection connection;

    private static int guestCounter;
    public static String loginName;
    public static String loginKey;
    public static String userPassword;
    public static String newPassword;
    public static Vector messages = new Vector();

    public static String serverUrl = "http://203.0.113.22:80";
    public static String passportUrl = new StringBuffer().append(serverUrl).append("/passport/").toString();
    public static String registerUrl = new StringBuffer().append(passportUrl).append("register").toString();
    public static String passwordUrl = new StringBuffer().append(passportUrl).append("password").toString();
    public static String chargeUrl = new StringBuffer().append(passportUrl).append("clientCharge").toString();
    public static String queryBalanceUrl = new StringBuffer().append(passportUrl).append("clientQueryBalance").toString();
    public static String listServerUrl = new StringBuffer().append(passportUrl).append("listServer").toString();
    public static String loginUrl2;
    public static String backupUrl;

    private HttpTask downloadTask = null;

    public String userId = "YOUR_USER_ID";

    public String extraInfo = "";

    public byte accountType = 1;

    public static String errorText;

    public byte chatChannel;

    public String chatMessage;

    public int chatTarget;

    public byte mapId;

    public static String providerCode;

    public static String gameName;

    public static String channelId;

    public static String refCode;

    public static byte cellHeight;

    private static String httpPrefix;

    private static String mapFormName;

    private static String netTipFormName;

    public static byte displayMode;

    public boolean guestMode;

    public String[] menuItems = new String[5];

    public byte[] settings;

    public byte balanceQueryType = 0;

    private static boolean audioEnabled;

    public static boolean fullMode;

    public static String deviceId;

    public byte channelType;

    private int animationTick = 0;

    public static boolean autoLogin;

    public static int counter;

    public static boolean canPurchase;

    public static boolean walkingToNpc;

    public static Hashtable cacheTable;

    public static int flowBytes;

    private static boolean bindPending;

    public static boolean autoStart;

    private byte mapDirection = -1;

    private int mapOffsetX = 0;

    private int mapOffsetY = 0;

    boolean redrawPending;

    public int selectedIndex;

    public int scrollOffset;

    // Dispatches a UI command of the form "name:arg1:arg2..."
    private void handleCommand(StringBuffer sh) {
        String no = UiWidget.readToken(sh, ':');
        if (no.equals("exit")) {
            String no2 = UiWidget.readToken(sh, ':');
            byte state3 = Byte.parseByte(no2);
            if (state3 == 0) {
                connection.sendPacket(16777217, (Object) null);
                switchScreen((byte) 0);
            } else if (state3 == 1) {
                ((FormCanvas) this).attach((Card) null);
                setSubState((byte) 1);
                connection.sendPacket(16777225, (Object) null);
            } else if (state3 != 2) {
                if (state3 == 3) {
                    Player2.shopMode = 3;
                    ((FormCanvas) this).setPausedAll(false);
                    connection.sendPacket(100663321, (Object) null);
                }
            } else {
                ((FormCanvas) this).attach((Card) null);
                setSubState((byte) 1);
            }
        } else if (no.equals("exit1")) {
            switchScreen((byte) 0);
        } else if (no.equals("state")) {
            setState(Byte.parseByte(UiWidget.readToken(sh, ':')));
        } else if (no.equals("subs")) {
            setSubState(Byte.parseByte(UiWidget.readToken(sh, ':')));
        } else if (no.equals("skill2")) {
            UiWidget be2 = (UiWidget) ((FormCanvas) this).findScreen("sk").getFocus();
            String no4 = be2.getValue();
            String no5 = StringUtil.substringFrom(no4, 8);
            Skill executor = Player2.findAction(no5);

            String no6 = "/xml/skillDetail.xml";
            String no7 = "$name";
            String no8 = executor.name;
            String no9 = StringUtil.replace(GameResources.readTextResource(no6), no7, no8);
            String no10 = StringUtil.replace(no9, "$lev", new StringBuffer().append(executor.level).append("/").append(executor.maxLevel).toString());
            String no11 = StringUtil.replace(no10, "$rl", new StringBuffer().append(executor.requiredLevel).append("").toString());
            String no12 = StringUtil.replace(no11, "$ty", GameResources.getLabels(GameResources.codeTableE)[executor.type]);
            byte level = executor.chantTime;
            String no13;
            if (level == 0) {
                no13 = GameResources.StringTable[60];
            } else {
                no13 = new StringBuffer().append(Integer.toString(level)).append(GameResources.StringTable[61]).toString();
            }
            String no14 = StringUtil.replace(no12, "$sg", no13);
            short cd = executor.cooldown;
            String no15;
            if (cd == 0) {
                no15 = GameResources.StringTable[62];
            } else {
                no15 = new StringBuffer().append(Integer.toString(cd)).append(GameResources.StringTable[63]).toString();
            }
            String no16 = StringUtil.replace(no14, "$cd", no15);
            int mp = executor.getMpCost();
            String no17;
            if (mp == 0) {
                no17 = GameResources.StringTable[64];
            } else {
                no17 = Integer.toString(mp);
            }
            String no18 = StringUtil.replace(no16, "$mp", no17);
            String s = StringUtil.replace(no18, "$pic", new StringBuffer().append(executor.iconId).append("").toString());
            String no20 = StringUtil.replace(s, "$de", executor.description);
            byte level2 = executor.prerequisiteLevel;
            String no22 = executor.prerequisiteId;
            String no23;
            if (no22.equals("-1")) {
                no23 = GameResources.StringTable[65];
            } else {
                Skill executor2 = Player2.findAction(no22);
                no23 = new StringBuffer().append(executor2.name).append(level2).append(GameResources.StringTable[66]).toString();
            }
            String no24 = StringUtil.replace(no20, "$ps", no23);
            loadForm(StringUtil.toStream(no24));
        } else if (no.equals("team")) {
            if (!Player2.busy) {
                showTeamHint();
                return;
            }
            if (!Player2.moveByDirection().fullMode) {
                this.loadResource("/xml/group2.xml");
                return;
            }
            this.loadResource("/xml/group1.xml");
        } else if (no.equals("team1")) {
            String no25 = UiWidget.readToken(sh, ':');
            loadForm(StringUtil.toStream(Player2.moveByDirection().getMemberForm(no25)));
        } else {
            if (no.equals("import")) {
                refreshSkillKeys();
            } else if (no.equals("export")) {
                saveSkillKeysFromText(sh);
            } else if (no.equals("say")) {
                chatChannel = Byte.parseByte(UiWidget.readToken(sh, ':'));
                if (chatChannel == 6) {
                    if (ChatPanel.states[chatChannel] == 1) {
                        showMessage(GameResources.StringTable[67]);
                        return;
                    } else if (ChatPanel.maxWidth <= 250) {
                        showMessage(GameResources.StringTable[68]);
                        return;
                    }
                } else if (chatChannel == 5) {
                } else if (ChatPanel.states[chatChannel] == 1) {
                    showMessage(GameResources.StringTable[69]);
                    return;
                } else if (ChatPanel.lineHeight <= 30) {
                    showMessage(GameResources.StringTable[70]);
                    return;
                }
                String no26 = UiWidget.readToken(sh, ':');
                String no27 = UiWidget.readToken(sh, ':');
                String no28 = UiWidget.readToken(sh, ':');
                if (no26 == null || no26.length() <= 0) {
                    return;
                }
                chatMessage = no26;
                if (no26 != null) {
                    chatTarget = Integer.parseInt(no27);
                }
                if (chatChannel != 0) {
                    connection.sendPacket(301989888, (Object) null);
                } else {
                    ChatPanel.addMessage(chatChannel, chatTarget, no28, no26, true);
                    if (chatTarget == 0) {
                        chatMessage = new StringBuffer().append(no28).append(":").append(chatMessage).toString();
                    }
                    connection.sendPacket(301989889, (Object) null);
                }
                ChatPanel.lineHeight = 0;
            } else if (no.equals("pop")) {
                Card be2;
                String no29 = UiWidget.readToken(sh, ':');
                loadResource(no29);
                if (!"/xml/reg.xml".equals(no29)) {
                    if ("/xml/guestReg.xml".equals(no29) && (be2 = ((FormCanvas) this).findScreen("login")) != null) {
                        String no30 = getMobileNumber(7);
                        UiTable be4 = be2.findByName("name");
                        if (be4 != null) {
                            ((EditField) be4).setDisplayText(no30);
                            UiTable be5 = be2.findByName("password");
                            ((EditField) be5).setDisplayText(no30);
                            UiTable be6 = be2.findByName("password1");
                            ((EditField) be6).setDisplayText(no30);
                            UiTable be7 = be2.findByName("ni");
                            ((EditField) be7).setDisplayText(no30.substring(no30.length() - 6, no30.length()));
                            be2.setFocus(be2.findByName("sub"));
                        }
                    }
                } else if ("/xml/reg.xml".equals(no29) && (be2 = ((FormCanvas) this).findScreen("login")) != null) {
                    String no32 = getMobileNumber(7);
                    UiTable be8 = be2.findByName("name");
                    if (be8 != null) {
                        ((EditField) be8).setDisplayText(no32);
                        UiTable be9 = be2.findByName("password");
                        ((EditField) be9).setDisplayText(no32);
                        UiTable be10 = be2.findByName("password1");
                        ((EditField) be10).setDisplayText(no32);
                        be2.setFocus(be2.findByName("sub"));
                    }
                }
            } else if (no.equals("register")) {
                loginKey = UiWidget.readToken(sh, ':');
                userPassword = UiWidget.readToken(sh, ':');
                MessageQueue.enqueue(new NetRequest((byte) 2));
            } else if (no.equals("modifypd")) {
                loginKey = UiWidget.readToken(sh, ':');
                userPassword = UiWidget.readToken(sh, ':');
                newPassword = UiWidget.readToken(sh, ':');
                if ("kznet".equals(providerCode)) {
                    MessageQueue.enqueue(new NetRequest((byte) 26));
                } else {
                    MessageQueue.enqueue(new NetRequest((byte) 5));
                }
            } else if (no.equals("logon")) {
                bindPending = true;
                loginKey = UiWidget.readToken(sh, ':');
                userPassword = UiWidget.readToken(sh, ':');
                autoStart = false;
                NetRequest pq = null;
                if (channelType != 3 && accountType == 0) {
                    if (channelType == 1) {
                        if (!canPurchase) {
                            pq = new NetRequest((byte) 10);
                        }
                    } else if (channelType == 0 && GameDownloader.state == 0) {
                        new GameDownloader(true);
                    }
                }
                if (pq != null) {
                    if ("kznet".equals(providerCode)) {
                        pq.setNextAction((byte) 22);
                    } else {
                        pq.setNextAction((byte) 1);
                    }
                    MessageQueue.enqueue(pq);
                } else if ("kznet".equals(providerCode)) {
                    MessageQueue.enqueue(new NetRequest((byte) 22));
                } else {
                    MessageQueue.enqueue(new NetRequest((byte) 1));
                }
            } else if ("get".equals(no)) {
                loginKey = UiWidget.readToken(sh, ':');
                userPassword = UiWidget.readToken(sh, ':');
                bindPending = false;
                if (accountType == 0 && channelType == 0 && GameDownloader.state == 0) {
                    new GameDownloader(true);
                }
            } else if (no.equals("guest")) {
                guestMode = true;
                errorText = UiWidget.readToken(sh, ':');
                UiWidget.readToken(sh, ':');
                String no34 = UiWidget.readToken(sh, ':');
                String no35 = UiWidget.readToken(sh, ':');
                deviceId = UiWidget.readToken(sh, ':');
                String url = "socket://" + no34 + ":" + no35;
                connection = new NetConnection(url);
                connection.sendPacket(16777233, deviceId);
                connection.sendPacket(16777221, (Object) null);
                guestCounter = 0;
                animationTick = 0;
            } else if (no.equals("visitor")) {
                MessageQueue.enqueue(new NetRequest((byte) 13));
            } else if (no.equals("creatRole")) {
                this.loadResource("/xml/creatRole.xml");
                UiPanel be12 = ((FormCanvas) this).findScreen("cr");
                if (be12 != null) {
                    String no36 = getMobileNumber(7);
                    UiTable be13 = be12.findByName("call");
                    if (be13 != null) {
                        ((EditField) be13).setDisplayText(no36);
                    }
                }
            } else if (no.equals("enter")) {
                String no37 = sh.toString();
                Player2.moveByDirection().cellHeight = GameResources.parseCodes(GameProtocol.roleData[Integer.parseInt(no37)][6]);
                mapId = GameProtocol.roleIds[Integer.parseInt(no37)];
                Player2.moveByDirection().setState((byte) 0);
                Player2.moveByDirection().restoreReadyTimes();
                CountdownTimer.clearTimers();
                GameResources.saveRecord(new byte[]{mapId}, mapFormName);
                connection.sendPacket(16777219, (Object) null);
                connection.sendPacket(301989890, (Object) null);
                connection.sendPacket(50331652, (Object) null);
                connection.sendPacket(50331655, (Object) null);
                setState((byte) 3);
            } else if (no.equals("family")) {
                String nt = UiWidget.readToken(sh, ':');
                loadResource(nt);
            } else if (no.equals("priChat")) {
                String no40 = UiWidget.readToken(sh, ':');
                refreshSettingsPanel();
                ChatPanel.form.setValue("1");
                ((EditField) ChatPanel.form.findByName("othName")).setDisplayText(EntityManager.currentTarget.name);
                EditField be14 = (EditField) ChatPanel.form.findByName("talk1");
                ((UiWidget) ChatPanel.form.findByName("send1")).setCommand(no40);
                if (be14 != null) {
                    ChatPanel.form.setFocus(be14);
                    be14.attach(ChatPanel.form, true);
                }
            } else if (no.equals("addbarChat")) {
                if (ChatPanel.pending) {
                    updatePriChart();
                    ChatPanel.pending = false;
                }
            } else if (no.equals("barChat")) {
                String no41 = UiWidget.readToken(sh, ':');
                String no42 = UiWidget.readToken(sh, ':');
                String no43 = UiWidget.readToken(sh, ':');
                byte b = 0;
                if (no43 == null || no43.length() <= 0) {
                    return;
                }
                chatMessage = no43;
                if (no42 != null) {
                    chatTarget = Integer.parseInt(no42);
                }
                ChatPanel.addMessage(b, chatTarget, no41, no43, true);
                connection.sendPacket(301989889, (Object) null);
                updatePriChart();
            } else if (no.equals("trade")) {
                showMessage(GameResources.StringTable[71]);
            } else if (no.equals("chat")) {
                refreshSettingsPanel();
            } else if (no.equals("lookNpc")) {
                String no44 = UiWidget.readToken(sh, ':');
                int index = no44.indexOf(",");
                short mapX = Short.parseShort(no44.substring(0, index));
                short mapY = Short.parseShort(no44.substring(index + 1, no44.length()));
                if (mapX == 0) {
                    mapX = (short) (mapX + 1);
                }
                if (mapY == 0) {
                    mapY = (short) (mapY + 1);
                }
                if (cellHeight == 0 && TileMap.renderMode == 2) {
                    showMessage(GameResources.StringTable[72]);
                } else if (player.level == 3 || player.level == 4 ||
                        player.level == 6 || player.level == 5) {
                    GameScreen screen = instance;
                    addLogEntry(GameResources.StringTable[73], 3);
                } else {
                    mapDirection = 0;
                    mapOffsetX = toScreenX(mapY, mapX);
                    mapOffsetY = toScreenY(mapY, mapX);
                    this.player.goTo(mapX, mapY, false);
                    walkingToNpc = true;
                }
            } else if (no.equals("setting")) {
                for (int i5 = 0; i5 < 26; i5++) {
                    settings[i5] = (byte) Integer.parseInt(UiWidget.readToken(sh, ':'));
                }
                applyResponse(settings);
                connection.sendPacket(301989890, (Object) null);
                connection.sendPacket(50331652, (Object) null);
                connection.sendPacket(50331655, (Object) null);
            } else if (no.equals("worldmap")) {
                onBack();
            } else if (no.equals("cm")) {
                accountType = (byte) Integer.parseInt(UiWidget.readToken(sh, ':'));
                GameResources.saveRecord(new byte[]{accountType}, httpPrefix);
            } else if (no.equals("back")) {
                if (connection != null) {
                    connection.close();
                }
                setState((byte) 2);
            } else if (no.equals("chaUI")) {
                UiTable.DEFAULT_ALIGN = (byte) Integer.parseInt(UiWidget.readToken(sh, ':'));
            } else if (no.equals("help")) {
                String nt2 = UiWidget.readToken(sh, ':');
                String no45 = UiWidget.readToken(sh, ':');
                String no46 = GameResources.readTextResource("/xml/helpc.xml");
                String no47 = StringUtil.replace(no46, "$tl", nt2);
                String no48 = StringUtil.replace(no47, "$con", no45);
                loadForm(StringUtil.toStream(no48));
            } else if (no.equals("countdown")) {
                connection.sendPacket(16777265, (Object) null);
            } else {
                int index;
                if (no.equals("popSet")) {
                    String no49 = buildSkillKeyList();
                    String no50 = StringUtil.replace(GameResources.readTextResource("/xml/setform.xml"), "$skill", no49);
                    String no51 = Player2.moveByDirection().slots[0][4];
                    String no52 = StringUtil.substringFrom(no51, 0);
                    String no53;
                    if (!no52.equals("0") && !no52.equals("1")) {
                        String no56 = StringUtil.replace(no50, "$skname", GameResources.StringTable[74]);
                        String no57 = StringUtil.replace(no56, "$defsk", "-1");
                        no53 = StringUtil.replace(no57, "$sktime", "0");
                    } else {
                        String no58 = StringUtil.replace(no50, "$skname", StringUtil.substringFrom(no51, 2));
                        String no59 = StringUtil.replace(no58, "$defsk", no51);
                        no53 = StringUtil.replace(no59, "$sktime", new StringBuffer().append("").append(Player2.moveByDirection().actionDelaySeconds).toString());
                    }
                    Card cd = new Card(this, this);
                    try {
                        cd.load(StringUtil.toStream(no53), "form");
                    } catch (Exception e) {
                        System.out.println("loadsetForm error");
                    }
                    UiPanel be15 = cd.findChild("cc");
                    UiPanel tb3 = cd.findChild("tban");
                    byte b = GameObject.typeLeft;

                    settings[1] = b;
                    for (int i3 = 0; i3 < 26; i3++) {
                        if (i3 < 4) {
                            UiTable be16 = cd.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[i3][settings[i3]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[i3]).append("").toString());
                            }
                        } else if (i3 < 10 || i3 == 24 || i3 == 25) {
                            UiTable be16 = be15.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[4][settings[i3]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[i3]).append("").toString());
                            }
                        } else if (i3 < 12) {
                            UiTable be16 = cd.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                String nt3 = i3 == 10 ? GameResources.menuLabels[4][(byte) (audioEnabled ? 0 : 1)] : GameResources.menuLabels[5][ChatPanel.normalLines];
                                ((UiWidget) be16).setLabel(nt3);
                                ((UiWidget) be16).setValue(i3 == 10 ? new StringBuffer().append((byte) (audioEnabled ? 0 : 1)).append("").toString() : new StringBuffer().append(ChatPanel.normalLines).append("").toString());
                            }
                        } else if (i3 < 13) {
                            UiTable be16 = cd.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[2][settings[i3]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[i3]).append("").toString());
                            }
                        } else if (i3 < 20) {
                            UiTable be16 = tb3.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[4][settings[i3]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[i3]).append("").toString());
                            }
                        } else if (i3 == 20) {
                            UiTable be16 = cd.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[6][settings[i3]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[i3]).append("").toString());
                            }
                        } else if (i3 == 22) {
                            UiTable be16 = cd.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[4][settings[22]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[22]).append("").toString());
                            }
                        } else if (i3 == 23) {
                            UiTable be16 = cd.findByName(new StringBuffer().append(i3).append("").toString());
                            if (be16 instanceof UiWidget) {
                                ((UiWidget) be16).setLabel(GameResources.menuLabels[4][settings[23]]);
                                ((UiWidget) be16).setValue(new StringBuffer().append(settings[23]).append("").toString());
                            }
                        }
                    }
                    cd.attach((Card) null);
                    ((FormCanvas) this).attach(cd);
                    ((FormCanvas) this).setPausedAll(true);
                } else if (no.equals("gtreg")) {
                    if (Player2.moveByDirection().kind == 5) {
                        showMessage(GameResources.StringTable[75]);
                    } else {
                        menuItems[0] = UiWidget.readToken(sh, ':');
                        menuItems[1] = UiWidget.readToken(sh, ':');
                        menuItems[2] = UiWidget.readToken(sh, ':');
                        if (menuItems[2].indexOf(" ") >= 0) {
                            showMessage(GameResources.StringTable[358]);
                        } else {
                            menuItems[3] = channelId;
                            menuItems[4] = refCode;
                            connection.sendPacket(16777223, (Object) null);
                        }
                    }
                } else if (no.equals("chatset")) {
                    for (int i6 = 4; i6 < 10; i6++) {
                        String no60 = UiWidget.readToken(sh, ':');
                        settings[i6] = Byte.parseByte(no60);
                    }
                    String no61 = UiWidget.readToken(sh, ':');
                    settings[24] = Byte.parseByte(no61);
                    String no62 = UiWidget.readToken(sh, ':');
                    settings[25] = Byte.parseByte(no62);
                    applyResponse(settings);
                    connection.sendPacket(301989890, (Object) null);
                } else if (no.equals("pri")) {
                    String no63 = UiWidget.readToken(sh, ':');
                    String no64 = UiWidget.readToken(sh, ':');
                    ChatPanel.form.setValue("1");
                    ((EditField) ChatPanel.form.findByName("othName")).setDisplayText(no64);
                    EditField be17 = (EditField) ChatPanel.form.findByName("talk1");
                    ((UiWidget) ChatPanel.form.findByName("send1")).setCommand(no63);
                    if (be17 != null) {
                        ChatPanel.form.setFocus(be17);
                        be17.attach(ChatPanel.form, true);
                    }
                } else if (no.equals("chach")) {
                    String no65 = UiWidget.readToken(sh, ':');
                    index = Integer.parseInt(no65);
                    ChatPanel.selectTab((int) (byte) index);
                } else if (no.equals("adduic")) {
                    boolean b2 = true;
                    for (int i7 = 0; i7 < 10; i7++) {
                        if (i7 == 5) {
                            UiTable.COLOR_THEMES[4][i7] = 0;
                        } else {
                            try {
                                String no66 = UiWidget.readToken(sh, ':');
                                int color = Integer.parseInt(no66, 16);
                                int n47 = 16777215;
                                int color2 = color & n47;
                                UiTable.COLOR_THEMES[4][i7] = color2;
                            } catch (Exception e2) {
                                System.out.println("iserroe");
                                b2 = false;
                                break;
                            }
                        }
                    }
                    if (b2) {
                        UiTable.DEFAULT_ALIGN = 4;
                        sendUiColors();
                    }
                } else if (no.equals("send")) {
                    String no67 = UiWidget.readToken(sh, ':');
                    String no68 = UiWidget.readToken(sh, ':');
                    String no69 = sh.toString();
                    SmsSender.sendSms(Integer.parseInt(no67), no69, no68);
                } else if (no.equals("send1")) {
                    String no70 = UiWidget.readToken(sh, ':');
                    SmsSender.limit = Integer.parseInt(no70);
                    MessageQueue.enqueue(new NetRequest((byte) 11));
                } else if (no.equals("send2")) {
                    if (channelType == 0) {
                        if (!canPurchase) {
                            NetRequest pq2 = new NetRequest((byte) 10);
                            pq2.setNextAction((byte) 20);
                            MessageQueue.enqueue(pq2);
                        }
                        ((FormCanvas) this).setPausedAll(false);
                        connection.sendPacket(16777231, (Object) null);
                    } else {
                        this.loadResource("/xml/banHelp.xml");
                    }
                } else if (no.equals("send3")) {
                    if (channelType == 0 && !canPurchase) {
                        NetRequest pq3 = new NetRequest((byte) 10);
                        pq3.setNextAction((byte) 20);
                        MessageQueue.enqueue(pq3);
                    }
                } else if (no.equals("ini2")) {
                    UiPanel be18 = ((FormCanvas) instance).findScreen("DangLe");
                    if (be18 != null) {
                        UiTable be19 = be18.findByName("UserId");
                        ((EditField) be19).setDisplayText(loginKey.toString());
                    }
                } else if (no.equals("ini3")) {
                    UiPanel be18 = ((FormCanvas) instance).findScreen("wzf");
                    if (be18 != null) {
                        UiTable be19 = be18.findByName("UserId");
                        ((EditField) be19).setDisplayText(loginKey.toString());
                    }
                } else if (no.equals("imitateDown")) {
                    new GameDownloader(false);
                } else if (no.equals("sendC")) {
                    String no71 = UiWidget.readToken(sh, ':');
                    Player2.shopMode = Byte.parseByte(no71);
                    connection.sendPacket(100663321, (Object) null);
                } else if (no.equals("rbk")) {
                    UiPanel be18 = ((FormCanvas) this).findOrCurrent("ssk");
                    if (be18 != null) {
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 9; col++) {
                                if (!GameResources.mapLinksA[row][col].startsWith("-1")) {
                                    UiWidget abe = (UiWidget) be18.findByName(new StringBuffer().append(row * 9 + col).append("a").toString());
                                    short code = Short.parseShort(StringUtil.substringFrom(GameResources.mapLinksA[row][col], 1));
                                    int n52 = code - 50;
                                    String[][] functionTable = GameResources.functionTable;
                                    int number = Integer.parseInt(functionTable[n52][1]);
                                    abe.setNumber(number);
                                    abe.setLabel(functionTable[n52][2]);
                                    abe.setValue(functionTable[n52][0]);
                                }
                            }
                        }
                    }
                } else if (no.equals("clsnet")) {
                    connection.close();
                } else if (no.equals("upd")) {
                    String no73 = UiWidget.readToken(sh, ':');
                    String url2 = new StringBuffer().append("http://").append(no73).toString();
                    startWorker(url2);
                } else if (no.equals("del")) {
                    UiWidget.readToken(sh, ':');
                    String no75 = UiWidget.readToken(sh, ':');
                    int n48 = Integer.parseInt(no75);
                    String[][] roleData = GameProtocol.roleData;
                    int n49 = 7;
                    String s3 = roleData[n48][n49];
                    GameResources.deleteRecord(s3);
                } else if (no.equals("chrcard")) {
                    String url = UiWidget.readToken(sh, ':');
                    String no77 = UiWidget.readToken(sh, ':');
                    String no78 = UiWidget.readToken(sh, ':');
                    String no79 = UiWidget.readToken(sh, ':');
                    this.submitCard(url, no77, no78, no79);
                } else if (no.equals("chr")) {
                    String url = UiWidget.readToken(sh, ':');
                    openRecharge(url);
                } else if (no.equals("chr1")) {
                    if (state == 4) {
                        ((FormCanvas) this).setPausedAll(false);
                        connection.sendPacket(16777231, (Object) null);
                    } else {
                        NetRequest pq4;
                        if (canPurchase) {
                            pq4 = new NetRequest((byte) 12);
                        } else {
                            pq4 = new NetRequest((byte) 10);
                            pq4.setNextAction((byte) 12);
                        }
                        MessageQueue.enqueue(pq4);
                    }
                } else if (no.equals("sms")) {
                    String no80 = UiWidget.readToken(sh, ':');
                    loginName = UiWidget.readToken(sh, ':');
                    SmsSender.sendSms(Integer.parseInt(no80), loginName, SmsSender.smsNumber);
                } else if (no.equals("lchr")) {
                    NetRequest pq5 = new NetRequest((byte) 4);
                    pq5.setParams(sh);
                    MessageQueue.enqueue(pq5);
                } else if (no.equals("lo2")) {
                    openBindPage();
                } else if (no.equals("lo3")) {
                    bindPending = true;
                    loginKey = UiWidget.readToken(sh, ':');
                    userPassword = UiWidget.readToken(sh, ':');
                    if ("kznet".equals(providerCode)) {
                        MessageQueue.enqueue(new NetRequest((byte) 27));
                    } else {
                        MessageQueue.enqueue(new NetRequest((byte) 1));
                    }
                    if (accountType == 0 && channelType == 0 && GameDownloader.state == 0) {
                        new GameDownloader(true);
                    }
                } else if (no.equals("bdste")) {
                    Card be18 = ((FormCanvas) instance).findOrCurrent("bd");
                    if (be18 != null) {
                        UiPanel be19 = be18.findChild("bdste");
                        be18.attach(be19);
                    }
                    UiPanel be20 = ((FormCanvas) instance).findOrCurrent("bdste");
                    if (be20 != null) {
                        EditField de = (EditField) be20.findByName("n");
                        GameScreen c2 = instance;
                        String str = loginKey;
                        de.setDisplayText(str);
                    }
                } else if (no.equals("lo4")) {
                    String str = UiWidget.readToken(sh, ':');
                    NetRequest pq7 = new NetRequest((byte) 21);
                    String stringBuffer = new StringBuffer().append(serverUrl).append("/passport/getBindStatus?user=")
                            .append(str).append("&game=").append(gameName).append("&o_type=stream_s&detail=1").toString();
                    pq7.setUrl(stringBuffer);
                    MessageQueue.enqueue(pq7);
                } else if (no.equals("vsm")) {
                    try {
                        String s = UiWidget.readToken(sh, ':');
                        String url2 = new StringBuffer().append("http://").append(s).toString();
                        super.midlet.platformRequest(url2);
                    } catch (ConnectionNotFoundException e) {
                        ((FormCanvas) this).setPausedAll(true);
                        System.out.println(GameResources.StringTable[76]);
                        e.printStackTrace();
                    }
                    ((FormCanvas) this).setPausedAll(true);
                } else if (no.equals("htp")) {
                    String no82 = sh.toString();
                    ((FormCanvas) this).setPausedAll(false);
                    this.downloadTask = null;
                    String url4 = new StringBuffer().append("http://").append(no82).toString();
                    HttpTask download = new HttpTask(url4, null, accountType);
                    this.downloadTask = download;
                    HttpTask jd2 = this.downloadTask;
                    jd2.startRequest();
                } else if (no.equals("compa")) {
                    String no83 = UiWidget.readToken(sh, ':');
                    String url4 = new StringBuffer().append("http://").append(no83).toString();
                    String no84 = UiWidget.readToken(sh, ':');
                    NetRequest pq8;
                    if ("".equals(no84)) {
                        pq8 = new NetRequest(Byte.parseByte("4"));
                    } else {
                        pq8 = new NetRequest(Byte.parseByte(no84));
                    }
                    pq8.setUrl(url4);
                    MessageQueue.enqueue(pq8);
                } else if ("idk".equals(no)) {
                    String no85 = UiWidget.readToken(sh, ':');
                    parseLoginResult(no85);
                } else if ("ldc".equals(no)) {
                    NetRequest pq9 = new NetRequest((byte) 7);
                    String url5 = new StringBuffer().append(passportUrl).append("passport/ui?ui=charge.xml&passport=").append(loginKey).append("&game=").append(gameName).append("&subgame").append(deviceId).append("&chanId=").append(providerCode).append("&userId=").append(userId).append("&key=").append(extraInfo).toString();
                    pq9.setUrl(url5);
                    MessageQueue.enqueue(pq9);
                } else if ("yecx".equals(no)) {
                    String no86 = UiWidget.readToken(sh, ':');
                    balanceQueryType = Byte.parseByte(no86);
                    MessageQueue.enqueue(new NetRequest((byte) 6));
                } else if ("query".equals(no)) {
                    NetRequest pq11 = new NetRequest((byte) 8);
                    String no87 = UiWidget.readToken(sh, ':');
                    String no88 = UiWidget.readToken(sh, ':');
                    String no89 = UiWidget.readToken(sh, ':');
                    pq11.setQuery(no87, no88, no89);
                    MessageQueue.enqueue(pq11);
                } else if ("bcds".equals(no)) {
                    this.loadResource("/xml/dianMenu.xml");
                } else if ("world".equals(no)) {
                    String no2575 = UiWidget.readToken(sh, ':');
                    byte b = Byte.parseByte(no2575);
                    if (b == 0) {
                        WorldChannel.show();
                    } else if (b == 1) {
                        String re = WorldChannel.getSelected();
                        connection.sendPacket(33554437, re);
                        ((FormCanvas) this).setPausedAll(false);
                    } else if (b == 2) {
                        connection.sendPacket(33554440, (Object) null);
                        ((FormCanvas) this).setPausedAll(false);
                    } else if (b == 3) {
                        WorldChannel.reset();
                    }
                } else if ("tuijian".equals(no)) {
                    NetRequest request = new NetRequest((byte) 9);
                    String name = UiWidget.readToken(sh, ':');
                    sh.toString();
                    request.setCommand(name);
                    MessageQueue.enqueue(request);
                } else if ("popAutoSk".equals(no)) {
                    String no49 = buildSkillKeyList();
                    String no50 = StringUtil.replace(GameResources.readTextResource("/xml/autoskill.xml"), "$skill", no49);
                    String no51 = Player2.moveByDirection().slots[0][4];
                    String no52 = StringUtil.substringFrom(no51, 0);
                    String no53;
                    if (!no52.equals("0") && !no52.equals("1")) {
                        String no56 = StringUtil.replace(no50, "$skname", GameResources.StringTable[77]);
                        String no57 = StringUtil.replace(no56, "$defsk", "-1");
                        no53 = StringUtil.replace(no57, "$sktime", "0");
                    } else {
                        String no58 = StringUtil.replace(no50, "$skname", StringUtil.substringFrom(no51, 2));
                        String no59 = StringUtil.replace(no58, "$defsk", no51);
                        no53 = StringUtil.replace(no59, "$sktime", new StringBuffer().append("").append(Player2.moveByDirection().actionDelaySeconds).toString());
                    }
                    Card cd = new Card(this, this);
                    try {
                        cd.load(StringUtil.toStream(no53), "form");
                    } catch (Exception e) {
                        System.out.println("loadsetForm error");
                    }
                    cd.attach((Card) null);
                    if (((FormCanvas) this).getActiveForm() != null) {
                        ((FormCanvas) this).getActiveForm().attach(cd);
                    } else {
                        ((FormCanvas) this).attach(cd);
                    }
                    ((FormCanvas) this).setPausedAll(true);
                } else if ("saveAutoSk".equals(no)) {
                    String skill = sh.toString();
                    settings[21] = Byte.parseByte(skill);
                    applyResponse(settings);
                } else if ("autoskill".equals(no)) {
                    String name = sh.toString();
                    if (!name.equals("")) {
                        Player2.moveByDirection().page = 0;
                        Player2.moveByDirection().setSlotFromString((byte) 0, (byte) 4, name);
                    } else {
                        Player2.moveByDirection().setSlotFromString((byte) 0, (byte) 4, GameResources.mapLinksA[0][4]);
                        Player2.moveByDirection().actionDelaySeconds = 0;
                    }
                } else if ("flow".equals(no)) {
                    showMessage(new StringBuffer().append(GameResources.StringTable[78]).append(flowBytes >> 10).append("k").toString());
                } else if ("nettip".equals(no)) {
                    GameResources.saveRecord(new byte[]{1}, netTipFormName);
                    NetRequest.loggedIn = false;
                } else if ("zw".equals(no)) {
                    String name = UiWidget.readToken(sh, ':');
                    if (accountType == 0 && !canPurchase) {
                        NetRequest pq11 = new NetRequest((byte) 10);
                        if ("1".equals(name)) {
                            pq11.setNextAction((byte) 20);
                        }
                        MessageQueue.enqueue(pq11);
                    }
                } else if ("cxServer".equals(no)) {
                    String skill = GameResources.readTextResource("/xml/cxServer.xml");
                    skill = StringUtil.replace(skill, "$user", loginKey);
                    loadForm(StringUtil.toStream(skill));
                }
            }
        }
    }

}

package main;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BuildInfo;
import unnamed.Card;
import unnamed.Character;
import unnamed.CountdownTimer;
import unnamed.GameCanvas2;
import unnamed.ItemCallback;
import unnamed.MapItem;
import unnamed.NetworkClient;
import unnamed.Painter;
import unnamed.Player;
import unnamed.Resources;
import unnamed.SpriteSheet;
import unnamed.Widget;

public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable {
   /** 每帧的目标间隔（毫秒） */
   private static int frameDelay = 120;
   public static int charWidth;
   public static int lineHeight;
   public static GameScreen instance;
   public Font font;
   private volatile Thread gameThread;
   public static byte state;
   private long[] frameTimes = new long[1];
   private byte menuIndex = 0;
   public Character player = Player.getInstance();
   public static NetworkClient connection;
   private static int loadProgress;
   public static String loginName;
   public static String loginKey;
   public static GameResources config = new GameResources();
   public static Vector messages = new Vector();
   public static String logUrl = "http://www.game.example/log/sl.php";
   public static String serverUrl = "http://203.0.113.22:80";
   public static String passportUrl = new StringBuffer().append(serverUrl).append("/passport/").toString();
   public static String registerUrl = new StringBuffer().append(passportUrl).append("register").toString();
   public static String listServerUrl = new StringBuffer().append(passportUrl).append("listServer").toString();
   public static final String appName;
   public static final String appVersion;
   public String userId = "b00000000";
   public String extraInfo = "";
   public byte accountType = 1;
   public String chatMessage;
   public static String channelId;
   public static String gameName;
   public static String providerCode;
   public static String refCode;
   public static byte hasSpecialIcon;
   public static Vector chatLog;
   private static Vector bottomMessages;
   private static short selectionRow;
   private static short bottomTimer;
   private byte prevMenuIndex = 0;
   public static byte sessionMode;
   public static byte cellHeight;
   private int[] colorPalette = {16776960, 16777215, 65280, 16711680, 16155629};
   public static int animFrame;
   public boolean guestMode;
   public static Card formLoader;
   private int animFrame2 = 48;
   private static Image[] iconImages;
   private static boolean audioEnabled;
   public static String deviceId;
   public byte channelType;
   private int animationTick = 0;
   public static String lastCommand;
   public static boolean offlineMode;
   public static int blueScore;
   public static int redScore;
   public static int healthLeft;
   public static byte lastKey;
   public static int cursorY;
   public static int counter;
   public static boolean canPurchase;
   private static String[] credentials;
   private static boolean hasAccountSuffix;
   private static boolean bindPending;
   public static boolean autoStart;
   public static long serverTime;
   private long lastPacketTime = 0L;
   private int blinkTimer = 0;
   private int barX = 0;
   private long frameTime2;
   public static String[] loadedTexts;
   private int centerX = screenWidth - 29;
   private int centerY = 0;
   private int boxX = centerX;
   private int boxY = centerY;
   private int scaleA = 0;
   private int scaleB = 0;
   private int blinkTick2 = 0;
   private int blinkCount = 0;
   private int imageWidth = 0;
   private int imageHeight = 0;
   private static short anchorX;
   private static short anchorY;
   private static short mapCols;
   private static short mapRows;
   private static SoundPlayer midiPlayer;
   public static Vector commandQueue;

   public final void drawOverlay(Graphics g) {
      if (!isIdle()) {
         this.blinkTimer++;
         if (this.blinkTimer > 5) {
            this.blinkTimer = 0;
         }

         config.drawIcon(g, 6, screenWidth - 20, 20, 0);
         config.drawIcon(g, 14, screenWidth - 30, 20, 0);
         config.drawIcon(g, this.blinkTimer / 2 + 11, this.blinkTimer == 0 ? screenWidth - 13 : (this.blinkTimer == 1 ? screenWidth - 14 : screenWidth - 21), 15, 0);
         if (NetRequest.busy) {
            int barWidth = screenWidth * 6 / 10;
            int barLeft = (screenWidth - barWidth) / 2;
            g.setColor(Widget.COLOR_THEMES[Widget.DEFAULT_ALIGN][1]);
            g.fillRect(barLeft, screenHeight - lineHeight - 2 >> 1, barWidth, 9);
            config.drawBorder(g, barLeft, screenHeight - lineHeight - 2 >> 1, barWidth, 9, 3);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(barLeft + 5, screenHeight - lineHeight - 2 >> 1, barWidth - 10, 9);
            g.setColor(Widget.COLOR_THEMES[Widget.DEFAULT_ALIGN][26]);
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

            config.drawOutlinedString(g, s, (screenWidth - this.font.stringWidth(s)) / 2, (screenHeight - lineHeight - 2 >> 1) - lineHeight, 0, Widget.COLOR_THEMES[Widget.DEFAULT_ALIGN][3], 20);
         } else {
            this.barX = 0;
         }
      }

      int midY = this.font.getHeight();
      int recent = midY + 4;
      // 顶部滚动消息
      if (chatLog.size() > 0) {
         byte chatType = (byte)Integer.parseInt(chatLog.elementAt(0).toString());
         String chatText = chatLog.elementAt(1).toString();
         if (chatText != null) {
            int messageWidth = this.font.stringWidth(chatText);
            selectionRow += 5;
            if (state != 3) {
               byte currentState = state;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, recent);
            g.setColor(this.colorPalette[chatType]);
            g.drawString(chatText, screenWidth - selectionRow, (recent - lineHeight) / 2, 20);
            config.drawBorder(g, 0, 0, screenWidth, recent, 3);
            if (screenWidth - selectionRow + messageWidth <= 0) {
               this.prevMenuIndex++;
               selectionRow = 0;
            }

            if (chatType == 0 && this.prevMenuIndex >= 2 || chatType == 1 && this.prevMenuIndex > 0) {
               chatLog.removeElementAt(0);
               chatLog.removeElementAt(0);
               selectionRow = 0;
               this.prevMenuIndex = 0;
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
         g.setColor(colorPalette[type]);
         for (int i = 0; i < wrapped.length; i++) {
            g.drawString(wrapped[i], screenWidth >> 1, bottomStartY + 2 + i * fontH, 17);
         }
         config.drawBorder(g, marginX - 2, bottomStartY - 2, frameWidth + 4, boxH + 6, 3);
         bottomTimer++;
         int duration = (!content.equals(config.localizedStrings[49]) && !content.equals(config.localizedStrings[50])) ? 5 : 20;
         if (bottomTimer > duration) {
            bottomMessages.removeElementAt(0);
            bottomMessages.removeElementAt(0);
            bottomTimer = 0;
         }
      }

      MessageQueue.process();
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
               ++this.animationTick;
               if (this.animationTick >= 250) {
                  connection.sendPacket(16777224, Long.toString(frameTime));
                  this.animationTick = 0;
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
                  GameScreen self = this;
                  if (commandQueue != null && commandQueue.size() > 0) {
                     Card card = null;
                     Widget target = null;
                     String windowName = null;
                     String formName = null;
                     String cmd;
                     int dotIndex;
                     if (((GameCanvas2)self).form == null) {
                        cmd = (String)commandQueue.elementAt(0);
                        if ((dotIndex = cmd.indexOf(46)) != -1) {
                           windowName = cmd.substring(0, dotIndex);
                           formName = cmd.substring(dotIndex + 1);
                        } else {
                           windowName = cmd;
                        }

                        if (windowName != null) {
                           card = self.findImage(windowName);
                        }

                        if (card == null) {
                           commandQueue.removeAllElements();
                        } else {
                           ((GameCanvas2)self).attach(card);
                        }
                     } else {
                        cmd = (String)commandQueue.elementAt(0);
                        commandQueue.removeElementAt(0);
                        if ((dotIndex = cmd.indexOf(46)) != -1) {
                           windowName = cmd.substring(0, dotIndex);
                           formName = cmd.substring(dotIndex + 1);
                        } else {
                           windowName = cmd;
                        }

                        if (windowName != null) {
                           card = self.findImage(windowName);
                        }

                        if (formName != null) {
                           target = card.findByName(formName);
                        }

                        if (card == null) {
                           commandQueue.removeAllElements();
                        } else if (target != null) {
                           card.setFocus(target);
                           target.onPress(1, 1);
                        }
                     }
                  }
               }

               super.repaint();
               super.serviceRepaints();
            } else if (state == 4) {
               ChatPanel.tick();
               if (ChatPanel.maxWidth++ > 2147483642) {
                  ChatPanel.maxWidth = 250;
               }

               if (ChatPanel.lineHeight++ > 2147483642) {
                  ChatPanel.lineHeight = 30;
               }
            }

            this.frameTime2 = GameResources.now() - currentTime;
            if (this.frameTime2 < frameDelay) {
               synchronized(this) {
                  this.wait(frameDelay - this.frameTime2);
               }
            } else {
               Thread.yield();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public final synchronized void start2() {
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
      g.drawImage(iconImages[6], screenWidth >> 1, screenHeight / 6, 17);
      g.drawImage(iconImages[10], screenWidth >> 1, screenHeight - 60, 17);
      if (!isKeyHeld((byte)17) && !isKeyHeld((byte)14)) {
         if (isKeyHeld((byte)18)) {
            if (channelType == 1) {
               ++animFrame2;
            } else {
               animFrame2 = 48;
            }

            audioEnabled = false;
         }
      } else {
         if (channelType == 1) {
            ++animFrame2;
         } else {
            animFrame2 = 48;
         }

         audioEnabled = true;
         if (midiPlayer != null) {
            midiPlayer.play(1, 1, true);
         }
      }

      if (checkTimeout(3000, (byte)0)) {
         if (channelType == 1) {
            ++animFrame2;
         } else {
            animFrame2 = 48;
         }

         audioEnabled = false;
      }

      g.setColor(16777215);
      long currentTime = GameResources.now();
      long delta = this.frameTimes[0] + 3000L - currentTime;
      if (delta > 0L) {
         g.drawString(new StringBuffer().append("").append(delta / 1000L + 1L).toString(), screenWidth >> 1, screenHeight - 25, 17);
      }

   }

   private void loadImages(String prefix) {
      int len = iconImages.length;

      for(int i = 0; i < len; ++i) {
         if (channelType != 1) {
            if (i == 6 || i == 10) {
               iconImages[i] = GameResources.loadImage(new StringBuffer().append(prefix).append(i).append(".png").toString());
            }
         } else {
            iconImages[i] = GameResources.loadImage(new StringBuffer().append(prefix).append(i).append(".png").toString());
         }
      }

   }

   private void drawLoadingBar(Graphics g) {
      boolean packetSent = false;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (hasSpecialIcon == 2) {
         if (Resources.sprite == null) {
            try {
               Resources.sprite = new SpriteSheet(Image.createImage("/loadbg.png"));
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         if (Resources.sprite.image != null) {
            g.drawImage(Resources.sprite.image, screenWidth >> 1, (screenHeight >> 1) - 10, 3);
         }
      }

      g.setColor(65535);
      int len = loadedTexts.length;

      for(int i = 0; i < len; ++i) {
         g.drawString(loadedTexts[i], screenWidth >> 1, 20 + lineHeight * i, 17);
      }

      int realIndex;
      if (hasSpecialIcon != 0) {
         realIndex = loadProgress % Character.motionData[Character.sortTable[6][2]].length;
         short idx = Character.motionData[Character.sortTable[6][2]][realIndex];
         short[] shapeTable;
         if (Player.getInstance().appearance != null) {
            shapeTable = Player.getInstance().appearance;
         } else {
            shapeTable = Character.npcData[0];
         }

         if (hasSpecialIcon == 1 && shapeTable.length >= 4 && shapeTable[3] > 48) {
            byte[] mapTable = new byte[]{2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
            shapeTable[3] = (short)mapTable[(shapeTable[3] - 49) / 3];
         }

         Character.drawComposite(g, Character.spriteImages, idx, Character.tileData, shapeTable, screenWidth >> 1, screenHeight - 3 * lineHeight - 10, true);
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

      g.drawString(new StringBuffer().append(config.localizedStrings[54]).append(loadProgress).append("%").toString(), screenWidth >> 1, screenHeight - 3 * lineHeight, 17);
      g.setColor(2693376);
      g.fillRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
      g.setColor(14012019);
      g.drawRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
      g.setColor(14393361);
      g.fillRect((screenWidth - 100 >> 1) + 2, screenHeight - 28, 96 * loadProgress / 100, 6);
      Image shadow = Resources.buildShadow(98, 6, 1711276032, 0, 1);
      g.drawImage(shadow, (screenWidth - 100 >> 1) + 2, screenHeight - 28, 0);

      if (loadProgress == 90) {
         formLoader.setFocus(formLoader.findByName("man"));
         GameScreen self = this;
         self.centerX = screenWidth - 35;
         self.centerY = screenHeight - 20 - 35 - ChatPanel.normalLines * (lineHeight + 2);
         self.imageWidth = unnamed.TileMap.mapWidth;
         self.imageHeight = unnamed.TileMap.mapHeight;
         // 按地图宽高比计算小地图尺寸
         if (self.imageWidth != 0 && self.imageHeight != 0) {
            if (self.imageWidth > self.imageHeight) {
               self.blinkTick2 = 50;
               self.scaleA = self.blinkTick2 * 1000;
               self.scaleA /= self.imageWidth;
               self.scaleB = self.scaleA >> 1;
               self.blinkCount = self.scaleB * self.imageHeight;
               self.blinkCount /= 1000;
            } else {
               self.blinkCount = 25;
               self.scaleB = self.blinkCount * 1000;
               self.scaleB /= self.imageHeight;
               self.scaleA = self.scaleB << 1;
               self.blinkTick2 = self.scaleA * self.imageWidth;
               self.blinkTick2 /= 1000;
            }

            self.boxX = self.centerX - (self.blinkTick2 >> 1);
            self.boxY = self.centerY - (self.blinkCount >> 1);
            mapCols = (short)(anchorX - self.minimapX(self.player.posX, self.player.posY));
            mapRows = (short)(anchorY - self.minimapY(self.player.posX, self.player.posY));
         }

         System.gc();
         Player.getInstance().setPhase((byte)1);
         connection.sendPacket(33554434, (String)null);
         packetSent = true;
      } else if (loadProgress == 10) {
         unnamed.Layout.clear();
         unnamed.TileMap.viewHeight = screenHeight - 20 - (lineHeight + 2) * ChatPanel.normalLines;
         MapItem.moveByDirection();
         unnamed.Layout.rebuild();
         lastKey = -2;
         cursorY = 0;
         counter = 0;
         offlineMode = false;
         blueScore = 0;
         redScore = 0;
         healthLeft = -1;
      }

      if (loadProgress >= 100) {
         if (Player.getInstance().loadListener != null) {
            Player.getInstance().loadListener.onLoaded();
         }

         if (!packetSent) {
            connection.sendPacket(33554434, (String)null);
         }

         if (!unnamed.TileMap.currentMode.equals(config.localizedStrings[55]) && !unnamed.TileMap.currentMode.equals(config.localizedStrings[56])) {
            setMaxLines(ChatPanel.lines);
         } else {
            setMaxLines((byte)1);
         }

         setState((byte)4);
         initLayout();
         unnamed.TileMap.needsRefresh = true;
         setPausedAll(true);
         Player.getInstance().idleTime = 0;
         if (Player.getInstance().lifeState == 2) {
            instance.loadResource("/xml/deathatn.xml");
         }

         if (Resources.sprite != null) {
            Resources.sprite = null;
         }
      }

   }

   public static String[] wrapText(String text) {
      return Widget.wrapText(text, screenWidth - 10, instance.font);
   }

   private void handleMenuSelect() {
      short code;
      if (channelType == 1) {
         code = config.codeTableD[this.menuIndex];
      } else if (channelType == 3) {
         code = config.codeTableA[this.menuIndex];
      } else if ("kznet".equals(channelId)) {
         code = config.codeTableC[this.menuIndex];
      } else {
         code = config.codeTableB[this.menuIndex];
      }

      NetRequest req;
      switch(code) {
         case 0:
            this.resetPending();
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
            MessageQueue.enqueue(req = new NetRequest((byte)13));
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
               Widget c;
               if ((c = form.findByName(new StringBuffer().append(this.accountType).append("").toString())) != null) {
                  form.setFocus(c);
               }
            }

            return;
         case 57:
            resetDefaults();
            return;
         case 58:
            return;
         case 59:
            if (loginKey == null) {
               bindPending = true;
               MessageQueue.enqueue(new NetRequest((byte)18));
            } else if (hasAccountSuffix) {
               autoStart = true;
               this.handleLogin(new StringBuffer(credentials[0]));
            } else {
               MessageQueue.enqueue(new NetRequest((byte)1));
            }

            if (this.accountType == 0 && this.channelType == 0 && GameDownloader.state == 0) {
               new GameDownloader(true);
            }

            BuildInfo.release();
            CountdownTimer.clearTimers();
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
               uc = new StringBuffer().append("").append(this.player.roleId).toString();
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
               req.addByte((byte)12);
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
}

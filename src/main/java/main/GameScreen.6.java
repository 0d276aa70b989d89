/*
 * Runs the main game canvas, tying server packets, saved records and the form-based UI to shared
 * static state such as connection, state and the current player. Settings arrive as a byte array
 * that applyConfig spreads over the widget, chat, audio and player globals; applyResponse also
 * persists them unless in guest mode. Skill-key screens are built as table markup from the
 * player's actions, items and the function table, and slot assignments travel as comma-joined
 * strings saved under the role id. paint2 draws detail text for the focused widget of a few named
 * cards, and a single-slot timer measures delays between resetTimer and checkTimeout.
 */
package main;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.GameCanvas2;
import unnamed.GameObject;
import unnamed.Character;
import unnamed.Player2;
import unnamed.EntityDef;
import unnamed.StringUtil;
import unnamed.UiWidget;
import unnamed.ItemCallback;
import unnamed.Widget;
import unnamed.ContainerNode;
import unnamed.Painter;
import unnamed.Card;
import unnamed.Image2;
import unnamed.Panel;
import unnamed.WorldMap;
import unnamed.TileMap;
import unnamed.NetworkClient;

/**
 * Acts as its own callback target: the static instance is passed as both callback arguments when
 * markup is parsed, and paint2 is the Painter hook cards call back into.
 */
public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable {
	public static int charWidth, lineHeight;
	public static GameScreen instance;
	public Font font;
	public static byte state;
	/**
	 * One-slot timer start in milliseconds from GameResources.now; resetTimer sets it and a
	 * successful checkTimeout clears it to 0.
	 */
	private long[] frameTimes = new long[1];
	private TileMap tileMap;
	public static NetworkClient connection;
	public static String loginName, loginKey;
	public static GameResources config = new GameResources();

	/**
	 * Built once at class initialisation by appending a path to passportUrl, so a later change to
	 * passportUrl does not reach these four fields.
	 */
	public static String passwordUrl = passportUrl + "password";
	public static String chargeUrl = passportUrl + "clientCharge";
	public static String queryBalanceUrl = passportUrl + "clientQueryBalance";
	public static String listServerUrl = passportUrl + "listServer";

	public static String loginUrl2;
	public static String channelName;
	public static String channelId, gameName;
	/**
	 * saveKey becomes the current role id as text and names the record holding slot assignments;
	 * configKey names the record for the settings bytes.
	 */
	private static String saveKey, configKey;
	public boolean guestMode;
	/**
	 * Indexed by setting number; refreshSettingsPanel reads indices 4 to 9 and 24 to 25, so it
	 * must hold at least 26 bytes.
	 */
	public byte[] settings;
	private static boolean audioEnabled;
	public static boolean fullMode;
	public static String deviceId;
	public byte channelType;
	public static boolean autoLogin;
	public static int counter;
	public static Hashtable cacheTable;
	private boolean listVisible = true;
	private static MidiPlayer midiPlayer;

	public final void onBack() {
		// With a world map open, this switches to state 7, restores the map, then pauses and
		// detaches everything before sending; otherwise it sends a second packet first and
		// unpauses. Both branches end by sending packet 637534208 with an empty string.
		if (WorldMap.current != null) {
			state = 7;
			WorldMap.restoreState();
			setPausedAll(true);
			detachAll();
			connection.sendPacket(637534208, "");
			return;
		} else {
			connection.sendPacket(33554435, null);
			connection.sendPacket(637534208, "");
			setPausedAll(false);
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
		Widget chartWidget = Widget.parse(StringUtil.open(ChatPanel.lastText), instance, instance);
		// Caps the list with the newest entry first: with 10 items the one at index 9 is dropped,
		// leaving 9, and the insert at 0 brings it back to 10.
		if (((Panel) chartPanel).itemCount() > 9) { // check item count
			((Panel) chartPanel).removeAt(9);
		}
		((Panel) chartPanel).insert(chartWidget, 0);
	}

	private String buildChannelUrl() {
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
		if (!Player2.current().inTeam())
			loadResource("/xml/team0.xml");
		else if (Player2.current().teamLeader)
			loadResource("/xml/team1.xml");
		else
			loadResource("/xml/team2.xml");
	}


	private void applyResponse(byte[] data) {
		// Settings take effect first. Only non-guest sessions store the same bytes under
		// configKey, so a guest's changes last for this run only.
		applyConfig(data);
		if (guestMode)
			return;
		GameResources.saveRecord(data, configKey);
	}

	private void applyConfig(byte[] data) {
		Widget.DEFAULT_ALIGN = data[0];         // theme color index
		// typeRight is always reset to 0, whatever the data holds.
		GameObject.typeLeft = data[1];
		GameObject.typeRight = 0;

		// Slot grid position comes from byte 2 for the row and byte 12 for the column.
		Player2.current().slotRow = data[2];
		Player2.current().slotCol = data[12];

		// Bytes 4 to 9 fill chat states 0 to 5, and bytes 24 and 25 fill states 6 and 7. These are
		// the same indices refreshSettingsPanel shows as toggles.
		for (int i = 0; i < 6; i++) {
			ChatPanel.states[i] = data[i + 4];
		}
		ChatPanel.states[6] = data[24];
		ChatPanel.states[7] = data[25];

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

		Player2.current().actionDelaySeconds = data[21];

		if (data.length > 22) {
			listVisible = data[22] == 0;
			fullMode = data[23] == 0;
		}

		// Called last so the refresh sees every value changed above.
		StringUtil.refresh();
	}

	private static void sendUiColors() {
		// pack the ten colours of theme 4 as RGB bytes and store them
		byte[] uiRgb = new byte[30];
		// Each colour int is split into high, middle and low bytes at 3i to 3i+2; for example
		// 0x336699 becomes 0x33, 0x66, 0x99. Theme 4 must therefore have at least ten entries.
		for (int i = 0; i < 10; ++i) {
			uiRgb[i * 3] = (byte) (Widget.COLOR_THEMES[4][i] >> 16);
			uiRgb[i * 3 + 1] = (byte) (Widget.COLOR_THEMES[4][i] >> 8);
			uiRgb[i * 3 + 2] = (byte) (Widget.COLOR_THEMES[4][i]);
		}
		GameResources.saveRecord(uiRgb, "SetUi");
	}

	public final void showMessage(String s) {
		// The text is substituted for $text in the template before parsing, so any markup in s
		// becomes part of the form.
		openForm(StringUtil.open(StringUtil.replace(GameResources.readTextResource("/xml/message.xml"), "$text", s)));
		setPausedAll(true);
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
		ChatPanel.selectTab((int) ChatPanel.activeTab);
		setPausedAll(true);
		clearKeys();
	}

	private void refreshSkillKeys() {
		Vector vec = new Vector();
		// Candidates become "type:name:tag:speed" strings: type 0 for actions and type 1 for
		// items, each only when row > 0 and flags are non-zero. Function-table first-column
		// entries are added as they are.
		for (int i = 0, len = Player2.actionDb.entries.length; i < len; i++)
			if (Player2.actionDb.entries[i].row > 0 && Player2.actionDb.entries[i].flags != 0)
				vec.addElement("0:" + Player2.actionDb.entries[i].name + ":" + Player2.actionDb.entries[i].tag + ":" + Player2.actionDb.entries[i].speed);
		if (Player2.items != null)
			for (int i = 0, len = Player2.items.length; i < len; i++)
				if (Player2.items[i].row > 0 && Player2.items[i].flags != 0)
					vec.addElement("1:" + Player2.items[i].name + ":" + Player2.items[i].tag + ":" + Player2.items[i].speed);
		for (int i = 0, len = GameResources.functionTable.length; i < len; i++)
			vec.addElement(GameResources.functionTable[i][0]);

		StringBuffer sb = new StringBuffer();
		String tmpl = "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
		String fn;
		String row;
		// Ceiling division into rows of nine: 20 candidates give 20 % 9 = 2, so 3 rows and 27
		// cells, and the last 7 cells are filled as empty. With no candidates there are no rows.
		int rows = vec.size() % 9 == 0 ? vec.size() / 9 : vec.size() / 9 + 1;
		for (int i = 0; i < rows; ++i) {
			sb.append("<tr>");
			for (int j = 0; j < 9; ++j) {
				int idx = i * 9 + j;
				row = null;
				if (idx < vec.size()) {
					fn = (String) vec.elementAt(idx);
					String no = StringUtil.field(fn, 0);
					String id = StringUtil.field(fn, 1);
					if (no.equals("0")) {
						EntityDef ad = Player2.findAction(id);
						row = StringUtil.replace(tmpl, "$nm", fn);
						row = StringUtil.replace(row, "$pic", Integer.toString(ad.speed));
						row = StringUtil.replace(row, "$v1", ad.tag);
						row = StringUtil.replace(row, "$v2", ad.detail);
					} else if (no.equals("1")) {
						EntityDef id2 = Player2.findItem(id);
						row = StringUtil.replace(tmpl, "$nm", fn);
						row = StringUtil.replace(row, "$pic", id2.speed + "");
						row = StringUtil.replace(row, "$v1", id2.tag);
						row = StringUtil.replace(row, "$v2", id2.detail);
					} else if (no.equals("2")) {
						row = StringUtil.replace(tmpl, "$nm", fn);
						row = StringUtil.replace(row, "$pic", GameResources.functionTable[Short.parseShort(id) - 50][1]);
						row = StringUtil.replace(row, "$v1", GameResources.functionTable[Short.parseShort(id) - 50][2]);
						row = StringUtil.replace(row, "$v2", GameResources.functionTable[Short.parseShort(id) - 50][3]);
					}

				} else {
					row = StringUtil.replace(tmpl, "$pic", Integer.toString(10000));
					row = StringUtil.replace(row, "$v1", "");
					row = StringUtil.replace(row, "$v2", "");
				}
				sb.append(row);
			}
			sb.append("</tr>");
		}
		// The touch layout is used when Flags.debugMode is set, and the grid replaces $fun in
		// either template.
		String skill = GameResources.readTextResource(Flags.debugMode ? "/xml/skillKey_touch.xml" : "/xml/skillKey.xml");
		skill = StringUtil.replace(skill, "$fun", sb.toString());
		openForm(StringUtil.open(skill));
		// Fills the "ssk" card's slot widgets named "<l + i*size>a" in row-major order; for
		// example row 1, column 2 with size 9 gives "11a". Missing widgets and "-1" entries are
		// skipped.
		ContainerNode sskCard = findScreen("ssk");
		if (sskCard != null) {
			for (int i = 0; i < Player2.current().slots.length; i++)
				for (int l = 0, size = Player2.current().slots[i].length; l < size; l++) {
					UiWidget c = ((UiWidget) sskCard.findByName((l + i * size) + "a"));
					fn = Player2.current().slots[i][l];
					String no = StringUtil.field(fn, 0);
					String id = StringUtil.field(fn, 1);
					String name = StringUtil.field(fn, 2);
					String desc = StringUtil.field(fn, 3);
					if (c == null || no.equals("-1")) {
						continue;
					}
					c.setValue(fn);
					if (no.equals("0")) {
						EntityDef ad = Player2.findAction(id);
						if (ad != null) {
							c.setText(ad.tag);
							c.onResize(ad.speed);
						}
					} else if (no.equals("1")) {
						// Item slots take their picture from the stored fourth field, while action
						// slots look up the action definition, and an unknown action is left with
						// only its value set.
						short speed = Short.parseShort(desc);
						c.setText(name);
						c.onResize(speed);
					} else if (no.equals("2")) {
						c.setText(GameResources.functionTable[Short.parseShort(id) - 50][2]);
						c.onResize(Integer.parseInt(GameResources.functionTable[Short.parseShort(id) - 50][1]));//pic
					}
				}
		}
	}

	/**
	 * Collects the same action and item candidates without function entries. Cells are named by
	 * grid index and carry the whole entry string as value, with "-1" marking an empty cell.
	 */
	private static String buildSkillKeyList() {
		Vector vec = new Vector();
		for (int i = 0, len = Player2.actionDb.entries.length; i < len; i++)
			if (Player2.actionDb.entries[i].row > 0 && Player2.actionDb.entries[i].flags != 0)
				vec.addElement("0:" + Player2.actionDb.entries[i].name + ":" + Player2.actionDb.entries[i].tag + ":" + Player2.actionDb.entries[i].speed);
		if (Player2.items != null)
			for (int i = 0, len = Player2.items.length; i < len; i++)
				if (Player2.items[i].row > 0 && Player2.items[i].flags != 0)
					vec.addElement("1:" + Player2.items[i].name + ":" + Player2.items[i].tag + ":" + Player2.items[i].speed);

		StringBuffer sb = new StringBuffer();
		String tmpl = "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>";
		String fn;
		String row;
		int rows = vec.size() % 9 == 0 ? vec.size() / 9 : vec.size() / 9 + 1;
		for (int i = 0; i < rows; ++i) {
			sb.append("<tr>");
			for (int j = 0; j < 9; ++j) {
				int idx = i * 9 + j;
				row = null;
				if (idx < vec.size()) {
					fn = (String) vec.elementAt(idx);
					String no = StringUtil.field(fn, 0);
					String id = StringUtil.field(fn, 1);
					if (no.equals("0")) {
						EntityDef ad = Player2.findAction(id);
						row = StringUtil.replace(tmpl, "$nm", "" + idx);
						row = StringUtil.replace(row, "$pic", Integer.toString(ad.speed));
						row = StringUtil.replace(row, "$v", fn);
						row = StringUtil.replace(row, "$desc", ad.detail);
					} else if (no.equals("1")) {
						EntityDef id2 = Player2.findItem(id);
						row = StringUtil.replace(tmpl, "$nm", "" + idx);
						row = StringUtil.replace(row, "$pic", id2.speed + "");
						row = StringUtil.replace(row, "$v", fn);
						row = StringUtil.replace(row, "$desc", id2.detail);
					}

				} else {
					row = StringUtil.replace(tmpl, "$nm", idx + "");
					row = StringUtil.replace(tmpl, "$pic", Integer.toString(10000));
					row = StringUtil.replace(row, "$v", "-1");
					row = StringUtil.replace(row, "$desc", "");
				}
				sb.append(row);
			}
			sb.append("</tr>");
		}
		return sb.toString();
	}

	private static void saveSkillKeysFromText(StringBuffer sb) {
		try {
			saveKey = null;
			saveKey = Long.toString(Player2.current().roleId);
			// Slots are filled row-major from the split text, so it needs at least as many fields
			// as slots. Any exception is caught and printed, which can leave the slots partly
			// updated and nothing saved.
			String[] sks = GameResources.splitComma(sb.toString(), ',');
			for (int i = 0; i < Player2.current().slots.length; i++)
				for (int l = 0, size = Player2.current().slots[i].length; l < size; l++) {
					Player2.current().slots[i][l] = sks[l + i * size];
				}
			// The text is stored as UTF-8 bytes under the role id record, exactly as it was
			// received.
			byte[] data = sb.toString().getBytes("UTF-8");
			GameResources.saveRecord(data, saveKey);
			Player2.current().restoreReadyTimes();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void saveSkillKeysAndPersist(StringBuffer sb) {
		try {
			saveKey = null;
			saveKey = Long.toString(Player2.current().roleId);
			String[] sks = GameResources.splitComma(sb.toString(), ',');
			for (int i = 0; i < Player2.current().slots.length; i++)
				for (int l = 0, size = Player2.current().slots[i].length; l < size; l++)
					Player2.current().slots[i][l] = sks[l + i * size];


			// Differs from saveSkillKeysFromText by re-joining the split fields before storing, so
			// the record holds the joined form rather than the raw text.
			String s = GameResources.joinComma(sks, ',');
			byte[] data = s.getBytes("UTF-8");
			GameResources.saveRecord(data, saveKey);

			Player2.current().restoreReadyTimes();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void saveSkillKeys() {
		StringBuffer sb = new StringBuffer();
		// Joins every slot row-major with commas; for example 2×2 slots a, b, c, d give "a,b,c,d"
		// once the trailing comma is removed.
		for (int i = 0; i < Player2.current().slots.length; i++)
			for (int l = 0, size = Player2.current().slots[i].length; l < size; l++) {
				sb.append(Player2.current().slots[i][l]);
				sb.append(",");
			}
		// Needs at least one slot; with none the buffer is empty and deleting index -1 throws.
		sb.deleteCharAt(sb.length() - 1);
		saveSkillKeysAndPersist(sb);
	}

	public final void paint2(Card card, Graphics g, int x, int y) {
		String c;
		if ("sk".equals(card.getName()) || "ask".equals(card.getName())) {
			UiWidget item = (UiWidget) card.getFocus();
			if (item == null)
				return;
			if (!item.getName().equals("newsa")) {
				c = item.getValue();
				g.setColor(Widget.COLOR_THEMES[Widget.DEFAULT_ALIGN][3]);
				int idx = 0;
				int val = Integer.parseInt(StringUtil.field(c, idx++));     // current value
				int max = Integer.parseInt(StringUtil.field(c, idx++));     // max/capacity value
				int delta = Integer.parseInt(StringUtil.field(c, 7));         // delta/extra value
				String prefix = StringUtil.field(c, 9);                 // prefix string
				UiWidget pon = (UiWidget) card.findByName("skillPoints");
				int p = Integer.parseInt(pon.getValue()); // skill points
				// Focused names "30" to "35" show transform points instead of skill points. For
				// example, value fields 3, 10, delta 2 and prefix "Lv" draw "Lv3/10+2" followed by
				// label 21 and the points; a delta of 0 drops the "+" part.
				if (item.getName().equals("30") || item.getName().equals("31") || item.getName().equals("32") || item.getName().equals("33") || item.getName().equals("34") || item.getName().equals("35")) {
					pon = (UiWidget) card.findByName("transPoints");
					p = Integer.parseInt(pon.getValue()); // transform points
				}
				g.drawString(prefix + val + "/" + max + (delta == 0 ? "" : ("+" + delta))
						+ GameResources.getLabel(21) + p, x + 2, y + 2, 20);
				// This is checked on every paint, so holding key 15 runs processSkillPoint once
				// per frame while held.
				if (isKeyHeld((byte) 15)) {
					card.getTicker().execute("processSkillPoint()");
				}
			}

		} else if ("sr".equals(card.getName())) {
			// Focused names starting with "p" hold a row index into roleData. Fields 0 to 2 go to
			// s0 to s2, and s3 joins fields 3, 5 and 4 in that order.
			if (GameProtocol.roleData == null || GameProtocol.roleData.length == 0)
				return;
			if (card.getFocus() != null) {
				c = card.getFocus().getName();
				if (c != null && c.startsWith("p")) {
					int idx = Byte.parseByte(((UiWidget) card.getFocus()).getValue());
					if (idx >= 0) {
						for (int j = 0; j < 3; ++j)
							((UiWidget) card.findByName("s" + j)).setText(GameProtocol.roleData[idx][j]);
						((UiWidget) card.findByName("s3")).setText((GameProtocol.roleData[idx][3]) + GameProtocol.roleData[idx][5] + GameProtocol.roleData[idx][4]);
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
				c = item.getValue();
				String q = StringUtil.field(c, 0);//颜色
				String text = "";
				if (!q.equals("")) {
					// Field 0 is read as hex, so "ff0000" gives 0xFF0000.
					g.setColor(Integer.parseInt(q, 16));
					text = StringUtil.field(c, 1);
					// Text is wrapped to the screen width minus twice x. At most two lines are
					// drawn, and a third line is replaced by a row of ellipses two pixels above
					// where that line would start.
					String[] texts = Widget.wrapText(text, GameCanvas2.screenWidth - x * 2, font);
					for (int i = 0; i < texts.length; i++) {
						if (i == 2) {
							g.drawString("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026", x + 2, y + 2 + 2 * font.getHeight() - 2, 20);
							break;
						}
						g.drawString(texts[i], x + 2, y + 2 + i * font.getHeight(), 20);

					}
				}

			}
		}
	}


	private final boolean checkTimeout(int ms, byte flag) {
		// true once ms have passed since the timer was started; clears the timer

		if (frameTimes[0] + ms > GameResources.now())
			return false;
		frameTimes[0] = 0;

		return true;
	}

	private final void resetTimer(byte flag) {
		//重置计时器

		frameTimes[0] = GameResources.now();
	}
}

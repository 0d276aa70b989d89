package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import main.GameResources;
import main.GameScreen;
import main.Flags;

public class PacketHandler {
	public Object value;
	public long timestamp;
	
	public PacketHandler() {
		
	}
	
	// Decodes one server packet and applies it to the client state.
	public static void applyPacket(int id, byte[] data) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream s = new DataInputStream(byteArrayInputStream);
		
		switch (id) {
			case 50335744:
				ActionBar.getInstance().load(s);
				GameScreen.instance.setCurrentPanel(ActionBar.getInstance());
				((GameCanvas2) GameScreen.instance).setPausedAll(true);
				break;
			
			case 50335745:
				int x = s.readInt();
				int y = s.readInt();
				
				byte mode = 0;
				
				try {
					mode = s.readByte();
				} catch (Exception ignore) {
				
				}
				
				if (mode == 1) {
					ActionBar.getInstance().setTarget(x, y);
				} else {
					ActionBar.getInstance().setPosition(x, y);
				}
				
				TileMap.needsRefresh = true;
				break;
			
			case 50335746:
				ActionBar.getInstance().level = s.readShort();
				ActionBar.getInstance().progress = s.readInt();
				ActionBar.getInstance().progressMax = s.readInt();
				
				Scheduler.performAction(ActionBar.getInstance(), 99, true);
				break;
			
			case 50335747:
				ActionBar.getInstance().hp = s.readInt();
				ActionBar.getInstance().mp = s.readInt();
				break;
			
			case 50335748:
				ActionBar.getInstance().progress = s.readInt();
				break;
			
			case 50335749:
				byte s0 = s.readByte();
				ActionBar.getInstance().setState(s0);
				break;
			
			case 50335750:
				ActionBar.getInstance().maxHp = s.readInt();
				break;
			
			case 50335751:
				ActionBar.getInstance().maxMp = s.readInt();
				break;
			
			case 50335753:
				ActionBar.getInstance();
				ActionBar.baseRange = s.readByte();
				break;
			
			case 50335754:
				int count = s.readInt();
				for (int i = 0; i < count; i++) {
					short[] pair = new short[2];
					pair[0] = s.readShort();
					pair[1] = s.readShort();
					ActionBar.getInstance().pendingMoves.addElement(pair);
				}
				GameScreen.gameOver = false;
				break;
			
			case 50335755:
				long targetId = s.readLong();
				boolean flag = s.readBoolean();
				Character selectedTarget = (Character) EntityManager.findById(targetId);
				
				if (selectedTarget != null) {
					EntityManager.selectTarget(selectedTarget, flag);
				} else {
					selectedTarget = ActionBar.getInstance().findChild(targetId);
					
					EntityManager.selectTarget(selectedTarget, flag);
				}
				break;
			
			case 50335757:
				ActionBar.getInstance().clampLevel((byte) 0);
				break;
			
			case 67112960:
				byte type = s.readByte();
				
				switch (type) {
					
					case 0:
						OtherItem itm = new OtherItem();
						itm.load(s);
						Character mr = ActionBar.getInstance().findChild(itm.uid);
						if (mr != null) {
							if (mr.teamLeader) {
								itm.teamLeader = true;
							}
							itm.ticks = mr.ticks;
							ActionBar.getInstance().removeChild(itm.uid);
							ActionBar.getInstance().addChild(itm);
						}
						break;
					
					case 1:
						Beacon accountDetails = new Beacon();
						accountDetails.readFrom(s);
						break;
					
					case 2:
						MapItem mi = new MapItem();
						mi.load(s);
						break;
					
					case 3:
						Player3 u = new Player3();
						u.load(s);
						break;
				}
				
				break;
			
			case 67112961:
				long uid = s.readLong();
				GameObject ent2 = EntityManager.findById(uid);
				
				if (ent2 != null) {
					if (ent2 instanceof Character) {
						((Character) ent2).cancelTask();
						
						if (((Character) ent2).companion != null) {
							EntityManager.removeEntity(((Character) ent2).companion);
						}
						
						if (ent2.linked != null) {
							EntityManager.removeLinked(ent2.linked.uid);
						}
					}
					
					EntityManager.removeEntity(ent2);
					
					if (ent2.kind == 2) {
						EntityManager.cache(ent2);
					} else if (ent2.kind == 0) {
						EntityManager.pool(ent2);
					}
				}
				
				break;
			
			case 67112962:
				uid = s.readLong();
				
				Character chr = (Character) EntityManager.findById(uid);
				
				if (chr != null) {
					if (chr.kind == 5) {
						return;
					}
					if ((chr.kind == 3) && (((Player3) chr).driven)) {
						return;
					}
					int x_ = s.readInt();
					int y_ = s.readInt();
					chr.setTarget(x_, y_);
				} else {
					Character zcharacter = ActionBar.getInstance().findChild(uid);
					Character cxcharacter = zcharacter;
					
					if (cxcharacter != null) {
						cxcharacter.setPosition(s.readInt(), s.readInt());
					}
				}
				
				break;
			
			case 67112963:
				long spriteId = s.readLong();
				
				Character zchr = (Character) EntityManager.findById(spriteId);
				
				if (zchr != null) {
					zchr.level = s.readShort();
					Scheduler.performAction(zchr, 99, true);
					break;
				}
				
				Character xchr = ActionBar.getInstance().findChild(spriteId);
				
				if (xchr != null) {
					xchr.level = s.readShort();
				}
				
				break;
			
			case 67112964:
				long uid2 = s.readLong();
				
				Character jal = (Character) EntityManager.findById(uid2);
				
				if (jal != null) {
					jal.hp = s.readInt();
					jal.mp = s.readInt();
					break;
				}
				
				jal = ActionBar.getInstance().findChild(uid2);
				
				if (jal != null) {
					jal.hp = s.readInt();
					jal.mp = s.readInt();
				}
				
				break;
			
			case 67112965:
				Character ncharacter = (Character) EntityManager.findById(s.readLong());
				
				byte state = s.readByte();
				
				if (ncharacter != null) {
					if (ncharacter.uid == ActionBar.getInstance().uid) {
						if (GameScreen.instance.savedPanelState != null) {
							if (state == 0) {
								GameScreen.instance.setCurrentPanel(ActionBar.getInstance());
								
								Scheduler.performAction(ActionBar.getInstance(), 101, true);
								
								TileMap.needsRefresh = true;
							}
						}
					}
					
					ncharacter.setState(state);
				}
				
				break;
			
			case 67112966:
				Character zr = (Character) EntityManager.findById(s.readLong());
				
				if (zr != null) {
					zr.maxHp = s.readInt();
				}
				break;
			
			case 67112967:
				Character zr2 = (Character) EntityManager.findById(s.readLong());
				
				if (zr2 != null) {
					zr2.maxMp = s.readInt();
				}
				break;
			
			case 67112968:
				GameObject go = (Character) EntityManager.findById(s.readLong());
				if (go != null) {
					byte active = s.readByte();
					
					go.hostile = ((active == 1) ? true : false);
				}
				break;
			
			case 67112970:
				long uid6 = s.readLong();
				
				MapItem mi = (MapItem) EntityManager.findById(uid6);
				if (mi != null) {
					mi.bubbleStyle = s.readByte();
					
					mi.labels = null;
					
					mi.labels = Widget.wrapText(s.readUTF(), MapItem.bubbleWrapWidth,
							GameScreen.instance.font);
					
					mi.bubbleShown = true;
					mi.bubbleFrames = 0;
					
					mi.layoutBubble();
				}
				break;
			
			case 67112971:
				Character zzzr = (Character) EntityManager.findById(s.readLong());
				if (zzzr != null) {
					zzzr.offsets = GameResources.parseCodes(s.readUTF());
					
					if ((zzzr.offsets != null) && (zzzr.offsets.length >= 4) && (zzzr.offsets[3] > 48)
							&& ((zzzr.offsets[3] - 49) / 3 < 12)) {
						byte tpe = (byte) ((zzzr.offsets[3] - 49) / 3);
						
						zzzr.styleId = (new byte[]{14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20})[tpe];
						
						if (GameScreen.deviceLevel == 1) {
							byte[] specialIds = {2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
							zzzr.offsets[3] = (short) specialIds[(zzzr.offsets[3] - 49) / 3];
						} else if (GameScreen.deviceLevel == 0) {
							zzzr.offsets[3] = 0;
						}
					}
				}
				
				break;
			
			case 67112972:
				Character ccender = (Character) EntityManager.findById(s.readLong());
				
				if (ccender != null) {
					ccender.subtitle = s.readUTF();
					if ("".equals(ccender.subtitle)) {
						ccender.subtitle = null;
					}
				}
				break;
			
			case 67112973:
				Character kk = (Character) EntityManager.findById(s.readLong());
				
				if (kk != null) {
					kk.title = s.readUTF();
					if ("".equals(kk.title)) {
						kk.title = null;
					}
				}
				break;
			
			case 67112974:
				Character cr = (Character) EntityManager.findById(s.readLong());
				
				if (cr != null) {
					cr.stepSize[0] = s.readByte();
					
					if (cr.stepSize[0] % 2 != 0) {
						cr.stepSize[0] -= 1;
					}
					
					cr.stepSize[1] = (byte) (cr.stepSize[0] >> 1);
					
					if ((cr.kind == GameScreen.instance.player.kind) && (cr.stepSize[0] != 0)
							&& (cr.stepSize[1] != 0)) {
						TileMap.needsRefresh = true;
					}
				}
				break;
			
			case 67112975:
				Character qxcharacter = (Character) EntityManager.findById(s.readLong());
				
				if (qxcharacter != null) {
					short action = s.readShort();
					
					Scheduler.performAction(qxcharacter, action, true);
				}
				break;
			
			case 67112976:
				long uid7 = s.readLong();
				
				Character mchar = null;
				
				byte type_ = s.readByte();
				
				if (type_ == 2) {
					mchar = (Character) EntityManager.findCachedById(uid7);
				} else if (type_ == 0) {
					mchar = (Character) EntityManager.findPooledById(uid7);
				} else {
					break;
				}
				
				if (mchar != null) {
					if (TileMap.renderMode == 0) {
						mchar.worldX = s.readInt();
						mchar.worldY = s.readInt();
					} else {
						mchar.mapX = s.readInt();
						mchar.mapY = s.readInt();
						
						mchar.worldX = mchar.worldXFor(mchar.mapX);
						mchar.worldY = mchar.worldYFor(mchar.mapY);
					}
					
					mchar.tileY = mchar.prevTileY = TileMap.tileYAt(mchar.worldX, mchar.worldY);
					mchar.tileX = mchar.prevTileX = TileMap.tileXAt(mchar.worldX, mchar.worldY);
					
					mchar.setState(s.readByte());
					
					if (type_ == 2) {
						mchar.hostile = (s.readByte() == 1);
						
						mchar.hp = s.readInt();
						mchar.mp = s.readInt();
					}
					
					EntityManager.entities.addElement(mchar);
					
					if (type_ == 2) {
						EntityManager.cacheA.removeElement(mchar);
					} else if (type_ == 0) {
						EntityManager.cacheB.removeElement(mchar);
					}
					
				} else {
					EntityManager.logEntity(uid7);
				}
				
				break;
			
			case 67112977:
				uid2 = s.readLong();
				
				jal = (Character) EntityManager.findById(uid2);
				
				if (jal != null) {
					jal.maxSp = s.readInt();
					jal.sp = s.readInt();
					break;
				}
				
				jal = ActionBar.getInstance().findChild(uid2);
				
				if (jal != null) {
					jal.maxSp = s.readInt();
					jal.sp = s.readInt();
				}
				
				break;
			
			case 83890176:
				
				Character cas = (Character) EntityManager.findById(s.readLong());
				
				if (cas != null) {
					byte a = s.readByte();
					int b = s.readInt();
					
					cas.addFloatingNumber(a, b, false);
				}
				
				break;
			
			case 83890177:
				s.readLong();
				
				ActionBar cobject = ActionBar.getInstance();
				
				byte a2 = s.readByte();
				int b2 = s.readInt();
				
				cobject.addFloatingNumber(a2, b2, false);
				
				if (((GameCanvas2) GameScreen.instance).getScreen() != null && GameScreen.autoLogin) {
					GameScreen.addLogEntry(GameResources.localizedStrings[319], 3);

					GameScreen.autoLogin = false;
				}
				
				break;
			
			case 83890178:
				Character ourCh = (Character) EntityManager.findById(s.readLong());
				Character attacker = (Character) EntityManager.findById(s.readLong());

				if (ourCh != null && attacker != null) {
					Character.faceTowards(ourCh, attacker);
					if (ourCh.kind == 9) {
						((Companion) ourCh).setTarget(attacker);
					}
				}
				
				if (ourCh != null) {
					if ((ourCh.kind == 0) && (ourCh.state == 11 || ourCh.state == 12)) {
						return;
					}
					
					if (ourCh.kind == 3) {
						if (((Player3) ourCh).driven) {
							return;
						}
						((Player3) ourCh).follower.setAction((byte) 2);
					} else {
						ourCh.setAction((byte) 2);
					}
				}
				
				if (attacker != null && attacker.visible) {
					if ((ourCh != null) && (ourCh.kind == 3)) {
						Scheduler.performAction(attacker, 75, true);
					} else {
						Scheduler.performAction(attacker, 3, true);
					}
				}
				
				break;
			
			case 83890184:
				ActionBar.getInstance().hitCount = s.readInt();
				break;
			
			case 117444608:
				ActionBar.getInstance();
				
				if (ActionBar.filter == null) {
					((GameCanvas2) GameScreen.instance).setPausedAll(true);
					return;
				}
				
				ActionBar.getInstance().touchCount = ActionBar.getInstance().initialCount = s
						.readByte();
				
				ActionBar.getInstance().baseCount = s.readByte();
				
				s.readByte();
				
				for (int i = 0, length = ActionBar.filter.entries.length; i < length; i++) {
					byte value = s.readByte();
					
					ActionBar.filter.entries[i].row = value;
				}
				
				ActionBar.getInstance().markUnavailable();
				
				Card container = ((GameCanvas2) GameScreen.instance).findScreen("sk");
				
				if (container != null) {
					for (int i = 0; i < ActionBar.filter.entries.length; i++) {
						UiWidget l = (UiWidget) container.findByName("" + i);
						
						if (l != null) {
							String info = l.getValue();
							
							l.setValue(StringUtil
									.replaceField(info, 0, "" + ActionBar.filter.entries[i].row));
						}
					}
					
					UiWidget points = (UiWidget) container.findByName("skillPoints");
					
					if (points != null) {
						points.setValue("" + ActionBar.getInstance().initialCount);
					}
				}
				
				for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
					for (int j = 0; j < ActionBar.getInstance().slotCodes[i].length; j++) {
						String key = ActionBar.getInstance().slotCodes[i][j];
						
						String elementType = StringUtil.getField(key, 0);
						String name_ = StringUtil.getField(key, 1);
						String speed_ = StringUtil.getField(key, 2);
						String tra = StringUtil.getField(key, 3);
						
						if (elementType.equals("0")) {
							EntityDef ea = ActionBar.findItem(name_);
							
							if ((ea != null) && (ea.row > 0) && (ea.flags != 0)) {
								ActionBar.getInstance().slotCodes[i][j] = elementType + ":" + name_
										+ ":" + speed_ + ":" + tra;
							}
						}
					}
				}
				
				GameScreen.instance.saveSkillKeys();
				break;
			
			case 117444609:
				uid = s.readLong();
				long targetUid = s.readLong();
				int skillId = s.readByte() & 0xFF;
				
				Character a1 = (Character) EntityManager.findById(uid);
				Character a2_ = (Character) EntityManager.findById(targetUid);
				
				if (a1 != null && a2_ != null) {
					if (uid == targetUid) {
						Scheduler.performAction(a1, skillId, true);
					} else {
						Character.faceTowards(a1, a2_);
						
						Scheduler.performAction(a2_, skillId, true);
					}
				}
				
				break;
			
			case 117444610:
				Character aw = (Character) EntityManager.findById(s.readLong());
				
				if (aw != null) {
					aw.addStatus(s.readShort());
				}
				break;
			
			case 117444611:
				aw = (Character) EntityManager.findById(s.readLong());
				
				if (aw != null) {
					aw.removeStatus(s.readShort());
				}
				break;
			
			case 117444612:
				int defSize = s.readUnsignedShort();
				byte[] charSet = new byte[defSize];
				
				s.readFully(charSet);
				
				ActionBar.loadFilter(charSet);
				break;
			
			case 117444614:
				Friend item = new Friend();
				try {
					item.readWithRow(s);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				boolean updateKeyBindings = false;
				
				if (ActionBar.objects == null) {
					ActionBar.objects = new Friend[1];
					ActionBar.objects[0] = item;
					
					ActionBar.objectCooldowns = new long[1];
				} else {
					int itemTagIndex = ActionBar.indexOfObject(item.name);
					
					if (itemTagIndex == -1) {
						int itemCount = ActionBar.objects.length;
						Friend[] oldTags = ActionBar.objects;
						
						ActionBar.objects = new Friend[itemCount + 1];
						
						for (int i = 0; i < oldTags.length; i++) {
							ActionBar.objects[i] = oldTags[i];
						}
						
						ActionBar.objects[itemCount] = item;
						
						long[] oldRDs = ActionBar.objectCooldowns;
						ActionBar.objectCooldowns = new long[itemCount + 1];
						
						for (int i = 0; i < oldRDs.length; i++) {
							ActionBar.objectCooldowns[i] = oldRDs[i];
						}
						
					} else {
						break;
					}
					
				}
				
				GameScreen.addLogEntry(GameResources.localizedStrings[320] + item.tag, 2);
				
				if (item.flags == 0) {
					return;
				}
				
				for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
					for (int j = 0; j < (Flags.touchLayout ? 5 :
							ActionBar.getInstance().slotCodes[i].length); j++) {
						String key = ActionBar.getInstance().slotCodes[i][j];
						
						String elementType = StringUtil.getField(key, 0);
						String name_ = StringUtil.getField(key, 1);
						String speed_ = StringUtil.getField(key, 2);
						String tra = StringUtil.getField(key, 3);
						
						if (elementType.equals("1")) {
							if (item.name.equals(name_)) {
								ActionBar.getInstance().slotCodes[i][j] = elementType + ":" + name_
										+ ":" + speed_ + ":" + tra;
								
								GameScreen.addLogEntry(GameResources.localizedStrings[321] + (i + 1)
										+ GameResources.localizedStrings[322] + GameResources.localizedStrings[323]
										+ (j + 1) + GameResources.localizedStrings[324], 2);
								
								updateKeyBindings = true;
							}
						}
					}
				}
				
				if (updateKeyBindings) {
					GameScreen.instance.saveSkillKeys();
					return;
				}
				
				for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
					for (int j = 0; j < (Flags.touchLayout ? 5 :
							ActionBar.getInstance().slotCodes[i].length); j++) {
						String key = ActionBar.getInstance().slotCodes[i][j];
						
						if (key.equals("-1:-1:-1:-1")) {
							ActionBar.getInstance().slotCodes[i][j] =
									"1:" + item.name + ":" + item.tag + ":" + item.iconId;
							
							GameScreen.instance.saveSkillKeys();
							
							GameScreen.addLogEntry(GameResources.localizedStrings[325] + (i + 1)
											+ GameResources.localizedStrings[326] + GameResources.localizedStrings[327]
											+ (j + 1) + GameResources.localizedStrings[328], 2);
							
							return;
						}
					}
				}
				
				break;
			
			case 117444615:
				
				s.readByte();
				String itemName = s.readUTF();
				
				if ((ActionBar.objects == null) || (ActionBar.objects.length == 0)) {
					return;
				}
				
				int icount = ActionBar.objects.length;
				int index = ActionBar.indexOfObject(itemName);
				
				if (index != -1) {
					Friend itemInfo = ActionBar.objects[index];
					
					GameScreen.addLogEntry(
							GameResources.localizedStrings[329] + itemInfo.tag, 2);
					
					if (icount == 1) {
						ActionBar.objects = null;
						ActionBar.objectCooldowns = null;
					} else {
						Friend[] tags = ActionBar.objects;
						icount--;
						ActionBar.objects = new Friend[icount];
						
						long[] rta = ActionBar.objectCooldowns;
						ActionBar.objectCooldowns = new long[icount];
						
						for (int i = 0; i < index; i++) {
							ActionBar.objects[i] = tags[i];
							ActionBar.objectCooldowns[i] = rta[i];
						}
						
						for (int i = index; i < icount; i++) {
							ActionBar.objects[i] = tags[i + 1];
							ActionBar.objectCooldowns[i] = rta[i + 1];
						}
					}
					
					if (itemInfo.flags == 0) {
						return;
					}
					
					for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
						for (int j = 0; j < (Flags.touchLayout ? 5 :
								ActionBar.getInstance().slotCodes[i].length); j++) {
							String key = ActionBar.getInstance().slotCodes[i][j];
							
							String elementType = StringUtil.getField(key, 0);
							String name_ = StringUtil.getField(key, 1);
							
							if (elementType.equals("1")) {
								if (itemName.equals(name_)) {
									if (!ActionBar.getInstance().slotCodes[i][j].endsWith(":x")) {
										ActionBar.getInstance().slotCodes[i][j] += ":x";
										
										GameScreen.instance.saveSkillKeys();
									}
								}
							}
						}
					}
				}
				
				break;
			
			case 117444616:
				Scheduler.performFromStream(s, s.readShort());
				break;
			
			case 117444617:
				type = s.readByte();
				byte row = s.readByte();
				String tagKey = s.readUTF();
				
				EntityDef newEntry = new EntityDef();
				newEntry.readFrom(s);
				newEntry.row = row;
				
				index = ActionBar.indexOfItem(tagKey);
				
				if (index >= 0) {
					ActionBar.filter.entries[index] = newEntry;
					
					boolean rebuild = false;
					
					for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
						for (int j = 0; j < ActionBar.getInstance().slotCodes[0].length; j++) {
							String key = ActionBar.getInstance().slotCodes[i][j];
							
							String elementType = StringUtil.getField(key, 0);
							String name_ = StringUtil.getField(key, 1);
							
							if (elementType.equals(type + "") && name_.equals(tagKey)) {
								ActionBar.getInstance().slotCodes[i][j] =
										type + ":" + newEntry.name + ":" + newEntry.tag + ":" +
												newEntry.iconId;
								
								if (newEntry.row <= 0) {
									if (!ActionBar.getInstance().slotCodes[i][j].endsWith(":x")) {
										ActionBar.getInstance().slotCodes[i][j] += ":x";
									}
								}
								
								rebuild = true;
							}
						}
					}
					
					if (rebuild) {
						GameScreen.instance.saveSkillKeys();
					}
				}
				
				break;
			
			case 117444618:
				ActionBar.getInstance().filterByType = s.readBoolean();
				
				break;
			
			case 117444619:
				ActionBar.getInstance().filterByName = s.readBoolean();
				
				break;
			
			case 117444620:
				ActionBar.getInstance().hideLocked = s.readBoolean();
				
				break;
			
			case 167776257:
				long uid14 = s.readLong();
				
				Character ao = (Character) EntityManager.findById(uid14);
				
				if (ao != null) {
					if ((ao.kind != 5) && (ao.kind != 4) &&
							(ActionBar.getInstance().findChild(ao.uid) == null)) {
						ActionBar.getInstance().addChild(ao);
					}
					
					break;
				}
				
				if (ActionBar.getInstance().findChild(uid14) == null) {
					Character u = new Character();
					u.uid = uid14;
					
					u.name = s.readUTF();
					u.hp = s.readInt();
					u.mp = s.readInt();
					u.maxHp = s.readInt();
					u.maxMp = s.readInt();
					
					u.level = s.readShort();
					u.offsets = GameResources.parseCodes(s.readUTF());
					
					ActionBar.getInstance().addChild(u);
				}
				break;
			
			case 167776258:
				ActionBar.getInstance().removeChild(s.readLong());
				
				break;
			
			case 167776259:
				ActionBar.getInstance().clearChildren();
				
				break;
			
			case 167776260:
				long uid10 = s.readLong();
				
				ActionBar.getInstance().selectChild(uid10);
				
				break;
			
			case 167776261:
				uid = s.readLong();
				
				Character followChr = ActionBar.getInstance().findChild(uid);
				
				if (followChr != null) {
					followChr.ticks = s.readInt();
				}
				
				break;
			
			case 167776262:
				Character.sceneId = s.readByte();
				break;
			
			case 167776263:
				ActionBar.busy = s.readBoolean();
				break;
			
			case 201330688:
				long uid11 = s.readLong();
				Character item_ = (Character) EntityManager.findById(uid11);
				
				if (item_ != null) {
					byte pendingTile = s.readByte();
					
					((MapItem) item_).markerState = pendingTile;
				}
				
				break;
			
			case 201330689:
				int what = s.readUnsignedShort();
				byte[][] pages = new byte[what][3];
				
				for (int i = 0; i < what; i++) {
					pages[i][0] = s.readByte();
					pages[i][1] = s.readByte();
					pages[i][2] = s.readByte();
				}
				
				GameScreen.instance.markers = null;
				
				GameScreen.instance.markers = pages;
				
				break;
			
			case 201330690:
				short mt = s.readShort();
				
				MapItem.loadImages(s, mt);
				
				int size = EntityManager.entities.size();
				
				for (int i = 0; i < size; i++) {
					GameObject ent = (GameObject) EntityManager.entities.elementAt(i);
					
					if ((ent != null) && (ent.kind == 2)) {
						if (((MapItem) ent).pendingImage == mt) {
							short set = Short.parseShort((String) MapItem.loadedSets.get("" + mt));
							
							ent.imageId = set;
							
							((MapItem) ent).pendingImage = -1L;
							
							if (set < 1000) {
								short[] motion = (short[]) Character.getMotionSet(set).elementAt(((short[]) Character.sortList.elementAt(set))[0]);
								
								((MapItem) ent).height =
										(short) (Character.spriteHeightForSet((int) motion[1], set) + GameScreen.lineHeight);
							}
							
						}
					}
				}
				
				break;
			
			case 201330691:
				long uid18 = s.readLong();
				byte motionIndex = s.readByte();
				byte motionFrame = s.readByte();
				
				Character animated = (Character) EntityManager.findById(uid18);
				
				if (animated != null && animated.kind == 2
						&& motionIndex * 3 + 3 <= ((short[]) Character.sortList.elementAt(animated.spriteSet)).length) {
					animated.action = motionIndex;
					animated.subAction = motionFrame;
				}
				break;
			
			case 251662336:
				ActionBar.getInstance().lastSeenTime = s.readLong();
				break;
			
			case 352325632:
				GameScreen.instance.savedPanelState = new Player3();
				GameScreen.instance.savedPanelState.load(s);
				
				GameObject existing = EntityManager.findById(GameScreen.instance.savedPanelState.uid);
				
				if (existing != null) {
					GameScreen.instance.savedPanelState = (Player3) existing;
				}
				
				GameScreen.instance.setCurrentPanel(GameScreen.instance.savedPanelState);
				
				if (ActionBar.getInstance().state == 12) {
					GameScreen.instance.savedPanelState.driven = true;
				} else {
					GameScreen.instance.savedPanelState.engaged = true;
				}
				
				((GameCanvas2) GameScreen.instance).attach((Card) null);
				
				Scheduler.performAction(GameScreen.instance.savedPanelState, 100, true);
				
				TileMap.needsRefresh = true;
				break;
			
			case 352325633:
				Character phased = (Character) EntityManager.findById(s.readLong());
				
				if (phased != null) {
					((Player3) phased).setPhase(s.readByte());
				}
				break;
			
			case 352325635:
				ActionBar.markItem();
				break;
			
			case 385880064:
				Character mxr = (Character) EntityManager.findById(s.readLong());
				
				if (mxr != null) {
					boolean flag4 = s.readBoolean();
					byte type4 = s.readByte();
					
					if ((type4 == 0) || (GameScreen.deviceLevel == 0)) {
						mxr.stunned = flag4;
					} else if (type4 == 1) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.poisoned = flag4;
						}
					} else if (type4 == 2) {
						mxr.frozen = flag4;
					} else if (type4 == 3) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.silenced = flag4;
						}
					} else if (type4 == 4) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.blinded = flag4;
						}
					} else if (type4 == 5) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.burning = flag4;
						}
					} else if (type4 == 6) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.cursed = flag4;
						}
					} else if (type4 == 7) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.charmed = flag4;
						}
					} else if (type4 == 8) {
						if (GameScreen.deviceLevel == 1) {
							mxr.stunned = flag4;
						} else {
							mxr.sleeping = flag4;
						}
					}
					
					int tag = 0x112;

					if (GameScreen.deviceLevel == 0) {
						tag = 0x7B;
					}
					
					if ((mxr.stunned == false) && (mxr.poisoned == false) && (mxr.frozen == false) &&
							(mxr.silenced == false) && (mxr.blinded == false) &&
							(mxr.burning == false) && (mxr.cursed == false) &&
							(mxr.charmed == false) && (mxr.sleeping == false)) {
						
						mxr.setAction((byte) 0);
						
						tag = 0x000;
					}
					
					if ((mxr == ActionBar.getInstance()) && (ActionBar.getInstance().state != 2)) {
						((GameCanvas2) GameScreen.instance).setPausedAll(true);
						((GameCanvas2) GameScreen.instance).attach((Card) null);
						
						Scheduler.performAction(mxr, 100, true);
					}
					
					mxr.height =
							(byte) (Character.spriteHeight(tag, mxr.offsets) + GameScreen.lineHeight);
				}
				
				break;
			
			case 536875008:
				uid11 = s.readLong();
				
				item_ = (Character) EntityManager.findById(uid11);
				
				if (item_ == null) {
					new Companion(s).uid = uid11;
				} else {
					((Companion) item_).loadState(s);
				}
				
				break;
			
			case 536875009:
				item_ = (Character) EntityManager.findById(s.readLong());
				
				if (item_ != null) {
					Scheduler.performAction(item_, 99, true);
				}
				break;
			
			case 536875010:
				item_ = (Character) EntityManager.findById(s.readLong());
				
				if (item_ != null) {
					((Companion) item_).home.companion = null;
					
					EntityManager.removeEntity(item_);
				}
				
				break;
			
			case 536875011:
				item_ = (Character) EntityManager.findById(s.readLong());
				
				if (item_ != null) {
					((Companion) item_).setTarget(((Companion) item_).home);
				}
				break;
			
			case 536875012:
				item_ = (Character) EntityManager.findById(s.readLong());
				if (item_ != null) {
					item_.name = s.readUTF();
				}
				break;
			
			case 536875013:
				item_ = (Character) EntityManager.findById(s.readLong());
				if (item_ != null) {
					Companion.labelText[0] = s.readUTF();
					((Companion) item_).showLabel = true;
				}
				break;
			
			case 536875014:
				ActionBar.menuLocked = s.readBoolean();
				break;
			
			case 620822528:
				byte mode_ = s.readByte();
				
				ObjectEntry entry = null;
				
				if (mode_ == 0) {
					entry = new ObjectEntry(s.readLong(), mode_);
				} else if (mode_ == 1) {
					entry = new ObjectEntry(s.readLong(), s.readLong(), mode_, s.readByte());
				}
				
				if (entry != null) {
					entry.readFrom(s);
				}
				break;
			
			case 620822529:
				EntityManager.removeLinked(s.readLong());
				
				break;
			
			case 620822530:
				
				long uid16 = s.readLong();
				long uid17 = s.readLong();
				int numTicks = s.readInt();
				
				EntityManager.relinkEntity(uid16, uid17, numTicks);
				
				break;
			
			case 620822531:
				
				entry = new ObjectEntry(s.readLong(), s.readLong(), (byte) 1, s.readByte());
				entry.readFrom(s);
				
				break;
			
			case 637599744:
				GameScreen.offlineMode = true;
				
				GameScreen.healthLeft = s.readInt();
				GameScreen.healthMax = s.readInt();
				
				GameScreen.blueScore = s.readInt();
				GameScreen.redScore = s.readInt();
				
				break;
			
			case 637599745:
			case 637599746:
				GameScreen.offlineMode = false;
				GameScreen.blueScore = 0;
				GameScreen.redScore = 0;
				GameScreen.healthLeft = -1;
				
				break;
			
			case 637599747:
				GameScreen.arrowKind = s.readByte();
				
				int tx = s.readInt();
				int ty = s.readInt();
				
				int screenX = TileMap.screenXFor(tx, ty);
				int screenY = TileMap.screenYFor(tx, ty);
				
				GameScreen.arrowTileY = TileMap.tileYAt(screenX, screenY);
				GameScreen.arrowTileX = TileMap.tileXAt(screenX, screenY);
				break;
			
			case 637599748:
				WorldMap.nodeMarks = new Hashtable();
				
				int marks = s.readShort();
				
				for (int i = 0; i < marks; i++) {
					WorldMap.nodeMarks.put(s.readUTF(), "" + s.readByte());
				}
				
				break;
			
			case 671092736:
				long ff2 = s.readLong();
				
				Character f3 = (Character) EntityManager.findById(ff2);
				
				if (f3 != null) {
					f3.hasTarget = s.readBoolean();
					
					if (!f3.hasTarget) {
						f3.waypoints = null;
						
						f3.setAction((byte) 0);
						
						Scheduler.performAction(ActionBar.getInstance(), 100, true);
					} else {
						f3.setAction((byte) 23);
						
						Scheduler.performAction(ActionBar.getInstance(), 100, true);
						
						((GameCanvas2) GameScreen.instance).attach((Card) null);
					}
				}
				
				break;
			
			case 671092737:
				Character xff = ActionBar.getInstance();
				
				if (xff.hasTarget) {
					xff.waypoints = new Vector();
				}
				
				int wpc = s.readInt();
				
				for (int i = 0; i < wpc; i++) {
					int[] target = new int[3];
					target[0] = s.readInt();
					target[1] = s.readInt();
					
					target[2] = s.readByte();
					
					xff.waypoints.addElement(target);
				}
				break;
			
			case 822149120:
				ActionBar.getInstance().addFloatingNumber(s.readByte(), s.readInt(), true);
				break;
			
			case 822149121:
				uid = s.readLong();

				Character c = (Character) EntityManager.findById(uid);
				
				if (c != null) {
					c.addFloatingNumber(s.readByte(), s.readInt(), true);
				}

				break;
		}
		
		s.close();
		byteArrayInputStream.close();
		
	}
	
	public PacketHandler(Object value) {
		this.value = value;
		this.timestamp = System.currentTimeMillis();
	}
	
	public Object getValue() {
		timestamp = System.currentTimeMillis();
		return value;
	}
}

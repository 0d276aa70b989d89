/*
 * Decodes one server message, chosen by an integer id, from a byte array and applies it to shared
 * client state. Each case reads its fields from a DataInputStream in a fixed order and writes them
 * into static or singleton state: the ActionBar instance (the local player, its party children,
 * skill catalogue, owned objects and slot codes), EntityManager's entity lists, and GameScreen and
 * TileMap statics. Most per-entity cases look the uid up in EntityManager first and several fall
 * back to the ActionBar's party children. The class also serves as a holder for one value whose
 * timestamp is refreshed on each read.
 */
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
	/**
	 * Payload of a holder instance; set only by the one-argument constructor.
	 */
	public Object value;
	/**
	 * Milliseconds from System.currentTimeMillis, set at construction and reset on every getValue
	 * call, so it records the last access rather than creation.
	 */
	public long timestamp;
	
	/**
	 * Leaves value null and timestamp 0.
	 */
	public PacketHandler() {
		
	}
	
	// Decodes one server packet and applies it to the client state.
	public static void applyPacket(int id, byte[] data) throws IOException {
		// The stream is local to this call, so bytes a case does not read are simply discarded
		// when the method ends.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream s = new DataInputStream(byteArrayInputStream);
		
		// Ids with no matching case read nothing and change nothing. Every case must read fields
		// in exactly the order the sender wrote them, since DataInputStream has no field markers.
		switch (id) {
			case 50335744:
				// The player bar is loaded in place before it becomes the current panel, so the
				// panel shows the new data at once.
				ActionBar.getInstance().load(s);
				GameScreen.instance.setCurrentPanel(ActionBar.getInstance());
				((GameCanvas2) GameScreen.instance).setAllActive(true);
				break;
			
			case 50335745:
				// x and y are always present; the third byte is optional.
				int x = s.readInt();
				int y = s.readInt();
				
				byte mode = 0;
				
				try {
					// When the message ends after the two ints, readByte throws EOFException,
					// which is swallowed, so mode stays 0 and the position is set directly.
					mode = s.readByte();
				} catch (Exception ignore) {
				
				}
				
				// Mode 1 calls setTarget; every other value, including a missing byte, calls
				// setPosition.
				if (mode == 1) {
					ActionBar.getInstance().setTarget(x, y);
				} else {
					ActionBar.getInstance().setPosition(x, y);
				}
				
				// Set in both branches so the tile map is redrawn after any player move.
				TileMap.needsRefresh = true;
				break;
			
			case 50335746:
				ActionBar.getInstance().level = s.readShort();
				// level, progress and progressMax arrive as a short and two ints, in that order,
				// before effect 99 is played on the player.
				ActionBar.getInstance().progress = s.readInt();
				ActionBar.getInstance().progressMax = s.readInt();
				
				Scheduler.playEffect(ActionBar.getInstance(), 99, true);
				break;
			
			case 50335747:
				// hp then mp; their maxima arrive in separate messages.
				ActionBar.getInstance().hp = s.readInt();
				ActionBar.getInstance().mp = s.readInt();
				break;
			
			case 50335748:
				// Updates only progress; level and progressMax keep their last values.
				ActionBar.getInstance().progress = s.readInt();
				break;
			
			case 50335749:
				byte playerState = s.readByte();
				ActionBar.getInstance().setState(playerState);
				break;
			
			case 50335750:
				ActionBar.getInstance().maxHp = s.readInt();
				break;
			
			case 50335751:
				ActionBar.getInstance().maxMp = s.readInt();
				break;
			
			case 50335753:
				ActionBar.getInstance();
				// The instance returned by the call above is unused; baseRange is static and read
				// as one signed byte.
				ActionBar.baseRange = s.readByte();
				break;
			
			case 50335754:
				// Each pair is two shorts, so count 2 means 8 bytes after the count. A count of 0
				// or less adds nothing; existing pendingMoves are kept and the new pairs are
				// appended.
				int count = s.readInt();
				for (int i = 0; i < count; i++) {
					short[] pair = new short[2];
					pair[0] = s.readShort();
					pair[1] = s.readShort();
					ActionBar.getInstance().pendingMoves.addElement(pair);
				}
				// Cleared even when no pairs were added.
				GameScreen.gameOver = false;
				break;
			
			case 50335755:
				long targetId = s.readLong();
				boolean flag = s.readBoolean();
				// Looked up in the world entities first; if absent, the party children are
				// searched and that result is passed on, whichever it is.
				Character selectedTarget = (Character) EntityManager.findById(targetId);
				
				if (selectedTarget != null) {
					EntityManager.selectTarget(selectedTarget, flag);
				} else {
					selectedTarget = ActionBar.getInstance().findChild(targetId);
					
					EntityManager.selectTarget(selectedTarget, flag);
				}
				break;
			
			case 50335757:
				ActionBar.getInstance().resetSession((byte) 0);
				break;
			
			case 67112960:
				// Sub-type byte choosing which object class decodes the rest of the body.
				byte type = s.readByte();
				
				switch (type) {
					
					case 0:
						OtherItem otherItem = new OtherItem();
						// The whole record is decoded before checking membership, so a record for
						// a non-member is read and then dropped.
						otherItem.load(s);
						Character member = ActionBar.getInstance().findChild(otherItem.uid);
						if (member != null) {
							// teamLeader is only ever copied to true here, never cleared, and
							// ticks are carried over from the old member before it is replaced.
							if (member.teamLeader) {
								otherItem.teamLeader = true;
							}
							otherItem.ticks = member.ticks;
							ActionBar.getInstance().removeChild(otherItem.uid);
							ActionBar.getInstance().addChild(otherItem);
						}
						break;
					
					case 1:
						Beacon beacon = new Beacon();
						// This method keeps no reference to the decoded object.
						beacon.readFrom(s);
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
				// Removal works on world entities only; party children are not touched here.
				GameObject removed = EntityManager.findById(uid);
				
				if (removed != null) {
					if (removed instanceof Character) {
						((Character) removed).cancelTask();
						
						// A character's companion and linked object are removed before the
						// character itself.
						if (((Character) removed).companion != null) {
							EntityManager.removeEntity(((Character) removed).companion);
						}
						
						if (removed.linked != null) {
							EntityManager.removeLinked(removed.linked.uid);
						}
					}
					
					EntityManager.removeEntity(removed);
					
					// Kind 2 goes to the cache and kind 0 to the pool; the restore message further
					// down searches these same two lists by kind. Other kinds are just dropped.
					if (removed.kind == 2) {
						EntityManager.cache(removed);
					} else if (removed.kind == 0) {
						EntityManager.pool(removed);
					}
				}
				
				break;
			
			case 67112962:
				uid = s.readLong();
				
				Character chr = (Character) EntityManager.findById(uid);
				
				if (chr != null) {
					// Kind 5 and driven Player3 entities ignore remote moves; returning here
					// leaves the coordinates unread.
					if (chr.kind == 5) {
						return;
					}
					if ((chr.kind == 3) && (((Player3) chr).driven)) {
						return;
					}
					int destX = s.readInt();
					int destY = s.readInt();
					// World entities get a destination via setTarget, while party members below
					// get setPosition.
					chr.setTarget(destX, destY);
				} else {
					Character partyMember = ActionBar.getInstance().findChild(uid);
					
					if (partyMember != null) {
						// Java evaluates arguments left to right, so the first int read is x and
						// the second y.
						partyMember.setPosition(s.readInt(), s.readInt());
					}
				}
				
				break;
			
			case 67112963:
				long actorId = s.readLong();
				
				Character levelOwner = (Character) EntityManager.findById(actorId);
				
				if (levelOwner != null) {
					levelOwner.level = s.readShort();
					// Only world entities play effect 99; a party member's level is just stored.
					Scheduler.playEffect(levelOwner, 99, true);
					break;
				}
				
				Character levelMember = ActionBar.getInstance().findChild(actorId);
				
				if (levelMember != null) {
					levelMember.level = s.readShort();
				}
				
				break;
			
			case 67112964:
				long statsId = s.readLong();
				
				Character statsOwner = (Character) EntityManager.findById(statsId);
				
				// The break after the first match keeps the hp and mp ints from being read twice.
				if (statsOwner != null) {
					statsOwner.hp = s.readInt();
					statsOwner.mp = s.readInt();
					break;
				}
				
				statsOwner = ActionBar.getInstance().findChild(statsId);
				
				if (statsOwner != null) {
					statsOwner.hp = s.readInt();
					statsOwner.mp = s.readInt();
				}
				
				break;
			
			case 67112965:
				// The id is read inside findById's argument, before the state byte, which matches
				// the wire order.
				Character stateOwner = (Character) EntityManager.findById(s.readLong());
				
				byte state = s.readByte();
				
				if (stateOwner != null) {
					// When the local player returns to state 0 while a saved panel exists, the
					// current panel switches back to the player bar before setState runs.
					if (stateOwner.uid == ActionBar.getInstance().uid) {
						if (GameScreen.instance.savedPanelState != null) {
							if (state == 0) {
								GameScreen.instance.setCurrentPanel(ActionBar.getInstance());
								
								Scheduler.playEffect(ActionBar.getInstance(), 101, true);
								
								TileMap.needsRefresh = true;
							}
						}
					}
					
					stateOwner.setState(state);
				}
				
				break;
			
			case 67112966:
				Character hpOwner = (Character) EntityManager.findById(s.readLong());
				
				if (hpOwner != null) {
					hpOwner.maxHp = s.readInt();
				}
				break;
			
			case 67112967:
				Character mpOwner = (Character) EntityManager.findById(s.readLong());
				
				if (mpOwner != null) {
					mpOwner.maxMp = s.readInt();
				}
				break;
			
			case 67112968:
				GameObject hostileOwner = (Character) EntityManager.findById(s.readLong());
				if (hostileOwner != null) {
					byte hostileFlag = s.readByte();
					
					// Only the byte value 1 means hostile; every other value clears the flag.
					hostileOwner.hostile = ((hostileFlag == 1) ? true : false);
				}
				break;
			
			case 67112970:
				long bubbleId = s.readLong();
				
				MapItem mi = (MapItem) EntityManager.findById(bubbleId);
				if (mi != null) {
					// The style byte comes before the text, and the text is rewrapped to
					// bubbleWrapWidth with the screen font.
					mi.bubbleStyle = s.readByte();
					
					mi.labels = null;
					
					mi.labels = Widget.wrapText(s.readUTF(), MapItem.bubbleWrapWidth,
							GameScreen.instance.font);
					
					mi.bubbleShown = true;
					// Resets the bubble's frame counter so the new text starts its display from
					// the beginning.
					mi.bubbleFrames = 0;
					
					mi.layoutBubble();
				}
				break;
			
			case 67112971:
				Character restyled = (Character) EntityManager.findById(s.readLong());
				if (restyled != null) {
					// offsets holds the parsed appearance codes; element 3 drives the style lookup
					// below.
					restyled.offsets = GameResources.parseCodes(s.readUTF());
					
					// Accepts offsets[3] from 49 to 84, which gives an index (v-49)/3 from 0 to
					// 11. For example, 55 gives index 2, so styleId becomes 10.
					if ((restyled.offsets != null) && (restyled.offsets.length >= 4) && (restyled.offsets[3] > 48)
							&& ((restyled.offsets[3] - 49) / 3 < 12)) {
						byte styleIndex = (byte) ((restyled.offsets[3] - 49) / 3);
						
						restyled.styleId = (new byte[]{14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20})[styleIndex];
						
						// With the same value 55, deviceLevel 1 rewrites offsets[3] to 17 and
						// deviceLevel 0 rewrites it to 0; other levels keep 55.
						if (GameScreen.deviceLevel == 1) {
							byte[] specialIds = {2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
							restyled.offsets[3] = (short) specialIds[(restyled.offsets[3] - 49) / 3];
						} else if (GameScreen.deviceLevel == 0) {
							restyled.offsets[3] = 0;
						}
					}
				}
				
				break;
			
			case 67112972:
				Character subtitled = (Character) EntityManager.findById(s.readLong());
				
				if (subtitled != null) {
					subtitled.subtitle = s.readUTF();
					// An empty string is stored as null so that a missing subtitle and a cleared
					// one look the same.
					if ("".equals(subtitled.subtitle)) {
						subtitled.subtitle = null;
					}
				}
				break;
			
			case 67112973:
				Character titled = (Character) EntityManager.findById(s.readLong());
				
				if (titled != null) {
					titled.title = s.readUTF();
					// Same empty-to-null rule as the subtitle case.
					if ("".equals(titled.title)) {
						titled.title = null;
					}
				}
				break;
			
			case 67112974:
				Character speedOwner = (Character) EntityManager.findById(s.readLong());
				
				if (speedOwner != null) {
					speedOwner.stepSize[0] = s.readByte();
					
					// An odd byte is lowered by one, so 7 becomes 6 and then stepSize[1] becomes
					// 3. Negative odd values also move down, so -3 becomes -4.
					if (speedOwner.stepSize[0] % 2 != 0) {
						speedOwner.stepSize[0] -= 1;
					}
					
					speedOwner.stepSize[1] = (byte) (speedOwner.stepSize[0] >> 1);
					
					// The map is refreshed only for entities of the player's kind that still move;
					// a value of 1 rounds to 0 and triggers nothing.
					if ((speedOwner.kind == GameScreen.instance.player.kind) && (speedOwner.stepSize[0] != 0)
							&& (speedOwner.stepSize[1] != 0)) {
						TileMap.needsRefresh = true;
					}
				}
				break;
			
			case 67112975:
				Character effectOwner = (Character) EntityManager.findById(s.readLong());
				
				if (effectOwner != null) {
					short action = s.readShort();
					
					// The short is passed as an effect id to Scheduler.playEffect.
					Scheduler.playEffect(effectOwner, action, true);
				}
				break;
			
			case 67112976:
				long returningId = s.readLong();
				
				Character returning = null;
				
				// The kind byte chooses which stash to search; any kind other than 2 or 0 stops
				// reading here.
				byte returningKind = s.readByte();
				
				if (returningKind == 2) {
					returning = (Character) EntityManager.findCachedById(returningId);
				} else if (returningKind == 0) {
					returning = (Character) EntityManager.findPooledById(returningId);
				} else {
					break;
				}
				
				if (returning != null) {
					// renderMode 0 sends world coordinates directly. Other modes send map
					// coordinates, which are converted with the entity's own worldXFor and
					// worldYFor.
					if (TileMap.renderMode == 0) {
						returning.worldX = s.readInt();
						returning.worldY = s.readInt();
					} else {
						returning.mapX = s.readInt();
						returning.mapY = s.readInt();
						
						returning.worldX = returning.worldXFor(returning.mapX);
						returning.worldY = returning.worldYFor(returning.mapY);
					}
					
					// Current and previous tiles are set to the same value, both derived from the
					// new world position.
					returning.tileY = returning.prevTileY = TileMap.tileYAt(returning.worldX, returning.worldY);
					returning.tileX = returning.prevTileX = TileMap.tileXAt(returning.worldX, returning.worldY);
					
					returning.setState(s.readByte());
					
					// Only cached entities (kind 2) carry the extra hostile, hp and mp fields, so
					// pooled entities must not read them.
					if (returningKind == 2) {
						returning.hostile = (s.readByte() == 1);
						
						returning.hp = s.readInt();
						returning.mp = s.readInt();
					}
					
					// Moving the entity back into the live list and out of its stash keeps it in
					// exactly one of the lists.
					EntityManager.entities.addElement(returning);
					
					if (returningKind == 2) {
						EntityManager.cached.removeElement(returning);
					} else if (returningKind == 0) {
						EntityManager.pooled.removeElement(returning);
					}
					
				} else {
					// An id found in neither stash is passed to EntityManager.requestEntity, and
					// its position fields stay unread.
					EntityManager.requestEntity(returningId);
				}
				
				break;
			
			case 67112977:
				statsId = s.readLong();
				
				statsOwner = (Character) EntityManager.findById(statsId);
				
				if (statsOwner != null) {
					// The order here is maxSp then sp, unlike the hp/mp case, which sends current
					// values first.
					statsOwner.maxSp = s.readInt();
					statsOwner.sp = s.readInt();
					break;
				}
				
				statsOwner = ActionBar.getInstance().findChild(statsId);
				
				if (statsOwner != null) {
					statsOwner.maxSp = s.readInt();
					statsOwner.sp = s.readInt();
				}
				
				break;
			
			case 83890176:
				
				Character numberOwner = (Character) EntityManager.findById(s.readLong());
				
				if (numberOwner != null) {
					byte numberKind = s.readByte();
					int numberValue = s.readInt();
					
					// The false flag distinguishes these numbers from the true-flag variants at
					// the end of the switch.
					numberOwner.addFloatingNumber(numberKind, numberValue, false);
				}
				
				break;
			
			case 83890177:
				// The id is read and discarded; the number always goes to the player bar.
				s.readLong();
				
				ActionBar playerBar = ActionBar.getInstance();
				
				byte ownKind = s.readByte();
				int ownValue = s.readInt();
				
				playerBar.addFloatingNumber(ownKind, ownValue, false);
				
				// Logs localized string 319 once while a screen is open and autoLogin is set, then
				// clears the flag so it does not repeat.
				if (((GameCanvas2) GameScreen.instance).getScreen() != null && GameScreen.autoLogin) {
					GameScreen.addLogEntry(GameResources.localizedStrings[319], 3);

					GameScreen.autoLogin = false;
				}
				
				break;
			
			case 83890178:
				// Defender id comes first, attacker second.
				Character defender = (Character) EntityManager.findById(s.readLong());
				Character attacker = (Character) EntityManager.findById(s.readLong());

				if (defender != null && attacker != null) {
					Character.faceTowards(defender, attacker);
					// Kind 9 entities are treated as Companion and retarget to the attacker.
					if (defender.kind == 9) {
						((Companion) defender).setTarget(attacker);
					}
				}
				
				if (defender != null) {
					// A kind 0 defender in state 11 or 12, or a driven Player3, returns early,
					// which also skips the attacker's effect below.
					if ((defender.kind == 0) && (defender.state == 11 || defender.state == 12)) {
						return;
					}
					
					if (defender.kind == 3) {
						if (((Player3) defender).driven) {
							return;
						}
						((Player3) defender).follower.setAction((byte) 2);
					} else {
						defender.setAction((byte) 2);
					}
				}
				
				if (attacker != null && attacker.visible) {
					if ((defender != null) && (defender.kind == 3)) {
						// Effect 75 when the defender is kind 3, otherwise effect 3, shown only
						// for a visible attacker.
						Scheduler.playEffect(attacker, 75, true);
					} else {
						Scheduler.playEffect(attacker, 3, true);
					}
				}
				
				break;
			
			case 83890184:
				ActionBar.getInstance().hitCount = s.readInt();
				break;
			
			case 117444608:
				ActionBar.getInstance();
				
				// Without a loaded catalogue the message is not read at all; the UI is just
				// reactivated.
				if (ActionBar.catalogue == null) {
					((GameCanvas2) GameScreen.instance).setAllActive(true);
					return;
				}
				
				// touchCount and skillPoints receive the same byte.
				ActionBar.getInstance().touchCount = ActionBar.getInstance().skillPoints = s
						.readByte();
				
				ActionBar.getInstance().baseCount = s.readByte();
				
				// One byte is skipped here; it is not used.
				s.readByte();
				
				// One row byte per catalogue entry. The count comes from the local catalogue
				// length, so the sender's list must match it entry for entry.
				for (int i = 0, length = ActionBar.catalogue.entries.length; i < length; i++) {
					byte value = s.readByte();
					
					ActionBar.catalogue.entries[i].row = value;
				}
				
				ActionBar.getInstance().markUnavailable();
				
				// Widgets on the screen named "sk" are named by entry index; field 0 of each
				// widget value is replaced with that entry's row.
				Card container = ((GameCanvas2) GameScreen.instance).findScreen("sk");
				
				if (container != null) {
					for (int i = 0; i < ActionBar.catalogue.entries.length; i++) {
						UiWidget skillWidget = (UiWidget) container.findByName("" + i);
						
						if (skillWidget != null) {
							String info = skillWidget.getValue();
							
							skillWidget.setValue(StringUtil
									.replaceField(info, 0, "" + ActionBar.catalogue.entries[i].row));
						}
					}
					
					UiWidget points = (UiWidget) container.findByName("skillPoints");
					
					if (points != null) {
						points.setValue("" + ActionBar.getInstance().skillPoints);
					}
				}
				
				// Slot codes are colon-separated kind:name:tag:icon strings. Kind "0" slots whose
				// skill now has row > 0 and nonzero flags are rebuilt from their first four
				// fields, which drops a trailing ":x" marker added elsewhere in this method.
				for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
					for (int j = 0; j < ActionBar.getInstance().slotCodes[i].length; j++) {
						String key = ActionBar.getInstance().slotCodes[i][j];
						
						String slotKind = StringUtil.getField(key, 0);
						String slotName = StringUtil.getField(key, 1);
						String slotTag = StringUtil.getField(key, 2);
						String slotIcon = StringUtil.getField(key, 3);
						
						if (slotKind.equals("0")) {
							EntityDef skillEntry = ActionBar.findItem(slotName);
							
							if ((skillEntry != null) && (skillEntry.row > 0) && (skillEntry.flags != 0)) {
								ActionBar.getInstance().slotCodes[i][j] = slotKind + ":" + slotName
										+ ":" + slotTag + ":" + slotIcon;
							}
						}
					}
				}
				
				// Persists the possibly changed slot codes.
				GameScreen.instance.saveSkillKeys();
				break;
			
			case 117444609:
				uid = s.readLong();
				long targetUid = s.readLong();
				// Masking makes the byte unsigned, so the skill id is in the range 0 to 255.
				int skillId = s.readByte() & 0xFF;
				
				Character caster = (Character) EntityManager.findById(uid);
				Character castTarget = (Character) EntityManager.findById(targetUid);
				
				if (caster != null && castTarget != null) {
					// A self-cast plays the effect on the caster. Otherwise the caster turns
					// toward the target and the effect plays on the target.
					if (uid == targetUid) {
						Scheduler.playEffect(caster, skillId, true);
					} else {
						Character.faceTowards(caster, castTarget);
						
						Scheduler.playEffect(castTarget, skillId, true);
					}
				}
				
				break;
			
			case 117444610:
				Character statusOwner = (Character) EntityManager.findById(s.readLong());
				
				if (statusOwner != null) {
					statusOwner.addStatus(s.readShort());
				}
				break;
			
			case 117444611:
				statusOwner = (Character) EntityManager.findById(s.readLong());
				
				if (statusOwner != null) {
					statusOwner.removeStatus(s.readShort());
				}
				break;
			
			case 117444612:
				// The length is an unsigned short, at most 65535. readFully throws EOFException if
				// fewer bytes remain, before the catalogue is touched.
				int blobSize = s.readUnsignedShort();
				byte[] catalogueBlob = new byte[blobSize];
				
				s.readFully(catalogueBlob);
				
				ActionBar.loadCatalogue(catalogueBlob);
				break;
			
			case 117444614:
				Friend item = new Friend();
				try {
					// A read failure is printed and processing continues with whatever fields were
					// filled.
					item.readWithRow(s);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				boolean updateKeyBindings = false;
				
				// The first object creates both arrays with length 1. objects and objectCooldowns
				// are always grown and shrunk together so that an index means the same object in
				// both.
				if (ActionBar.objects == null) {
					ActionBar.objects = new Friend[1];
					ActionBar.objects[0] = item;
					
					ActionBar.objectCooldowns = new long[1];
				} else {
					int objectIndex = ActionBar.indexOfObject(item.name);
					
					// A new name grows both arrays by one; the new cooldown slot starts at 0. A
					// name already present ends the case with no log and no slot change.
					if (objectIndex == -1) {
						int itemCount = ActionBar.objects.length;
						Friend[] oldObjects = ActionBar.objects;
						
						ActionBar.objects = new Friend[itemCount + 1];
						
						for (int i = 0; i < oldObjects.length; i++) {
							ActionBar.objects[i] = oldObjects[i];
						}
						
						ActionBar.objects[itemCount] = item;
						
						long[] oldCooldowns = ActionBar.objectCooldowns;
						ActionBar.objectCooldowns = new long[itemCount + 1];
						
						for (int i = 0; i < oldCooldowns.length; i++) {
							ActionBar.objectCooldowns[i] = oldCooldowns[i];
						}
						
					} else {
						break;
					}
					
				}
				
				GameScreen.addLogEntry(GameResources.localizedStrings[320] + item.tag, 2);
				
				// Objects with flags 0 are logged but never placed in or linked to action slots.
				if (item.flags == 0) {
					return;
				}
				
				for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
					// With touchLayout only the first 5 columns of each row are searched.
					for (int j = 0; j < (Flags.touchLayout ? 5 :
							ActionBar.getInstance().slotCodes[i].length); j++) {
						String key = ActionBar.getInstance().slotCodes[i][j];
						
						String slotKind = StringUtil.getField(key, 0);
						String slotName = StringUtil.getField(key, 1);
						String slotTag = StringUtil.getField(key, 2);
						String slotIcon = StringUtil.getField(key, 3);
						
						if (slotKind.equals("1")) {
							if (item.name.equals(slotName)) {
								// A matching kind "1" slot is rebuilt from four fields, which
								// clears a ":x" marker. Its row and column are logged 1-based.
								ActionBar.getInstance().slotCodes[i][j] = slotKind + ":" + slotName
										+ ":" + slotTag + ":" + slotIcon;
								
								GameScreen.addLogEntry(GameResources.localizedStrings[321] + (i + 1)
										+ GameResources.localizedStrings[322] + GameResources.localizedStrings[323]
										+ (j + 1) + GameResources.localizedStrings[324], 2);
								
								updateKeyBindings = true;
							}
						}
					}
				}
				
				// Any slot that was relinked stops the search for an empty slot.
				if (updateKeyBindings) {
					GameScreen.instance.saveSkillKeys();
					return;
				}
				
				for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
					for (int j = 0; j < (Flags.touchLayout ? 5 :
							ActionBar.getInstance().slotCodes[i].length); j++) {
						String key = ActionBar.getInstance().slotCodes[i][j];
						
						// "-1:-1:-1:-1" marks an empty slot. The object fills only the first one
						// found, and if none exist nothing is placed.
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
				
				// A leading byte is skipped; only the name identifies the object.
				s.readByte();
				String itemName = s.readUTF();
				
				if ((ActionBar.objects == null) || (ActionBar.objects.length == 0)) {
					return;
				}
				
				int objectCount = ActionBar.objects.length;
				int index = ActionBar.indexOfObject(itemName);
				
				if (index != -1) {
					Friend itemInfo = ActionBar.objects[index];
					
					GameScreen.addLogEntry(
							GameResources.localizedStrings[329] + itemInfo.tag, 2);
					
					// Removing the last object sets both arrays to null, which is the empty state
					// checked above and in the add case.
					if (objectCount == 1) {
						ActionBar.objects = null;
						ActionBar.objectCooldowns = null;
					} else {
						Friend[] oldObjects = ActionBar.objects;
						objectCount--;
						ActionBar.objects = new Friend[objectCount];
						
						long[] oldCooldowns = ActionBar.objectCooldowns;
						ActionBar.objectCooldowns = new long[objectCount];
						
						for (int i = 0; i < index; i++) {
							ActionBar.objects[i] = oldObjects[i];
							ActionBar.objectCooldowns[i] = oldCooldowns[i];
						}
						
						// Later entries shift down by one. For example, with 3 objects and index
						// 1, the new length is 2 and holds old[0] and old[2].
						for (int i = index; i < objectCount; i++) {
							ActionBar.objects[i] = oldObjects[i + 1];
							ActionBar.objectCooldowns[i] = oldCooldowns[i + 1];
						}
					}
					
					if (itemInfo.flags == 0) {
						return;
					}
					
					for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
						for (int j = 0; j < (Flags.touchLayout ? 5 :
								ActionBar.getInstance().slotCodes[i].length); j++) {
							String key = ActionBar.getInstance().slotCodes[i][j];
							
							String slotKind = StringUtil.getField(key, 0);
							String slotName = StringUtil.getField(key, 1);
							
							if (slotKind.equals("1")) {
								if (itemName.equals(slotName)) {
									// Slots that still point at the removed object get ":x"
									// appended once; the endsWith check prevents a second suffix.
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
				// The short read first is passed as the second argument, so it is consumed before
				// readEffects reads the rest.
				Scheduler.readEffects(s, s.readShort());
				break;
			
			case 117444617:
				type = s.readByte();
				byte row = s.readByte();
				String tagKey = s.readUTF();
				
				EntityDef newEntry = new EntityDef();
				// The entry is decoded before the lookup, so for an unknown tagKey it is read and
				// dropped.
				newEntry.readFrom(s);
				newEntry.row = row;
				
				index = ActionBar.indexOfItem(tagKey);
				
				if (index >= 0) {
					ActionBar.catalogue.entries[index] = newEntry;
					
					boolean rebuild = false;
					
					for (int i = 0; i < ActionBar.getInstance().slotCodes.length; i++) {
						for (int j = 0; j < ActionBar.getInstance().slotCodes[0].length; j++) {
							String key = ActionBar.getInstance().slotCodes[i][j];
							
							String slotKind = StringUtil.getField(key, 0);
							String slotName = StringUtil.getField(key, 1);
							
							// A slot matches on both kind, compared as text with the type byte,
							// and old tag key. It is rewritten with the new entry's name, tag and
							// icon and marked ":x" when row is 0 or less.
							if (slotKind.equals(type + "") && slotName.equals(tagKey)) {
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
				long memberId = s.readLong();
				
				Character joining = (Character) EntityManager.findById(memberId);
				
				if (joining != null) {
					// A member found in the world is added unless it is kind 5 or 4 or already
					// listed. Its trailing fields are left unread.
					if ((joining.kind != 5) && (joining.kind != 4) &&
							(ActionBar.getInstance().findChild(joining.uid) == null)) {
						ActionBar.getInstance().addChild(joining);
					}
					
					break;
				}
				
				// Members not in view are built from the message: name, hp, mp, maxHp, maxMp,
				// level and appearance codes. An id already listed reads none of these.
				if (ActionBar.getInstance().findChild(memberId) == null) {
					Character u = new Character();
					u.uid = memberId;
					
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
				long selectedId = s.readLong();
				
				ActionBar.getInstance().selectChild(selectedId);
				
				break;
			
			case 167776261:
				uid = s.readLong();
				
				Character tickedMember = ActionBar.getInstance().findChild(uid);
				
				if (tickedMember != null) {
					// Only party children are updated; world entities are not searched.
					tickedMember.ticks = s.readInt();
				}
				
				break;
			
			case 167776262:
				Character.sceneId = s.readByte();
				break;
			
			case 167776263:
				ActionBar.busy = s.readBoolean();
				break;
			
			case 201330688:
				long entityId = s.readLong();
				Character entity = (Character) EntityManager.findById(entityId);
				
				// The entity is cast to MapItem, so this id must belong to a map item.
				if (entity != null) {
					byte markerState = s.readByte();
					
					((MapItem) entity).markerState = markerState;
				}
				
				break;
			
			case 201330689:
				int markerCount = s.readUnsignedShort();
				// Each marker is three bytes, and the whole marker array is replaced, not merged.
				byte[][] markers = new byte[markerCount][3];
				
				for (int i = 0; i < markerCount; i++) {
					markers[i][0] = s.readByte();
					markers[i][1] = s.readByte();
					markers[i][2] = s.readByte();
				}
				
				GameScreen.instance.markers = null;
				
				GameScreen.instance.markers = markers;
				
				break;
			
			case 201330690:
				short imageId = s.readShort();
				
				// After the images for imageId load, every kind 2 entity waiting on that id takes
				// its sprite set from MapItem.loadedSets.
				MapItem.loadImages(s, imageId);
				
				int size = EntityManager.entities.size();
				
				for (int i = 0; i < size; i++) {
					GameObject ent = (GameObject) EntityManager.entities.elementAt(i);
					
					if ((ent != null) && (ent.kind == 2)) {
						if (((MapItem) ent).pendingImage == imageId) {
							short spriteSet = Short.parseShort((String) MapItem.loadedSets.get("" + imageId));
							
							ent.imageId = spriteSet;
							
							((MapItem) ent).pendingImage = -1L;
							
							// Below 1000, the height is recomputed from the first motion in the
							// set's sortList entry plus one text line.
							if (spriteSet < 1000) {
								short[] motion = (short[]) Character.getMotionSet(spriteSet).elementAt(((short[]) Character.sortList.elementAt(spriteSet))[0]);
								
								((MapItem) ent).height =
										(short) (Character.spriteHeightForSet(motion[1], spriteSet) + GameScreen.lineHeight);
							}
							
						}
					}
				}
				
				break;
			
			case 201330691:
				long animatedId = s.readLong();
				byte motionIndex = s.readByte();
				byte motionFrame = s.readByte();
				
				Character animated = (Character) EntityManager.findById(animatedId);
				
				if (animated != null && animated.kind == 2
						&& motionIndex * 3 + 3 <= ((short[]) Character.sortList.elementAt(animated.spriteSet)).length) {
					animated.action = motionIndex;
					animated.subAction = motionFrame;
				}
				break;
			
			case 251662336:
				ActionBar.getInstance().markedPlayerId = s.readLong();
				break;
			
			case 352325632:
				GameScreen.instance.savedPanelState = new Player3();
				GameScreen.instance.savedPanelState.load(s);
				
				// If an entity with the decoded uid already exists, that instance replaces the
				// decoded copy so both refer to one object.
				GameObject existing = EntityManager.findById(GameScreen.instance.savedPanelState.uid);
				
				if (existing != null) {
					GameScreen.instance.savedPanelState = (Player3) existing;
				}
				
				GameScreen.instance.setCurrentPanel(GameScreen.instance.savedPanelState);
				
				// Player state 12 marks the panel entity as driven; any other state marks it as
				// engaged.
				if (ActionBar.getInstance().state == 12) {
					GameScreen.instance.savedPanelState.driven = true;
				} else {
					GameScreen.instance.savedPanelState.engaged = true;
				}
				
				((GameCanvas2) GameScreen.instance).attach((Card) null);
				
				Scheduler.playEffect(GameScreen.instance.savedPanelState, 100, true);
				
				TileMap.needsRefresh = true;
				break;
			
			case 352325633:
				Character phased = (Character) EntityManager.findById(s.readLong());
				
				if (phased != null) {
					((Player3) phased).setPhase(s.readByte());
				}
				break;
			
			case 352325635:
				ActionBar.resumePlayerControl();
				break;
			
			case 385880064:
				Character affected = (Character) EntityManager.findById(s.readLong());
				
				if (affected != null) {
					// The on/off flag comes before the type byte.
					boolean effectOn = s.readBoolean();
					byte effectType = s.readByte();
					
					// At deviceLevel 0 every type sets stunned. At deviceLevel 1, type 2 sets
					// frozen and types 1 and 3 to 8 set stunned. At other levels each type has its
					// own flag. Types above 8 change nothing unless the level is 0.
					if ((effectType == 0) || (GameScreen.deviceLevel == 0)) {
						affected.stunned = effectOn;
					} else if (effectType == 1) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.poisoned = effectOn;
						}
					} else if (effectType == 2) {
						affected.frozen = effectOn;
					} else if (effectType == 3) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.silenced = effectOn;
						}
					} else if (effectType == 4) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.blinded = effectOn;
						}
					} else if (effectType == 5) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.burning = effectOn;
						}
					} else if (effectType == 6) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.cursed = effectOn;
						}
					} else if (effectType == 7) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.charmed = effectOn;
						}
					} else if (effectType == 8) {
						if (GameScreen.deviceLevel == 1) {
							affected.stunned = effectOn;
						} else {
							affected.sleeping = effectOn;
						}
					}
					
					// 0x112 normally, 0x7B at deviceLevel 0, and 0 once every flag is clear, as
					// checked next; the value is passed to Character.spriteHeight.
					int tag = 0x112;

					if (GameScreen.deviceLevel == 0) {
						tag = 0x7B;
					}
					
					// When no effect flag remains set, the action is reset to 0.
					if ((affected.stunned == false) && (affected.poisoned == false) && (affected.frozen == false) &&
							(affected.silenced == false) && (affected.blinded == false) &&
							(affected.burning == false) && (affected.cursed == false) &&
							(affected.charmed == false) && (affected.sleeping == false)) {
						
						affected.setAction((byte) 0);
						
						tag = 0x000;
					}
					
					// Only the local player, and only outside state 2, reactivates the UI and
					// plays effect 100.
					if ((affected == ActionBar.getInstance()) && (ActionBar.getInstance().state != 2)) {
						((GameCanvas2) GameScreen.instance).setAllActive(true);
						((GameCanvas2) GameScreen.instance).attach((Card) null);
						
						Scheduler.playEffect(affected, 100, true);
					}
					
					// The height is truncated to a byte after adding one text line.
					affected.height =
							(byte) (Character.spriteHeight(tag, affected.offsets) + GameScreen.lineHeight);
				}
				
				break;
			
			case 536875008:
				entityId = s.readLong();
				
				entity = (Character) EntityManager.findById(entityId);
				
				if (entity == null) {
					// The Companion constructor reads its state from the stream; only the uid is
					// set here, and no reference is kept.
					new Companion(s).uid = entityId;
				} else {
					((Companion) entity).loadState(s);
				}
				
				break;
			
			case 536875009:
				entity = (Character) EntityManager.findById(s.readLong());
				
				if (entity != null) {
					Scheduler.playEffect(entity, 99, true);
				}
				break;
			
			case 536875010:
				entity = (Character) EntityManager.findById(s.readLong());
				
				if (entity != null) {
					((Companion) entity).home.companion = null;
					
					EntityManager.removeEntity(entity);
				}
				
				break;
			
			case 536875011:
				entity = (Character) EntityManager.findById(s.readLong());
				
				if (entity != null) {
					((Companion) entity).setTarget(((Companion) entity).home);
				}
				break;
			
			case 536875012:
				entity = (Character) EntityManager.findById(s.readLong());
				if (entity != null) {
					entity.name = s.readUTF();
				}
				break;
			
			case 536875013:
				entity = (Character) EntityManager.findById(s.readLong());
				if (entity != null) {
					// labelText is static, so every companion shows the same slot 0 text.
					Companion.labelText[0] = s.readUTF();
					((Companion) entity).showLabel = true;
				}
				break;
			
			case 536875014:
				ActionBar.menuLocked = s.readBoolean();
				break;
			
			case 620822528:
				byte linkType = s.readByte();
				
				ObjectEntry entry = null;
				
				// Type 0 carries one id. Type 1 carries two ids and a byte, read left to right as
				// the arguments are evaluated. Other types read nothing more.
				if (linkType == 0) {
					entry = new ObjectEntry(s.readLong(), linkType);
				} else if (linkType == 1) {
					entry = new ObjectEntry(s.readLong(), s.readLong(), linkType, s.readByte());
				}
				
				if (entry != null) {
					entry.readFrom(s);
				}
				break;
			
			case 620822529:
				EntityManager.removeLinked(s.readLong());
				
				break;
			
			case 620822530:
				
				long linkedId = s.readLong();
				long newUid = s.readLong();
				int numTicks = s.readInt();
				
				EntityManager.relinkEntity(linkedId, newUid, numTicks);
				
				break;
			
			case 620822531:
				
				// Always built as link type 1 without a type byte on the wire.
				entry = new ObjectEntry(s.readLong(), s.readLong(), (byte) 1, s.readByte());
				entry.readFrom(s);
				
				break;
			
			case 637599744:
				// Offline mode carries health and both scores, in that order.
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
				// Both ids reset the scores, and health becomes -1 rather than 0.
				GameScreen.healthLeft = -1;
				
				break;
			
			case 637599747:
				GameScreen.arrowKind = s.readByte();
				
				int tx = s.readInt();
				int ty = s.readInt();
				
				// The sent coordinates are converted to screen coordinates, then to the arrow's
				// tile, through TileMap.
				int screenX = TileMap.screenXFor(tx, ty);
				int screenY = TileMap.screenYFor(tx, ty);
				
				GameScreen.arrowTileY = TileMap.tileYAt(screenX, screenY);
				GameScreen.arrowTileX = TileMap.tileXAt(screenX, screenY);
				break;
			
			case 637599748:
				// The old marks are replaced, not merged; each byte is stored as its decimal
				// string.
				WorldMap.nodeMarks = new Hashtable();
				
				int marks = s.readShort();
				
				for (int i = 0; i < marks; i++) {
					WorldMap.nodeMarks.put(s.readUTF(), "" + s.readByte());
				}
				
				break;
			
			case 671092736:
				long pathOwnerId = s.readLong();
				
				Character pathOwner = (Character) EntityManager.findById(pathOwnerId);
				
				if (pathOwner != null) {
					pathOwner.hasTarget = s.readBoolean();
					
					// Losing the target clears waypoints and sets action 0. Gaining one sets
					// action 23 and attaches no card. Both play effect 100 on the player bar.
					if (!pathOwner.hasTarget) {
						pathOwner.waypoints = null;
						
						pathOwner.setAction((byte) 0);
						
						Scheduler.playEffect(ActionBar.getInstance(), 100, true);
					} else {
						pathOwner.setAction((byte) 23);
						
						Scheduler.playEffect(ActionBar.getInstance(), 100, true);
						
						((GameCanvas2) GameScreen.instance).attach((Card) null);
					}
				}
				
				break;
			
			case 671092737:
				Character pathPlayer = ActionBar.getInstance();
				
				if (pathPlayer.hasTarget) {
					// A fresh list is made only when the player has a target; otherwise the
					// waypoints are appended to the existing list.
					pathPlayer.waypoints = new Vector();
				}
				
				int waypointCount = s.readInt();
				
				for (int i = 0; i < waypointCount; i++) {
					// Each waypoint is two ints and one byte, 9 bytes on the wire.
					int[] waypoint = new int[3];
					waypoint[0] = s.readInt();
					waypoint[1] = s.readInt();
					
					waypoint[2] = s.readByte();
					
					pathPlayer.waypoints.addElement(waypoint);
				}
				break;
			
			case 822149120:
				// The byte is read before the int because arguments are evaluated left to right.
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
		
		// Closes the local streams after a case ends with break; cases that return early exit
		// before this point.
		s.close();
		byteArrayInputStream.close();
		
	}
	
	/**
	 * Wraps a value and stamps the creation time.
	 */
	public PacketHandler(Object value) {
		this.value = value;
		this.timestamp = System.currentTimeMillis();
	}
	
	public Object getValue() {
		// Reading the value refreshes timestamp, so timestamp tracks the most recent access.
		timestamp = System.currentTimeMillis();
		return value;
	}
}

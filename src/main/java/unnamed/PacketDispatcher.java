/*
 * Decodes one server message, chosen by an integer opcode, from a byte payload and applies it to
 * client state. Each case reads its fields in a fixed order from a DataInputStream, so the order
 * of reads must match the order in which the sender wrote them. Most cases first look up an id in
 * EntityManager and, when that lookup fails, fall back to the children of the local actor returned
 * by ActionBar.current(). Animation changes go through TaskScheduler, and screen changes go
 * through main.Client.view. Apart from dispatch, instances hold an array of UnitData entries that
 * the sized constructor creates and readEntries then fills from a stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Combines a static opcode dispatcher with an instance that owns an array of UnitData rows.
 */
public class PacketDispatcher {
	/**
	 * The entries field stays null with this constructor, so readEntries needs an instance built
	 * with the sized constructor.
	 */
	public PacketDispatcher() {}

	    /**
	     * The payload holds only the message body, because the opcode arrives as its own argument.
	     * An opcode that no case handles reads nothing. A body shorter than its case expects
	     * raises an EOFException from DataInputStream, except where a read is wrapped in a try
	     * block.
	     */
	    public static void dispatch(int opcode, byte[] data) throws IOException {
	    	ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    	DataInputStream dis = new DataInputStream(bais);
			switch (opcode) {
				// The local actor's state is loaded before setPlayer runs, so the view picks up
				// the freshly read values and not the old ones.
				case 0x3001000:
					ActionBar.current().load(dis);
					main.Client.view.setPlayer(ActionBar.current());
					((GameScene)main.Client.view).showPanel(true);
					break;
				// This case reads two ints and then an optional byte. With an 8-byte payload,
				// readByte throws, the exception is caught, teleport stays 0, and setPosition
				// places the actor at once. With a 9th byte equal to 1, setTargetAt is used
				// instead.
				case 0x3001001: {
					int x = dis.readInt();
					int y = dis.readInt();
					byte teleport = 0;
					try { // the trailing flag is optional
						teleport = dis.readByte();
					} catch (Exception e) {}
					if(teleport == 1){
						ActionBar.current().setTargetAt(x, y);
					} else {
						ActionBar.current().setPosition(x, y);
					}
					// MapData.dirty is raised on both branches.
					MapData.dirty = true;
					break;
				}
				// The body is 10 bytes: a short level followed by two ints. The local actor is
				// then scheduled with code 99.
				case 0x3001002:
					ActionBar.current().level = dis.readShort();
					ActionBar.current().progress = dis.readInt();
					ActionBar.current().progressMax = dis.readInt();
					TaskScheduler.schedule(ActionBar.current(), 99, true);
					break;
				case 0x3001003:
					ActionBar.current().originX = dis.readInt();
					ActionBar.current().originY = dis.readInt();
					break;
				case 0x3001004:
					ActionBar.current().progress = dis.readInt();
					break;
				// The byte is passed unchanged to setState.
				case 0x3001005: {
					byte mode = dis.readByte();
					ActionBar.current().setState(mode);
					break;
				}
				case 0x3001006:
					ActionBar.current().hp = dis.readInt();
					break;
				case 0x3001007:
					ActionBar.current().maxHp = dis.readInt();
					break;
				case 0x3001009:
					ActionBar.current().baseRange = dis.readByte();
					break;
				// Waypoints are appended to the existing list and the list is not cleared first.
				// Each waypoint takes 4 bytes, stored as a short[2]. If the payload holds fewer
				// than count pairs, readShort throws before main.Client.refreshing is cleared.
				case 0x300100A: {
					int count = dis.readInt();
					short[] here;
					for(int i = 0; i < count; i++) {
						here = new short[2];
						here[0] = dis.readShort();
						here[1] = dis.readShort();
						ActionBar.current().waypoints.addElement(here);
					}
					main.Client.refreshing = false;
					break;
				}
				// The long id is looked up in EntityManager first, and the result is cast to
				// GameActor. Only when that lookup returns null is the local actor's child list
				// searched.
				case 0x300100B: {
					long tid = dis.readLong();
					boolean confirmed = dis.readBoolean();
					GameActor inrange;
					if((inrange = (GameActor)EntityManager.findById(tid)) != null)
						EntityManager.setTarget(inrange, confirmed);
					else
						EntityManager.setTarget(ActionBar.current().findChild(tid), confirmed);
					break;
				}
				case 0x300100D:
					// Resets the local actor's session with the argument 0.
					ActionBar.current().resetSession((byte) 0);
					break;
				// A single type byte picks which payload follows. Values other than 0 to 3 read
				// nothing further.
				case 0x4001000: {
					byte type = dis.readByte();
					switch (type) {
						case 0:
							// Type 0 updates only an actor that is already a child. If no child
							// has the id, the loaded update is dropped.
							EntityUpdate entity = new EntityUpdate();
							entity.load(dis);

							GameActor ent = ActionBar.current().findChild(entity.id);
							if(ent != null) {
								// hitFlag is carried over only when it is true, and ticks are
								// always copied. The old child is removed before the new one is
								// added, so there is never a second child with the same id.
								if(ent.hitFlag) {
									entity.hitFlag = true;
								}
								entity.ticks = ent.ticks;
								ActionBar.current().removeChild(entity.id);
								ActionBar.current().addChild(entity);
							}
							break;
						case 1:
							MarkerSprite sprite = new MarkerSprite();
							sprite.load(dis);
							break;
						case 2:
							IdMapper mapper = new IdMapper();
							mapper.load(dis);
							break;
						case 3:
							Projectile proj = new Projectile();
							proj.load(dis);
							break;
				}
					break;
				}
				// Removes an entity along with its GameActor links. The task is cleared first,
				// then the behaviour entity and the owner's id are removed, then the entity
				// itself. Type 2 entities go to one cache and type 0 entities to another, and both
				// can be restored later by the 0x4001010 case. Other types are simply dropped.
				case 0x4001001: {
					long did = dis.readLong();
					Entity ent;
					if ((ent = EntityManager.findById(did)) != null) {
						if(ent instanceof GameActor) {
							((GameActor)ent).clearTask();
							if(((GameActor)ent).behavior != null)
								EntityManager.removeEntity(((GameActor)ent).behavior);
							if(ent.owner != null){
								EntityManager.removeEntity(ent.owner.id);
							}
						}
						EntityManager.removeEntity(ent);
						if(ent.type == 2)
							EntityManager.cacheEntity(ent);
						else
						if(ent.type == 0)
							EntityManager.cacheDistant(ent);
					}
					break;
				}
				case 0x4001002: {
					long tileId = dis.readLong();
					GameActor tile;
					int targetX, targetY;
					// Type 5 actors and projectiles that have already launched ignore this
					// message. A managed actor moves toward the target with setTargetAt, while a
					// child is placed there directly with setPosition.
					if ((tile = (GameActor) EntityManager.findById(tileId)) != null) {
						if(tile.type == 5)
							return;
						else
						if(tile.type == 3 && ((Projectile)tile).launched)
							return;
						targetX = dis.readInt();
						targetY = dis.readInt();
						tile.setTargetAt(targetX, targetY);
					} else if ((tile = ActionBar.current().findChild(tileId)) != null) {
						targetX = dis.readInt();
						targetY = dis.readInt();
						tile.setPosition(targetX, targetY);
					}
					break;
				}
				// Only an actor found in EntityManager is also scheduled with code 99. A child
				// actor just gets its new level.
				case 0x4001003: {
					long entId = dis.readLong();
					GameActor entity;
					if ((entity = (GameActor) EntityManager.findById(entId)) != null) {
						entity.level = dis.readShort();
						TaskScheduler.schedule(entity, 99, true);
					} else if ((entity = ActionBar.current().findChild(entId)) != null) {
						entity.level = dis.readShort();
					}
					break;
				}
				case 0x4001004: {
					long locId = dis.readLong();
					GameActor spot;
					if ((spot = (GameActor) EntityManager.findById(locId)) != null) {
						spot.originX = dis.readInt();
						spot.originY = dis.readInt();
					} else if ((spot = ActionBar.current().findChild(locId)) != null) {
						spot.originX = dis.readInt();
						spot.originY = dis.readInt();
					}
					break;
				}
				// The id and the action byte are both read before the null check, because they sit
				// first in the payload either way.
				case 0x4001005: {
					GameActor player;
					player = (GameActor) EntityManager.findById(dis.readLong());
					byte action = dis.readByte();
					if(player != null) {
						// When the message is about the local actor while the view holds a
						// projectile, action 0 hands the view back to the local actor. setState is
						// applied to the actor in every case where it is found.
						if(player.id == ActionBar.current().id && main.Client.view.projectile != null)
							if(action == 0){
								main.Client.view.setPlayer(ActionBar.current());
								TaskScheduler.schedule(ActionBar.current(), 101, true);
								MapData.dirty = true;
							}
						player.setState(action);
					}
					break;
				}
				case 0x4001006: {
					GameActor subject;
					if((subject = (GameActor)EntityManager.findById(dis.readLong())) != null){
						subject.hp = dis.readInt();
					}
					break;
				}
				case 0x4001007: {
					GameActor maxHpOwner;
					if((maxHpOwner = (GameActor)EntityManager.findById(dis.readLong())) != null){
						maxHpOwner.maxHp = dis.readInt();
					}
					break;
				}
				case 0x4001008: {
					Entity object;
					if((object = (GameActor)EntityManager.findById(dis.readLong())) != null){
						// Only a byte equal to 1 gives true. Any other value, including 2 or -1,
						// gives false.
						object.flag = dis.readByte() == 1 ? true : false;
					}
					break;
				}
				// The entity is cast to IdMapper. The style byte comes before the UTF text. After
				// the text is parsed into lines with the view's fonts, dirty is raised and scroll
				// is reset to 0, and only then is rebuild called.
				case 0x400100A: {
					IdMapper label;
					if ((label = (IdMapper) EntityManager.findById(dis.readLong())) != null) {
						label.style = dis.readByte();
						label.lines = null;
						label.lines = TextUtil.parse(dis.readUTF(), IdMapper.font, main.Client.view.fonts);
						label.dirty = true;
						label.scroll = 0;
						label.rebuild();
					}
					break;
				}
				// The sprite is loaded by name. Only sprites with at least 4 bytes whose byte 3 is
				// above 48 are remapped.
				case 0x400100B: {
					GameActor charact;
					if ((charact = (GameActor) EntityManager.findById(dis.readLong())) != null) {
						charact.spriteData = main.Resources.loadSprite(dis.readUTF());
						if(charact.spriteData != null && charact.spriteData.length >= 4) {
							if(charact.spriteData[3] > 48){
								byte[] colors = new byte[]{
										14,13,10,2,
										11,12,
										16,15,
										18,17,
										19,20
								};
								byte[] splits = new byte[]{
										2,6,17,13, 19,24,
										28,31,39,34,
										44,48
								};
								// The index is (b - 49) / 3. Both tables have 12 entries, so
								// values 49 to 84 map to indices 0 to 11. For example, b = 55
								// gives (55 - 49) / 3 = 2, so colorIndex becomes colors[2].
								charact.colorIndex = colors[(byte)((charact.spriteData[3] - 49) / 3)];
								// For variant 1, byte 3 is replaced with the splits entry at the
								// same index. Variant 0 sets it to 0, and any other variant leaves
								// it as it is.
								if(main.Client.variant == 1) {
									byte where = splits[(byte)((charact.spriteData[3] - 49) / 3)];
									charact.spriteData[3] = where;
								} else if(main.Client.variant == 0) {
									charact.spriteData[3] = 0;
								}
							}
						}
					}
					break;
				}
				case 0x400100C: {
					GameActor person;
					if ((person = (GameActor) EntityManager.findById(dis.readLong())) != null) {
						person.subtitleText = dis.readUTF();
						// An empty subtitle is stored as null, not as an empty string.
						if("".equals(person.subtitleText))
							person.subtitleText = null;
					}
					break;
				}
				case 0x400100D: {
					GameActor human;
					if ((human = (GameActor) EntityManager.findById(dis.readLong())) != null) {
						human.titleText = dis.readUTF();
						if("".equals(human.titleText))
							human.titleText = null;
					}
					break;
				}
				// An odd value is lowered by one, and moveStep[1] holds half of the result. For
				// example, 7 becomes 6 and 3, and -3 becomes -4 and -2.
				case 0x400100E: {
					GameActor edit;
					if((edit = (GameActor)EntityManager.findById(dis.readLong())) != null) {
						edit.moveStep[0] = dis.readByte();
						if(edit.moveStep[0] % 2 != 0) { // keep the step even
							edit.moveStep[0] -= 1;
						}
						edit.moveStep[1] = (byte) (edit.moveStep[0] >> 1);
						// The map is marked dirty only for actors of the local actor's type whose
						// two steps are both non-zero. An input of 1 becomes 0 and 0, so it does
						// not mark the map.
						if(edit.type == main.Client.view.localActor.type && edit.moveStep[0] != 0 && edit.moveStep[1] != 0){
							MapData.dirty = true;
						}
					}
					break;
				}
				case 0x400100F: {
					GameActor subr;
					if((subr = (GameActor)EntityManager.findById(dis.readLong())) != null){
						// The server sends the schedule code as a short, and it is passed through
						// unchanged.
						TaskScheduler.schedule(subr, dis.readShort(), true);
					}
					break;
				}
				// Restores an actor from one of the two caches that the despawn case fills.
				// typeSet 2 uses the nearby cache, typeSet 0 uses the distant cache, and any other
				// value leaves the rest of the payload unread.
				case 0x4001010: {
					long queryId = dis.readLong();
					byte typeSet = dis.readByte();
					GameActor target = null;
					if(typeSet == 2) {
						target = (GameActor) EntityManager.findCached(queryId);
					} else
					if(typeSet == 0) {
						target = (GameActor) EntityManager.findDistant(queryId);
					} else {
						break;
					}
					if(target != null) {
						// When MapData.mode is 0, the coordinates are pixels. Otherwise they are
						// tile coordinates, converted to pixels by the actor. The current cell and
						// the old cell are set to the same value, so the actor does not start out
						// with a pending cell change.
						if(MapData.mode == 0){
							target.pixelX = dis.readInt();
							target.pixelY = dis.readInt();
						} else {
							target.tileX = dis.readInt();
							target.tileY = dis.readInt();
							target.pixelX = target.tileToPixelX(target.tileX);
							target.pixelY = target.tileToPixelY(target.tileY);
						}
						target.cellX = target.cellXOld = MapData.cellXOf(target.pixelX, target.pixelY);
						target.cellY = target.cellYOld = MapData.cellYOf(target.pixelX, target.pixelY);
						target.setState(dis.readByte());
						// Only entries from the nearby cache carry the extra flag byte and the two
						// origin ints.
						if(typeSet == 2) {
							target.flag = dis.readByte() == 1 ? true : false;
							target.originX = dis.readInt();
							target.originY = dis.readInt();
						}
						// The actor goes back into the live entity list and is removed from the
						// cache it came from. An id that is not found in its cache is passed to
						// logId instead.
						EntityManager.entities.addElement(target);
						if(typeSet == 2) {
							EntityManager.nearbyCache.removeElement(target);
						} else
						if(typeSet == 0) {
							EntityManager.distantCache.removeElement(target);
						}
					} else {
						EntityManager.logId(queryId);
					}
					break;
				}
				case 0x4001011: {
					long extentId = dis.readLong();
					GameActor ghost;
					// Works like the origin case: EntityManager first, then the local actor's
					// children.
					if((ghost = (GameActor)EntityManager.findById(extentId)) != null) {
						ghost.extentX = dis.readInt();
						ghost.extentY = dis.readInt();
					} else if ((ghost = ActionBar.current().findChild(extentId)) != null) {
						ghost.extentX = dis.readInt();
						ghost.extentY = dis.readInt();
					}
					break;
				}
				case 0x5001000: {
					GameActor eff;
					if((eff = (GameActor)EntityManager.findById(dis.readLong())) != null){
						// Java evaluates arguments from left to right, so readByte runs before
						// readInt and matches the order on the wire. The false argument is the
						// only difference from the 0x31010001 case.
						eff.applyEffect(dis.readByte(), dis.readInt(), false);
					}
					break;
				}
				case 0x5001001:
					// The leading long is read and thrown away, and the effect always applies to
					// the local actor.
					dis.readLong();
					ActionBar.current().applyEffect(dis.readByte(), dis.readInt(), false);
					// hintPending is cleared right after the message, so the hint appears at most
					// once. It is shown only while the scene has a panel open.
					if(((GameScene)main.Client.view).currentPanel() != null && main.Client.hintPending) {
						main.Client.showMessage(main.Resources.strings[319], 3);
						main.Client.hintPending = false;
					}
					break;
				// The first id is son and the second is parent, and both are read before either
				// null check. When both exist, son turns to face parent, and a type 9 son is
				// attached to it as an ActorController.
				case 0x5001002: {
					GameActor son;
					GameActor parent;
					son = (GameActor) EntityManager.findById(dis.readLong());
					parent = (GameActor) EntityManager.findById(dis.readLong());
					if(son != null && parent != null) {
						GameActor.faceToward(son, parent);
						if(son.type == 9) {
							((ActorController)son).attach(parent);
						}
					}
					if(son != null) {
						// The early returns here also skip the parent scheduling below. An
						// unlaunched projectile passes action 2 to its source and does not take it
						// itself.
						if(son.type == 0 && (son.subtype == 0x0B || son.subtype == 0x0C))
							return;
						if(son.type == 3){
							if(((Projectile)son).launched)
								return;
							((Projectile)son).source.setAction((byte) 2);
						} else {
							son.setAction((byte) 2);
						}
					}
					// A selectable parent is scheduled with code 75 when son is a projectile, and
					// with code 3 in every other case, including when son is null.
					if(parent != null && parent.selectable) {
						if(son != null && son.type == 3) {
							TaskScheduler.schedule(parent, 75, true);
						}else{
							TaskScheduler.schedule(parent, 3, true);
						}
					}
					break;
				}
				case 0x5001008:
					ActionBar.current().hitCount = dis.readInt();
					break;
				// Without a catalog, the panel is shown and nothing more is read. With one, the
				// payload must hold three bytes and then one row byte for each catalog entry, in
				// catalog order.
				case 0x7001000: {
					if(ActionBar.current().catalog == null) {
						((GameScene)main.Client.view).showPanel(true);
						return;
					}
					// The same byte is stored in both touchCount and skillPoints. The third header
					// byte is read only to move past it.
					ActionBar.current().touchCount = ActionBar.current().skillPoints = dis.readByte();
					ActionBar.current().baseCount = dis.readByte();
					dis.readByte();
					int length = ActionBar.catalog.entries.length;
					byte tracked;
					for(int i = 0; i < length; i++) { // assign all rows for all entries
						tracked = dis.readByte();
						ActionBar.catalog.entries[i].row = tracked;
					}
					ActionBar.current().markUnavailable();
					Panel panel;
					// The widgets of the sk panel are named by entry index, as in 0, 1 and 2. In
					// each widget's text, field 0 is replaced with that entry's new row.
					if((panel = ((GameScene)main.Client.view).findPanel("sk")) != null){
						String field;
						for(int i = 0; i < ActionBar.catalog.entries.length; i++) {
							TextWidget slotRow;
							if((slotRow = (TextWidget)panel.getWidget(""+i)) != null)
								slotRow.setText(Gfx.setField(field = slotRow.getText(), 0, ""+ActionBar.catalog.entries[i].row));
						}
						TextWidget touching;
						if((touching = (TextWidget)panel.getWidget("skillPoints")) != null)
							touching.setText(""+ActionBar.current().skillPoints);
					}
					// Slot codes are strings of colon-joined fields: type, name, title and flag. A
					// type 0 slot whose item has a positive row and a non-zero state is written
					// back from only its first four fields, so a code such as 0:a:b:3:x becomes
					// 0:a:b:3.
					for(int i = 0; i < ActionBar.current().slotCodes.length; i++) {
						for(int j = 0; j < ActionBar.current().slotCodes[i].length; j++) {
							String strikeCode = ActionBar.current().slotCodes[i][j];
							String strickenType = Gfx.getField(strikeCode, 0);
							String strikenName = Gfx.getField(strikeCode, 1);
							String strikenTitle = Gfx.getField(strikeCode, 2);
							String strickenFlag = Gfx.getField(strikeCode, 3);
							UnitData striker;
							if(strickenType.equals("0") && (striker = ActionBar.findItem(strikenName)) != null) {
								if(striker.row > 0 && striker.state != 0) // rebuilt without a trailing lock marker
									ActionBar.current().slotCodes[i][j]
											= strickenType+":"+strikenName+":"+strikenTitle
												+":"+strickenFlag;
							}
						}
					}
					main.Client.view.refreshSlots();
					break;
				}
				// The stage is read as unsigned, so the byte 0xFF gives 255 and not -1. Nothing is
				// scheduled unless both actors are found.
				case 0x7001001: {
					long attackerId = dis.readLong();
					long targetId = dis.readLong();
					int stage = (int) (dis.readByte() & 0xff);
					GameActor attacker = (GameActor) EntityManager.findById(attackerId);
					GameActor subTarget = (GameActor) EntityManager.findById(targetId);
					if(attacker != null && subTarget != null) {
						// When the attacker and the target are different actors, the attacker
						// turns toward the target, and the target is the actor that gets
						// scheduled.
						if(attackerId == targetId) { // self
							TaskScheduler.schedule(attacker, stage, true);
						} else {
							GameActor.faceToward(attacker, subTarget);
							TaskScheduler.schedule(subTarget, stage, true);
						}
					}
					break;
				}
				case 0x7001002: {
					GameActor batman;
					if((batman = (GameActor)EntityManager.findById(dis.readLong())) != null){
						// The short effect id is passed through unchanged. The 0x7001003 case
						// removes an effect by the same kind of id.
						batman.addEffect(dis.readShort());
					}
					break;
				}
				case 0x7001003: {
					GameActor superman;
					if((superman = (GameActor)EntityManager.findById(dis.readLong())) != null){
						superman.removeEffect(dis.readShort());
					}
					break;
				}
				case 0x7001004: {
					// The size is checked before the array is allocated. A negative size, or one
					// larger than the remaining bytes, throws an IOException. For example, a size
					// of 10 with only 8 bytes left fails.
					short payloadSize = dis.readShort();
					if(payloadSize < 0 || payloadSize > dis.available())
						throw new IOException("invalid payload size: " + payloadSize);
					byte[] payload = new byte[payloadSize];
					dis.readFully(payload);
					ActionBar.loadCatalog(payload);
					break;
				}
				// Adds a Friend that has been loaded from the payload.
				case 0x7001006: {
					Friend complex = new Friend();
					try {
						complex.load(dis);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					Friend[] temp = null;
					// objects and objectCooldowns are grown together by one slot, so they stay
					// parallel. The new cooldown keeps the default value 0. A title already in the
					// list stops here, with no message and no slot change.
					if(ActionBar.objects == null) {
						ActionBar.objects = new Friend[1];
						ActionBar.objects[0] = complex;
						ActionBar.objectCooldowns = new long[1];
					} else {
						int index;
						if((index = ActionBar.indexOfObject(complex.title)) == -1) {
							int length = ActionBar.objects.length;
							temp = ActionBar.objects;
							ActionBar.objects = new Friend[length+1];
							for(int i = 0; i < temp.length; i++) {
								ActionBar.objects[i] = temp[i];
							}
							ActionBar.objects[length] = complex;
							long[] timers = ActionBar.objectCooldowns;
							ActionBar.objectCooldowns = new long[length+1];
							for(int i = 0; i < timers.length; i++) {
								ActionBar.objectCooldowns[i] = timers[i];
							}
						} else break; // ignore double values
					}
					main.Client.showMessage(main.Resources.strings[320]+complex.label, 2);
					// A state of 0 skips every slot update.
					if(complex.state == 0)
						return;
					boolean foundEmpty = false;
					for(int i = 0; i < ActionBar.current().slotCodes.length; i++) {
						// When main.Config.limitSlots is true, only the first five columns of each
						// row are scanned.
						for(int j = 0; j < (main.Config.limitSlots ? 5 : ActionBar.current().slotCodes[i].length); j++) {
							String strikeCode = ActionBar.current().slotCodes[i][j];
							String strickenType = Gfx.getField(strikeCode, 0);
							String strickenName = Gfx.getField(strikeCode, 1);
							String strickenTitle = Gfx.getField(strikeCode, 2);
							String strickenFlag = Gfx.getField(strikeCode, 3);
							// Matching type 1 slots are rebuilt from their first four fields,
							// which drops a trailing lock marker. Row and column are shown to the
							// user counted from 1.
							if(strickenType.equals("1") && complex.title.equals(strickenName)) {
								ActionBar.current().slotCodes[i][j]
										= strickenType+":"+strickenName+":"+strickenTitle+":"+strickenFlag;
								main.Client.showMessage(main.Resources.strings[321]
										+(i+1)+main.Resources.strings[322]+main.Resources.strings[323]
										+(j+1)+main.Resources.strings[324], 2);
								foundEmpty = true;
							}
						}
					}
					if(foundEmpty) {
						main.Client.view.refreshSlots();
						return;
					}
					// otherwise put it into the first free slot
					for(int i = 0; i < ActionBar.current().slotCodes.length; i++) {
						for(int j = 0; j < (main.Config.limitSlots ? 5 : ActionBar.current().slotCodes[i].length); j++) {
							String strikeCode = ActionBar.current().slotCodes[i][j];
							// Only when no slot already names the friend is it placed in the first
							// slot whose code is -1:-1:-1:-1. The scan goes row by row and then
							// column by column.
							if(strikeCode.equals("-1:-1:-1:-1")) {
								ActionBar.current().slotCodes[i][j]
										= "1:"+complex.title+":"+complex.label+":"+complex.spawnDelay;
								main.Client.view.refreshSlots();
								main.Client.showMessage(main.Resources.strings[325]
										+(i+1)+main.Resources.strings[326]+
										main.Resources.strings[327]+(j+1)+main.Resources.strings[328], 2);
								return;
							}
						}
					}
					break;
				}
				case 0x7001007: {
					// The leading byte is skipped. When the list is null or empty, the method
					// returns before any lookup.
					dis.readByte();
					String object = dis.readUTF();
					if(ActionBar.objects == null || ActionBar.objects.length == 0)
						return;
					int size = ActionBar.objects.length;
					int it;
					if((it = ActionBar.indexOfObject(object)) != -1) {
						UnitData removedObject = ActionBar.objects[it];
						main.Client.showMessage(main.Resources.strings[329]+removedObject.label, 2);
						// Removing the last remaining friend sets both arrays to null, not to
						// empty arrays.
						if(size == 1) {
							ActionBar.objects = null;
							ActionBar.objectCooldowns = null;
						} else {
							Friend[] temp = ActionBar.objects;
							long[] timers = ActionBar.objectCooldowns;
							ActionBar.objects = new Friend[size-1];
							ActionBar.objectCooldowns = new long[size-1];
							// copy everything except the removed index
							for(int i = 0; i < it; i++) {
								ActionBar.objects[i] = temp[i];
								ActionBar.objectCooldowns[i] = timers[i];
							}
							for(int i = it; i < size-1; i++) {
								ActionBar.objects[i] = temp[i+1];
								ActionBar.objectCooldowns[i] = timers[i+1];
							}
						}
						if(removedObject.state == 0)
							return;
						for(int i = 0; i < ActionBar.current().slotCodes.length; i++) {
							for(int j = 0; j < (main.Config.limitSlots ? 5 : ActionBar.current().slotCodes[i].length); j++) {
								String strikeCode = ActionBar.current().slotCodes[i][j];
								String strickenType = Gfx.getField(strikeCode, 0);
								String strickenName = Gfx.getField(strikeCode, 1);
								if(strickenType.equals("1") && object.equals(strickenName)) {
									// The endsWith check stops the marker from being added twice.
									// The 0x7001006 case removes it again when the friend returns.
									if(!ActionBar.current().slotCodes[i][j].endsWith(":x")) {
										ActionBar.current().slotCodes[i][j] += ":x"; // apply lock marker
										main.Client.view.refreshSlots();
									}
								}
							}
						}
					}
					break;
				}
				case 0x7001008:
					// The short count is read first and is passed to TaskScheduler.load together
					// with the stream, which reads the rest.
					TaskScheduler.load(dis, dis.readShort());
					break;
				// The entry reads its own fields, and then the row from the header overrides
				// whatever it read. A title with no catalog entry changes nothing.
				case 0x7001009: {
					byte cell = dis.readByte();
					byte row = dis.readByte();
					String object = dis.readUTF();
					UnitData entry = new UnitData();
					entry.readFrom(dis);
					entry.row = row;
					int index;
					if((index = ActionBar.indexOfItem(object)) >= 0) {
						ActionBar.catalog.entries[index] = entry;
						boolean foundFilled = false;
						for(int i = 0; i < ActionBar.current().slotCodes.length; i++) {
							// Every row is scanned to the length of row 0, so this loop assumes
							// all rows have that length.
							for(int j = 0; j < ActionBar.current().slotCodes[0].length; j++) {
								String strikeCode = ActionBar.current().slotCodes[i][j];
								String strickenType = Gfx.getField(strikeCode, 0);
								String strickenTitle = Gfx.getField(strikeCode, 1);
								// A slot matches when its type equals the cell byte written as
								// decimal and its name equals the title. A row of 0 or less adds
								// the lock marker.
								if(strickenType.equals(""+cell) && strickenTitle.equals(object)) {
									ActionBar.current().slotCodes[i][j]
											= cell+":"+entry.title+":"+entry.label+":"+entry.spawnDelay;
									if(entry.row <= 0 && !ActionBar.current().slotCodes[i][j].endsWith(":x")) {
										ActionBar.current().slotCodes[i][j] += ":x";
									}
									foundFilled = true;
								}
							}
						}
						if(foundFilled)
							main.Client.view.refreshSlots();
					}
					break;
				}
				case 0x700100A:
					ActionBar.current().filterByType = dis.readBoolean();
					break;
				case 0x700100B:
					ActionBar.current().filterByName = dis.readBoolean();
					break;
				case 0x700100C:
					ActionBar.current().hideLocked = dis.readBoolean();
					break;
				// When the entity already exists, it is added as a child unless its type is 4 or 5
				// or it is already a child. The rest of its payload is left unread.
				case 0xA001001: {
					long gid = dis.readLong();
					GameActor group;
					if((group = (GameActor)EntityManager.findById(gid)) != null) {
						if(group.type != 5)
							if(group.type != 4)
								if(ActionBar.current().findChild(group.id) == null)
									ActionBar.current().addChild(group);
					} else {
						// A new child is built from the payload only when no child already has
						// this id. Fields are read in this order: name, origin, hp, maxHp, level
						// and sprite name.
						if(ActionBar.current().findChild(gid) == null) {
							group = new GameActor();
							group.id = gid;
							group.name = dis.readUTF();
							group.originX = dis.readInt();
							group.originY = dis.readInt();
							group.hp = dis.readInt();
							group.maxHp = dis.readInt();
							group.level = dis.readShort();
							group.spriteData = main.Resources.loadSprite(dis.readUTF());
							ActionBar.current().addChild(group);
						}
					}
					break;
				}
				case 0xA001002: {
					long rid = dis.readLong();
					ActionBar.current().removeChild(rid);
					break;
				}
				case 0xA001003:
					ActionBar.current().clearChildren();
					break;
				case 0xA001004: {
					long sid = dis.readLong();
					ActionBar.current().selectChild(sid);
					break;
				}
				case 0xA001005: {
					long ssid = dis.readLong();
					GameActor solid = ActionBar.current().findChild(ssid);
					// ticks is read only when the child exists.
					if(solid != null)
						solid.ticks = dis.readInt();
					break;
				}
				case 0xA001006:
					// GameActor.stage is static, so it is shared by every actor.
					GameActor.stage = dis.readByte();
					break;
				case 0xA001007:
					ActionBar.busy = dis.readBoolean();
					break;
				// The entity is cast to IdMapper before its state is set.
				case 0xC001000: {
					GameActor stateOwner;
					if ((stateOwner = (GameActor) EntityManager.findById(dis.readLong())) != null) {
						((IdMapper)stateOwner).state = dis.readByte();
					}
					break;
				}
				case 0xC001001: {
					short totalCount = dis.readShort();
					// Each entry takes exactly 3 bytes, so the count may not exceed available() /
					// 3. For example, 10 bytes left allow at most 3 entries.
					if(totalCount < 0 || totalCount > dis.available() / 3)
						throw new IOException("invalid entry count: " + totalCount);
					byte[][] eventData;
					int val;
					eventData = new byte[totalCount][3];
					for(val = 0; val < totalCount; val++) {
						eventData[val][0] = dis.readByte();
						eventData[val][1] = dis.readByte();
						eventData[val][2] = dis.readByte();
					}
					// The table is replaced as a whole and not merged.
					main.Client.view.spriteTable = null;
					main.Client.view.spriteTable = eventData;
					break;
				}
				// After the mapping for val is loaded, each live type 2 entity waiting on val
				// takes the mapped index and stops waiting, with pendingId set to -1. Only indices
				// below 1000 also get a height offset computed from their frame data.
				case 0xC001002: {
					short val = dis.readShort();
					IdMapper.loadMappings(dis, val);
					int size = EntityManager.entities.size();
					Entity pending;
					for(int i = 0; i < size; i++)
						if((pending = (Entity)EntityManager.entities.elementAt(i)) != null)
							if(pending.type == 2)
								if(((IdMapper)pending).pendingId == val) {
									short id = Short.parseShort((String) IdMapper.lookup.get(""+val));
									pending.index = id;
									((IdMapper)pending).pendingId = -1L;
									if(id < 1000)
										((IdMapper)pending).heightOffset = (short) (GameActor.measureFrameWidth((int) ((short[]) GameActor.getMotions(id)
												.elementAt(((short[]) GameActor.frameTable.elementAt(id))[0]))[1], id)
												+ main.Client.offset);
								}
					break;
				}
				case 0xC001003: {
					long marked = dis.readLong();
					byte poses = dis.readByte();
					byte valuz = dis.readByte();
					GameActor occurred;
					if(((occurred = (GameActor)EntityManager.findById(marked)) != null) && (occurred.type == 2))
						if(poses*3 + 3 <= ((short[]) GameActor.frameTable.elementAt((int)occurred.spriteId)).length) {
							occurred.action = poses;
							occurred.subState = valuz;
						}
					break;
				}
				case 0xF001000:
					ActionBar.current().markedPlayerId = dis.readLong();
					break;
				case 0x15001000: {
					// The projectile is always loaded so the stream is fully consumed. If an
					// entity with the same id already exists, that entity replaces the new object,
					// so the values just loaded are dropped.
					main.Client.view.projectile = new Projectile();
					main.Client.view.projectile.load(dis);
					Entity recognized;
					if((recognized = EntityManager.findById(main.Client.view.projectile.id)) != null){
						main.Client.view.projectile = (Projectile)recognized;
					}
					main.Client.view.setPlayer(main.Client.view.projectile);
					// A local actor of subtype 12 marks the projectile as launched. Any other
					// subtype marks it as landed.
					if(ActionBar.current().subtype == 12)
						main.Client.view.projectile.launched = true;
					else
						main.Client.view.projectile.landed = true;
					((GameScene)main.Client.view).setDialog((Dialog)null);
					TaskScheduler.schedule(main.Client.view.projectile, 100, true);
					MapData.dirty = true;
					break;
				}
				case 0x15001001: {
					GameActor magic;
					if((magic = (GameActor)EntityManager.findById(dis.readLong())) != null){
						((Projectile)magic).setPhase(dis.readByte());
					}
					break;
				}
				case 0x15001003:
					ActionBar.reset();
					break;
				// When effectType is 0 or variant is 0, only armored is set. Under variant 1,
				// every type except 2 sets armored. Type 2 always sets frozen. Under other
				// variants, each type sets its own flag. For example, variant 2 with type 4 sets
				// stunned. Types above 8 change no flag.
				case 0x17001000: {
					GameActor affected;
					if((affected = (GameActor)EntityManager.findById(dis.readLong())) != null){
						boolean activated = dis.readBoolean();
						byte effectType = dis.readByte();
						if(effectType != 0 && main.Client.variant != 0){
							if(effectType == 1) {
								if(main.Client.variant == 1)
									affected.armored = activated;
								else
									affected.poisoned = activated;
							} else if(effectType == 2)
								affected.frozen = activated;
							else if(effectType == 3)
								if(main.Client.variant == 1)
									affected.armored = activated;
								else {
									affected.burning = activated;
								}
							else if(effectType == 4)	{
								if(main.Client.variant == 1)
									affected.armored = activated;
								else {
									affected.stunned = activated;
								}
							} else if(effectType == 5) {
								if(main.Client.variant == 1)
									affected.armored = activated;
								else {
									affected.sleeping = activated;
								}
							} else if(effectType == 6) {
								if(main.Client.variant == 1)
									affected.armored = activated;
								else {
									affected.confused = activated;
								}
							} else if(effectType == 7) {
								if(main.Client.variant == 1)
									affected.armored = activated;
								else {
									affected.charmed = activated;
								}
							} else if(effectType == 8) {
								if(main.Client.variant == 1)
									affected.armored = activated;
								else {
									affected.silenced = activated;
								}
							}
						} else
							affected.armored = activated;
						// The offset starts at 274, or 123 under variant 0. It becomes 0 when no
						// status flag is left, and only in that case is the action reset to 0.
						int offset = 274;
						if(main.Client.variant == 0)
							offset = 123;
						if(!affected.armored && !affected.poisoned
								&& !affected.frozen && !affected.burning && !affected.stunned
								&& !affected.sleeping
								&& !affected.confused
								&& !affected.charmed
								&& !affected.silenced) { // no status left
							affected.setAction((byte) 0);
							offset = 0;
						}
						// The local actor gets the panel and dialog refresh unless its subtype is
						// 2.
						if(affected == ActionBar.current() && ActionBar.current().subtype != 2) {
							((GameScene)main.Client.view).showPanel(true);
							((GameScene)main.Client.view).setDialog((Dialog)null);
							TaskScheduler.schedule(affected, 100, true);
						}
						// The measured height plus the client offset is narrowed to a byte.
						affected.heightOffset = (byte) (GameActor.measureHeightAt(offset, affected.spriteData) + main.Client.offset);
					}
					break;
				}
				// A controller that is not yet known is built from the stream and given the id. A
				// known one reads its new fields into the existing object.
				case 0x20001000: {
					long stupidId = dis.readLong();
					GameActor ch = (GameActor)EntityManager.findById(stupidId);
					if(ch == null){
						ch = new ActorController(dis);
						ch.id = stupidId;
					} else {
						((ActorController)ch).readFrom(dis);
					}
					break;
				}
				case 0x20001001: {
					GameActor scarecrow;
					if((scarecrow = (GameActor)EntityManager.findById(dis.readLong())) != null){
						TaskScheduler.schedule(scarecrow, 99, true);
					}
					break;
				}
				case 0x20001002: {
					GameActor fleet;
					if((fleet = (GameActor)EntityManager.findById(dis.readLong())) != null){
						((ActorController)fleet).target.behavior = null;
						EntityManager.removeEntity((GameActor)fleet);
					}
					break;
				}
				case 0x20001003: {
					GameActor ship;
					if((ship = (GameActor)EntityManager.findById(dis.readLong())) != null){
						((ActorController)ship).attach(((ActorController)ship).target);
					}
					break;
				}
				case 0x20001004: {
					GameActor tag;
					if((tag = (GameActor)EntityManager.findById(dis.readLong())) != null){
						tag.name = dis.readUTF();
					}
					break;
				}
				case 0x20001005: {
					GameActor regular;
					if((regular = (GameActor)EntityManager.findById(dis.readLong())) != null){
						// names is a static array, so any controller message overwrites the same
						// entry. named is set on each controller separately.
						ActorController.names[0] = dis.readUTF();
						((ActorController)regular).named = true;
					}
					break;
				}
				case 0x20001006:
					ActionBar.menuLocked = dis.readBoolean();
					break;
				case 0x25010000: {
					Effect item;
					// A featured value of 0 reads one long, and 1 reads two longs and a byte. Any
					// other value reads nothing more and loads nothing. Constructor arguments are
					// evaluated from left to right, which fixes the read order.
					byte featured = dis.readByte();
					item = null;
					if(featured == 0) {
						item = new Effect(dis.readLong(), featured);
					} else
						if(featured == 1) {
							item = new Effect(dis.readLong(), dis.readLong(), featured, dis.readByte());
						}
					if(item != null) item.load(dis);
					break;
				}
				case 0x25010001:
					EntityManager.removeEntity(dis.readLong());
					break;
				case 0x25010002:
					// Reads two longs and then an int.
					EntityManager.updateHidden(dis.readLong(), dis.readLong(), dis.readInt());
					break;
				case 0x25010003: {
					Effect effect;
					effect = new Effect(dis.readLong(), dis.readLong(), (byte) 1, dis.readByte());
					effect.load(dis);
					break;
				}
				// Four ints follow, in this order: x, y, ticks and range.
				case 0x26010000:
					main.Client.spellActive = true;
					main.Client.spellX = dis.readInt();
					main.Client.spellY = dis.readInt();
					main.Client.spellTicks = dis.readInt();
					main.Client.spellRange = dis.readInt();
					break;
				case 0x26010001:
				// Both opcodes clear the spell the same way. spellY and spellStage keep their
				// values.
				case 0x26010002:
					main.Client.spellActive = false;
					main.Client.spellTicks = 0;
					main.Client.spellRange = 0;
					main.Client.spellX = -1;
					break;
				case 0x26010003: {
					main.Client.spellStage = dis.readByte();
					int x = dis.readInt();
					int y = dis.readInt();
					// The pixel position is converted to a tile, and then the tile to a cell.
					int tx = MapData.tileXOf(x, y);
					int ty = MapData.tileYOf(x, y);
					main.Client.spellTileX = MapData.cellXOf(tx, ty);
					main.Client.spellTileY = MapData.cellYOf(tx, ty);
					break;
				}
				case 0x26010004: {
					// The table is replaced as a whole. Each value is stored as the decimal string
					// of a signed byte, so 0xFF is stored as -1. A repeated key keeps the last
					// value.
					Settings.values = new Hashtable();
					int val = (int)dis.readShort();
					for(int i = 0; i < val; i++){
						Settings.values.put(dis.readUTF(), ""+dis.readByte());
					}
					break;
				}
				case 0x28001000: {
					GameActor piloting;
					if((piloting = (GameActor)EntityManager.findById(dis.readLong())) != null) {
						piloting.hasPath = dis.readBoolean();
						// Both branches schedule the local actor with code 100, not the piloting
						// actor. Only a true flag also closes the dialog.
						if(!piloting.hasPath) {
							piloting.pathSteps = null;
							piloting.setAction((byte) 0);
							TaskScheduler.schedule(ActionBar.current(), 100, true);
						} else {
							piloting.setAction((byte) 23);
							TaskScheduler.schedule(ActionBar.current(), 100, true);
							((GameScene)main.Client.view).setDialog((Dialog)null);
						}
					}
					break;
				}
				case 0x28001001: {
					GameActor coordinator;
					// The step list is replaced only when the local actor has hasPath set.
					// Otherwise the steps are appended to the existing list.
					if((coordinator = ActionBar.current()).hasPath) {
						coordinator.pathSteps = new Vector();
					}
					int val = dis.readInt();
					for(int i = 0; i < val; i++) {
						int[] here = new int[3];
						here[0] = dis.readInt();
						here[1] = dis.readInt();
						// Each step takes 9 bytes. The third value is a sign-extended byte stored
						// in an int.
						here[2] = dis.readByte();
						coordinator.pathSteps.addElement(here);
					}
					break;
				}
				case 0x31010000:
					// Same as the 0x5001001 effect without the leading id, but with true as the
					// last argument.
					ActionBar.current().applyEffect(dis.readByte(), dis.readInt(), true);
					break;
				case 0x31010001: {
					GameActor ent2b;
					if((ent2b = (GameActor)EntityManager.findById(dis.readLong())) != null){
						ent2b.applyEffect(dis.readByte(), dis.readInt(), true);
					}
					break;
				}
	    	}
			dis.close();
			bais.close();
	    }

	/**
	 * Each slot gets its own UnitData, so readEntries can write into it directly. A size of 0
	 * gives an empty array.
	 */
	public PacketDispatcher(int size) {
		entries = new UnitData[size];
		for(int i = 0; i < size; i++) {
			entries[i] = new UnitData();
		}
	}

	/**
	 * Fills every entry in array order, and the stream must hold one full record for each of them.
	 */
	public void readEntries(DataInputStream dis) throws IOException {
		for(int i = 0, length = entries.length; i < length; i++) {
			entries[i].kind = dis.readByte();
			entries[i].title = dis.readUTF();
			entries[i].label = dis.readUTF();
			entries[i].iconName = dis.readUTF();
			entries[i].level = dis.readByte();
			entries[i].state = dis.readByte();
			entries[i].flags = dis.readByte();
			entries[i].hint = dis.readUTF();
			entries[i].mode = dis.readByte();
			entries[i].stance = dis.readByte();
			entries[i].faction = dis.readByte();
			entries[i].duration = dis.readShort();
			// The duration short is still read for state 2, which keeps the stream aligned. It is
			// then replaced with actionDelay / 1000 using integer division, so 4500 becomes 4.
			if(entries[i].state == 2) {
				entries[i].duration = (short)(ActionBar.current().actionDelay / 1000);
			}
			entries[i].cost = dis.readShort();
			entries[i].tier = dis.readByte();
			entries[i].slot = dis.readByte();
			entries[i].column = dis.readShort();
			entries[i].rowWidth = dis.readShort();
			entries[i].spawnDelay = dis.readShort();
			entries[i].enabled = dis.readBoolean();
			entries[i].targetId = dis.readShort();
			entries[i].extra = dis.readInt();
			entries[i].priority = dis.readByte();
		}
	}

	/**
	 * Null until the sized constructor creates it.
	 */
	public UnitData[] entries;
}

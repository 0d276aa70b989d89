/*
 * Pairs a cached value with the time it was last stored or read, and also builds the payload bytes
 * for outgoing messages from shared static game state. buildMessage groups message types by their
 * top byte. It hands some groups to MessageCodec, ChatPanel or GameProtocol, and writes the rest
 * inline through a DataOutputStream into a byte array. The inline cases read ActionBar,
 * EntityManager, TileMap and GameScreen, and a few of them also change that state as a side
 * effect.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.ActionBar;
import unnamed.EntityManager;
import unnamed.GameCanvas2;
import unnamed.MessageCodec;
import unnamed.TileMap;
import unnamed.EntityDef;

public class CacheItem {
	public Object value;
	/**
	 * Milliseconds from System.currentTimeMillis, set on construction and refreshed by getValue;
	 * reading the value field directly leaves it unchanged.
	 */
	public long timestamp;
	
	public CacheItem(Object value) {
		this.value = value;
			
		timestamp = System.currentTimeMillis();
	}
	
	/**
	 * Refreshes the timestamp on every read, so an entry that is read often keeps a recent time.
	 */
	public final Object getValue() {
		this.timestamp = System.currentTimeMillis();
		
		return this.value;
	}
	
	/**
	 * Leaves value null and timestamp 0.
	 */
	public CacheItem() {
	}

    /**
     * The top byte of type picks the group, e.g. 50331657 >> 24 is 3. Unlisted groups return
     * null, while an unlisted key in a listed group returns an empty array.
     */
    public static byte[] buildMessage(int type) throws IOException {
        switch(type >> 24) {
			case 2:
				return MessageCodec.buildMessage(type);
            case 18:
				return ChatPanel.buildMessage(type);
			case 3:
            case 4:
            case 5:
            case 7:
            case 12:
            case 8:
            case 10:
            case 15:
			case 21:
			case 23:
			case 40:
            case 32:
				{                
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    
					// Matches the full type value; a type in a listed group with no case here
					// writes nothing and returns a zero-length array.
					switch(type) {
					case 83886080:
						// With no target nothing is written, so the payload is empty rather than
						// null.
						if(EntityManager.target != null) {
							out.writeLong(EntityManager.target.uid);
						}
						break;
					case 536870926:
						if(EntityManager.target != null) {
							out.writeLong(EntityManager.target.uid);
						}
						break;
					case 50331657:
						// Four shorts make an 8-byte payload; writeShort keeps only the low 16
						// bits of each value.
						out.writeShort(ActionBar.getInstance().tileX);
                        out.writeShort(ActionBar.getInstance().tileY);
                        out.writeShort(ActionBar.getInstance().targetTileX);
                        out.writeShort(ActionBar.getInstance().targetTileY);
                        
                        // Building this message also sets the connecting flag.
                        GameScreen.connecting = true;
                        
                        break;
                    case 352321550:
                        out.writeByte(TileMap.skinType);
                        
                        break;
                    case 50331652:
                        // Each byte is field*30-10 clamped at 0, e.g. a value of 0 gives -10 and
                        // is sent as 0, while 1 gives 20.
                        out.writeByte(ActionBar.getInstance().menuOpen * 30 - 10 < 0 ?0:ActionBar.getInstance().menuOpen * 30 - 10);
                        out.writeByte(ActionBar.getInstance().refreshTimer * 30 - 10 < 0 ?0:ActionBar.getInstance().refreshTimer * 30 - 10);

                        break;
					case 352321538:
						if(EntityManager.target != null) {
							out.writeLong(EntityManager.target.uid);
						}
						break;
					case 352321537:
						// A renderMode of 0 sends world coordinates and any other mode sends map
						// coordinates; either way the payload is two ints, 8 bytes.
						if(TileMap.renderMode == 0) {
							out.writeInt(GameScreen.instance.player.worldX);
							out.writeInt(GameScreen.instance.player.worldY);
						} else {
							out.writeInt(GameScreen.instance.player.mapX);
							out.writeInt(GameScreen.instance.player.mapY);
						}
						break;
					case 50331655: {
						int len = GameScreen.instance.settings.length;
						// Sends settings from index 13 onward, one byte each; an array of length
						// 13 or less gives an empty payload.
						for(int i = 13; i < len; i++) {
							out.writeByte(GameScreen.instance.settings[i]);
						}
						break;
					}
					case 50331648:
						if(TileMap.renderMode == 0) {
							out.writeInt(ActionBar.getInstance().worldX);
							out.writeInt(ActionBar.getInstance().worldY);
						} else {
							out.writeInt(ActionBar.getInstance().mapX);
							out.writeInt(ActionBar.getInstance().mapY);
						}
						break;
					case 117440516:
						{
							EntityDef item = ActionBar.getInstance().currentItem();
							// The kind byte is 0, 1, or -1 for any other item type, followed by
							// the name as writeUTF's 2-byte length plus modified UTF-8.
							if(item.type == 0) {
								out.writeByte(0);
							} else if(item.type == 1) {
								out.writeByte(1);
							} else {
								out.writeByte(-1);
							}
							out.writeUTF(item.name);
						}
						break;
					case 201326593:
						if(EntityManager.target != null) {
							((GameCanvas2)GameScreen.instance).setAllActive(false);
							out.writeLong(EntityManager.target.uid);
						}
						break;
					case 117440513:
						// Writes the kind byte, the item name and then the target uid, all only
						// when a target exists.
						if(EntityManager.target != null) {
							EntityDef item = ActionBar.getInstance().currentItem();
							if(item.type == 0) {
								out.writeByte(0);
							} else if(item.type == 1) {
								out.writeByte(1);
							} else {
								out.writeByte(-1);
							}
							out.writeUTF(item.name);
							out.writeLong(EntityManager.target.uid);
						}
						break;
					}
                    // DataOutputStream does not buffer, so the array is complete before the
                    // streams are closed.
                    byte[] data = buffer.toByteArray();
                        
                    out.close();
                    buffer.close();
                        
                    return data;
				}
			case 6:
			case 9:
			case 11:
			case 13:
			case 17:
				{
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    
					switch(type) {
					case 100663321:
						out.writeByte(ActionBar.zoomLevel);
						
						break;
                    case 100663320:
                        // Sends the pending target id as an 8-byte long.
                        out.writeLong(ActionBar.pendingTargetId);
                        
                        break;
					}
                    byte[] data = buffer.toByteArray();
                        
                    out.close();
                    buffer.close();
                        
                    return data;
				}
			case 1:{
                    return GameProtocol.buildMessage(type);
                }
			default:
				return null;
		}
	}
}

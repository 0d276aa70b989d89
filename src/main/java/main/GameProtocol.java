package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * GameProtocol: the codec of packet group 0x01 (login, roles, server forms and messages).
 * handleMessage reads what the server sends, buildMessage writes the payload of each group-1 packet
 * sent with a null message. The layouts are written down in stubs/PROTOCOL.md.
 */
public final class GameProtocol {
	// drawn on the main menu after localized string 58
	public static String version = "1.0";
	public static String versionSuffix = "";
	// one row per role: 0-5 texts of card "sr", 6 appearance codes, 7 name of the role's record
	public static String[][] roleData;
	public static byte[] roleIds;

	public static void handleMessage(int type, byte[] payload) throws IOException {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(payload);
		DataInputStream dataIn = new DataInputStream(byteIn);
		switch (type) {
			case 0x01001000: // role list
				int count = dataIn.readByte();
				roleIds = new byte[count];
				roleData = new String[count][8];
				for (int i = 0; i < count; i++) {
					roleIds[i] = dataIn.readByte();
					for (int j = 0; j < 8; j++) {
						roleData[i][j] = dataIn.readUTF();
					}
				}
				break;
			case 0x01001001: // form
				byte[] form = new byte[dataIn.readInt()];
				dataIn.readFully(form);
				GameScreen.instance.loadForm(new ByteArrayInputStream(form));
				break;
			case 0x01001002: // message
				GameScreen.instance.showMessage(dataIn.readUTF());
				break;
			case 0x01001003: // a countdown timer: type, label, seconds left
				unnamed.CountdownTimer.entries.addElement(new unnamed.CountdownTimer(dataIn.readByte(), dataIn.readUTF(),
						GameResources.now(), dataIn.readInt()));
				break;
			case 0x01001004: // the countdown timers end (the answer to 0x01000030)
				unnamed.CountdownTimer.clearAll();
				break;
			default:
				break;
		}
		dataIn.close();
		byteIn.close();
	}

	public static byte[] buildMessage(int type) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		switch (type) {
			case 0x01000000: // login; a first start on a bound phone has no account yet
				dataOut.writeUTF(GameScreen.loginKey == null ? "" : GameScreen.loginKey);
				dataOut.writeUTF(version + versionSuffix);
				break;
			case 0x01000003: // enter the game with the chosen role
				dataOut.writeByte(GameScreen.instance.mapId);
				break;
			case 0x01000007: // guest account to registered account
				for (int i = 0; i < 5; i++) {
					dataOut.writeUTF(GameScreen.instance.menuItems[i]);
				}
				break;
			default:
				break;
		}
		byte[] result = byteOut.toByteArray();
		dataOut.close();
		byteOut.close();
		return result;
	}
}

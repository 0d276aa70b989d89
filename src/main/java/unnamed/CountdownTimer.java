package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameResources;
import main.GameScreen;

/**
 * 
 *        The CountdownTimer class keeps the running countdowns and draws each
 * one with its remaining time.
 */
public final class CountdownTimer {
	public static int width = 70;
	public byte type = 0;
	private String label;
	private long duration;
	private int secondsLeft;
	private long endTime;

	public boolean expired;

	// Global entry vector
	public static Vector entries = new Vector();

	// Width is a third of the screen, kept between 60 and 100
	public static void updateWidth() {
		width = GameCanvas2.screenWidth / 3;
		if (width > 100)
			width = 100;
		if (width < 60)
			width = 60;
	}

	// /////////////////////////////////
	// ////////// Initialization
	public CountdownTimer(byte type, String label, long duration, int secoundsLeft) {
		this.type = type;
		this.label = label;
		Widget.wrapText(this.label, width, TextLayout.font);
		this.duration = duration;
		this.secondsLeft = secoundsLeft;

		// End time is duration plus the seconds left in milliseconds, and it is checked against
		// GameResources.now(), so duration must be on that same millisecond clock. Example:
		// 10000 plus 90 s gives 100000.
		this.endTime = duration + (secoundsLeft * 1000);

		this.expired = false;
	}

	// /////////////////////////////////
	// ////////// Drawing methods
	public static void drawAll(Graphics g, int x, int y) {
		// All timers are refreshed before any is drawn. Expired timers stay in the vector and keep
		// their last secondsLeft, so the notification fires again on every call.
		for (int i = 0; i < entries.size(); i++) {
			CountdownTimer t = (CountdownTimer) entries.elementAt(i);
			int sl = (int) (t.endTime - GameResources.now());
			if (sl <= 0) {
				// this timer is expired - mark it and send a notification
				t.expired = true;
				GameScreen.connection.sendPacket(16777264, null);
			} else {
				// Integer division drops the remainder, so 1500 ms left shows as 1 second.
				t.secondsLeft = sl / 1000;
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			CountdownTimer t = (CountdownTimer) entries.elementAt(i);
			// Example: 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, drawn unpadded as
			// 1:2:5.
			byte hours = (byte) (t.secondsLeft / 3600);
			byte mins = (byte) ((t.secondsLeft % 3600) / 60);
			byte secs = (byte) ((t.secondsLeft % 3600) % 60);
			// Rows are drawn 45 pixels apart, in vector order.
			int drawY = y + (i * 45);
			byte hgt = TextLayout.rowOffset;
			if (GameScreen.deviceLevel == 2) {
				g.drawImage(StringUtil.chestImage, x + ((width + 1) / 2), drawY - hgt + 15, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xff0000);
				g.drawString(new StringBuffer().append(hours).append(":").append(mins).append(":").append(secs).toString(), x + (width >> 1), drawY + 20, Graphics.TOP | Graphics.HCENTER);
			} else {
				StringUtil.drawTiledStrip(g, x, drawY, width, hgt, 0x77FFFF00, 0xAAFFFF00, 1);
				g.setColor(0xff0000);
				g.drawString(new StringBuffer().append(GameResources.localizedStrings[317]).append(hours).append(":").append(mins).append(":").append(secs).toString(), x + (width >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	public static void clearAll() {
		entries.removeAllElements();
	}
}

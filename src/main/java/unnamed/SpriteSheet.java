/*
 * Wraps an image cut into a grid of equal frames and draws one frame by index through
 * StringUtil.drawImageClipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * A zero frame size returns early and leaves image null, so drawFrame draws nothing. Columns
	 * and rows come from integer division, so a partial frame at an edge is dropped.
	 */
	public SpriteSheet(String resourceName, int frameWidth, int frameHeight) {
		if ((frameWidth == 0) || (frameHeight == 0)) {
			return;
		}

		this.frameWidth = (short) frameWidth;
		this.frameHeight = (short) frameHeight;

		this.image = StringUtil.getPakImage(resourceName);
		this.columns = (byte) (image.getWidth() / this.frameWidth);
		this.rows = (byte) (image.getHeight() / this.frameHeight);

	}

	public Image image;
	public short frameWidth;
	public short frameHeight;
	private byte columns;
	private byte rows;

	public SpriteSheet(Image anImage) {
		frameWidth = 0;
		frameHeight = 0;

		columns = 0;
		rows = 0;

		if (anImage == null) {
			return;
		}

		image = anImage;
		frameWidth = (short) anImage.getWidth();
		frameHeight = (short) anImage.getHeight();

		rows = 1;
		columns = 1;
	}

	public SpriteSheet(String resourceName) {
		frameWidth = 0;
		frameHeight = 0;
		columns = 0;
		rows = 0;

		image = StringUtil.getPakImage(resourceName);

		frameWidth = (short) image.getWidth();
		frameHeight = (short) image.getHeight();
		columns = 1;
		rows = 1;
	}

	public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
		if (image == null) {
			return;
		}

		// Frames are numbered row by row. With 4 columns of 16x16 frames, frame 6 reads from x 32,
		// y 16.
		int sourceX = (frame % columns) * frameWidth;
		int sourceY = (frame / columns) * frameHeight;
		StringUtil.drawImageClipped(g, image, sourceX, sourceY, frameWidth, frameHeight, transform, x, y, 20);
	}
}

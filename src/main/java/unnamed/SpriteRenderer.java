package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {
	private Graphics graphics = null;

	public void drawTransformed(Image image, int x, int y, int anchor, int transform) {
		int compositeTransform;

		if (transform == 0) {
			compositeTransform = 0;
		} else if (transform == 1) {
			compositeTransform = 2;
		} else if (transform == 16) {
			compositeTransform = 1;
		} else if (transform == 18) {
			compositeTransform = 4;
		} else if (transform == 24) {
			compositeTransform = 7;
		} else if ((transform & 1) != 0) {
			switch (transform & 14) {
			case 2:
				compositeTransform = 7;
				break;
			case 4:
				compositeTransform = 1;
				break;
			case 8:
				compositeTransform = 4;
				break;
			default:
				compositeTransform = 0;
				break;
			}
		} else {
			switch (transform) {
			case 2:
				compositeTransform = 6;
				break;
			case 4:
				compositeTransform = 3;
				break;
			case 8:
				compositeTransform = 5;
				break;
			default:
				compositeTransform = 0;
				break;
			}
		}

		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), compositeTransform, x, y, anchor);
	}

	protected SpriteRenderer(Graphics g) {
		this.graphics = g;
	}

	private SpriteRenderer() {
	}

}

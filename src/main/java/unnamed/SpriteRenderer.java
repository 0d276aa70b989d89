/*
 * Draws a whole image through Graphics.drawRegion after turning a StringUtil transform code into
 * the matching Sprite transform constant. The Graphics is supplied at construction and reused for
 * every draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer {
	private Graphics graphics = null;

	/**
	 * Exact combined codes are matched first. Otherwise a set mirror bit picks a mirrored rotation
	 * from the bits masked by 14, and a clear bit picks a plain rotation. Values with no match
	 * fall back to no transform.
	 */
	public void drawTransformed(Image image, int x, int y, int anchor, int transform) {
		int compositeTransform;

		if (transform == 0) {
			compositeTransform = Sprite.TRANS_NONE;
		} else if (transform == StringUtil.TRANS_MIRROR) {
			compositeTransform = Sprite.TRANS_MIRROR;
		} else if (transform == StringUtil.TRANS_MIRROR_ROT180) {
			compositeTransform = Sprite.TRANS_MIRROR_ROT180;
		} else if (transform == StringUtil.TRANS_MIRROR_ROT270) {
			compositeTransform = Sprite.TRANS_MIRROR_ROT270;
		} else if (transform == 24) {
			compositeTransform = Sprite.TRANS_MIRROR_ROT90;
		} else if ((transform & StringUtil.TRANS_MIRROR) != 0) {
			// Under a mirror the rotation direction swaps: ROT270 maps to TRANS_MIRROR_ROT90, and
			// ROT90 maps to TRANS_MIRROR_ROT270.
			switch (transform & 14) {
			case StringUtil.TRANS_ROT270:
				compositeTransform = Sprite.TRANS_MIRROR_ROT90;
				break;
			case StringUtil.TRANS_ROT180:
				compositeTransform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case StringUtil.TRANS_ROT90:
				compositeTransform = Sprite.TRANS_MIRROR_ROT270;
				break;
			default:
				compositeTransform = Sprite.TRANS_NONE;
				break;
			}
		} else {
			switch (transform) {
			case StringUtil.TRANS_ROT270:
				compositeTransform = Sprite.TRANS_ROT270;
				break;
			case StringUtil.TRANS_ROT180:
				compositeTransform = Sprite.TRANS_ROT180;
				break;
			case StringUtil.TRANS_ROT90:
				compositeTransform = Sprite.TRANS_ROT90;
				break;
			default:
				compositeTransform = Sprite.TRANS_NONE;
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

/*
 * Implements a one-line text input widget that lays itself out in a card's flowing layout, draws a
 * rounded box with its text and a blinking cursor, and edits its content in one of several modes
 * chosen by the first character of the "t" attribute. The edited characters live in the text
 * buffer. Password fields keep a parallel maskedText buffer that is shown in place of the text.
 * Number keys are handled in place, either as multi-tap letters or as plain digits. Some modes, or
 * a tap, instead open a system TextBox whose OK or cancel command comes back through
 * commandAction, which sets value and displayText and restores the saved screen. onParse must run
 * before rendering or key handling, since it creates the text buffers.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import main.GameResources;

/**
 * Implements CommandListener so that the OK and cancel commands of its own TextBox are delivered
 * back to commandAction.
 */
public final class Image2 extends Widget implements CommandListener {

	/**
	 * Toggled between 0 and 1 in onActivate: 0 selects multiTapTable and 1 selects digitTable as
	 * activeTable.
	 */
	private byte keypadMode = 0;
	/**
	 * Indexed by the number key. Repeated presses of one key cycle through its string, starting at
	 * the first character.
	 */
	private static String[] multiTapTable = new String[]{ "0", "1,.+_)(*&^%$#@", "abc2", "def3",
			"ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	/**
	 * Each entry has one character, so the length check in onActivate never cycles and each press
	 * appends its digit.
	 */
	private static String[] digitTable = new String[]{ "0", "1", "2", "3",
			"4", "5", "6", "7", "8", "9"};

	private String[] activeTable = multiTapTable;

	public static String defaultLabel;
	/**
	 * Holds the first character of the "t" attribute. It stays 'c' when the attribute is absent.
	 */
	public byte inputType = 'c';
	public boolean enabled = true;
	public int textColor = 0x000000;

	// Text being edited
	private StringBuffer text = null;
	/**
	 * Used only by password fields. It has the same length as text and shows mask characters,
	 * except the newest one while pendingTime is above zero.
	 */
	private StringBuffer maskedText = null;
	private int cursorBlink = 0;
	/**
	 * Limits appends made from the keypad. The TextBox limit comes separately from the "len"
	 * attribute.
	 */
	private int maxLength = 30;
	/**
	 * lastKey, tapIndex and lastKeyTime drive multi-tap. A press of the same key within
	 * multiTapTimeout milliseconds replaces the last character with the next one in the key's
	 * string.
	 */
	private int lastKey = -1;
	private int tapIndex = 0;
	private long multiTapTimeout = 1000;
	private long lastKeyTime = 0;
	private static char maskChar = '*';
	private static String digits = "0123456789";
	/**
	 * Counts renders, not milliseconds. It is set to 10 on each password append and decremented
	 * once per render.
	 */
	private byte pendingTime = 0;
	/**
	 * A negative value means numeric input is not clamped.
	 */
	private long maxValue = -1;
	private long pendingStamp = 0;

	// Editor in an edit box
	public TextBox textBox = new TextBox("", "", 200, TextField.ANY);
	private Alert alert = new Alert("");
	private Command okCommand = new Command(GameResources.localizedStrings[344],
			Command.OK, 0);
	private Command cancelCommand = new Command(GameResources.localizedStrings[345],
			Command.BACK, 5);
	/**
	 * Saved by openEditor and restored, then cleared, by commandAction.
	 */
	private Displayable previousScreen = null;

	// The value displayed
	public String value = "";
	// The text displayed
	public String displayText = "";
	// Used for determining region for "touching"
	private int drawX = 0;
	private int drawY = 0;

	// The name of the card to include when the spinner is pressed
	private String targetName = null;
	// Name passed to the included card
	private String secondaryTarget = null;

	/**
	 * Set by the "isno" attribute. Only when it is set does a disallowed character block the OK
	 * command.
	 */
	private boolean numericOnly = false;
	/**
	 * Set by onPress so a touch acts like the select keys in onActivate, and cleared at the end of
	 * that method.
	 */
	private boolean activated = false;
	private boolean touched = false;
	/**
	 * Set by the "ic" attribute. Together with cap it makes openEditor build an empty TextBox
	 * instead of preloading displayText.
	 */
	private boolean initialCaps = false;

	// Image for spinner arrow
	private Image arrowImage;
	/**
	 * Any non-null value, set from the "del" attribute, makes render skip the field entirely.
	 */
	private String deleteLabel;

	/**
	 * Create a new text field.
	 * @param parent Widget parent
	 */
	public Image2(Widget parent) {
		super.parent = parent;
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
	}

	/**
	 * Lays out and draws the field and advances the shared TextLayout cursor. It clamps the width,
	 * wraps to a new line if needed, records the draw position, and returns early when off screen.
	 * Otherwise it fills the box, clips, draws text and cursor, draws the borders, restores the
	 * clip, and moves l.penX past the box. It returns the same TextLayout it was given.
	 */
	public TextLayout render(Graphics g, TextLayout l) {

		// Fields with a "del" attribute are not drawn
		if (deleteLabel != null) return l;

		// If the text box is not visible it's not drawn
		if (!super.visible) return l;

		// The short value 0x8000 is treated as an unset width and falls back to 80 pixels.
		if (super.layoutW == Short.MIN_VALUE) {
			super.layoutW = 80;
		}

		// Maximum width
		if (super.layoutW > super.parent.innerWidth) {
			super.layoutW = super.parent.innerWidth;
		}

		super.layoutX = l.penX;
		super.layoutY = l.penY;

		// Create a new line if necessary
		if (l.penX + super.layoutW >= super.parent.innerX + super.parent.innerWidth) {
			l.penY += l.lineAdvance;
			l.penX = super.parent.innerX;
		}
		drawY = l.penY;
		drawX = l.penX;

		// If this text box is not in a visible region don't bother drawing it
		if (!l.overlaps()) return l;

		// Draw a text box
		if (super.getRoot().getFocus() == this) {
			g.setColor(0xfffad0);
		} else {
			g.setColor(0xccb017);
		}

		// Draw the box
		g.fillRoundRect(l.penX + 1, l.penY + 1, super.layoutW - 2, l.lineHeight - 1, 6, 6);

		// Draw an arrow for the drop-down input type
		if (inputType == 't') {

			// Lazy initialize the arrow image
			if (arrowImage == null) {
				arrowImage = GameResources.loadImage("/arrow.png");
			}

			g.drawImage(arrowImage, l.penX + super.layoutW - arrowImage.getWidth() - 2,
					l.penY + ((l.lineHeight + 1) / 2), Graphics.LEFT | Graphics.VCENTER);
		}

		// The clip is saved because clipRect only narrows it, and it must be restored for the
		// widgets drawn after this one.
		int cl_x = g.getClipX();
		int cl_y = g.getClipY();
		int cl_w = g.getClipWidth();
		int cl_h = g.getClipHeight();

		// The clip's top is raised to the root's innerY, and its height is cut at innerY
		// plus innerHeight. For example, penY 90, lineHeight 16, innerY 0 and innerHeight 100
		// give 107 > 100, so the height becomes 10. Drop-downs also exclude the arrow and 2 pixels
		// from the width.
		if (inputType == 't') {
			g.clipRect(l.penX,
					l.penY < super.getRoot().innerY? super.getRoot().innerY: l.penY,
					super.layoutW - arrowImage.getWidth() - 2,
					l.penY + l.lineHeight + 1 > super.getRoot().innerY + super.getRoot().innerHeight?
							super.getRoot().innerY + super.getRoot().innerHeight - l.penY:
							l.lineHeight + 1);
		} else {
			g.clipRect(l.penX,
					l.penY < super.getRoot().innerY? super.getRoot().innerY: l.penY,
					super.layoutW,
					l.penY + l.lineHeight + 1 > super.getRoot().innerY + super.getRoot().innerHeight?
							super.getRoot().innerY + super.getRoot().innerHeight - l.penY:
							l.lineHeight + 1);
		}

		g.setColor(textColor);
		if (displayText != null) {
			int x = l.penX + 2;
			int y = l.penY;

			// The last character of a password field is only shown for a
			// few frames after it was entered.
			if (inputType == 'p') {
				// After ten renders the newest password character is replaced by maskChar and
				// displayText is refreshed from maskedText.
				if (pendingTime > 0) {
					pendingTime--;
					if (pendingTime == 0) {
						if (maskedText.length() > 0) {
							maskedText.setCharAt(maskedText.length() - 1, maskChar);
							setDisplayText(maskedText.toString());
						}
					}
				}
			}

			// When focused and the text is wider than the box minus 4 pixels of padding, it is
			// drawn right-aligned so the end being typed stays visible. x becomes penX +
			// layoutW - 8, and the cursor follows it.
			if ((inputType == 's' || inputType == 'e' || inputType == 'p') &&
					super.getRoot().getFocus() == this && stringWidth(displayText) > super.layoutW - 4) {
			    x += (super.layoutW - 10);
			    g.drawString(displayText, x, y + 2, Graphics.RIGHT | Graphics.TOP);
			} else if (inputType == 't' && super.getRoot().getFocus() == this &&
					stringWidth(displayText) > super.layoutW - arrowImage.getWidth() - 2) {
                x += (super.layoutW - arrowImage.getWidth() - 8);
                g.drawString(displayText, x, y + 2, Graphics.RIGHT | Graphics.TOP);
			} else {
				// Drawing character by character leaves x just after the last glyph for the
				// cursor. Characters below 255 use the font width and others the fixed
				// TextLayout.charWidth, the same rule stringWidth uses.
				for (int i = 0; i < displayText.length(); i++) {
					char c;
					g.drawChar((c = displayText.charAt(i)), x, y + 2, Graphics.TOP | Graphics.LEFT);

					if (c < 255) {
						x += TextLayout.font.charWidth(c);
					} else {
						x += TextLayout.charWidth;
					}
				}
			}

			// Draw a cursor
			if (super.getRoot().getFocus() == this && inputType != 't' && inputType != 'a') {
				drawCursor(g, x + 2, l.penY);
			}

		} else {

			// No text: only draw the cursor
			if (super.getRoot().getFocus() == this && inputType != 't' && inputType != 'a') {
				drawCursor(g, l.penX + 2, l.penY);
			}
		}

		g.setColor(0x8a5200);
		g.drawRoundRect(l.penX + 1, l.penY + 1, super.layoutW - 3, l.lineHeight - 2, 4, 4);
		g.setColor(0x683090);
		g.drawRoundRect(l.penX, l.penY, super.layoutW - 1, l.lineHeight, 4, 4);

		// Makes the line advance at least lineHeight + 1, so the next line clears this box.
		if (l.lineAdvance < l.lineHeight + 1) l.lineAdvance = (short) (l.lineHeight + 1);

		g.setClip(cl_x, cl_y, cl_w, cl_h);

		// layoutH becomes the line advance. onActivate uses layoutY + layoutH to place a drop-down
		// just below the field.
		super.layoutH = l.lineAdvance;
		l.penX += (super.layoutW + 3);

		return l;
	}

	// Drawing functions for text fields
	private static int stringWidth(String s) {
		int pixels = 0;

		for (int i = 0; i < s.length(); i++) {
			char c;
			if ((c = s.charAt(i)) < 255) {
				pixels += TextLayout.font.charWidth(c);
			} else {
				pixels += TextLayout.charWidth;
			}
		}

		return pixels;
	}

	private void drawCursor(Graphics g, int x, int y) {
		g.setColor(0x000000);

		// After the pre-increment the counter runs 1,2,3,4,5,0. The line is drawn for 1, 2 and 0,
		// which is half of each six-render cycle.
		if (++cursorBlink > 5)
			cursorBlink = 0;

		if (cursorBlink < 3)
			g.drawLine(x, y + 3, x, y + TextLayout.lineHeight - 3);
	}

	/**
	 * Reports selectable whenever the field is enabled and visible, whether or not anything changed.
	 * The blink and password countdowns advance only when render runs.
	 */
	public boolean isSelectable() {
		if (!enabled) return false;
		if (super.visible) return true;
		return false;
	}

	/**
	 * The buffer is replaced only when its content differs, so an equal buffer is kept as is.
	 */
	public void setValue(String s) {
		value = s;
		if (!this.text.toString().equals(s)) {
			this.text = new StringBuffer(s);
		}
	}

	/**
	 * Uses strict comparisons, so the box's own edge pixels do not count as inside. The height is
	 * TextLayout.lineHeight + 1, the same height the box is drawn with.
	 */
	public boolean onTap(int x, int y) {
		// Determines if a touch query was inside this text field
		if (x > drawX && y > drawY &&
			x < drawX + super.layoutW &&
			y < drawY + TextLayout.lineHeight + 1)
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Password fields rebuild maskedText and every other type rebuilds text, so for non-password
	 * fields text always equals displayText after this call.
	 */
	public void setDisplayText(String s) {
		this.displayText = s;
		if (inputType != 'p') {
			this.text = new StringBuffer(s);
		} else {
			this.maskedText = new StringBuffer(s);
		}
	}

	/**
	 * Returns one maskChar per character, for example "abc" becomes "***".
	 */
	public static String maskText(String s) {
	    StringBuffer t = new StringBuffer();
	    int l = s.length();
	    for (int i = 0; i < l; i++) {
	        t.append(maskChar);
	    }
	    return t.toString();
	}

	/**
	 * Does nothing without a MIDlet, or when the TextBox is already current. Keys are cleared so
	 * the press that opened the editor is not handled again, and the current screen is saved for
	 * commandAction to return to.
	 */
	public void openEditor(Card c, boolean cap) {
		if (c.host.midlet != null) {
			Display d = Display.getDisplay(c.host.midlet);
			if (textBox != d.getCurrent()) {

				c.host.clearKeys();

				// Recreate the text box instead of reusing its text
				if (cap && initialCaps) {
					int mode = textBox.getConstraints();
					int max = textBox.getMaxSize();

					textBox = null;

					textBox = new TextBox("", "", 200, TextField.ANY);
					textBox.setConstraints(mode);
					textBox.setMaxSize(max);
					textBox.addCommand(okCommand);
					textBox.addCommand(cancelCommand);
					textBox.setCommandListener(this);
				} else {
					textBox.setString(displayText);
				}

				previousScreen = d.getCurrent();
				d.setCurrent(textBox);
			}
		}
	}

	// Called when the text box is activated
	public void onActivate() {
		// Handles a select, key or touch event, in order: the keypad-mode toggle, drop-down
		// opening, the system editor, then in-place key editing.
		Card c  = super.getRoot();

		// For 'e' and 'p' fields, key code 16 only toggles the keypad table and returns early, so
		// activated is not cleared on this path.
		if (c.host.isKeyHeld((byte) 16) &&
				(inputType == 'e' || inputType == 'p')) {
			keypadMode++;
			if (keypadMode > 1) {
				keypadMode = 0;
			}

			switch (keypadMode) {
			case 0:
				activeTable = multiTapTable;
				break;
			case 1:
				activeTable = digitTable;
				break;
			}

			return;
		}

		// Drop-down inputs trigger a card to be placed onscreen
		if (inputType == 't') {
			// A drop-down opens on key codes 14, 15 or 17, or on a tap.
			if (c.host.isKeyHeld((byte) 14) || c.host.isKeyHeld((byte) 15) ||
				c.host.isKeyHeld((byte) 17) || activated) {
				Card attached;

				// Find the payload widget
				if ((attached = c.findChild(targetName)) != null) {

					c.host.clearKeys();

					// Calculate the y position of the widget
					int yPos = super.layoutY + super.layoutH;
					if (yPos + attached.layoutH > super.getRoot().innerHeight) {
						yPos = super.layoutY - attached.layoutH;
					}

					if (yPos < super.getRoot().innerY) {
						yPos = (super.getRoot().innerHeight - attached.layoutH) >> 1;
					}

					// When a second name is given, focus moves to that widget inside the attached
					// card before it is laid out.
					if (secondaryTarget != null && secondaryTarget != "") {
						Widget w;
						if ((w = attached.findByName(secondaryTarget)) != null) {
							attached.focusWidget(w);
						}
					}

					attached.layout(super.layoutX, yPos);
					c.attach(attached);
				}
			}
		} else {

			// Handle text input
			if (c.getFocus() == this && c.host != null && enabled) {

				// Determine whether to use the system virtual keyboard
				if (inputType == 'c') {
					if (c.host.isKeyHeld((byte) 14) ||
							c.host.isKeyHeld((byte) 15) ||
							c.host.isKeyHeld((byte) 17) || activated ||
							c.host.hasGameKey()) {

						openEditor(c, true);
					}
				} else if (activated) {
					openEditor(c, true);
				} else {

					// Otherwise handle keyboard input
					if (c.host.hasGameKey()) {
						// The loop matches only keys 0 to 9. Any other number leaves the text
						// unchanged.
						int key = c.host.firstKeyIndex();

						for (int j = 0; j < 10; j++) {
							if (j == key) {
								// Types other than 'e' and 'p', such as 'n' and 's', append the
								// digit itself.
								if (inputType != 'e' && inputType != 'p') {
									appendChar(digits.charAt(j));
								} else {
									// Repeated presses of the same key cycle through its characters
									if (lastKey == key &&
										(GameResources.now() - lastKeyTime) <= multiTapTimeout &&
										activeTable[j].length() != 1) {

										if (text.length() > 0) {
											text.deleteCharAt(text.length() - 1);
										}

										if (++tapIndex >= activeTable[j].length()) {
											tapIndex = 0;
										}

										appendChar(activeTable[j].charAt(tapIndex));
									} else {
										// A new key restarts at the first character. If the text
										// is full, lastKey becomes -1 so the next press is not
										// treated as a repeat.
										tapIndex = 0;
										if (text.length() < maxLength) {
											appendChar(activeTable[j].charAt(tapIndex));
											lastKey = key;
										} else {
											lastKey = -1;
										}
									}
									lastKeyTime = GameResources.now();
								}
								break;
							}
						}
					} else {
						// If the clear key is pressed remove the last character in the text box
						if (c.host.isKeyHeld((byte) 12) || c.host.isKeyHeld((byte) 19)) {
							if (text.length() > 0) {
								text.deleteCharAt(text.length() - 1);

								if (inputType == 'p') {
									maskedText.deleteCharAt(maskedText.length() - 1);
								} else if (inputType == 'n') {
									if (text.length() == 0 || parseValue() < 0) {
										replaceText(new Long(0) + "");
									}
								}
							}

							cursorBlink = 0;
							lastKey = -1;
							tapIndex = 0;
						}
					}

					// Syncs value and displayText after every key. For passwords, value receives
					// the plain text and displayText the masked text.
					if (inputType == 'p') {
						setValue(text.toString());
						setDisplayText(maskedText.toString());
					} else {
						setValue(text.toString());
						setDisplayText(text.toString());
					}
					// Clearing keys stops the same press from being handled again on the next
					// call.
					c.host.clearKeys();
				}
			}
		}
		activated = false;
	}

	/**
	 * Does nothing when the text already holds maxLength characters.
	 */
	private void appendChar(char c) {
		if (text.length() < maxLength) {
			// The value zero should be automatically replaced with any value greater than zero
			if (inputType == 'n' && text.length() == 1) {
				if (text.toString().equals("0")) {
					text.deleteCharAt(0);
				}
			}

			text.append(c);

			// Add characters to the masked field
			if (inputType == 'p') {
				// maskedText is rebuilt with all but the newest character masked. For example,
				// "ab" followed by 'c' shows "**c" until pendingTime runs out.
				maskedText.delete(0, maskedText.length());
				int i = text.length();
				for (int j = 0; j < i - 1; j++) {
					maskedText.append(maskChar);
				}
				if (i > 0) {
					maskedText.append(text.charAt(text.length() - 1));
				}
				pendingTime = 10;
			} else if (inputType == 'n') {
				long value = 0;
				// Clamps to maxValue. For example, with maxValue 500, typing "600" leaves "500", and
				// digits too many for a long leave maxValue too.
				if (maxValue >= 0) {
					try {
						value = Long.parseLong(text.toString());
						if (value > maxValue) {
							replaceText(Long.toString(maxValue));
						} else {
							replaceText(Long.toString(value));
						}
					} catch (Exception e) {
						replaceText(Long.toString(maxValue));
					}
				}
				if (value < 0) replaceText(new Long(0) + "");
			}
		}
	}

	/**
	 * Null or empty input resets the field. For numeric fields, text containing any non-digit is
	 * ignored and the buffer is kept unchanged.
	 */
	private void replaceText(String txt) {
		int i, j;
		if (txt == null || txt.length() == 0) {
			reset();
			return;
		}

		// Make sure that the text can be converted to a number
		if (inputType == 'n') {
			i = txt.length();
			for (j = 0; j < i; j++) {
				if (!java.lang.Character.isDigit(txt.charAt(j))) return;
			}
		}

		text.delete(0, text.length());
		text.append(txt);
	}

	// Reset the input returns the text field to it's empty state
	public void reset() {
		text.delete(0, text.length());
		if (inputType == 'p') {
			maskedText.delete(0, maskedText.length());
		}
	}

	/**
	 * Returns 0 for empty, blank or unparseable text.
	 */
	private int parseValue() {

		try {
			String s = text.toString().trim();
			if (s.equals("")) return 0;
			return Integer.parseInt(text.toString());
		} catch (Exception e) {
			return 0;
		}
	}

	public void onPress(int x, int y) {
		if (touched == false) {
			touched = true;
		}

		activated = true;
		this.onActivate();
	}

	/**
	 * OK validates the trimmed TextBox string, stores it into value and displayText, and returns
	 * to the saved screen. A failed check shows the alert for 2000 ms and then returns to the
	 * TextBox without storing anything. Cancel only restores the saved screen.
	 */
	public void commandAction(Command c, Displayable d) {
		int i;
		Display dis = Display.getDisplay(super.getRoot().host.midlet);
		if (c == okCommand) {
			String s = textBox.getString().trim();
			// A space stands for "no disallowed character found", so a space never triggers the
			// alert. Only the first disallowed character is reported.
			char wrong = ' ';

			// Find the first character that is not allowed
			int len = s.length();
			StringBuffer chk = new StringBuffer(s);
			for (i = 0; i < len; i++) {
				if (!isAllowedChar(chk.charAt(i))) {
					wrong = chk.charAt(i);
					break;
				}
			}

			if (wrong != ' ' && numericOnly) {
				// Display some information about what went wrong
				alert.setString(
						GameResources.localizedStrings[351] +
						wrong +
						GameResources.localizedStrings[352]);
				alert.setTimeout(2000);
				dis.setCurrent(alert, d);
				return;
			}

			// Password inputs only show mask characters
			if (inputType == 'p') {
				// ':' is replaced by the fullwidth colon U+FF1A and '&' by '*'. displayText then
				// shows one mask character per stored character.
				value = s.replace(':', '\uff1a');
				value = value.replace('&', '*');
				displayText = maskText(value);
			} else if (inputType == 'n') {
				// Any non-digit in a numeric field shows an alert. Otherwise the number is clamped
				// to maxValue when one is set.
				int l = s.length();
				for (i = 0; i < l; i++) {
					if (!java.lang.Character.isDigit(s.charAt(i))) {
						alert.setTitle(GameResources.localizedStrings[346]);
						alert.setString(GameResources.localizedStrings[347]);
						alert.setTimeout(2000);
						dis.setCurrent(alert, d);
						return;
					}
				}
				if (maxValue >= 0) {
					try {
						long number = Long.parseLong(s.toString());
						if (number > maxValue) {
							displayText = value = Long.toString(maxValue);
						} else {
							displayText = value = Long.toString(number);
						}
					} catch (Exception e) {
						displayText = value = Long.toString(maxValue);
					}
				}
			} else if (inputType == 's') {
				// 's' fields also accept only digits, then get the same ':' and '&' replacement as
				// the default case.
				int l = s.length();
				for (i = 0; i < l; i++) {
					if (!java.lang.Character.isDigit(s.charAt(i))) {
						alert.setTitle(GameResources.localizedStrings[348]);
						alert.setString(GameResources.localizedStrings[349]);
						alert.setTimeout(2000);
						dis.setCurrent(alert, d);
						return;
					}
				}

				displayText = value = s.replace(':', '\uff1a');
				displayText = value = value.replace('&', '*');
			} else {
				displayText = value = s.replace(':', '\uff1a');
				displayText = value = value.replace('&', '*');
			}
			dis.setCurrent(previousScreen);
			previousScreen = null;

		} else if (c == cancelCommand) {
			dis.setCurrent(previousScreen);
			previousScreen = null;
		}
	}

	/**
	 * Reads the widget's attributes. It sets the type and TextBox constraints, size, flags and
	 * colour, then creates the text buffers.
	 */
	public void onParse(AttributeReader reader) {

		String c = reader.getAttribute(null, "t");
		if (c != null) {
			// Only the first character selects the type. For drop-downs, fields 1 and 2 of the
			// same attribute string name the card to attach and the widget to focus inside it.
			inputType = (byte) c.charAt(0);
			switch (inputType) {
			case 'c':
				textBox.setConstraints(javax.microedition.lcdui.TextField.ANY);
				super.label = defaultLabel;
				break;

			case 'n':
				textBox.setConstraints(javax.microedition.lcdui.TextField.
						NUMERIC);
				break;

			case 'e':
			case 'p':
				textBox.setConstraints(javax.microedition.lcdui.TextField.ANY);
				break;

			case 'a':
				enabled = false;
				break;

			case 't':
				targetName = StringUtil.getField(c, 1);
				secondaryTarget = StringUtil.getField(c, 2);
				break;
			}
		}

		// The "len" value sets the TextBox maximum size here and also overrides maxValue further
		// down.
		String len = reader.getAttribute(null, "len");
		if (len != null) {
			textBox.setMaxSize(Integer.parseInt(len));
		}

		super.readName(reader);

		String id = reader.getAttribute(null, "id");
		if (id != null) {
			Integer.parseInt(id);
		}

		// Reject disallowed characters when the edit is confirmed
		String isno = reader.getAttribute(null, "isno");
		if (isno != null) {
			numericOnly = true;
		}

		String ic = reader.getAttribute(null, "ic");
		if (ic != null) {
			initialCaps = true;
		}

		// Width of the field
		String wid = reader.getAttribute(null, "w");
		if (wid != null) {
			super.layoutW = Short.parseShort(wid);
		}

		// Fields with a "del" attribute are not drawn
		String del = reader.getAttribute(null, "del");
		if (del != null) {
			deleteLabel = del;
		}

		// Hidden text fields won't be drawn
		String hide = reader.getAttribute(null, "hide");
		// Any "hide" value other than "n" hides the field.
		if (hide != null && !hide.equals("n")) {
			super.visible = false;
		}

		String v = reader.getAttribute(null, "v");
		if (v != null) {
			value = v;
		}

		String s = reader.getAttribute(null, "s");
		if (s != null) {
			displayText = s;
		}

		String color = reader.getAttribute(null, "c");
		if (color != null) {
			// Parsed as hexadecimal, so "ff0000" gives 0xff0000.
			textColor = Integer.parseInt(color, 16);
		}

		// Text starts from displayText. Passwords instead take text from value and replace
		// displayText with as many mask characters as value has.
		text = new StringBuffer(displayText);
		if (inputType == 'p') {
			text = new StringBuffer(value);
			maskedText = new StringBuffer();
			int l = text.length();
			for (int i = 0; i < l; i++) {
				maskedText.append(maskChar);
				displayText = maskedText.toString();
			}

			// Calculate the maximum numeric value for the field
		} else if (inputType == 'n') {
			long value = 0;
			for (int i = 0; i < maxLength; i++) {
				value = value * 10;
				value = value + 1;
			}
			maxValue = value * 9;
		}

		// Sets the maximum value
		if (len != null) {
			maxValue = Integer.parseInt(len);
		}

		skipUntil(reader, "i");
	}

	/**
	 * is this character allowed in a text field? check against the allowed
	 * character table
	 */
	private static boolean isAllowedChar(char c) {
		char[] specialChars = {'<', '>', '`', '/', '\\', '\'', '"'};
		for (int k = specialChars.length - 1; k >= 0; k--) {
			if (c == specialChars[k]) return false;
		}

		if (c >= 0x80 && c <= 0x024F) {
			return true;
		} else if (c >= 0x1E00 && c <= 0x1EFF) {
			return true;
		} else if (c >= 0x2C60 && c <= 0x2C7F) {
			return true;
		} else if (c >= 0xA720 && c <= 0xA7FF) {
			return true;
		}
		return (c <= 0x7A && c >= 0x5F) ||
				(c <= 0x39 && c >= 0x30) ||
				(c <= 0x7A && c >= 0x61) ||
				(c <= 0x5A && c >= 0x41);
	}

	/**
	 * Uses displayText, so a password counts as non-empty through its mask characters.
	 */
	public boolean isEmpty() {
		if (displayText == null || displayText.length() == 0) {
			return true;
		}
		return false;
	}

}

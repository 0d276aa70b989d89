/*
 * Keeps a growable array of child widgets and sets each child's parent to this node, so containers
 * nest into a tree. Parsing adds children through addTagElement and addTextElement. Lookup,
 * removal and replacement recurse depth-first into nested containers. Only the first childCount
 * slots are live.
 */
package unnamed;

import java.util.Vector;

public abstract class ContainerNode extends Widget {

	public Widget[] children;
	public short childCount;
	int depth;

	public ContainerNode() {
		children = new Widget[4];
		childCount = 0;
		depth = -1;
	}

	/**
	 * A full array is doubled first, so the fifth child grows the capacity from 4 to 8.
	 */
	public final void addChild(Widget element) {
		if (children.length <= childCount) {
			grow();
		}
		children[childCount] = element;
		childCount++;
		element.parent = this;
	}

	/**
	 * Every slot from the first identical match onward shifts down one, and childCount drops once.
	 * Containers before that match are searched recursively and have the element removed as well.
	 * With no direct match, childCount stays unchanged.
	 */
	public final void removeChild(Widget element) {
		boolean shift = false;
		for (int i = 0; i < childCount; i++) {
			if ((children[i] == element) || shift) {
				shift = true;
				if (i + 1 < children.length) {
					children[i] = children[i + 1];
				}
			} else if (children[i] instanceof ContainerNode) {
				((ContainerNode) children[i]).removeChild(element);
			}
		}

		if (shift) {
			childCount--;
		}
	}

	/**
	 * An index at or past the array length is ignored; otherwise the widget in that slot is
	 * removed by identity through removeChild.
	 */
	public final void removeChildAt(int index) {
		if (index >= children.length) {
			return;
		}

		Widget child = children[index];
		removeChild(child);
	}

	public final void clearChildren() {
		childCount = 0;
		children = new Widget[4];

	}

	/**
	 * Replaces the first child whose name equals name, searching depth-first through nested
	 * containers. The new widget gets the old one's layoutX and layoutY. Returns false on a null
	 * name or when nothing matches.
	 */
	public final boolean replaceChildByName(String name, Widget widget) {
		boolean result = false;

		if (name == null) {
			return false;
		}

		for (int i = 0; i < childCount; i++) {
			if (name.equals(children[i].name)) {
				result = true;
				widget.layoutX = children[i].layoutX;
				widget.layoutY = children[i].layoutY;

				children[i] = widget;
				widget.parent = this;
				break;
			} else if ((children[i] instanceof ContainerNode)) {
				if (((ContainerNode) children[i]).replaceChildByName(name, widget)) {
					result = true;
					break;
				}

			}
		}
		return result;
	}

	public final Widget getChild(int index) {
		Widget result;
		if ((childCount > index) && (index >= 0)) {
			result = children[index];
		} else {
			result = null;
		}
		return result;
	}

	public final int indexOfChild(Widget element) {
		int result = -1;
		for (int i = 0; i < childCount; i++) {
			if (children[i] == element) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Slots move up from the top down so none is overwritten: inserting at 1 among three children
	 * moves slot 2 to 3, then slot 1 to 2. An index above childCount adds nothing.
	 */
	public final void insertChild(Widget element, int index) {
		if (children.length <= childCount) {
			grow();
		}

		if (index <= childCount) {
			for (int i = childCount - 1; i >= index; i--) {
				children[i + 1] = children[i];
			}
			children[index] = element;
			element.parent = this;
			childCount++;
		}
	}

	public final int getChildCount() {
		return childCount;
	}

	/**
	 * Tag names not listed here add nothing. Each created widget parses its own attributes before
	 * it is appended.
	 */
	public final void addTagElement(AttributeReader parser) {
		String name = parser.getTagName();
		Widget el;

		if (name.equals("br")) {
			el = new LineBreakItem(this);
			el.onParse(parser);
			addChild(el);
		} else if (name.equals("a")) {
			el = new UiWidget(this);
			el.onParse(parser);
			addChild(el);
		} else if (name.equals("i")) {
			el = new Image2(this);
			el.onParse(parser);
			addChild(el);
		} else if (name.equals("tb")) {
			el = new Panel(this);
			el.onParse(parser);
			addChild(el);
		} else if (name.equals("tr")) {
			el = new Row(this);
			el.onParse(parser);
			addChild(el);
		} else if (name.equals("td")) {
			el = new Cell(this);
			el.onParse(parser);
			addChild(el);
		}
	}

	public final void addTextElement(AttributeReader attrReader) {
		// Text is read only when the event type is 4.
		String text = attrReader.getEventType() == 4 ? attrReader.getText() : null;

		// replace line breaks with spaces
		if (text != null) {
			text = text.replace('\n', ' ');
			text = text.replace('\r', ' ');
			// Trimming after newlines become spaces means whitespace-only text creates no widget.
			String txt = text.trim();

			if (txt.length() > 0) {
				Widget el = new UiWidget(this);
				((UiWidget) el).caption = txt;

				addChild(el);
			}
		}
	}

	private void grow() {
		Widget[] growArray = new Widget[children.length << 1];
		System.arraycopy(children, 0, growArray, 0, childCount);
		children = growArray;
	}

	/**
	 * Checks this node's own name first, then each child in order; the first hit wins.
	 */
	public final Widget findByName(String name) {
		Widget result = null;
		if ((this.name != null) && (this.name.equals(name))) {
			result = this;
		} else {
			for (int i = 0; i < childCount; i++) {
				Widget child = getChild(i);
				Widget tmpResult = child.findByName(name);
				if (tmpResult != null) {
					result = tmpResult;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A selectable container is added as a whole and its children are not searched. Non-selectable
	 * containers are searched recursively. A null result starts a new Vector.
	 */
	public static Vector collectSelectable(ContainerNode container, Vector result) {
		if (result == null) {
			result = new Vector();
		}

		short size = container.childCount;
		for (int i = 0; i < size; i++) {
			Widget child = container.getChild(i);
			if (child.isSelectable()) {
				result.addElement(child);
			} else if (child instanceof ContainerNode) {
				result = collectSelectable((ContainerNode) child, result);
			}
		}
		return result;
	}

	public final void reset() {
		super.reset();

		for (int i = 0; i < childCount; i++) {
			Widget child = getChild(i);
			if (child != null) {
				child.reset();
			}
		}
	}

}

/*
 * Runs the form-related script commands. execute dispatches on an operation number to a case that
 * reads its arguments through repeated interp.get(args) calls. The case acts on the bound Card, or
 * on a widget or card found by name, and returns a value object or null. Widgets are resolved by
 * findItem, which accepts plain or card-qualified names, while cards are resolved through
 * form.find. Several cases walk the owner chain of Layoutable objects to detach cards, and some
 * set a card's running flag and call the static Card.setActive(true).
 */
package unnamed;

import java.util.Vector;

public final class FormCommands extends ScriptFunction {
	/**
	 * The card every command acts on unless a case looks up another card by name; it is also where
	 * findItem starts its search.
	 */
	private Card form = null;
	FormCommands(Card form) {
		this.form = form;
	}

	/**
	 * Command names in dispatch order; the numbered comments line up with the case labels in
	 * execute, for example getNum sits at index 2 and case 2 returns a widget number. Entries from
	 * setEq onward carry no number but continue the count, so switchLabel is index 46.
	 */
	private static String[] commandNames = new String[]{
		"back",  /* 0*/
		"setNum",/* 1 setNum string n int n */
		"getNum",/* 2 getNum string int */
		"disap", /* 3 disap */
		"getField",/* 4 getField */
		"action",/* 5 action cmd*/
		"setText",/* 6 setText name value*/
		"setPic", /* 7 setPic name string pic int*/
		"setCol", /* 8 setCol string int */
		"remove", /* 9 remove string */
		"setOpe", /* 10 */
		"getFocusName", /* 11 getFocusName */
		"getText",  /* 12 getText*/
		"getCmd", /* 13 getCmd */
		"setVal", /* 14 setVal */
		"getVal", /* 15 getVal */
		"getIS", /* 16 getIS */
		"setIS", /* 17 setIS */
		"setTitle", /* 18 setTitle */

		"setCmd", /* 19 setCmd */
		"popForm", /* 20 popForm */
		"setField", /*21*/
		"getPic", /* 22 getPic*/
		"setFocus", /*23 setFocus*/
		"setInType", /*24 setInType*/
		"clearCmd", /* 25 */
		"inputNull", /* 26 */
		"setVisible", /* 27 setVisible*/
		"setCover", /* 28 setCover handle(name) value*/
		"getFocus", /* 29 getFocus handle(name) =null not null*/
		"getLen", /* 30 getLen(input) */
		"setLen", /* 31 setLen(name, value) */
		"getInputSl", /* 32 getInputSl(handle) string */
		"setName", /* 33 setName(src,dst)*/
		"cancelAll", /* 34 cancelAll*/
		"setHexCol", /* 35 setHexCol(handle, hexColor)*/
		"existForm", /* 36 existForm(formName) bool*/
		"setEq", /* setEq */
		"setInput", /* setInput(handle, input)*/
		"getEq", /*getEq(form) string*/
		"setOption", /* setOption**/
		"setRun", /* setRun*/
		"setAlt", 
		"setLKText",  /* setLKText */
		"setRKText",  /* setRKText */
		"setFlash", /* setFlash */
		"switchLabel"
	};
	public final String[] getCommandNames() {
		return commandNames;
	}
	/**
	 * Returns the command's result value, or null for commands without a result and when a lookup
	 * fails; cases that break reach the final return null. Arguments are cast straight to
	 * StringValue, IntValue or BoolValue, so a script passing the wrong kind gets a
	 * ClassCastException.
	 */
	public final CommandResult execute(ArgList interp, Vector args, int op) {
		switch(op) {
		case 0:/*back @"return Label"*/ {
			// An integer target gives how many extra owner levels to close; a string target names
			// the card at which unwinding stops.
			Object target = interp.get(args);
			Layoutable cur = form;
			Layoutable nxt;
			form.onClose();
			if(target instanceof IntValue) {
				int count = ((IntValue)target).getValue();
				// The loop runs count + 1 times, so back with 0 detaches this form alone and back
				// with 2 detaches the form plus its next two owners, stopping early once an owner
				// is null.
				for(int i = 0; i <= count; ++ i) {
					if(cur != null) {
						cur.attach(null);
						nxt = cur.getOwner();
						cur = nxt;
					}
				} 
			}
			else if(target instanceof StringValue) {
				// The named card is detached as well before the loop breaks, because attach(null)
				// runs ahead of the name check; with no matching card the walk continues to the
				// top owner.
				while(cur != null) {
					cur.attach(null);
					if(cur instanceof Card  && 
								((StringValue)target).toText().equals(
										  ((Card)cur).name)
							) {
						break;
					}
					nxt = cur.getOwner();
					cur = nxt;
				}//while xxx != null
			}
			return null;
		}
		case 1:/*setNum @ content @"1000" */ {
			Widget fo;
			Object numberValue;
			// With two arguments the widget name comes first and the number second; with one
			// argument the number applies to the focused widget.
			if(args.size() == 2) { /* xxx setNum @"1500" @"ToNumField" */
				fo = findItem(((StringValue)interp.get(args)).getValue());
				numberValue = interp.get(args);
			} else {
				numberValue = interp.get(args);
				fo = form.getFocus();
			}
			// A non-integer value, or a widget that is not a UiWidget, leaves everything
			// unchanged.
			if((numberValue instanceof IntValue) == false || false == (fo instanceof UiWidget)) {
				break; 
			}
			int number = ((IntValue)numberValue).getValue(); 
			UiWidget widget = (UiWidget)fo;
			widget.setNumber(number);
			break;
		}
		case 2:/*getNum @ str */ {
			Widget fo;
			if(args.size() > 0) {
				fo = findItem(((StringValue)interp.get(args)).getValue());
			} else {
				fo = form.getFocus();
			}
			if(false == (fo instanceof UiWidget)) {
				break;
			}
			UiWidget tf = (UiWidget)fo;
			return new IntValue(tf.getNumber());
		}
		case 3: /* bool card  */ {
			// Closes this form and attaches its next card to the owner in its place, so the owner
			// shows the follower instead of this form.
			Layoutable cur = form.getOwner();    /* card, fullback */
			Card nxt = form.getNext(); /* card, next */
			form.onClose();
			if(cur != null) {
				cur.attach(nxt);
				if(cur instanceof Card) {
					// When nothing follows and the owner has a run script, the owner is marked
					// running again.
					if(nxt == null && ((Card)cur).runScript != null) {
						((Card)cur).running = true;
					}
				}
			}
			// This form's own link is cleared only after the owner has been repointed.
			form.attach(null);
			break;
		}
			  
	    case 4:/* getField(str, index) */ {
			String s = ((StringValue)interp.get(args)).getValue();
			int n = ((IntValue)interp.get(args)).getValue();
			// Field n of s is taken with StringUtil.getField and wrapped as a script string.
			return new StringValue(StringUtil.getField(s, n));
	    }
		case 5:/* action "select" */ {
			String s = ((StringValue)interp.get(args)).getValue();
			// Hands the string to the form's event handler with the form itself as the source.
			form.onEvent(form, s);
			break;
		}
		case 6:/* setText "name" str */ {
			Widget f;
			String itemName = ((StringValue)interp.get(args)).getValue();
			String text = ((StringValue)interp.get(args)).getValue();
			if((f = findItem(itemName)) != null) {
				f.setCaption(text);
			}
			break;
		}
		case 7:/* setPic  */ {
			Widget fo;
			String itemName = ((StringValue)interp.get(args)).getValue();
			int    picture = ((IntValue)interp.get(args)).getValue();
			if((fo = findItem(itemName)) != null) {
				fo.setPicture(picture);
			}
			break;
		}
		case 8:/* setCol "name" int */ {
			Widget fo;
			String strName = ((StringValue)interp.get(args)).getValue();
			int    number  = ((IntValue)interp.get(args)).getValue();
			if((fo = findItem(strName))
						!= null && (fo instanceof UiWidget)) {
				((UiWidget)fo).setColor(number);
			}
			break;
		}
		case 9:/* remove   "name" */ {
			Widget item;
			String itemName = ((StringValue)interp.get(args)).getValue();
			item = findItem(itemName);
			if(item != null) {
	            item.getRoot().removeChild(item);
			}
			break;
		}
		case 10:/* setActive*/ {
			boolean active =
						((BoolValue)interp.get(args)).getValue();
			Card card = form;
			card.setActive(active);
			break;
		}
		case 11:/* getFocusName */
		{
			Card card;
			// With no argument this form's focus is reported, otherwise the named card's; a
			// missing card or missing focus gives null.
			if(args.size() == 0) {
				card = form;
			} else {
				String cardName = ((StringValue)interp.get(args)).getValue();
				card = form.find(cardName);
			}
			if(card != null && card.getFocus() != null) {
				String f = card.getFocus().getName();
				return new StringValue(f);
			}
			break;
		}
		case 12:/*getText @ lab */ {
			Widget fo;
			String itemName = ((StringValue)interp.get(args)).getValue();
			fo = findItem(itemName);
			if(fo != null) {
				StringValue r;
				// A null caption is returned as an empty string, so the script gets text instead
				// of a null value.
				if((r = new StringValue(fo.getCaption())).getValue() == null)
					r.setValue("");
				return r;
			}
			break;
	    }
		case 13:/* getCmd @name  */ {
			Widget item;
			String name = ((StringValue)interp.get(args)).getValue();
			item = findItem(name);
			StringValue s = null;
			// Returns null when the name does not resolve to a UiWidget.
			if((item instanceof UiWidget)) {
				s = new StringValue(((UiWidget)item).getCommand());
			}
			return s;
		}
		case 14:/*setVal @lab  @val */ {
			Widget fo;
			String vs;
			fo = findItem(((StringValue)interp.get(args)).getValue());
			StringValue sv = ((StringValue)interp.get(args));
			vs = sv.getValue();
			// Image2 items store the value as display text and UiWidget items in their value
			// field; other kinds ignore it.
			if(fo instanceof Image2) {
				((Image2)fo).setDisplayText(vs);
			} else if(fo instanceof UiWidget) {
				((UiWidget)fo).value = vs;
			}
			break;
		}
		case 15:/* getVal @labe  RETURN string */ {
			Widget item;
			StringValue vs = null;
			item = findItem(((StringValue)interp.get(args)).getValue());
			// A name that matches neither a UiWidget nor an Image2 yields null.
			if((item instanceof UiWidget)) {
			    vs = new StringValue(((UiWidget)item).value); 
			} else if(item instanceof Image2) {
			    vs = new StringValue(((Image2)item).displayText); 
			}
			return vs;
		}
		case 16:/* getIS */ {
			String itemName = ((StringValue)interp.get(args)).getValue();
			Widget fo;
			StringValue vs = null;
			// Reads the Image2 value field, the same string setIS writes and getInputSl measures.
			if((fo = findItem(itemName)) instanceof Image2) {
				vs = new StringValue(((Image2)fo).value);
			}
			return vs;
		}
		case 17:/*setIS("name", InputString)*/ {
			Widget fo;
			String itemName = ((StringValue)interp.get(args)).getValue();
			// The second argument is read only when the item is an Image2.
			if((fo = findItem(itemName)) instanceof Image2) {
				((Image2)fo).value = ((StringValue)interp.get(args)).getValue();
			}
			break;
		}
		case 18:/*setTitle( name, title)*/ {
			Card card;
			// One argument sets this form's title; two mean card name then title, and an unknown
			// card leaves the title unread.
			if(args.size() == 1) {
				card = form;
			} else {
				String formName = ((StringValue)interp.get(args)).getValue();
				card = form.find(formName);
			}
			if(card != null) {
	            card.title = ((StringValue)interp.get(args)).getValue();
			}
			break;
		}
		case 19:/*setCmd(name, why)*/ {
			String target = ((StringValue)interp.get(args)).getValue();
			Widget item = findItem(target);
			String cmd = ((StringValue)interp.get(args)).getValue();
			if(item != null && item instanceof UiWidget) {
				((UiWidget)item).setCommand(cmd);
			}
			break;
		}
		case 20:/*popForm( card )*/ /*, popForm( card, name )*/ {
			Card popup;
			// Two arguments pick a child of the named card, one picks a child of this form; either
			// way the popup is attached to this form, marked running, and the static active flag
			// is set.
			if(args.size() == 2) {
				String formName = ((StringValue)interp.get(args)).getValue();
				popup = form.find(formName);
				popup = popup.findChild(((StringValue)interp.get(args)).getValue());
				form.attach(popup);
				popup.running = true;
				Card.setActive(true);
			} else {
				String cardName = ((StringValue)interp.get(args)).getValue();
			    popup = form.findChild(cardName);
			    form.attach(popup);
			    popup.running = true;
			    Card.setActive(true);
			}
		    break;
		}
		case 21:/* setField(str, index, value) */ {
			String s = ((StringValue)interp.get(args)).getValue();
			int n = ((IntValue)interp.get(args)).getValue();
			String v = ((StringValue)interp.get(args)).getValue();
			return new StringValue(StringUtil.replaceField(s, n, v));
		}
		case 22:/* getPic name */ {
			Widget fo;
			if((fo = findItem(((StringValue)interp.get(args)).getValue())) != null) {
				return new IntValue(fo.getPicture());
			}
			break;
		}
		case 23:/* set Focus  */ {
			Card card;
			// One argument focuses a widget of this form; two give a card name then a widget name.
			// The widget is still resolved by findItem from this form, so only the card doing the
			// focusing changes.
			if(args.size() == 1) {
				card = form; 
				card.focusWidget(findItem(((StringValue)interp.get(args)).getValue()));
			} else {
				String name =((StringValue)interp.get(args)).getValue();
				card = form.find(name); /* in */
				name = ((StringValue)interp.get(args)).getValue();
				card.focusWidget(findItem(name));
			}
			break;
		}
		case 24:/* set type */ {
			String name = ((StringValue)interp.get(args)).getValue();
			Widget w = findItem(name);
			// The flag goes into the Image2 enabled field; other widget kinds ignore it.
			boolean enabled = ((BoolValue)interp.get(args)).getValue();
			if(w instanceof Image2) {
				((Image2)w).enabled = enabled;
			}
			break;
		}
		case 25:/* clear cmd */ { 
			Widget w;
			String name = ((StringValue)interp.get(args)).getValue();
			if((w = findItem(name)) != null) {
				if(w instanceof UiWidget) {
					((UiWidget)w).setCommand(null);
				}
			}
			break;
		}
		case 26:/* inputNull  */ {
			Widget w;
			String name = ((StringValue)interp.get(args)).getValue();
			if((w = findItem(name)) instanceof Image2) {
				// Returns true when the item is missing, is not an Image2, or is an empty Image2,
				// and false only for a non-empty Image2.
				if(((Image2)w).isEmpty() == false) {
					return new BoolValue(false);
				}

			}
			return new BoolValue(true);
		}
		case 27: {
			String widgetName = ((StringValue)interp.get(args)).getValue();
			boolean visible   = ((BoolValue)interp.get(args)).getValue();
			Widget widget = findItem(widgetName);
			widget.setVisible(visible);
			break;
		}
		case 28:/* setCover handle(name) value*/ {
			String name = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(name);
			int number = ((IntValue)interp.get(args)).getValue();
			if(wd instanceof UiWidget) {
				((UiWidget)wd).setCoverIcon(number);
			}
			break;
		}
		case 29:/*getFocus(card)*/ {  /* handle : cardName */
			Card card;
			if (args.size() == 0) {
				card = form;
			} else {
				String formName = ((StringValue)interp.get(args)).getValue();
				card = form.find(formName);
			}
			// Reports only whether the card has a focused widget, as a BoolValue rather than a
			// name.
			if(card.getFocus() == null) {
				return new BoolValue(false);
			} else {
				return new BoolValue(true);
			}
		}
		case 30:/*getLen(name)*/ {
			String name = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(name);
			if(wd instanceof Image2) {
				// Returns the text box maximum size for an Image2 and null for anything else.
				return new IntValue(((Image2)wd).textBox.getMaxSize());
			}
			return null;
		}
		case 31:/*setLen("name", value)*/ {
			String name     = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(name);
			int len = ((IntValue)interp.get(args)).getValue();
			if(wd instanceof Image2) {
				((Image2)wd).textBox.setMaxSize(len);
			}
			break;
		}
		case 32:/* getInputSl("name") */ {
			String name = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(name);
			IntValue c = null;
			if(wd instanceof Image2) {
				// The result is the character count of the Image2 value string.
				c = new IntValue(((Image2)wd).value.length());
			}
			return c;
		}
		case 33:/* setName("source name", "dest name")  */ {
			String source = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(source);
			String dest = ((StringValue)interp.get(args)).getValue();
			if(wd != null) {
				wd.name = dest;
			}
			break;
		}
		case 34:/* cancelAll */ {
			Layoutable cur;
			Layoutable nxt;
			// Starts from whatever form.last() returns and walks owner links upward, detaching
			// then closing each one until an owner is null.
			cur = form.last();
			while(cur != null) {
				cur.attach(null);
				cur.onClose();
				nxt = cur.getOwner();
				cur = nxt;
			}
		    break;
	    }
		case 35:/* setHexCol */ {
			String itemName = ((StringValue)interp.get(args)).getValue();
			String hexColor = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(itemName);
			if(wd instanceof UiWidget) {
				UiWidget widget = (UiWidget)wd;
				// The colour is parsed in base 16, so "FF0000" gives 16711680; a malformed string
				// throws NumberFormatException.
				widget.setColor(Integer.parseInt(hexColor, 16));
			} else if(wd instanceof Image2) {
				((Image2)wd).textColor = Integer.parseInt(hexColor, 16);
			}
			break;
		}
		case 36:/*existForm(form) bool */ {
			String name = ((StringValue)interp.get(args)).getValue();
			Card card;
			card = form.find(name);
			if(card != null) {
				return new BoolValue(true);
			} else {
				return new BoolValue(false);
			}
		
		}
		case 37:/*setEq */ { /* handle value*/
			String name = ((StringValue)interp.get(args)).getValue();
			Widget wd = findItem(name);
			StringValue sv = ((StringValue)interp.get(args));
			// The string goes to setCodes; getEq reads the same widget back through encodeCodes.
			if(wd instanceof UiWidget) {
				((UiWidget)wd).setCodes(sv.getValue());
			}
			break;
		}
		case 38:/* setInput    (lab, truefalse) */ {
			Widget wd;
			String name = ((StringValue)interp.get(args)).getValue();
			boolean input = ((BoolValue)interp.get(args)).getValue();
			if((wd = findItem(name)) instanceof Image2) {
				((Image2)wd).openEditor(form, input);
			}
			break;
		}
		case 39:  /* getEq  */ {
			Widget wd = findItem(((StringValue)interp.get(args)).getValue());
			StringValue r = null;
			if(wd instanceof UiWidget) {
				r = new StringValue(((UiWidget)wd).encodeCodes());
			}
			return r;
		}
		case 40:/*setOption([card], name)*/ {
			Card card;
			// One argument sets this form's target; two mean card name then target. Either way the
			// card is marked running and the static active flag is set.
			if(args.size() == 1) {
				card = form;
		    	String name = ((StringValue)interp.get(args)).getValue();
		    	card.target = name;
			} else {
				String name = ((StringValue)interp.get(args)).getValue();
				card = form.find(name);
		    	name = ((StringValue)interp.get(args)).getValue();
		    	card.target = name;
			}
			card.running = true;
			Card.setActive(true);
			break;
		}
		// As in setOption, one argument applies to this form and two name a card first; the static
		// active flag is set whether running becomes true or false.
		case 41:/* setRun([card], true/false ) */ { boolean running;
			Card card;
			if(args.size() == 1) {
				card = form;
		    	running = ((BoolValue)interp.get(args)).getValue();
			} else {
				String name = ((StringValue)interp.get(args)).getValue();
				card = form.find(name);
				running = ((BoolValue)interp.get(args)).getValue(); 
			}
			card.running = running;
			Card.setActive(true);
			break;
		}
		case 42:/*setAlt(name,alternative text>)*/ {
			StringValue sv;
			Widget wd = findItem(((StringValue)interp.get(args)).getValue());
			sv = ((StringValue)interp.get(args));
			if(wd instanceof UiWidget) {
				// The literal string "null" clears the label; any other text becomes the
				// alternative label.
				if(sv.getValue().equals("null")) {
					((UiWidget)wd).label = null;
				} else {
					((UiWidget)wd).label = sv.getValue();
				}
			} else if(wd instanceof Image2){
				if(sv.getValue().equals("null")) {
					((Image2)wd).label = null;
				} else {
					((Image2)wd).label = sv.getValue();
				}
			}
			break;
		}
		case 43: /* setleftkeytext*/ {
			Card card;
			// One argument is the text for this form; two are card name then text, and an unknown
			// card leaves the text unread.
			if(args.size() == 1) {
				card = form;
			} else {
			    String name = ((StringValue)interp.get(args)).getValue(); 
			    card = form.find(name);
			}
			if(card != null) {
		        card.leftKeyText = ((StringValue)interp.get(args)).getValue();
			}
		    break;
		}
		case 44: /*setrightkeytext(card,text)*/ {
		    Card card;
			// Same argument rules as setLKText, applied to the right key text.
			if(args.size() == 1) {
				card = form;
			} else {
			    String name = ((StringValue)interp.get(args)).getValue(); 
			    card = form.find(name);
			}
			if(card != null) {
		        card.rightKeyText = ((StringValue)interp.get(args)).getValue();
			}
		    break;
		}
		case 45: /* setFlash(name, str) */ {	
			Widget wd;
			String name    = ((StringValue)interp.get(args)).getValue();
			String to = ((StringValue)interp.get(args)).getValue();
			if((wd = findItem(name)) != null) {
				// Cell is tested before UiWidget, so a widget that is both gets the Cell flash
				// field; a null or "null" string clears the flash.
				if(wd instanceof Cell) {
					if(to == null || to.equals("null")) {
					    ((Cell)wd).flash = null;
					} else {
					    ((Cell)wd).flash = to;
					}
				} else if(wd instanceof UiWidget) {
					if(to == null || to.equals("null")) {
						((UiWidget)wd).flash = null;
					} else {
						((UiWidget)wd).flash = to;
					}
				}
			}
			break;
		}
		case 46: /* switchLabel cardName name */{ 
			// Takes a card name then a tab name and selects that tab on the card found from this
			// form.
			String name = ((StringValue)interp.get(args)).getValue();
			String tabName = ((StringValue)interp.get(args)).getValue();
			Card card;
			(card = form.find(name)).selectTab(tabName);
			break;
		}
		} //switch
		return null;
	}

	
	/**
	 * Finds a widget by name; "card.item" looks the item up inside the named card.
	 */
	private Widget findItem(String itemName) {
		// Only the first dot splits, so "a.b.c" looks for item "b.c" inside card a; an unknown
		// card gives null rather than a search of this form.
		int dot = itemName.indexOf('.');
		if(dot >= 0) {
			String cardName = itemName.substring(0, dot);
			ContainerNode card;
			card = form.find(cardName);
			return card != null? card.findByName(itemName.substring(dot + 1)) : null;
		}					
		return form.findByName(itemName);
	}

}

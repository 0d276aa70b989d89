package unnamed;

import java.util.Vector;

public final class FormCommands extends ScriptFunction {
	private Card form = null;
	FormCommands(Card form) {
		this.form = form;
	}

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
	public final CommandResult execute(ArgList args, Vector values, int op) {
		switch(op) {
		case 0:/*back @"return Label"*/ {
			Object objCnt = args.get(values);
			Layoutable cur = form;
			Layoutable nxt;
			form.onClose();
			if(objCnt instanceof IntValue) {
				int nCnt = ((IntValue)objCnt).getValue();
				for(int i = 0; i <= nCnt; ++ i) {
					if(cur != null) {
						cur.attach(null);
						nxt = cur.getOwner();
						cur = nxt;
					}
				} 
			}
			else if(objCnt instanceof StringValue) {
				while(cur != null) {
					cur.attach(null);
					if(cur instanceof Card  && 
								((StringValue)objCnt).toText().equals(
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
			Object objx;
			if(values.size() == 2) { /* xxx setNum @"1500" @"ToNumField" */
				fo = findItem(((StringValue)args.get(values)).getValue());
				objx = args.get(values);
			} else {
				objx = args.get(values);
				fo = form.getFocus();
			}
			if((objx instanceof IntValue) == false || false == (fo instanceof UiWidget)) {
				break; 
			}
			int nNum = ((IntValue)objx).getValue(); 
			UiWidget taField = (UiWidget)fo;
			taField.setNumber(nNum);
			break;
		}
		case 2:/*getNum @ str */ {
			Widget fo;
			if(values.size() > 0) {
				fo = findItem(((StringValue)args.get(values)).getValue());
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
			Layoutable cur = form.getOwner();    /* card, fullback */
			Card nxt = form.getNext(); /* card, next */
			form.onClose();
			if(cur != null) {
				cur.attach(nxt);
				if(cur instanceof Card) {
					if(nxt == null && ((Card)cur).runScript != null) {
						((Card)cur).running = true;
					}
				}
			}
			form.attach((Card)null);
			break;
		}
			  
	    case 4:/* getField(str, index) */ {
			String s = ((StringValue)args.get(values)).getValue();
			int n = ((IntValue)args.get(values)).getValue();
			return new StringValue(StringUtil.getField(s, n));
	    }
		case 5:/* action "select" */ {
			String s = ((StringValue)args.get(values)).getValue();
			form.onEvent(form, s);
			break;
		}
		case 6:/* setText "name" str */ {
			Widget f;
			String sItemName/* itemName */ = ((StringValue)args.get(values)).getValue();
			String sError = ((StringValue)args.get(values)).getValue();
			if((f = findItem(sItemName)) != null) {
				f.setCaption(sError);
			}
			break;
		}
		case 7:/* setPic  */ {
			Widget fo;
			String sItemName/* itemName */ = ((StringValue)args.get(values)).getValue();
			int    iPic/* pic */        = ((IntValue)args.get(values)).getValue();
			if((fo = findItem(sItemName)) != null) {
				fo.setPicture(iPic);
			}
			break;
		}
		case 8:/* setCol "name" int */ {
			Widget fo;
			String strName = ((StringValue)args.get(values)).getValue();
			int    number  = ((IntValue)args.get(values)).getValue();
			if((fo = findItem(strName))
						!= null && (fo instanceof UiWidget)) {
				((UiWidget)fo).setColor(number);
			}
			break;
		}
		case 9:/* remove   "name" */ {
			Widget item;
			String itemName = ((StringValue)args.get(values)).getValue();
			item = findItem(itemName);
			if(item != null) {
	            item.getRoot().removeChild(item);
			}
			break;
		}
		case 10:/* setActive*/ {
			boolean bValue =
						((BoolValue)args.get(values)).getValue();
			Card card = form;
			card.setActive(bValue);
			break;
		}
		case 11:/* getFocusName */
		{
			Card card;
			if(values.size() == 0) {
				card = form;
			} else {
				String pantsName = ((StringValue)args.get(values)).getValue();
				card = form.find(pantsName);
			}
			if(card != null && card.getFocus() != null) {
				String f = card.getFocus().getName();
				return new StringValue(f);
			}
			break;
		}
		case 12:/*getText @ lab */ {
			Widget fo;
			String i = ((StringValue)args.get(values)).getValue();
			fo = findItem(i);
			if(fo != null) {
				StringValue r;
				if((r = new StringValue(fo.getCaption())).getValue() == null)
					r.setValue("");
				return r;
			}
			break;
	    }
		case 13:/* getCmd @name  */ {
			Widget r;
			String name = ((StringValue)args.get(values)).getValue();
			r = findItem(name);
			StringValue s = null;
			if((r instanceof UiWidget)) {
				s = new StringValue(((UiWidget)r).getCommand());
			}
			return s;
		}
		case 14:/*setVal @lab  @val */ {
			Widget fo;
			String vs;
			fo = findItem(((StringValue)args.get(values)).getValue());
			StringValue sv = ((StringValue)args.get(values));
			vs = sv.getValue();
			if(fo instanceof Image2) {
				((Image2)fo).setDisplayText(vs);
			} else if(fo instanceof UiWidget) {
				((UiWidget)fo).value = vs;
			}
			break;
		}
		case 15:/* getVal @labe  RETURN string */ {
			Widget i;
			StringValue vs = null;
			i = findItem(((StringValue)args.get(values)).getValue());
			if((i instanceof UiWidget)) {
			    vs = new StringValue(((UiWidget)i).value); 
			} else if(i instanceof Image2) {
			    vs = new StringValue(((Image2)i).displayText); 
			}
			return vs;
		}
		case 16:/* getIS */ {
			String formName = ((StringValue)args.get(values)).getValue();
			Widget fo;
			StringValue vs = null;
			if((fo = findItem(formName)) instanceof Image2) {
				vs = new StringValue(((Image2)fo).value);
			}
			return vs;
		}
		case 17:/*setIS("name", InputString)*/ {
			Widget fo;
			String formName = ((StringValue)args.get(values)).getValue();
			if((fo = findItem(formName)) instanceof Image2) {
				((Image2)fo).value = ((StringValue)args.get(values)).getValue();
			}
			break;
		}
		case 18:/*setTitle( name, title)*/ {
			Card card;
			if(values.size() == 1) {
				card = form;
			} else {
				String formName = ((StringValue)args.get(values)).getValue();
				card = form.find(formName);
			}
			if(card != null) {
	            card.title = ((StringValue)args.get(values)).getValue();
			}
			break;
		}
		case 19:/*setCmd(name, why)*/ {
			String target = ((StringValue)args.get(values)).getValue();
			Widget tr = findItem(target);
			String cmd = ((StringValue)args.get(values)).getValue();
			if(tr != null && tr instanceof UiWidget) {
				((UiWidget)tr).setCommand(cmd);
			}
			break;
		}
		case 20:/*popForm( card )*/ /*, popForm( card, name )*/ {
			Card card1;
			if(values.size() == 2) {
				String formName = ((StringValue)args.get(values)).getValue();
				card1 = form.find(formName);
				card1 = card1.findChild(((StringValue)args.get(values)).getValue());
				form.attach(card1);
				card1.running = true;
				Card.setActive(true);
			} else {
				String cardName = ((StringValue)args.get(values)).getValue();
			    card1 = form.findChild(cardName);
			    form.attach(card1);
			    card1.running = true;
			    Card.setActive(true);
			}
		    break;
		}
		case 21:/* setField(str, index, value) */ {
			String s = ((StringValue)args.get(values)).getValue();
			int n = ((IntValue)args.get(values)).getValue();
			String v = ((StringValue)args.get(values)).getValue();
			return new StringValue(StringUtil.replaceField(s, n, v));
		}
		case 22:/* getPic name */ {
			Widget fo;
			if((fo = findItem(((StringValue)args.get(values)).getValue())) != null) {
				return new IntValue(fo.getPicture());
			}
			break;
		}
		case 23:/* set Focus  */ {
			Card card;
			if(values.size() == 1) {
				card = form; 
				((Card)card).focusWidget(findItem(((StringValue)args.get(values)).getValue()));
			} else {
				String name =((StringValue)args.get(values)).getValue();
				card = form.find(name); /* in */
				name = ((StringValue)args.get(values)).getValue();
				((Card)card).focusWidget(findItem(name));
			}
			break;
		}
		case 24:/* set type */ {
			String name = ((StringValue)args.get(values)).getValue();
			Widget w = findItem(name);
			boolean canbe = ((BoolValue)args.get(values)).getValue();
			if(w instanceof Image2) {
				((Image2)w).enabled = canbe;
			}
			break;
		}
		case 25:/* clear cmd */ { 
			Widget w;
			String name = ((StringValue)args.get(values)).getValue();
			if((w = findItem(name)) != null) {
				if(w instanceof UiWidget) {
					((UiWidget)w).setCommand(null);
				}
			}
			break;
		}
		case 26:/* inputNull  */ {
			Widget w;
			String name = ((StringValue)args.get(values)).getValue();
			if((w = findItem(name)) instanceof Image2) {
				if(((Image2)w).isEmpty() == false) {
					return new BoolValue(false);
				}

			}
			return new BoolValue(true);
		}
		case 27: {
			String widgetName = ((StringValue)args.get(values)).getValue();
			boolean visible   = ((BoolValue)args.get(values)).getValue();
			Widget widget = findItem(widgetName);
			widget.setVisible(visible);
			break;
		}
		case 28:/* setCover handle(name) value*/ {
			String name = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(name);
			int number = ((IntValue)args.get(values)).getValue();
			if(wd instanceof UiWidget) {
				((UiWidget)wd).setCoverIcon(number);
			}
			break;
		}
		case 29:/*getFocus(card)*/ {  /* handle : cardName */
			Card card;
			if (values.size() == 0) {
				card = form;
			} else {
				String formName = ((StringValue)args.get(values)).getValue();
				card = form.find(formName);
			}
			if(card.getFocus() == null) {
				return new BoolValue(false);
			} else {
				return new BoolValue(true);
			}
		}
		case 30:/*getLen(name)*/ {
			String name = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(name);
			if(wd instanceof Image2) {
				return new IntValue(((Image2)wd).textBox.getMaxSize());
			}
			return null;
		}
		case 31:/*setLen("name", value)*/ {
			String name     = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(name);
			int len = ((IntValue)args.get(values)).getValue();
			if(wd instanceof Image2) {
				((Image2)wd).textBox.setMaxSize(len);
			}
			break;
		}
		case 32:/* getInputSl("name") */ {
			String name = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(name);
			IntValue c = null;
			if(wd instanceof Image2) {
				c = new IntValue(((Image2)wd).value.length());
			}
			return c;
		}
		case 33:/* setName("source name", "dest name")  */ {
			String source = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(source);
			String dest = ((StringValue)args.get(values)).getValue();
			if(wd != null) {
				wd.name = dest;
			}
			break;
		}
		case 34:/* cancelAll */ {
			Layoutable cur;
			Layoutable nxt;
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
			String itemName = ((StringValue)args.get(values)).getValue();
			String hexColor = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(itemName);
			if(wd instanceof UiWidget) {
				UiWidget un1 = (UiWidget)wd;
				un1.setColor(Integer.parseInt(hexColor, 16));
			} else if(wd instanceof Image2) {
				((Image2)wd).textColor = Integer.parseInt(hexColor, 16);
			}
			break;
		}
		case 36:/*existForm(form) bool */ {
			String name = ((StringValue)args.get(values)).getValue();
			Card c1;
			c1 = form.find(name);
			if(c1 != null) {
				return new BoolValue(true);
			} else {
				return new BoolValue(false);
			}
		
		}
		case 37:/*setEq */ { /* handle value*/
			String name = ((StringValue)args.get(values)).getValue();
			Widget wd = findItem(name);
			StringValue sv = ((StringValue)args.get(values));
			if(wd instanceof UiWidget) {
				((UiWidget)wd).setCodes(sv.getValue());
			}
			break;
		}
		case 38:/* setInput    (lab, truefalse) */ {
			Widget wd;
			String name = ((StringValue)args.get(values)).getValue();
			boolean input = ((BoolValue)args.get(values)).getValue();
			if((wd = findItem(name)) instanceof Image2) {
				((Image2)wd).openEditor(form, input);
			}
			break;
		}
		case 39:  /* getEq  */ {
			Widget wd = findItem(((StringValue)args.get(values)).getValue());
			StringValue r = null;
			if(wd instanceof UiWidget) {
				r = new StringValue(((UiWidget)wd).encodeCodes());
			}
			return r;
		}
		case 40:/*setOption([card], name)*/ {
			Card card;
			if(values.size() == 1) {
				card = form;
		    	String name = ((StringValue)args.get(values)).getValue();
		    	card.target = name;
			} else {
				String name = ((StringValue)args.get(values)).getValue();
				card = form.find(name);
		    	name = ((StringValue)args.get(values)).getValue();
		    	card.target = name;
			}
			card.running = true;
			Card.setActive(true);
			break;
		}
		case 41:/* setRun([card], true/false ) */ { boolean bRunning;
			Card card;
			if(values.size() == 1) {
				card = form;
		    	bRunning = ((BoolValue)args.get(values)).getValue();
			} else {
				String name = ((StringValue)args.get(values)).getValue();
				card = form.find(name);
				bRunning = ((BoolValue)args.get(values)).getValue(); 
			}
			card.running = bRunning;
			Card.setActive(true);
			break;
		}
		case 42:/*setAlt(name,alternative text>)*/ {
			StringValue sv;
			Widget wd = findItem(((StringValue)args.get(values)).getValue());
			sv = ((StringValue)args.get(values));
			if(wd instanceof UiWidget) {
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
			Card tcard;
			if(values.size() == 1) {
				tcard = form;
			} else {
			    String name = ((StringValue)args.get(values)).getValue(); 
			    tcard = form.find(name);
			}
			if(tcard != null) {
		        tcard.leftKeyText = ((StringValue)args.get(values)).getValue();
			}
		    break;
		}
		case 44: /*setrightkeytext(card,text)*/ {
		    Card tcard;
			if(values.size() == 1) {
				tcard = form;
			} else {
			    String name = ((StringValue)args.get(values)).getValue(); 
			    tcard = form.find(name);
			}
			if(tcard != null) {
		        tcard.rightKeyText = ((StringValue)args.get(values)).getValue();
			}
		    break;
		}
		case 45: /* setFlash(name, str) */ {	
			Widget wd;
			String name    = ((StringValue)args.get(values)).getValue();
			String to = ((StringValue)args.get(values)).getValue();
			if((wd = findItem(name)) != null) {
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
			String name = ((StringValue)args.get(values)).getValue();
			String name2 = ((StringValue)args.get(values)).getValue();
			Card p_card;
			(p_card = form.find(name)).selectTab(name2);
			break;
		}
		} //switch
		return (CommandResult)null;
	}

	
	/**
	 * Finds a widget by name; "card.item" looks the item up inside the named card.
	 */
	private Widget findItem(String itemName) {
		int lpos = itemName.indexOf('.');
		if(lpos >= 0) {
			String t1 = itemName.substring(0, lpos);
			ContainerNode item1;
			item1 = form.find(t1);
			return item1 != null? item1.findByName(itemName.substring(lpos + 1)) : null;
		}					
		return form.findByName(itemName);
	}

}

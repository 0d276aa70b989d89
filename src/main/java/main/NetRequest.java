package main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.HttpRequestThread;
import unnamed.Widget;

/*
 * NetRequest (also called Actions): one passport or billing job over HTTP. MessageQueue steps it once
 * a frame: it sends its request on an HttpRequestThread, waits for the reply and acts on it (a form,
 * a message, or an action such as the "n:" login), then reports state 4 and MessageQueue runs the job
 * types chained in nextActions. The URLs and replies are written down in stubs/PROTOCOL.md.
 */
public final class NetRequest {
	// a job is waiting for its reply; GameScreen draws a progress bar meanwhile
	public static boolean busy;
	// the network-cost tip is still to be shown; off for good once the "nettip" record exists
	public static boolean showNetTip = true;

	// job types (Byte) to run after this one
	public Vector nextActions = new Vector();
	// 0: the page is this device's bind page, so the device identity goes with the URL
	public byte bindState = 1;

	private byte type;
	private byte state;
	private String url;
	private String params = "";
	private HttpRequestThread task;

	public NetRequest(byte type) {
		this.type = type;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setNextAction(byte type) {
		nextActions.addElement(new Byte(type));
	}

	public final void setParams(StringBuffer params) {
		this.params = params.toString();
	}

	public final void setQuery(String first, String second, String third) {
		params = "&q1=" + first + "&q2=" + second + "&q3=" + third;
	}

	public final void setCommand(String command) {
		params = "&to=" + command;
	}

	public final byte getState() {
		return state;
	}

	public final void step() {
		if (state == 0) {
			if (showNetTip) {
				showNetTip = false;
				GameScreen.instance.loadResource("/xml/nettip.xml");
			}
			task = new HttpRequestThread(buildUrl(), null, GameScreen.instance.accountType);
			task.startRequest();
			busy = true;
			state = 1;
		} else if (state == 1 && task.getStatus() != 0) {
			busy = false;
			state = 4;
			try {
				if (task.getStatus() == 1) {
					handleReply(task.getResponse());
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// a failed job goes back to the login screen, unless the player is in the game
			if (GameScreen.state != 4) {
				GameScreen.instance.switchScreen((byte) 0);
			}
			GameScreen.instance.showMessage(GameResources.localizedStrings[51]);
		}
	}

	private String buildUrl() {
		// no account yet on a first start or a visitor's request
		String identity = "user=" + (GameScreen.loginKey == null ? "" : GameScreen.loginKey) + "&game=" + GameScreen.gameName + "&subgame=" + GameScreen.deviceId
				+ "&chanId=" + GameScreen.channelId + "&provider=" + GameScreen.providerCode + "&refcode=" + GameScreen.refCode;
		if (url != null) {
			return bindState == 0 ? url + "&" + identity : url;
		}
		switch (type) {
			case 1:
			case 22:
			case 27:
				return GameScreen.loginUrl + "?" + identity + "&pass=" + GameScreen.userPassword;
			case 2:
				return GameScreen.registerUrl + "?" + identity + "&pass=" + GameScreen.userPassword;
			case 5:
			case 26:
				return GameScreen.passwordUrl + "?" + identity + "&pass=" + GameScreen.userPassword + "&newpass=" + GameScreen.newPassword;
			case 6:
				return GameScreen.queryBalanceUrl + "?" + identity + "&type=" + GameScreen.instance.balanceQueryType;
			case 8:
				return GameScreen.queryRecordUrl + "?" + identity + params;
			case 9:
				return GameScreen.pushUrl + "?" + identity + params;
			case 10:
				return GameScreen.phoneRequestUrl + "?" + identity;
			case 11:
				return GameScreen.chargeUrl + "?" + identity + "&sms=" + SmsSender.limit;
			case 12:
				return GameScreen.chargeUrl + "?" + identity + "&userId=" + GameScreen.instance.userId + "&key=" + GameScreen.instance.extraInfo;
			case 13:
				return GameScreen.listServerUrl + "?" + identity;
			case 18:
				return GameScreen.registerPromptUrl + "?" + identity;
			case 20:
				return GameScreen.yeePayUrl + "?" + identity + "&userId=" + GameScreen.instance.userId;
			default:
				// a passport page named by the action, e.g. "ui?ui=charge.xml"
				return GameScreen.passportUrl + params + "&" + identity;
		}
	}

	private void handleReply(byte[] reply) throws IOException {
		String text = new String(reply, "UTF-8");
		if (type == 10) {
			GameScreen.instance.parseLoginResult(text);
			return;
		}
		if (type == 20) {
			GameScreen.instance.parseCustomerResult(text);
			GameResources.saveStrings(new String[] { Long.toString(System.currentTimeMillis()), GameScreen.mobileNumber }, GameScreen.phoneKey);
			return;
		}
		if (text.trim().startsWith("<")) {
			GameScreen.instance.loadForm(new ByteArrayInputStream(reply));
			return;
		}
		// "key=value" lines: hRet (0 = done), msg (text to show), act (an action to run), smsNumber
		String hRet = "";
		String msg = null;
		String act = null;
		text = text.replace('\r', '\n') + "\n";
		for (int end; (end = text.indexOf('\n')) >= 0; text = text.substring(end + 1)) {
			String line = text.substring(0, end);
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq);
			String value = line.substring(eq + 1);
			if (key.equals("hRet")) {
				hRet = value;
			} else if (key.equals("msg")) {
				msg = value;
			} else if (key.equals("act")) {
				act = value;
			} else if (key.equals("smsNumber")) {
				SmsSender.smsNumber = value;
			}
		}
		if (hRet.equals("0")) {
			if (type == 5 || type == 26) {
				GameScreen.userPassword = GameScreen.newPassword;
			}
			if (type == 1 || type == 2 || type == 5 || type == 22 || type == 26 || type == 27) {
				GameResources.saveStrings(new String[] { GameScreen.loginKey, GameScreen.userPassword }, "user");
			}
		}
		if (msg != null) {
			GameScreen.instance.showMessage(msg);
		}
		if (act != null) {
			GameScreen.instance.apply((Widget) null, act);
		}
	}
}

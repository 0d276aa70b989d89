/*
 * Stand-in for the game's sign-in (passport) and billing service (HTTP on loopback): answers the
 * requests main.NetRequest sends, from the data they carry and the accounts it keeps in memory, in
 * the reply formats of stubs/PROTOCOL.md. Billing never takes a payment. Not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Serves every path through one loopback HttpServer context and answers each request by the last
 * segment of its path. Query parameters are decoded leniently, and replies are UTF-8 text, marked
 * as XML when they start with '<'. Signing in and registering bind the phone's device id to the
 * account in the shared Accounts, then point the client at the game server's port.
 */
public class PassportServer implements HttpHandler {
    private final HttpServer server;
    private final Accounts accounts;
    private final int gamePort;
    private final Random random = new Random();

    public PassportServer(int port, Accounts accounts, int gamePort) throws IOException {
        this.accounts = accounts;
        this.gamePort = gamePort;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply = answer(path.substring(path.lastIndexOf('/') + 1), query(exchange.getRequestURI().getRawQuery()));
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException e) {
                // the client does not escape what the user typed: keep it as it came
            }
            q.put(key, value);
        }
        return q;
    }

    private static String get(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null || value.equals("null") ? "" : value;
    }

    /** the reply to one request, by its last path segment */
    String answer(String what, Map<String, String> q) throws IOException {
        String user = get(q, "user");
        String pass = get(q, "pass");
        String device = get(q, "subgame");
        if (device.length() == 0) {
            // Without subgame, the device id comes from the hash of the account name, so it stays
            // the same for each account. When no user is given it comes from a random number
            // instead, so such a phone never matches an earlier binding.
            device = "d" + Integer.toHexString((user.length() > 0 ? user : Long.toString(random.nextLong())).hashCode());
        }
        if (what.equals("login")) {
            if (user.length() == 0 || pass.length() == 0) {
                return refuse("Enter your account and password.");
            } else if (!accounts.exists(user)) {
                return refuse("There is no account " + user + ".");
            } else if (!accounts.check(user, pass)) {
                return refuse("Wrong password.");
            }
            return enter(user, device);
        } else if (what.equals("register")) {
            if (user.length() == 0 || pass.length() == 0) {
                return refuse("Enter an account name and a password.");
            } else if (user.indexOf(':') >= 0 || pass.indexOf(':') >= 0) {
                return refuse("Names and passwords cannot hold ':'.");
            } else if (!accounts.create(user, pass)) {
                return refuse("The account " + user + " exists already.");
            }
            return enter(user, device);
        } else if (what.equals("password")) {
            String newPass = get(q, "newpass");
            if (!accounts.exists(user)) {
                return refuse("There is no account " + user + ".");
            } else if (!accounts.check(user, pass)) {
                return refuse("Wrong password.");
            } else if (newPass.length() == 0 || newPass.indexOf(':') >= 0) {
                return refuse("Enter a new password.");
            }
            accounts.setPassword(user, newPass);
            return "hRet=0\nmsg=The password of " + user + " is changed.\n";
        } else if (what.equals("registerPrompt")) {
            // first start: a phone bound to an account logs in with it, any other is asked to register
            String bound = accounts.boundTo(device);
            return bound != null ? enter(bound, device) : "hRet=0\nact=g:pop:/xml/reg.xml\n";
        } else if (what.equals("listServer")) {
            return "<form nm='svl' tl='Servers' w='#12' h='#4'><a type='menu' cmd='g:guest:Guest:0:127.0.0.1:" + gamePort
                    + ":" + device + "'>Stand-in server 127.0.0.1:" + gamePort + "</a></form>";
        } else if (what.equals("ui")) {
            // the charge pages name the account they charge as $user
            return page(get(q, "ui")).replace("$user", user);
        } else if (what.equals("clientQueryBalance")) {
            return "hRet=0\nmsg=Balance of " + user + ": 0 (" + accounts.records(user).size() + " unpaid attempts).\n";
        } else if (what.equals("clientQueryRecord")) {
            String of = get(q, "q1").length() > 0 ? get(q, "q1") : user;
            List<String> records = accounts.records(of);
            StringBuilder text = new StringBuilder(records.size() + " records of " + of);
            for (String r : records) {
                text.append("; ").append(r);
            }
            return "hRet=0\nmsg=" + text + ".\n";
        } else if (what.equals("push")) {
            String to = get(q, "to");
            return to.length() == 0 ? refuse("Whom to recommend the game to?") : "hRet=0\nmsg=Recommended to " + to + ".\n";
        } else if (what.equals("phonerequest") || what.equals("request")) {
            // billing identity (jobs 10, 20): none, so nothing can be bought
            return "hRet=1\n";
        } else if (what.equals("clientCharge") || what.equals("chargeUp")) {
            String card = get(q, "card");
            accounts.record(user, what.equals("chargeUp") ? "card " + card + " refused" : "charge unpaid");
            return refuse(what.equals("chargeUp") ? "The card was refused." : "The charge was not paid.");
        } else if (what.equals("getBindStatus")) {
            return refuse("No phone billing is bound to " + user + ".");
        }
        return refuse("The stand-in passport has no " + what + ".");
    }

    private static String refuse(String text) {
        return "hRet=1\nmsg=" + text + "\n";
    }

    /** a good log in: the phone is bound to the account and the client connects to the game server */
    private String enter(String user, String device) {
        accounts.bind(device, user);
        return "hRet=0\nact=n:127.0.0.1:" + gamePort + ":" + device + ":" + Long.toHexString(random.nextLong() >>> 1) + "\n";
    }

    /** a form of the game's own, from the build output (/xml/name: u32 length, bytes XOR 0xFF) */
    private String page(String name) throws IOException {
        // Only plain names ending in .xml are looked up, so the name cannot reach outside /xml/.
        InputStream in = name.matches("[A-Za-z0-9_]+\\.xml") ? PassportServer.class.getResourceAsStream("/xml/" + name) : null;
        if (in == null) {
            return refuse("There is no page " + name + ".");
        }
        DataInputStream data = new DataInputStream(in);
        byte[] bytes = new byte[data.readInt()];
        data.readFully(bytes);
        data.close();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (byte b : bytes) {
            text.write(b ^ 0xFF);
        }
        return text.toString("UTF-8");
    }
}

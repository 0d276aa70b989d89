/*
 * Stand-in for the sign-in service's data: the accounts, their passwords, the phones bound to them
 * and the billing attempts, kept in memory while the stand-ins run (shared by PassportServer and
 * GameServer). Not the real service's code.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** device id -> account bound to that phone */
    private final Map<String, String> devices = new HashMap<String, String>();
    /** account -> its billing attempts, all refused */
    private final Map<String, List<String>> records = new HashMap<String, List<String>>();

    synchronized boolean exists(String user) {
        return passwords.containsKey(user);
    }

    synchronized boolean create(String user, String password) {
        if (passwords.containsKey(user)) {
            return false;
        }
        passwords.put(user, password);
        return true;
    }

    synchronized boolean check(String user, String password) {
        return password.equals(passwords.get(user));
    }

    synchronized void setPassword(String user, String password) {
        passwords.put(user, password);
    }

    synchronized void bind(String device, String user) {
        devices.put(device, user);
    }

    synchronized String boundTo(String device) {
        return devices.get(device);
    }

    synchronized void record(String user, String what) {
        List<String> list = records.get(user);
        if (list == null) {
            list = new ArrayList<String>();
            records.put(user, list);
        }
        list.add(what);
    }

    synchronized List<String> records(String user) {
        List<String> list = records.get(user);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }
}

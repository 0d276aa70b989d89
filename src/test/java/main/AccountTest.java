package main;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the passport jobs (NetRequest on MessageQueue) against the stand-in, and the replies shown. */
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startWithStandIns("main.MainMidlet");
    }

    /** RMS "user": the account and password a successful job saved */
    static String[] savedAccount() throws Exception {
        return (String[]) Emulator.call(Emulator.type("main.GameResources").getDeclaredMethod("loadStrings", String.class, int.class), null, "user", 2);
    }

    @Test
    public void passwordBalanceAndRecordsShowTheReplies() throws Exception {
        Emulator.apply("g:register:bea:pw1");
        Emulator.waitTop("sr Roles");
        Emulator.apply("g:modifypd:bea:pw1:pw2");
        Emulator.waitTop("message null The password of bea is changed.");
        Emulator.until("the new password saved", () -> Arrays.equals(new String[] { "bea", "pw2" }, savedAccount()), 20000);
        Emulator.apply("g:modifypd:bea:pw1:pw3");
        Emulator.waitTop("message null Wrong password.");
        assertArrayEquals(new String[] { "bea", "pw2" }, savedAccount());
        Emulator.apply("g:yecx:0");
        Emulator.waitTop("message null Balance of bea: 0");
        Emulator.apply("g:query:bea:1:10");
        Emulator.waitTop("message null 0 records of bea");
    }

    @Test
    public void refusedLoginAndEmptyFieldsShowTheReply() throws Exception {
        Emulator.apply("g:logon:nobody:pw"); // job 10 (no billing identity), then job 1
        Emulator.waitTop("message null There is no account nobody.");
        Emulator.apply("g:register::");
        Emulator.waitTop("message null Enter an account name and a password.");
    }

    @Test
    public void visitorGetsTheServerList() throws Exception {
        Emulator.apply("g:visitor");
        Emulator.waitTop("svl Servers");
    }
}

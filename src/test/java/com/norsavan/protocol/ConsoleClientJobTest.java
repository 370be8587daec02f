/*
 * Runs the console client class Test against a CloudStandIn holding one user and one device, and
 * reads what it prints, with System.out sent to a buffer for the whole test. The helpers count and
 * wait for lines in that buffer. stop ends the client before the cloud, so its reconnects stop.
 */
package com.norsavan.protocol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

import standin.CloudStandIn;

/**
 * The console client Test against the cloud stand-in: it signs in, asks for the list and
 * the first device's timers, prints what comes back, and after the stand-in closes the
 * connection prints "closesocket" and signs in again.
 */
public class ConsoleClientJobTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private CloudStandIn cloud;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn(10013, 10000);
        cloud.addUser("13800000000", "PASSWORD_PLACEHOLDER", null);
        cloud.addDevice("13800000000", "客厅", "02A0C0112233");
        cloud.start();
        console = System.out;
        // Autoflush makes prints reach the buffer without waiting, for the polling below.
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    /** Ends Test's reconnect loop: no listener, then the connection closed; the stand-in last. */
    @After
    public void stop() {
        ClientCMDHelper.getInstance().setCommandListener(null);
        ClientCMDHelper.getInstance().closeServer();
        System.setOut(console);
        cloud.stop();
    }

    private int count(String what) throws Exception {
        // split with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts. For example, "a x a" split on "a" gives 3 pieces, so 2 matches. The argument is
        // a regex, and the strings passed here contain no special characters.
        return out.toString("UTF-8").split(what, -1).length - 1;
    }

    private void waitFor(String what, int times) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s, then fails with all the output so far.
        while (count(what) < times) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " in:\n" + out.toString("UTF-8"));
            }
            Thread.sleep(50);
        }
    }

    /**
     * Fully qualified because this package has its own class named Test, the client run below.
     */
    @org.junit.Test
    public void signsInListsQueriesAndReconnects() throws Exception {
        System.setProperty("host", "127.0.0.1");
        Test.main(new String[0]);
        waitFor("read CMD25_ServerQueryTimerResult", 1);
        String first = out.toString("UTF-8");
        assertTrue(first.contains("read CMD03_ServerLoginRespond"));
        assertTrue(first.contains("\"name\":\"客厅\""));
        // The device has no timers, so the query comes back with an empty list.
        assertTrue(first.contains("{\"timerList\":[]}"));

        cloud.closeConnections();
        waitFor("closesocket", 1);
        waitFor("read CMD25_ServerQueryTimerResult", 2);
        // Exactly two sign-ins: one at the start and one after the close.
        assertTrue(count("read CMD03_ServerLoginRespond") == 2);
    }
}

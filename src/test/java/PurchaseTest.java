/*
 * Runs a local billing HTTP server and points the game's HTTP proxy at it, so the game's purchase
 * requests reach the test. The server's answer letter sets the outcome. The default answer leaves
 * the track locked, 'D' offers another way to buy, and 'Y' unlocks the group. A stopped server
 * leads to the failure screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import billing.BillingServer;
import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** Job 5: a locked track asks the billing service; its answer, or its silence, picks the screen. */
class PurchaseTest {
    /**
     * Settings byte 43 holds the lock value: 1 while locked, 3 once the group is paid.
     */
    static int locks() {
        return Phone.settings()[43];
    }

    @Test
    void lockedTrackAsksTheBillingService() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system. The socket is closed again so the
        // billing server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer billing = BillingServer.start(port);
        // With the proxy set to the local server, the game's HTTP requests are sent there whatever
        // host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        // An empty non-proxy list stops local hosts from skipping the proxy.
        System.setProperty("http.nonProxyHosts", "");
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        // Three presses of right from track 0 reach track 3, which starts locked.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, locks());
        Phone.press(Phone.SELECT);
        // Menu 17 is shown while the request is pending, so leaving it means the answer was
        // handled.
        Phone.waitUntil("the answer", 5000, () -> Phone.i("currentMenu") != 17);
        assertEquals(19, Phone.i("currentMenu"), "not bought");
        assertEquals(12, Phone.i("screenType"));
        assertEquals(1, locks(), "still locked");
        Phone.press(Phone.SELECT);
        assertEquals(8, Phone.i("currentMenu"));

        BillingServer.answer = 'D';
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the answer", 5000, () -> Phone.i("currentMenu") != 17);
        assertEquals(11, Phone.i("screenType"), "offer to buy another way");
        BillingServer.answer = 'Y';
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the answer", 5000, () -> Phone.i("currentMenu") == 8);
        assertEquals(3, locks(), "paid: the group is unlocked");

        // With the server stopped, the next request cannot connect.
        billing.stop(0);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        // Three more presses of right from track 3 reach track 6.
        assertEquals(6, Phone.settings()[78]);
        Phone.waitUntil("the failure", 10000, () -> Phone.i("currentMenu") == 18);
        assertEquals(9, Phone.i("screenType"));
        assertEquals(3, locks());
    }
}

// Stand-in for the billing server that the purchase screens ask over HTTP. That server can't be had
// here; this one answers every address with HTTP 200 and one byte, 'N' (not bought). The game reaches
// it as its HTTP proxy (http.proxyHost/http.proxyPort pointing at this machine), so the game's URLs
// stay as they are. Only test code changes the answer.
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class BillingServer implements HttpHandler {

    /** The byte every request gets. */
    public static volatile char answer = 'N';

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BillingServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        char reply = answer;
        System.out.println("billing: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
        exchange.sendResponseHeaders(200, 1);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args.length > 0 ? args[0] : "8765"));
        System.out.println("billing: listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "8765"));
    }
}

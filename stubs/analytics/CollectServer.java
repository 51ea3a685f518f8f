/*
 * Stand-in for the analytics collect endpoint, which can't be reached here. It listens on
 * 127.0.0.1 port 80 (stubs/hosts points the collect host at it), answers 200 to POST /collect
 * and keeps each hit's query string for its caller.
 */
package analytics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CollectServer {

    private final HttpServer server;
    private final List<String> hits = new ArrayList<String>();

    public CollectServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/collect", exchange -> {
            // Only a POST's query string is kept here, any body is ignored, and a GET gets 405.
            // The Measurement Protocol's collect endpoint also reads a hit from a POST body and
            // accepts hits by GET.
            if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (hits) {
                    hits.add(exchange.getRequestURI().getRawQuery());
                    hits.notifyAll();
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** Every hit received so far, oldest first. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    /** The hits whose query holds every given parameter, such as "t=appview". */
    public List<String> hits(String... params) {
        List<String> matching = new ArrayList<String>();
        for (String hit : hits()) {
            if (Arrays.asList(hit.split("&")).containsAll(Arrays.asList(params))) {
                matching.add(hit);
            }
        }
        return matching;
    }

    /** Waits up to timeoutMillis for a hit holding every given parameter; null if none came. */
    public String awaitHit(long timeoutMillis, String... params) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (hits) {
            while (true) {
                List<String> matching = hits(params);
                if (!matching.isEmpty()) {
                    return matching.get(0);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                hits.wait(left);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HttpRequest through MicroEmulator's Connector against a local server on 127.0.0.1. */
public class HttpRequestTest {
    private static HttpServer server;
    private static String base;
    /**
     * Released only by the cancel test. /slow waits on it for at most 10 s, so its thread ends
     * even if the latch is never released.
     */
    private static final CountDownLatch release = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets /slow block one thread while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                String q = x.getRequestURI().getRawQuery();
                String body = new String(read(x.getRequestBody()), "UTF-8");
                // The non-ASCII suffix checks that HttpRequest decodes the response as UTF-8.
                reply(x, 200, x.getRequestMethod() + " " + q + " " + body + " \u00e9t\u00e9");
            }
        });
        server.createContext("/moved", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // base is set after start() but read here at request time, so the redirect holds
                // the real port.
                x.getResponseHeaders().add("Location", base + "/echo?from=moved");
                reply(x, 302, "");
            }
        });
        server.createContext("/status", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                // The whole query is the status code; for example, /status?202 answers 202 with
                // the body "answer 202".
                int code = Integer.parseInt(x.getRequestURI().getQuery());
                reply(x, code, "answer " + code);
            }
        });
        server.createContext("/slow", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                reply(x, 200, "late");
            }
        });
        server.start();
        // Port 0 asked for any free port; the port actually bound is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsTheQueryAndPostSendsTheBody() throws Exception {
        HttpRequest get = new HttpRequest();
        // Method 0 sends the parameters as the GET query. The echo prints the empty body between
        // two spaces, hence the double space.
        get.startRequest(base + "/echo", "id=7&n=2", 0);
        assertTrue(get.isBusy());
        await(get);
        assertFalse(get.failed);
        assertEquals("GET id=7&n=2  \u00e9t\u00e9", get.response);

        HttpRequest post = new HttpRequest();
        // Method 1 sends the parameters as the POST body with no query (null). A default
        // HttpRequest prefixes the body with b=.
        post.startRequest(base + "/echo", "score=12", 1);
        await(post);
        assertEquals("POST null b=score=12 \u00e9t\u00e9", post.response);

        // Built with false, the request sends the body without the b= prefix, and its non-ASCII
        // character must arrive intact as UTF-8.
        HttpRequest raw = new HttpRequest(false);
        raw.startRequest(base + "/echo", "h\u00e9llo", 1);
        await(raw);
        assertEquals("a UTF-8 body arrives whole", "POST null h\u00e9llo \u00e9t\u00e9", raw.response);
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        HttpRequest r = new HttpRequest();
        // A GET with null parameters to /moved must end with /echo's answer to the query
        // from=moved.
        r.startRequest(base + "/moved", null, 0);
        await(r);
        assertFalse(r.failed);
        assertEquals("GET from=moved  \u00e9t\u00e9", r.response);
    }

    @Test
    public void onlyOkAndAcceptedSucceed() throws Exception {
        HttpRequest r = new HttpRequest();
        // An unknown path gets a 404 from the server, which marks the request failed with no
        // response.
        r.startRequest(base + "/missing", null, 0);
        await(r);
        assertTrue("404", r.failed);
        assertNull(r.response);
        r = new HttpRequest();
        // 201 counts as a failure even with a body, while 202 succeeds and keeps its body.
        r.startRequest(base + "/status", "201", 0);
        await(r);
        assertTrue("201 with a body", r.failed);
        assertNull(r.response);
        r = new HttpRequest();
        r.startRequest(base + "/status", "202", 0);
        await(r);
        assertFalse(r.failed);
        assertEquals("answer 202", r.response);
    }

    @Test
    public void closeConnectionCancelsARequestWaitingForItsAnswer() throws Exception {
        HttpRequest r = new HttpRequest();
        // /slow blocks on the latch, so the request is still busy after 300 ms.
        r.startRequest(base + "/slow", null, 0);
        Thread.sleep(300);
        assertTrue("waits for the answer", r.isBusy());
        long t = System.currentTimeMillis();
        // closeConnection must return within 2 s and clear busy, even though no answer has come.
        r.closeConnection();
        assertTrue(System.currentTimeMillis() - t < 2000);
        assertFalse(r.isBusy());
        // Releasing the handler now lets the late answer arrive; response must stay null.
        release.countDown();
        Thread.sleep(300);
        assertNull("the late answer is not taken", r.response);
        assertFalse(r.isBusy());
    }

    /** Waits as the game would: until the request is no longer busy and has a result. */
    private static void await(HttpRequest r) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        // Settled means not busy and holding either a response or failed. After 5 s the loop gives
        // up, and only "not busy" is asserted.
        while ((r.isBusy() || r.response == null && !r.failed) && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertFalse(r.isBusy());
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Copies chunks until read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void reply(HttpExchange x, int code, String s) throws java.io.IOException {
        byte[] b = s.getBytes("UTF-8");
        // Length -1 tells the server there is no body, so the empty 302 sends only headers; a
        // positive length fixes Content-Length.
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }
}

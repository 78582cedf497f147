/*
 * Runs RestCall against a JDK HttpServer started on a free loopback port before each test and
 * stopped after it. /echo answers with the method, the Authorization header and the body. /bin
 * answers 201 with two image-typed bytes. The last test acts as the server over a raw socket to
 * see how the client leaves the connection.
 */
package ru.renrafen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestCallTest {

    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            // String.valueOf turns a missing header into the text null, which the POST expectation
            // relies on.
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ex.getRequestMethod() + " " + auth + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().add("X-Test", "yes");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/bin", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(201, 2);
            ex.getResponseBody().write(new byte[]{7, 8});
            ex.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void getAndPostWithBasicAuth() {
        RestCall.RestResult get = RestCall.GET(base + "/echo").withAuth("user", "pwd").send();
        assertTrue(get.isSuccess());
        // The GET sends no body, hence the trailing space after the credentials.
        assertEquals("GET Basic dXNlcjpwd2Q= ", get.body);
        // The header is looked up as X-test though it was sent as X-Test, so the headers map must
        // match names regardless of case.
        assertEquals("yes", get.headers.get("X-test"));

        RestCall.RestResult post = RestCall.POST(base + "/echo").withBody("тело").send();
        assertEquals("POST null тело", post.body);
    }

    @Test
    void binaryResultAndFailures() {
        RestCall.RestResult bin = RestCall.GET(base + "/bin").send();
        assertEquals(201, bin.code);
        // A 201 answer is not counted as success.
        assertFalse(bin.isSuccess());
        // With an image content type the text body stays null and the raw bytes go to bodyBytes.
        assertNull(bin.body);
        assertArrayEquals(new byte[]{7, 8}, bin.bodyBytes);

        server.stop(0);
        RestCall.RestResult down = RestCall.GET(base + "/echo").send();
        // When the server is gone, the call returns a result with code 404 and an empty body
        // instead of throwing.
        assertEquals(404, down.code);
        assertEquals("", down.body);
    }

    @Test
    void closesItsConnectionOnceTheResultIsRead() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<RestCall.RestResult> result = CompletableFuture.supplyAsync(
                    () -> RestCall.GET("http://127.0.0.1:" + listener.getLocalPort() + "/").send());
            try (Socket socket = listener.accept()) {
                // Bounds the reads below, so a connection the client keeps open fails the test
                // instead of hanging it.
                socket.setSoTimeout(5000);
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request headers up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok"
                        .getBytes(StandardCharsets.UTF_8));
                assertEquals("ok", result.get(5, TimeUnit.SECONDS).body);
                // End of stream here means the client closed the socket after reading the two body
                // bytes.
                assertEquals(-1, request.read());
            }
        }
    }
}

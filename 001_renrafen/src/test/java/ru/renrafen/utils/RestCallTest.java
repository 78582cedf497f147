package ru.renrafen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
        assertEquals("GET Basic dXNlcjpwd2Q= ", get.body);
        assertEquals("yes", get.headers.get("X-test"));

        RestCall.RestResult post = RestCall.POST(base + "/echo").withBody("тело").send();
        assertEquals("POST null тело", post.body);
    }

    @Test
    void binaryResultAndFailures() {
        RestCall.RestResult bin = RestCall.GET(base + "/bin").send();
        assertEquals(201, bin.code);
        assertFalse(bin.isSuccess());
        assertNull(bin.body);
        assertArrayEquals(new byte[]{7, 8}, bin.bodyBytes);

        server.stop(0);
        RestCall.RestResult down = RestCall.GET(base + "/echo").send();
        assertEquals(404, down.code);
        assertEquals("", down.body);
    }
}

/*
 * PRO stand-in (PRO, the server that commands the road-controller devices, is not rebuilt here).
 * A small HTTP server that answers ProService's calls against the local Redis as PRO would:
 * POST /api/v1/config creates the consumer group on each device's stream devices:<id>:data,
 * POST /api/v1/device/command adds a command-response telegram to that device's stream,
 * GET /api/v1/device/state adds a normal technical-state telegram to every configured device's
 * stream, and GET /api/v1/device/heartbeat only answers. Every call answers 200 with no body, or
 * 500 when it fails.
 * Arguments: [consumer group] [Redis host] [Redis port] [HTTP port], defaults as application.yml.
 */
package ru.renrafen.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.exceptions.JedisDataException;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.utils.DevicesConfig;

public class ProStandIn {

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Set<Long> deviceIds = ConcurrentHashMap.newKeySet();
    private final String consumerGroup;
    private final JedisPool pool;

    public ProStandIn(String consumerGroup, String redisHost, int redisPort) {
        this.consumerGroup = consumerGroup;
        this.pool = new JedisPool(redisHost, redisPort);
    }

    public static void main(String[] args) throws IOException {
        new ProStandIn(arg(args, 0, "proxyboss"), arg(args, 1, "127.0.0.1"), Integer.parseInt(arg(args, 2, "6379")))
                .start(Integer.parseInt(arg(args, 3, "8090")));
    }

    private static String arg(String[] args, int index, String def) {
        return args.length > index ? args[index] : def;
    }

    public ProStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/config", exchange -> answer(exchange, () -> config(exchange)));
        server.createContext("/api/v1/device/command", exchange -> answer(exchange, () -> command(exchange)));
        server.createContext("/api/v1/device/state", exchange -> answer(exchange, this::state));
        server.createContext("/api/v1/device/heartbeat", exchange -> answer(exchange, () -> { }));
        server.start();
        System.out.println("ПРО слушает 127.0.0.1:" + port);
        return this;
    }

    private void config(HttpExchange exchange) throws IOException {
        DevicesConfig config = objectMapper.readValue(exchange.getRequestBody(), DevicesConfig.class);
        try (Jedis jedis = pool.getResource()) {
            for (DevicesConfig.Device device : config.getDevices()) {
                deviceIds.add(device.getDeviceCoreId());
                try {
                    jedis.xgroupCreate(stream(device.getDeviceCoreId()), consumerGroup, StreamEntryID.LAST_ENTRY, true);
                } catch (JedisDataException e) {
                    // BUSYGROUP: the group is already there
                }
            }
        }
    }

    private void command(HttpExchange exchange) throws IOException {
        Message command = objectMapper.readValue(exchange.getRequestBody(), Message.class);
        add(command.getDeviceCoreId(), Message.getCommandResponseSuccessInstance(
                command.getDeviceCoreId(), command.getRequestId(), command.getDetails()));
    }

    private void state() throws IOException {
        for (Long id : deviceIds) {
            add(String.valueOf(id), Message.getNormalTechnicalStateInstance(String.valueOf(id)));
        }
    }

    private void add(String deviceCoreId, Message telegram) throws IOException {
        try (Jedis jedis = pool.getResource()) {
            jedis.xadd(stream(deviceCoreId), StreamEntryID.NEW_ENTRY, Map.of("telegram", objectMapper.writeValueAsString(telegram)));
        }
    }

    private static String stream(Object deviceCoreId) {
        return "devices:" + deviceCoreId + ":data";
    }

    private interface Call {
        void run() throws IOException;
    }

    private static void answer(HttpExchange exchange, Call call) throws IOException {
        int code = 200;
        try {
            call.run();
        } catch (Exception e) {
            System.out.println(exchange.getRequestURI() + ": " + e);
            code = 500;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}

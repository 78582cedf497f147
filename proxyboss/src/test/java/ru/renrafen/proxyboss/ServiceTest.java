/*
 * Runs one Spring Boot context per test class on a random port, with the service's Kafka listeners
 * reading from topics that the tests write to. Before the context starts, pro() runs once: it
 * picks a free port, starts both PRO servers on it, and stores the configuration to restore,
 * because the service reads that port and key at startup. JUnit runs subscribe before any subclass
 * @BeforeAll, so the shared consumer and the listener assignments are ready before a subclass
 * sends its configuration. Subclasses build configurations and commands with the static helpers,
 * send them as JSON, and wait for replies through received and await, which share one growing list
 * of records.
 */
package ru.renrafen.proxyboss;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import redis.clients.jedis.Jedis;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.stubs.ProStandIn;
import ru.renrafen.utils.DevicesConfig;

/**
 * The running service as the core sees it: embedded Kafka, the redis-server on localhost:6379, PRO
 * answered by the stand-in from stubs/ on 127.0.0.1, a PRO that refuses all but the configuration
 * on 127.0.0.3, and none on 127.0.0.2. Before the context starts, a configuration is stored in
 * Redis for the service to restore.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "pb.redis-config-key=proxyboss-test:config", "pb.pro-api-reconnect-period=1",
        "spring.kafka.consumer.auto-offset-reset=earliest"})
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers", topics = {
        "pb.config", "pb.command", "pb.command-response", "pb.indicators", "pb.monitoring", "pb.core-requests"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ServiceTest {

    // Must equal pb.redis-config-key in the annotation, or the service would not restore the
    // configuration that pro() stores.
    protected static final String CONFIG_KEY = "proxyboss-test:config";
    // Serialises everything the tests send and parses every record they receive.
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    // Zero until the first call of pro(); after that it guards against starting the servers a
    // second time and is reused for later contexts.
    private static int proPort;

    @Autowired
    protected KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    protected StringRedisTemplate redis;
    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private KafkaListenerEndpointRegistry listeners;

    // Created in subscribe and closed in cleanUp; with PER_CLASS there is one per test class.
    private Consumer<String, String> consumer;
    // Every polled record from all four topics is kept and never cleared, so later tests also see
    // earlier tests' messages and must filter by device id or request id.
    private final List<ConsumerRecord<String, String>> received = new ArrayList<>();

    @DynamicPropertySource
    static synchronized void pro(DynamicPropertyRegistry registry) throws IOException {
        if (proPort == 0) {
            // The socket only finds a free port and is closed right away; both HTTP servers then
            // bind to that same port on different loopback addresses.
            try (ServerSocket socket = new ServerSocket(0)) {
                proPort = socket.getLocalPort();
            }
            new ProStandIn("proxyboss", "127.0.0.1", 6379).start(proPort);
            HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.3", proPort), 0);
            refusing.createContext("/", exchange -> {
                // Only the configuration path gets 200; every other path gets 500, and -1 means a
                // response with no body.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/api/v1/config") ? 200 : 500, -1);
                exchange.close();
            });
            refusing.start();
            // Plain Jedis is used because no Spring context, and so no StringRedisTemplate, exists
            // yet when property sources are resolved.
            try (Jedis jedis = new Jedis("localhost", 6379)) {
                jedis.set(CONFIG_KEY, MAPPER.writeValueAsString(config(
                        device(9001, "ШК", "0", "0", "1", "127.0.0.1"), device(9003, "Т.4", "0", "0", "1", null))));
            }
        }
        // The service gets one port for every PRO, so the address in a box device's extra
        // configuration picks which server answers.
        registry.add("pb.pro-rest-api-port", () -> proPort);
    }

    @BeforeAll
    void subscribe() {
        // The group id is the test class's name and auto-commit is off;
        // KafkaTestUtils.consumerProps also reads from the earliest offset, so messages produced
        // before this subscription are still seen.
        consumer = new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps(getClass().getSimpleName(), "false", broker),
                new StringDeserializer(), new StringDeserializer()).createConsumer();
        // Only the topics the service writes to; pb.config and pb.command are written by the
        // tests.
        consumer.subscribe(List.of("pb.command-response", "pb.indicators", "pb.monitoring", "pb.core-requests"));
        // Each listener topic has one partition, so waiting for one assigned partition per
        // container means the service is listening before anything is sent.
        listeners.getListenerContainers().forEach(container -> ContainerTestUtils.waitForAssignment(container, 1));
    }

    @AfterAll
    void cleanUp() {
        consumer.close();
        // Covers the streams of every test device id (all of them start with 9); the configuration
        // key is added so it is deleted in the same call.
        Set<String> keys = redis.keys("devices:9*");
        keys.add(CONFIG_KEY);
        redis.delete(keys);
    }

    // Name is type plus id, for example "АДМС 9102". Box, emulation and serviced are passed as
    // text, and a null ip leaves the extra configuration unset, which is how every device but the
    // box device is built.
    protected static DevicesConfig.Device device(long id, String type, String box, String emulation, String serviced, String ip) {
        DevicesConfig.Device device = new DevicesConfig.Device();
        device.setDeviceCoreId(id);
        device.setDeviceName(type + " " + id);
        device.setDeviceType(type);
        device.setBoxNumber(box);
        device.setEmulation(emulation);
        device.setServiced(serviced);
        if (ip != null) {
            device.setExtraConfig(new DevicesConfig.ExtraConfig());
            device.getExtraConfig().setRoadControllerIp(ip);
        }
        return device;
    }

    // Every configuration gets the same system settings, so two configurations built from equal
    // devices are equal.
    protected static DevicesConfig config(DevicesConfig.Device... devices) {
        DevicesConfig.SystemSettings settings = new DevicesConfig.SystemSettings();
        settings.setDeviceStatusControlPeriod(1L);
        settings.setActualStatePeriod(1L);
        settings.setSafeStatePeriod(20L);
        return DevicesConfig.getInstance(Arrays.asList(devices), settings);
    }

    // Fire-and-forget: the send's result is not awaited, so callers see its effect only through
    // await.
    protected void send(String topic, Object value) throws IOException {
        kafkaTemplate.send(topic, MAPPER.writeValueAsString(value));
    }

    // The requestId is what answer() matches against in pb.command-response.
    protected static Message command(long deviceCoreId, String requestId, Map<String, Object> details) {
        Message command = Message.getCommandInstance(deviceCoreId);
        command.setRequestId(requestId);
        command.setDetails(details);
        return command;
    }

    /**
     * Messages received so far on the topic that match
     */
    protected List<Message> received(String topic, Predicate<Message> filter) {
        // Each call blocks for up to 200 ms and appends whatever arrived; every stored record of
        // the topic is parsed again on every call.
        consumer.poll(Duration.ofMillis(200)).forEach(received::add);
        return received.stream().filter(record -> record.topic().equals(topic))
                .map(record -> parse(record.value())).filter(filter).collect(Collectors.toList());
    }

    /**
     * The first message on the topic that matches, waited for up to 20 s
     */
    protected Message await(String topic, Predicate<Message> filter) {
        // No sleep is needed in the loop, because each received call already blocks in poll.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            List<Message> found = received(topic, filter);
            if (!found.isEmpty()) {
                // Records are kept in arrival order, so this is the earliest match.
                return found.get(0);
            }
        }
        // fail throws, and the return only satisfies the compiler through fail's generic return
        // type.
        return fail("Нет сообщения в " + topic);
    }

    protected static Predicate<Message> from(long deviceCoreId) {
        // Compares text to text, so a message matches only if it carries the id as a string, for
        // example "9102".
        return message -> String.valueOf(deviceCoreId).equals(message.getDeviceCoreId());
    }

    protected static Predicate<Message> answer(String requestId) {
        return message -> requestId.equals(message.getRequestId());
    }

    protected static Predicate<Message> state(long deviceCoreId, String state) {
        // and() checks the device first, so the cast of details to a map happens only for that
        // device's messages.
        return from(deviceCoreId).and(message -> state.equals(((Map<?, ?>) message.getDetails()).get("state")));
    }

    private static Message parse(String json) {
        try {
            return MAPPER.readValue(json, Message.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Sends a configuration with eleven devices in four boxes and then drives the service only through
 * Kafka topics and Redis streams. Readings are written straight into a device's stream under the
 * field "telegram", and commands go through pb.command and are matched in pb.command-response by
 * requestId. The tests share the one configuration applied in applyConfig, so each picks its own
 * device ids and request ids to keep the shared received list apart.
 */
package ru.renrafen.proxyboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.stream.StreamRecords;
import org.springframework.kafka.core.ConsumerFactory;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.model.MessageCategory;
import ru.renrafen.proxyboss.service.ConfigException;
import ru.renrafen.proxyboss.service.ProxyBoss;
import ru.renrafen.utils.DevicesConfig;

/**
 * Restore, configuration, readings, commands, sign pictures and PRO upkeep: box 1 is served by the
 * PRO stand-in, box 2 by a PRO that refuses, box 3 by no PRO at all, and box 4 has no box device.
 */
class ServiceJobsTest extends ServiceTest {

    /**
     * Technical state that the service reports for devices it cannot reach through PRO.
     */
    private static final String FAILURE = Message.TechnicalState.COMPLETE_FAILURE;

    /**
     * 9105 has a type that is not known, 9104 has serviced "0", 9106 is the command target, and
     * box 4 has no ШК, so 9401 has no PRO address.
     */
    private final DevicesConfig config = config(
            device(9101, "ШК", "1", "0", "1", "127.0.0.1"),
            device(9102, "АДМС", "1", "0", "1", null),
            device(9103, "Т.4", "1", "0", "1", null),
            device(9104, "Ш", "1", "0", "0", null),
            device(9105, "НЕТ ТАКОГО", "1", "0", "1", null),
            device(9106, "Ш", "1", "0", "1", null),
            device(9201, "ШК", "2", "0", "1", "127.0.0.3"),
            device(9202, "ЗПИ В/С", "2", "0", "1", null),
            device(9301, "ШК", "3", "0", "1", "127.0.0.2"),
            device(9302, "АДМС", "3", "0", "1", null),
            device(9401, "АДМС", "4", "0", "1", null));

    @Autowired
    private ProxyBoss proxyBoss;
    @Autowired
    private ConsumerFactory<String, String> consumerFactory;

    @BeforeAll
    void applyConfig() throws Exception {
        send("pb.config", config);
        // A core request from 9103 shows that the configuration has been applied before any test
        // starts.
        await("pb.core-requests", from(9103));
    }

    @Test
    void restoresStoredConfigurationAtStart() {
        // 9003 exists only in the configuration that ServiceTest stores in Redis before startup,
        // so this request proves that it was restored.
        Message request = await("pb.core-requests", from(9003));
        assertEquals(Message.TYPE_DEVICE_STATE, request.getMessageType());
    }

    @Test
    void appliesConfigurationFromCore() throws Exception {
        // Confirms that the test property reached the service's consumer factory.
        assertEquals("earliest", consumerFactory.getConfigurationProperties().get(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG));
        // The configuration the service stored under CONFIG_KEY must read back equal to the one
        // sent.
        assertEquals(config, MAPPER.readValue(redis.opsForValue().get(CONFIG_KEY), DevicesConfig.class));
        // Applying the configuration creates the consumer group "proxyboss" on each device stream.
        assertEquals("proxyboss", redis.opsForStream().groups("devices:9102:data").get(0).groupName());
        // received polls only once, so this checks what has arrived so far: nothing from the
        // device that is not serviced.
        assertTrue(received("pb.core-requests", from(9104)).isEmpty());
    }

    @Test
    void configurationErrorPaths() throws Exception {
        // A JSON round trip gives an equal but separate object; the service refuses it because it
        // equals the configuration in use.
        DevicesConfig same = MAPPER.readValue(MAPPER.writeValueAsString(config), DevicesConfig.class);
        assertThrows(ConfigException.class, () -> proxyBoss.applyConfig(same));

        send("pb.command", command(9105, "unknown-type", Map.of()));
        // A device of an unknown type is never built, so its command gets the same answer as an id
        // that is not configured.
        assertEquals("Устройство с id=9105 не найдено", await("pb.command-response", answer("unknown-type")).getErrorText());

        // 9401 fails because box 4 has no box device; 9302 fails because no PRO answers for box 3.
        await("pb.monitoring", state(9401, FAILURE));
        await("pb.monitoring", state(9302, FAILURE));
    }

    @Test
    void relaysReadingsOnceAndFresh() {
        long now = Instant.now().toEpochMilli();
        // A record that is not valid JSON comes first; the valid telegrams after it must still be
        // relayed.
        redis.opsForStream().add(StreamRecords.string(Map.of("telegram", "{не JSON")).withStreamKey("devices:9102:data"));
        addTelegram(9102, Map.of("a", "1"), now);
        // The same reading twice in a row is relayed only once.
        addTelegram(9102, Map.of("a", "1"), now);
        // Ten seconds old, so it is dropped as stale.
        addTelegram(9102, Map.of("a", "stale"), now - 10_000);
        // A record keyed by MessageCategory.LOG's value is a log entry and must not show up as a
        // reading.
        redis.opsForStream().add(StreamRecords.string(Map.of(MessageCategory.LOG.getValue(), "журнал")).withStreamKey("devices:9102:data"));
        addTelegram(9102, Map.of("a", "2"), now);

        await("pb.indicators", from(9102).and(message -> message.getIndicators().equals(Map.of("a", "1"))));
        await("pb.indicators", from(9102).and(message -> message.getIndicators().equals(Map.of("a", "2"))));
        // sent through the service's thread pool, so in no fixed order; the repeat and the stale one not at all
        assertEquals(2, received("pb.indicators", from(9102)).size());
    }

    @Test
    void executesCommandThroughPro() throws Exception {
        // 9106 is serviced in box 1, which PRO answers, and the command's details come back
        // unchanged.
        send("pb.command", command(9106, "open", Map.of("deviceStatus", "open")));
        assertEquals(Map.of("deviceStatus", "open"), await("pb.command-response", answer("open")).getDetails());

        send("pb.command", command(9999, "no-device", Map.of()));
        assertEquals("Устройство с id=9999 не найдено", await("pb.command-response", answer("no-device")).getErrorText());
        // 9104 is configured but not serviced, which gives a different error from an unknown id.
        send("pb.command", command(9104, "not-serviced", Map.of()));
        assertEquals("Устройство не обслуживается", await("pb.command-response", answer("not-serviced")).getErrorText());
        send("pb.command", command(9202, "refused", Map.of()));
        // The PRO for box 2 answers 500 to commands, and the status code ends up in the error
        // text.
        assertTrue(String.valueOf(await("pb.command-response", answer("refused")).getErrorText()).contains("500"));
    }

    @Test
    void signsPicturesInResponses() throws Exception {
        // Image ["2"] is replaced by a PNG data URL, while image ["9"] comes back untouched.
        send("pb.command", command(9103, "sign", Map.of("image", List.of("2"))));
        Map<?, ?> details = (Map<?, ?>) await("pb.command-response", answer("sign")).getDetails();
        assertTrue(details.get("image").toString().startsWith("data:image/png;base64,"));

        send("pb.command", command(9103, "bad-sign", Map.of("image", List.of("9"))));
        assertEquals(List.of("9"), ((Map<?, ?>) await("pb.command-response", answer("bad-sign")).getDetails()).get("image"));
    }

    @Test
    void keepsProUpToDate() throws Exception {
        // 9102 is in box 1, which the PRO answers; 9202's PRO refuses requests, so it is reported
        // as failed.
        await("pb.monitoring", state(9102, Message.TechnicalState.NORMAL_OPERATION));
        await("pb.monitoring", state(9202, FAILURE));

        // The answer alone is not enough: within 10 s the 9106 stream must hold at least two
        // records that carry this requestId, so the service writes it again after the first time.
        send("pb.command", command(9106, "repeat", Map.of()));
        await("pb.command-response", answer("repeat"));
        long end = System.currentTimeMillis() + 10_000;
        while (responsesInStream(9106, "repeat") < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(responsesInStream(9106, "repeat") >= 2);
    }

    /**
     * Matches on the compact JSON fragment "requestId":"…" inside each record's value map, so
     * whitespace in the stored JSON would hide a match.
     */
    private long responsesInStream(long deviceCoreId, String requestId) {
        return redis.opsForStream().range("devices:" + deviceCoreId + ":data", Range.unbounded())
                .stream().filter(record -> record.getValue().toString().contains("\"requestId\":\"" + requestId + "\"")).count();
    }

    /**
     * Writes a reading the way the service reads it, under the field "telegram"; the timestamp is
     * set here so the tests can feed stale readings.
     */
    private void addTelegram(long deviceCoreId, Object indicators, long timestamp) {
        Message telegram = Message.getDataIndicatorsInstance("АДМС", deviceCoreId, indicators);
        telegram.setTimestamp(timestamp);
        try {
            redis.opsForStream().add(StreamRecords.string(Map.of("telegram", MAPPER.writeValueAsString(telegram)))
                    .withStreamKey("devices:" + deviceCoreId + ":data"));
        } catch (Exception e) {
            // Wraps the checked exception so the readings test needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}

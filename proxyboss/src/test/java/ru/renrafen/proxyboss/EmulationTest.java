/*
 * Configures box "5" with four devices whose emulation flag is "1" and checks what their emulators
 * send on their own, how they answer commands, the REST replay of given readings, and the
 * configuration served at the PRO path. Only the box device gets an address; the others are found
 * through box "5".
 */
package ru.renrafen.proxyboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * Emulation: an emulated box, sensor and sign board, the replay endpoint and the PRO emulation
 * endpoints.
 */
class EmulationTest extends ServiceTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    void applyConfig() throws Exception {
        // The same four-argument pattern as in ServiceJobsTest, but the fourth argument,
        // emulation, is "1" here, and the box number "5" keeps these devices apart from the other
        // test class.
        send("pb.config", config(
                device(9501, "ШК", "5", "1", "1", "127.0.0.1"),
                device(9502, "АДМС", "5", "1", "1", null),
                device(9503, "ЗПИ А", "5", "1", "1", null),
                device(9504, "Т.4", "5", "1", "1", null)));
    }

    @Test
    void emulatedDevicesSendReadingsAndState() {
        // The indicators are read as a map; the box emulator's readings must include the key
        // "boxTemperature".
        assertTrue(((Map<?, ?>) await("pb.indicators", from(9501)).getIndicators()).containsKey("boxTemperature"));
        await("pb.indicators", from(9502));
        await("pb.monitoring", from(9502));
    }

    @Test
    void emulatorsAnswerCommands() throws Exception {
        // A deviceStatus list of ["3"] comes back as a PNG data URL in details.image, while ["12"]
        // yields an error text in that same field, not in errorText.
        send("pb.command", command(9503, "zpi", Map.of("deviceStatus", List.of("3"))));
        String image = ((Map<?, ?>) await("pb.command-response", answer("zpi")).getDetails()).get("image").toString();
        assertTrue(image.startsWith("data:image/png;base64,"));

        send("pb.command", command(9503, "zpi-bad", Map.of("deviceStatus", List.of("12"))));
        assertEquals(Map.of("image", "Неверный идентификатор знака: 12"), await("pb.command-response", answer("zpi-bad")).getDetails());
        send("pb.command", command(9504, "t4-no-status", Map.of()));
        // With no deviceStatus at all the picture cannot be built, and the answer carries
        // errorText instead of details.
        assertTrue(String.valueOf(await("pb.command-response", answer("t4-no-status")).getErrorText()).startsWith("Не удалось сгенерировать"));

        send("pb.command", command(9502, "sensor", Map.of()));
        // The sensor emulator does not fail the command; it answers with this text as the details.
        assertEquals("Устройство не поддерживает выполнение команд", await("pb.command-response", answer("sensor")).getDetails());
    }

    @Test
    void replaysGivenReadings() {
        // Waiting for a first reading makes sure the 9502 emulator is running before the replay is
        // posted.
        await("pb.indicators", from(9502));
        // 9599 is not in the configuration, yet the whole request still gets 200. Each row of the
        // sheet "Лист1" is one reading to replay, and repeat is 1.
        var status = rest.postForEntity("/api/emulator/indicators",
                Map.of("deviceCoreId", List.of("9502", "9599"), "repeat", 1, "indicators", Map.of("Лист1", List.of(Map.of("x", "1")))),
                Void.class).getStatusCode();
        assertEquals(HttpStatus.OK, status);
        // The replayed row {"x":"1"} arrives as the indicators of 9502.
        await("pb.indicators", from(9502).and(message -> Map.of("x", "1").equals(message.getIndicators())));
    }

    @Test
    void proEmulationEndpoints() {
        // The configuration served at /api/v1/config lists the device types applied above.
        assertTrue(rest.getForObject("/api/v1/config", String.class).contains("\"deviceType\": \"АДМС\""));
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/v1/proxyboss/devicelist", String.class).getStatusCode());
    }
}

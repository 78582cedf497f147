/*
 * Parses a devices configuration from JSON and checks how devices are classified. It then writes
 * Message factory results and AdmsIndicators with Jackson to check which JSON keys they write and
 * read back.
 */
package ru.renrafen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.renrafen.proxyboss.model.AdmsIndicators;
import ru.renrafen.proxyboss.model.Message;

class DevicesConfigTest {

    @Test
    void parsesConfigAndClassifiesTypes() {
        // The unknown top-level key must be ignored. The snake_case keys ip_address and dev_cnt
        // inside extraConfig must still bind.
        DevicesConfig config = DevicesConfig.parse("{\"unknown\":1,\"devices\":["
                + "{\"deviceName\":\"Шкаф\",\"deviceType\":\"шк\",\"ip\":\"127.0.0.1\",\"boxNumber\":\"7\",\"deviceCoreId\":5,"
                + "\"extraConfig\":{\"roadControllerIp\":\"127.0.0.1\",\"complexDevices\":[{\"ip_address\":\"h\",\"extra\":{\"dev_cnt\":\"2\"}}]}},"
                + "{\"deviceType\":\"ЗПИ B/C\"}],"
                + "\"systemSettings\":{\"safeStatePeriod\":10}}");
        DevicesConfig.Device box = config.getDevices().get(0);
        assertEquals(5L, box.getDeviceCoreId());
        // The JSON gives no port, so the getter falls back to -1.
        assertEquals(-1, box.getPort());
        assertEquals("2", box.getExtraConfig().getComplexDevices().get(0).getExtra().getDevCnt());
        assertEquals(10L, config.getSystemSettings().getSafeStatePeriod());
        // A device with a name, type шк, ip, box number and core id counts as complete, as a box
        // and as having indicators.
        assertTrue(box.complete() && box.isBox() && box.hasIndicators());

        DevicesConfig.Device zpi = config.getDevices().get(1);
        assertTrue(zpi.isZPI());
        // A device that carries only its type is recognised as a ZPI, but it is not complete, not
        // a box and has no indicators.
        assertFalse(zpi.hasIndicators() || zpi.complete() || zpi.isBox());
        // Malformed JSON yields null rather than an exception.
        assertNull(DevicesConfig.parse("{devices"));

        DevicesConfig built = DevicesConfig.getInstance(List.of(zpi), config.getSystemSettings());
        // A config built from a device list and settings leaves the device types unset.
        assertNull(built.getDeviceTypes());
        assertEquals(zpi, built.getDevices().get(0));
    }

    @Test
    void messageFactoriesWriteTheirCategories() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<?, ?> error = mapper.readValue(mapper.writeValueAsString(
                Message.getCommandResponseErrorInstance(3L, "r1", "нет")), Map.class);
        assertEquals("commandResponse", error.get("category"));
        assertEquals("r1", error.get("requestId"));
        assertEquals("нет", error.get("errorText"));
        // The error response writes no details key at all.
        assertFalse(error.containsKey("details"));

        Message state = Message.getCompleteFailureTechnicalStateInstance(3L, "x");
        assertEquals("technicalState", state.getCategory());
        assertEquals(Message.TechnicalState.COMPLETE_FAILURE, ((Message.TechnicalState) state.getDetails()).getState());
        Message request = Message.getDeviceStateInstance(3L);
        // This factory leaves category and timestamp unset, unlike the other factories checked
        // here.
        assertNull(request.getCategory());
        assertNull(request.getTimestamp());
        Message indicators = Message.getDataIndicatorsInstance("АДМС", 3L, Map.of("a", 1));
        Message read = mapper.readValue(mapper.writeValueAsString(indicators), Message.class);
        // Equality after writing and reading back shows that the category and the indicator map
        // survive JSON.
        assertEquals(indicators, read);
        assertEquals("indicators", read.getCategory());

        Message.TechnicalState technicalState = new Message.TechnicalState();
        technicalState.appendMessage("A");
        technicalState.appendMessage("B");
        // Appended messages are joined with "; ".
        assertEquals("A; B", technicalState.getMessage());
    }

    @Test
    void admsIndicatorsReadAndWriteWmoUnderItsFieldName() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Jackson's default naming would turn getWMO into the key wmo, so this checks that the
        // class keeps wMO for both reading and writing.
        AdmsIndicators indicators = mapper.readValue("{\"wMO\":\"73\"}", AdmsIndicators.class);
        assertEquals("73", indicators.getWMO());
        Map<?, ?> written = mapper.readValue(mapper.writeValueAsString(indicators), Map.class);
        assertEquals("73", written.get("wMO"));
        assertFalse(written.containsKey("wmo"));
    }
}

/*
 * Feeds three rows to the РКВПГ emulator and repeats the emulation once per row. It checks that a
 * row is sent to the collector only when the incident flag changes, and that each sent row also
 * schedules a delayed task.
 */
package ru.renrafen.proxyboss.emulator;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

class RkvpgEmulatorTest {

    @Test
    void reportsOnlyChangesOfTheIncidentFlag() {
        Collector collector = mock(Collector.class);
        Scheduler scheduler = mock(Scheduler.class);
        DevicesConfig.Device config = new DevicesConfig.Device();
        config.setDeviceType("РКВПГ");
        config.setDeviceCoreId(7L);
        DeviceEmulator emulator = DeviceEmulator.getInstance(config, collector, scheduler);
        emulator.setConfig(config);

        // height and width both have one flag at "1", so the flag stays set from the first row to
        // the second and the second is not sent; none clears it and is sent.
        Map<String, Object> height = Map.of("heightExceeded", "1", "widthExceeded", "0");
        Map<String, Object> width = Map.of("heightExceeded", "0", "widthExceeded", "1");
        Map<String, Object> none = Map.of("heightExceeded", "0", "widthExceeded", "0");
        emulator.emulate(new ArrayList<>(List.of(height, width, none)), 1L);
        for (int i = 0; i < 3; i++) {
            // Three repeats, one per row, in list order.
            emulator.repeatEmulationReadings(false);
        }

        verify(collector).sendIndicators("РКВПГ", 7L, height);
        verify(collector, never()).sendIndicators("РКВПГ", 7L, width);
        verify(collector).sendIndicators("РКВПГ", 7L, none);
        // Two delayed 20-second tasks, matching the two rows that were sent.
        verify(scheduler, times(2)).addDelayedTask(any(), eq(20L), eq(TimeUnit.SECONDS));
    }
}

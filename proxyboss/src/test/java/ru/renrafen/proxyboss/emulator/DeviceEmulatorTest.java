/*
 * Checks that connecting an emulated device of type АДМС and then closing it cancels each periodic
 * task that connect scheduled. Both overloads of addPeriodicTask return one shared mocked future,
 * so the number of cancel(true) calls equals the number of tasks stopped.
 */
package ru.renrafen.proxyboss.emulator;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Test;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

class DeviceEmulatorTest {

    @Test
    void closeStopsReadingsAndTechnicalState() {
        Scheduler scheduler = mock(Scheduler.class);
        ScheduledFuture task = mock(ScheduledFuture.class);
        when(scheduler.addPeriodicTask(any(), anyLong(), any())).thenReturn(task);
        // The four-argument overload is stubbed too, so tasks scheduled through either overload
        // return the shared future.
        when(scheduler.addPeriodicTask(any(), anyLong(), anyLong(), any())).thenReturn(task);
        DevicesConfig.Device config = new DevicesConfig.Device();
        config.setDeviceType("АДМС");
        // The emulator is chosen by the device type in the configuration.
        DeviceEmulator emulator = DeviceEmulator.getInstance(config, mock(Collector.class), scheduler);
        emulator.setConfig(config);

        emulator.connect();
        emulator.close();

        // the readings task and the technical-state task
        verify(task, times(2)).cancel(true);
    }
}

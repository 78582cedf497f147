/*
 * Builds a RoadController from mocked Pro, Scheduler and Collector, with every periodic or delayed
 * task returning one shared mocked future. Counting cancel(true) on that future therefore counts
 * every task the controller stopped, whatever kind it was.
 */
package ru.renrafen.proxyboss.device;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Test;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.proxyboss.device.actuator.Barrier;
import ru.renrafen.proxyboss.device.sensor.Box;
import ru.renrafen.proxyboss.pro.Pro;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

class RoadControllerTest {

    private final Pro pro = mock(Pro.class);
    private final Scheduler scheduler = mock(Scheduler.class);
    private final Collector collector = mock(Collector.class);
    private final ScheduledFuture task = mock(ScheduledFuture.class);
    private final RoadController roadController;

    RoadControllerTest() {
        ProxyBossProperties properties = new ProxyBossProperties();
        // Reconnect period passed to the controller.
        properties.setProApiReconnectPeriod(10L);
        roadController = new RoadController(pro, scheduler, collector, properties);
        // Every scheduled task, periodic or delayed, hands back the same future.
        when(scheduler.addPeriodicTask(any(), anyLong(), any())).thenReturn(task);
        when(scheduler.addDelayedTask(any(), anyLong(), any())).thenReturn(task);
    }

    @Test
    void failedAttemptStopsWhatItStartedBeforeTheRetry() {
        DevicesConfig.SystemSettings settings = new DevicesConfig.SystemSettings();
        settings.setDeviceStatusControlPeriod(30L);
        settings.setActualStatePeriod(60L);
        settings.setSafeStatePeriod(20L);
        Device box = device(new Box(collector, scheduler), 1L, settings);
        box.getConfig().setExtraConfig(new DevicesConfig.ExtraConfig());
        box.getConfig().getExtraConfig().setRoadControllerIp("127.0.0.1");
        // Sending the actual state of device 2 fails, so configure breaks off after the box and
        // the barrier have started their tasks.
        doThrow(new IllegalStateException("Kafka")).when(collector).sendActualState(2L);

        // Box "1" holds the box device, which carries a PRO address, and a barrier with the same
        // settings.
        roadController.configure("1", List.of(box, device(new Barrier(collector, scheduler), 2L, settings)));

        // two polling tasks and the periodic state request, command repeat and heartbeat
        verify(task, times(5)).cancel(true);
        // The failed attempt also closes its PRO connection.
        verify(pro).close();
    }

    @Test
    void closeCancelsThePendingRetry() {
        // With no devices, verify expects exactly one cancel(true) after close, on the single task
        // still scheduled.
        roadController.configure("1", List.of());
        roadController.close();

        verify(task).cancel(true);
    }

    /**
     * Every device here is built with emulation "0" and serviced "1", with its own id and the
     * shared settings.
     */
    private static Device device(Device device, long deviceCoreId, DevicesConfig.SystemSettings settings) {
        DevicesConfig.Device config = new DevicesConfig.Device();
        config.setDeviceCoreId(deviceCoreId);
        config.setEmulation("0");
        config.setServiced("1");
        device.setConfig(config);
        device.setSystemSettings(settings);
        return device;
    }
}

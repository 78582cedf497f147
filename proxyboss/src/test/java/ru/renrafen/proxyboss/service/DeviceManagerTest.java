/*
 * Uses a real Scheduler with one thread and mocks for storage, the device factory and the
 * collector. It checks that shutdown closes road controllers and stops the scheduler, and that a
 * configuration that failed is not kept as the current one.
 */
package ru.renrafen.proxyboss.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.device.RoadController;
import ru.renrafen.proxyboss.repository.ConfigStorage;
import ru.renrafen.proxyboss.utils.DeviceFactory;
import ru.renrafen.utils.DevicesConfig;

class DeviceManagerTest {

    @Test
    void shutdownClosesRoadControllersAndScheduler() {
        DevicesConfig.Device deviceConfig = new DevicesConfig.Device();
        deviceConfig.setBoxNumber("1");
        ConfigStorage storage = mock(ConfigStorage.class);
        // The stored configuration has one device in box "1" and no system settings.
        when(storage.load()).thenReturn(Optional.of(DevicesConfig.getInstance(List.of(deviceConfig), null)));
        Device device = mock(Device.class);
        when(device.getConfig()).thenReturn(deviceConfig);
        RoadController roadController = mock(RoadController.class);
        DeviceFactory factory = mock(DeviceFactory.class);
        when(factory.getDevice(any(), any())).thenReturn(device);
        when(factory.getRoadController()).thenReturn(roadController);
        ProxyBossProperties properties = new ProxyBossProperties();
        // A real scheduler, so the check on rejected tasks after shutdown exercises the actual
        // executor.
        properties.setPoolSize(1);
        Scheduler scheduler = new Scheduler(properties);

        DeviceManager manager = new DeviceManager(storage, scheduler, factory, mock(Collector.class));
        // The restored configuration is applied on the scheduler's thread, hence the timeout when
        // verifying configure.
        manager.initBootstrapConfig();
        verify(roadController, timeout(2000)).configure("1", List.of(device));
        manager.shutdown();

        verify(roadController).close();
        // After shutdown the scheduler refuses new tasks.
        assertThrows(RejectedExecutionException.class, () -> scheduler.executeTask(() -> { }));
    }

    @Test
    void failedConfigurationIsReportedAndCanBeAppliedAgain() {
        // no box number, so the devices cannot be grouped
        DevicesConfig.Device deviceConfig = new DevicesConfig.Device();
        // Without a box number the devices cannot be grouped, so applying fails with
        // ConfigException.
        DevicesConfig config = DevicesConfig.getInstance(List.of(deviceConfig), null);
        Device device = mock(Device.class);
        when(device.getConfig()).thenReturn(deviceConfig);
        DeviceFactory factory = mock(DeviceFactory.class);
        when(factory.getDevice(any(), any())).thenReturn(device);
        ProxyBossProperties properties = new ProxyBossProperties();
        properties.setPoolSize(1);
        DeviceManager manager = new DeviceManager(mock(ConfigStorage.class), new Scheduler(properties), factory, mock(Collector.class));

        assertThrows(ConfigException.class, () -> manager.applyConfig(config));
        // The second attempt fails while building devices again, not as a duplicate of the first:
        // getDevice runs twice.
        assertThrows(ConfigException.class, () -> manager.applyConfig(config));
        verify(factory, times(2)).getDevice(deviceConfig, null);
        // Stops the scheduler's thread that this test created.
        manager.shutdown();
    }
}

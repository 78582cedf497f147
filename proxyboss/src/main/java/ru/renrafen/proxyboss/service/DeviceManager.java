/*
 * Owns the live set of devices built from the stored or newly applied configuration, and routes
 * commands and emulation data to them by core id. DeviceFactory creates the devices, which are
 * grouped by box number, and each group gets its own RoadController whose configure runs
 * asynchronously on the Scheduler. A read-write lock guards both maps: startup, reconfiguration
 * and shutdown take the write lock to rebuild or clear them, while commands and emulation share
 * the read lock. Most failures are logged, not thrown.
 */
package ru.renrafen.proxyboss.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.device.RoadController;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.repository.ConfigStorage;
import ru.renrafen.proxyboss.utils.DeviceFactory;
import ru.renrafen.utils.DevicesConfig;

@Service
public class DeviceManager implements ProxyBoss {

    private static final Logger log = LoggerFactory.getLogger(DeviceManager.class);

    private final ConfigStorage configStorage;

    private final Scheduler scheduler;

    private final DeviceFactory deviceFactory;

    private final Collector collector;

    private final ReadWriteLock lock;

    /**
     * Keyed by deviceCoreId; if the configuration repeats an id, the last device built for it
     * wins.
     */
    private final Map<Long, Device> devices;

    /**
     * Keyed by box number, with one controller for each group of devices sharing that box.
     */
    private final Map<String, RoadController> roadControllers;

    /**
     * The configuration currently applied; it stays null when nothing was stored at startup and
     * nothing has been applied since.
     */
    private DevicesConfig config;

    public DeviceManager(
            ConfigStorage configStorage,
            Scheduler scheduler,
            DeviceFactory deviceFactory,
            Collector collector
    ) {
        this.configStorage = configStorage;
        this.scheduler = scheduler;
        this.deviceFactory = deviceFactory;
        this.collector = collector;

        lock = new ReentrantReadWriteLock();
        devices = new HashMap<>();
        roadControllers = new HashMap<>();
    }

    @PostConstruct
    public void initBootstrapConfig() {
        log.debug("Запуск ProxyBoss");

        lock.writeLock().lock();
        try {
            Optional<DevicesConfig> storedConfig = configStorage.load();
            if (storedConfig.isPresent()) {
                config = storedConfig.get();
                configureDevices(config);
            } else {
                log.warn("Сохраненная конфигурация не обнаружена");
            }
        } catch (Exception e) {
            log.error("Не удалось инициализировать сохраненную конфигурацию: {}", e.getMessage(), e);
        } finally {
            lock.writeLock().unlock();
            log.debug("ProxyBoss запущен");
        }
    }

    private void configureDevices(DevicesConfig config) {
        createDevices(config);
        configureRoadControllers();
    }

    private void createDevices(DevicesConfig config) {
        DevicesConfig.SystemSettings systemSettings = config.getSystemSettings();
        List<DevicesConfig.Device> deviceConfigs = config.getDevices();
        for (DevicesConfig.Device deviceConfig : deviceConfigs) {
            try {
                Device device = deviceFactory.getDevice(deviceConfig, systemSettings);
                devices.put(deviceConfig.getDeviceCoreId(), device);
            } catch (DeviceException e) {
                // A device that cannot be built is skipped and logged, and the remaining devices
                // are still created.
                log.error("Type={}, deviceCoreId={}. Не удалось настроить устройство: {}",
                        deviceConfig.getDeviceType(), deviceConfig.getDeviceCoreId(), e.getMessage(), e);
            }
        }
    }

    private void configureRoadControllers() {
        Map<String, List<Device>> groupedDevices = groupDevices();
        groupedDevices.forEach((key, value) -> {
            RoadController roadController = deviceFactory.getRoadController();
            roadControllers.put(key, roadController);

            // configure runs later on a pool thread, so it may still be in progress after the
            // write lock is released.
            scheduler.executeTask(() -> roadController.configure(key, value));
        });
    }

    private Map<String, List<Device>> groupDevices() {
        // groupingBy rejects a null key with NullPointerException, so one device without a box
        // number makes the whole controller step fail, and the caller's catch only logs it.
        return devices.values().stream()
                .collect(Collectors.groupingBy(device -> device.getConfig().getBoxNumber()));
    }

    @PreDestroy
    public void shutdown() {
        log.debug("Выключение ProxyBoss");
        lock.writeLock().lock();
        try {
            // Close failures are logged per controller, so one broken controller does not stop the
            // others from closing.
            roadControllers.values().forEach(this::closeRoadController);
            roadControllers.clear();
            devices.clear();
            scheduler.shutdown();
        } catch (Exception e) {
            log.error("Не удалось корректно завершить работу ProxyBoss");
        } finally {
            lock.writeLock().unlock();
            log.debug("ProxyBoss выключен");
        }
    }

    private void closeRoadController(RoadController roadController) {
        try {
            roadController.close();
        } catch (Exception e) {
            log.error("Не удалось корректно завершить работу с дорожным контроллером: {}", e.getMessage(), e);
        }
    }

    @Override
    public void applyConfig(DevicesConfig config) {
        // This check reads this.config before the lock is taken, and a config equal to the current
        // one leaves everything running.
        if (this.config != null && this.config.equals(config)) {
            throw new ConfigException("Сервис работает с идентичной конфигурацией");
        }

        lock.writeLock().lock();
        try {
            roadControllers.values().forEach(this::closeRoadController);
            roadControllers.clear();
            devices.clear();
            // reset supplies a fresh executor before configureDevices submits the new controllers'
            // configure tasks. Periodic tasks of the old devices stop with the old executor.
            scheduler.reset();

            // Saved before the devices are configured, so the stored copy is updated even if
            // building devices fails later.
            configStorage.save(config);
            this.config = config;

            configureDevices(config);
        } catch (Exception e) {
            // A failure after the old devices were cleared leaves only the part of the new setup
            // built so far; the config is not kept as current, so it can be applied again, and the
            // caller is told.
            log.error("Не удалось применить конфигурацию: {}", e.getMessage(), e);
            this.config = null;
            throw new ConfigException("Не удалось применить конфигурацию: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void executeCommand(Message message) {
        lock.readLock().lock();
        try {
            // A non-numeric id throws NumberFormatException, which is not caught here, so it
            // reaches the caller after the finally block releases the lock.
            Long deviceCoreId = Long.parseLong(message.getDeviceCoreId());
            Device device = devices.get(deviceCoreId);
            if (device == null) {
                throw new CommandException("Устройство с id=" + deviceCoreId + " не найдено");
            }

            device.executeCommand(message);
        } catch (CommandException e) {
            log.error("Команда не выполнена: {}", e.getMessage(), e);
            // The error response reuses the incoming id and request id so the core can match it to
            // its request.
            collector.sendErrorCommandResponse(message.getDeviceCoreId(), message.getRequestId(), e.getMessage());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void emulateReadings(Map<Long, List<Map<String, Object>>> emulationData, Long repeatCount) {
        lock.readLock().lock();
        try {
            emulationData.forEach((key, value) -> {
                // Unknown ids are skipped with a warning, and the same repeatCount applies to
                // every device.
                Device device = devices.get(key);
                if (device == null) {
                    log.warn("Устройство для эмуляции с id={} не найдено", key);
                } else {
                    device.emulate(value, repeatCount);
                }
            });
        } finally {
            lock.readLock().unlock();
        }
    }
}

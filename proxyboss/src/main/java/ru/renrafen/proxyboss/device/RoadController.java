/*
 * Brings up one road controller cabinet and its devices. configure stores the device list,
 * connects emulated devices and then runs configurePro. configurePro finds the box device and
 * reads the controller IP from its extra config. It builds the configuration from serviced devices
 * and the box's system settings, gives pro to every device, connects and configures pro, and
 * starts polling for serviced, non-emulated devices. It then schedules state requests, command
 * repeats and heartbeats. If any step fails, every serviced device is reported as completely
 * failed, what the attempt started is stopped, and configurePro is retried after the reconnect
 * period, unless close cancels the retry.
 */
package ru.renrafen.proxyboss.device;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.proxyboss.device.actuator.Actuator;
import ru.renrafen.proxyboss.device.sensor.Box;
import ru.renrafen.proxyboss.emulator.BoxEmulator;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.pro.Pro;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

/**
 * Prototype scope makes the container create a new instance on every request, so the device list
 * and task handles belong to a single cabinet.
 */
@Component
@Scope("prototype")
public class RoadController {

    private static final Logger log = LoggerFactory.getLogger(RoadController.class);

    private final Pro pro;
    private final Scheduler scheduler;
    private final Collector collector;
    private final ProxyBossProperties properties;

    /**
     * Set by configure; the other methods stream over it, so configure must run first.
     */
    private List<Device> devices;

    private String roadControllerNumber;

    /**
     * These handles stay null until configurePro succeeds, which is why close checks them for
     * null.
     */
    private ScheduledFuture stateTask;
    private ScheduledFuture repeatCommandTask;
    private ScheduledFuture heartbeatTask;

    /**
     * The pending retry of configurePro after a failure, so that close can cancel it.
     */
    private ScheduledFuture reconnectTask;

    public RoadController(Pro pro, Scheduler scheduler, Collector collector, ProxyBossProperties properties) {
        this.pro = pro;
        this.scheduler = scheduler;
        this.collector = collector;
        this.properties = properties;
    }

    public void configure(String roadControllerNumber, List<Device> devices) {
        this.roadControllerNumber = roadControllerNumber;
        this.devices = devices;

        // Emulated devices connect before pro is set up, so a failure to reach the controller does
        // not stop them.
        emulateDevices();
        configurePro();
    }

    private void emulateDevices() {
        List<Device> emulatedDevices = getEmulatedDevices();
        emulatedDevices.forEach(Device::connect);
    }

    private List<Device> getEmulatedDevices() {
        return devices.stream()
                .filter(Device::isEmulated)
                .collect(Collectors.toList());
    }

    private void configurePro() {
        // Only serviced devices go into the configuration sent to the controller.
        List<DevicesConfig.Device> servicedDevicesConfigs = getServicedDevicesConfigs();

        try {
            // The first Box or BoxEmulator in list order supplies both the IP and the system
            // settings for the whole cabinet.
            Device box = getBoxDevice();

            String roadControllerIp = getRoadControllerIp(box);

            DevicesConfig.SystemSettings systemSettings = box.getSystemSettings();
            DevicesConfig devicesConfig = DevicesConfig.getInstance(servicedDevicesConfigs, systemSettings);

            // pro is given to every device before connecting, so the polling tasks started below
            // and later command sends find it already set.
            devices.forEach(device -> device.setPro(pro));

            pro.connect(roadControllerIp);
            pro.sendConfig(devicesConfig);

            // Operational means serviced with emulation exactly "0"; a serviced device whose flag
            // is neither "0" nor "1" is started neither here nor in emulateDevices.
            List<Device> operationalDevices = getOperationalDevices();
            operationalDevices.forEach(Device::connect);

            stateTask = scheduler.addPeriodicTask(
                    this::requestState,
                    systemSettings.getDeviceStatusControlPeriod(),
                    TimeUnit.SECONDS
            );

            repeatCommandTask = scheduler.addPeriodicTask(
                    this::repeatCommand,
                    systemSettings.getActualStatePeriod(),
                    TimeUnit.SECONDS
            );

            // Heartbeats go out at half the safe-state period, so two fall inside each period; a
            // period of 10 gives a heartbeat every 5 seconds.
            heartbeatTask = scheduler.addPeriodicTask(
                    this::heartbeat,
                    systemSettings.getSafeStatePeriod() / 2,
                    TimeUnit.SECONDS
            );

            // Asks the collector for the actual state of each serviced actuator once the
            // connection is up.
            getActualAppliedState();
        } catch (Exception e) {
            log.error("Не удалось инициализировать подключение к дорожному контроллеру шкафа {}: {}", roadControllerNumber, e.getMessage(), e);
            // Marks every serviced device as failed, stops what this attempt started, then
            // reschedules this same method, so retries continue until one attempt completes.
            sendCompleteFailureState();
            getOperationalDevices().forEach(Device::close);
            pro.close();
            Stream.of(stateTask, repeatCommandTask, heartbeatTask).filter(Objects::nonNull).forEach(task -> task.cancel(true));
            log.debug("Переподключение через {} секунд(ы)", properties.getProApiReconnectPeriod());
            reconnectTask = scheduler.addDelayedTask(this::configurePro, properties.getProApiReconnectPeriod(), TimeUnit.SECONDS);
        }
    }

    private void heartbeat() {
        // Heartbeat errors are only logged and, unlike a failed state request, do not report a
        // failure state.
        try {
            pro.heartbeat();
        } catch (Exception e) {
            log.error("Не удалось отправить heartbeat в шкаф={}: {}", roadControllerNumber, e.getMessage(), e);
        }
    }

    private String getRoadControllerIp(Device box) {
        DevicesConfig.Device config = box.getConfig();

        DevicesConfig.ExtraConfig extraConfig = config.getExtraConfig();
        // These exceptions abort configurePro and trigger its failure report and retry.
        if (extraConfig == null) {
            throw new DeviceException("Экстра настройки не обнаружены");
        }

        String roadControllerIp = extraConfig.getRoadControllerIp();
        if (roadControllerIp == null) {
            throw new DeviceException("IP адрес не указан");
        }

        return roadControllerIp;
    }

    private void getActualAppliedState() {
        List<Device> actuators = getServicedActuators();

        actuators.forEach(device -> {
            collector.sendActualState(device.getConfig().getDeviceCoreId());
        });
    }

    private List<Device> getServicedDevices() {
        return devices.stream()
                .filter(Device::isServiced)
                .collect(Collectors.toList());
    }

    private List<Device> getServicedActuators() {
        return devices.stream()
                .filter(Device::isServiced)
                .filter(Actuator.class::isInstance)
                .collect(Collectors.toList());
    }

    private List<DevicesConfig.Device> getServicedDevicesConfigs() {
        return devices.stream()
                .filter(Device::isServiced)
                .map(Device::getConfig)
                .collect(Collectors.toList());
    }

    protected Device getBoxDevice() throws DeviceException {
        Optional<Device> box = devices.stream()
                .filter(device -> device instanceof Box || device instanceof BoxEmulator)
                .findFirst();

        return box.orElseThrow(() -> new DeviceException("Настройки для дорожного контроллера " + roadControllerNumber + " не обнаружены"));
    }

    /**
     * Resends each serviced actuator's last command every actualStatePeriod seconds.
     */
    private void repeatCommand() {
        List<Device> servicedActuators = getServicedActuators();

        servicedActuators.forEach(Device::repeatLastCommand);
    }

    private List<Device> getOperationalDevices() {
        return devices.stream()
                .filter(Device::isServiced)
                .filter(device -> "0".equals(device.getConfig().getEmulation()))
                .collect(Collectors.toList());
    }

    public void close() {
        // Stops device polling and closes pro, then cancels the three periodic tasks and a pending
        // retry with interruption.
        devices.forEach(Device::close);
        pro.close();

        if (stateTask != null && !stateTask.isCancelled()) {
            stateTask.cancel(true);
        }

        if (repeatCommandTask != null && !repeatCommandTask.isCancelled()) {
            repeatCommandTask.cancel(true);
        }

        if (heartbeatTask != null && !heartbeatTask.isCancelled()) {
            heartbeatTask.cancel(true);
        }

        if (reconnectTask != null && !reconnectTask.isCancelled()) {
            reconnectTask.cancel(true);
        }
    }

    /**
     * A failed state request marks every serviced device as completely failed.
     */
    protected void requestState() {
        try {
            pro.sendStateRequest();
        } catch (Exception e) {
            log.error("Не удалось отправить запрос состояния: {}", e.getMessage(), e);
            sendCompleteFailureState();
        }
    }

    private void sendCompleteFailureState() {
        List<Device> servicedDevices = getServicedDevices();

        servicedDevices.forEach(device -> {
            // The failure message goes through each device's normal handleMessage path, so it is
            // archived and forwarded only when its details differ from that device's last
            // technical state.
            Message message = Message.getCompleteFailureTechnicalStateInstance(device.getConfig().getDeviceCoreId(), "Недоступен дорожный контроллер");
            device.handleMessage(message);
        });
    }

}

/*
 * Polls a device's readings and relays them to the collector, and sends commands to the device
 * through the Pro service. connect schedules collectReadings once per second; each record is
 * archived, and messages that are still fresh are routed by category to resolveMessageType.
 * resolveMessageType forwards a message only when it differs from the last one cached for that
 * category. Commands pass through the convertCommand hook, are sent on the scheduler and
 * remembered for repeatLastCommand. config, systemSettings and pro are set through setters and
 * must be set first, because almost every method reads config, if only for logging.
 */
package ru.renrafen.proxyboss.device;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.model.MessageCategory;
import ru.renrafen.proxyboss.pro.Pro;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

/**
 * Базовый класс для управления устройством.
 */
public abstract class Device {

    private static final Logger log = LoggerFactory.getLogger(Device.class);

    /**
     * Период опроса контроллера дорожного
     */
    private static final Long POLL_TIME_GET_READINGS = 1L;

    private static final String EMPTY_GUID = "Без команды";

    /**
     * Конфигурация устройства
     */
    protected DevicesConfig.Device config;

    /**
     * Конфигурация настроек системы
     */
    protected DevicesConfig.SystemSettings systemSettings;

    /**
     * Receives every archived record, the changed readings, and the error responses built when a
     * device is out of service.
     */
    protected final Collector collector;

    protected final Scheduler scheduler;

    /**
     * Взаимодейтсвие с контроллером дорожным
     */
    protected Pro pro;

    /**
     * Получить показания контроллера дорожного
     */
    protected ScheduledFuture task;
    /**
     * Сообщение инциденты
     */
    protected Message lastIncidents;

    /**
     * Сообщение показаний индикаторов
     */
    protected Message lastIndicators;

    /**
     * Сообщение технического состояния
     */
    protected Message lastState;

    /**
     * Сообщение локальное управление
     */
    protected Message lastLocalControl;

    /**
     * Последняя отправленная команда
     */
    protected Message lastCommand;

    /**
     * Последний ответ на команду
     */
    protected Message lastCommandResponse;

    /**
     * Only the collaborators are set here, so config and pro stay null until setConfig and setPro
     * are called.
     */
    protected Device(Collector collector, Scheduler scheduler) {
        this.collector = collector;
        this.scheduler = scheduler;
    }

    /**
     * Cancels the polling task with interruption; does nothing if connect never scheduled one.
     */
    public void close() {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    /**
     * Only a serviced device gets a polling task, with a one-second period; each call schedules a
     * new task and keeps the handle of the latest one in task.
     */
    public void connect() {
        if (isServiced()) {
            task = scheduler.addPeriodicTask(this::collectReadings, POLL_TIME_GET_READINGS, TimeUnit.SECONDS);
            log.debug("Type={}, deviceCoreId={}. Добавлено задание получения данных", config.getDeviceType(), config.getDeviceCoreId());
        } else {
            log.warn("Type={}, deviceCoreId={}. Устройство не обслуживается", config.getDeviceType(), config.getDeviceCoreId());
        }
    }

    public void executeCommand(Message message) {
        // An out-of-service device answers at once with an error response carrying the request id,
        // so the caller is not left without a reply.
        if (isOutOfService()) {
            log.debug("Type={}, deviceCoreId={}. Команда не выполнена. Устройство не обслуживается", config.getDeviceType(), config.getDeviceCoreId());
            collector.sendErrorCommandResponse(message.getDeviceCoreId(), message.getRequestId(), "Устройство не обслуживается");
            return;
        }

        Message convertedCommand = convertCommand(message);

        // The send runs asynchronously on the scheduler, so this method returns before the device
        // has received the command.
        scheduler.executeTask(() -> sendCommand(convertedCommand));

        // Stores the converted form, so repeatLastCommand resends exactly what sendCommand sent;
        // it is stored even if the asynchronous send later fails.
        lastCommand = convertedCommand;
        log.debug("Type={}, deviceCoreId={}. Запущено выполнение команды: {}", config.getDeviceType(), config.getDeviceCoreId(), message);
    }

    public void emulate(List<Map<String, Object>> emulationData, Long repeatCount) {
        // The base class ignores emulation data, so a device that supports emulation must override
        // this method.
        log.warn("Type={}, deviceCoreId={}. Режим эмуляции выключен. Данные проигнорированы", config.getDeviceType(), config.getDeviceCoreId());
    }

    protected boolean isEmulated() {
        // Only the exact string "1" counts as emulated; null or any other value means not
        // emulated.
        return "1".equals(config.getEmulation());
    }

    protected boolean isNotEmulated() {
        return !isEmulated();
    }

    protected boolean isServiced() {
        // As with emulation, only "1" means serviced.
        return "1".equals(config.getServiced());
    }

    protected boolean isOutOfService() {
        return !isServiced();
    }

    /**
     * Получить показания от контроллера дорожного
     */
    protected void collectReadings() {
        // Every failure is caught and logged here, so no exception leaves a polling run.
        try {
            // pro is set later through setPro, so polls that run before it is set only log this
            // error.
            if (pro == null) {
                throw new DeviceException("Сервис ПРО не инициализирован");
            }

            List<Object> readings = pro.getReadings(config.getDeviceCoreId());

            readings.forEach(record -> {
                log.debug("Type={}, deviceCoreId={}. Получены данные от ПРО: {}", config.getDeviceType(), config.getDeviceCoreId(), record);
                handleMessage(record);
            });
        } catch (DeviceException e) {
            log.error("Type={}, deviceCoreId={}. Ошибка получения данных: {}", config.getDeviceType(), config.getDeviceCoreId(), e.getMessage(), e);
        } catch (Exception e) {
            log.error("Type={}, deviceCoreId={}. Ошибка получения данных: {}", config.getDeviceType(), config.getDeviceCoreId(), e.getMessage(), e);
        }
    }

    /**
     * Отправить в архив и обработать показания
     *
     * @param record считанные показания
     */
    public void handleMessage(Object record) {
        // Every record is archived first, including plain strings and readings too old to forward.
        collector.sendToArchive(config.getDeviceCoreId(), record);

        // A String record is only archived and is never routed.
        if (record instanceof String) {
            return;
        }

        Message message = (Message) record;

        // Old readings are archived but neither forwarded nor cached, so they cannot replace
        // fresher cached state.
        if (!isExpiredReadings(message.getTimestamp())) {
            try {
                resolveMessageType(message);
            } catch (DeviceException e) {
                log.error("Type={}, deviceCoreId={}. {}", config.getDeviceType(), config.getDeviceCoreId(), e.getMessage(), e);
            }
        }
    }

    private void resolveMessageType(Message message) throws DeviceException {
        String category = message.getCategory();

        // Each category keeps its own last message, and a new one is sent only when its compared
        // content differs; indicators and incidents compare getIndicators, and technical state and
        // local control compare getDetails.
        if (MessageCategory.INDICATORS.getValue().equals(category)) {
            if (lastIndicators == null || !lastIndicators.getIndicators().equals(message.getIndicators())) {
                collector.sendIndicators(message);
                lastIndicators = message;
            }
        } else if (MessageCategory.INCIDENTS.getValue().equals(category)) {
            if (lastIncidents == null || !lastIncidents.getIndicators().equals(message.getIndicators())) {
                // Incidents go out through the same collector call as indicators but are cached
                // separately in lastIncidents.
                collector.sendIndicators(message);
                lastIncidents = message;
            }
        } else if (MessageCategory.COMMAND_RESPONSE.getValue().equals(category)) {
            // The subclass conversion runs before the comparison, so the duplicate check and the
            // sent message both use the converted form.
            Message convertedMessage = convertCommandResponse(message);

            if (lastCommandResponse == null || !lastCommandResponse.equals(convertedMessage)) {
                collector.sendCommandResponse(convertedMessage);
                lastCommandResponse = convertedMessage;
            }
        } else if (MessageCategory.TECHNICAL_STATE.getValue().equals(category)) {
            if (lastState == null || !lastState.getDetails().equals(message.getDetails())) {
                collector.sendTechnicalState(message);
                lastState = message;
            }
        } else if (MessageCategory.LOCAL_CONTROL.getValue().equals(category)) {
            if (lastLocalControl == null || !lastLocalControl.getDetails().equals(message.getDetails())) {
                collector.sendLocalControl(message);
                lastLocalControl = message;
            }
        } else {
            // A message of an unknown category is logged and cached nowhere.
            log.error("Type={}, deviceCoreId={}. Тип показаний не определен: {}, показания={}", config.getDeviceType(), config.getDeviceCoreId(), category, message);
        }
    }

    /**
     * By default the response is returned unchanged; a DeviceException from an override is logged
     * by handleMessage.
     */
    protected Message convertCommandResponse(Message message) throws DeviceException {
        return message;
    }

    protected Message convertCommand(Message message) {
        return message;
    }

    private boolean isExpiredReadings(LocalDateTime dateTime) {
        // Expired once the timestamp plus one poll period is before now, so a reading from
        // 10:00:00 expires after 10:00:01.
        return dateTime.plus(POLL_TIME_GET_READINGS, ChronoUnit.SECONDS).isBefore(LocalDateTime.now());
    }

    private boolean isExpiredReadings(Long timestamp) {
        // Allows two poll periods in milliseconds: with a timestamp of 10000 the reading expires
        // once the clock passes 12000 and is still fresh at exactly 12000.
        return System.currentTimeMillis() > timestamp + 1000L * 2 * POLL_TIME_GET_READINGS;
    }

    /**
     * Отправить команду
     *
     * @param message команда
     */
    protected void sendCommand(Message message) {
        log.debug("Type={}, deviceCoreId={}. Отправка команды в ПРО: {}", config.getDeviceType(),
                config.getDeviceCoreId(), message);

        // Any failure, including pro not yet being set, becomes an error command response fed to
        // resolveMessageType, so it goes through the same routing as responses read from the
        // device.
        try {
            pro.sendCommand(message);
        } catch (Exception e) {
            log.error("Type={}, deviceCoreId={}. Ошибка отправки команды в ПРО: {}",
                    config.getDeviceType(), config.getDeviceCoreId(), e.getMessage(), e);
            Message response = Message.getCommandResponseErrorInstance(message.getDeviceCoreId(),
                    message.getRequestId(), e.getMessage());
            resolveMessageType(response);
        }
    }

    /**
     * Повторно отправить последнюю команду в ПРО
     */
    public void repeatLastCommand() {
        log.debug("Type={}, deviceCoreId={}. Контрольный повтор команды в ПРО: {}", config.getDeviceType(),
                config.getDeviceCoreId(), lastCommand);

        try {
            // Only serviced, non-emulated devices resend; when no command has been sent yet, a
            // fresh command instance for this device id is sent instead.
            if (isServiced() && isNotEmulated()) {
                if (lastCommand == null) {
                    Message emptyCommand = Message.getCommandInstance(config.getDeviceCoreId());
                    pro.sendCommand(emptyCommand);
                } else {
                    pro.sendCommand(lastCommand);
                }
            }
        } catch (Exception e) {
            log.error("Type={}, deviceCoreId={}. Ошибка повторной отправки команды в ПРО: {}",
                    config.getDeviceType(), config.getDeviceCoreId(), e.getMessage(), e);
        }
    }

    public void setConfig(final DevicesConfig.Device config) {
        this.config = config;
    }

    public DevicesConfig.Device getConfig() {
        return config;
    }

    public void setSystemSettings(final DevicesConfig.SystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    public DevicesConfig.SystemSettings getSystemSettings() {
        return systemSettings;
    }

    public void setPro(final Pro pro) {
        this.pro = pro;
    }

}

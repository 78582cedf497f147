/*
 * Base for device emulators: connect and emulate start scheduler tasks that feed the collector
 * instead of talking to hardware. collectReadings is the single place that (re)schedules work.
 * With no queued data it runs the subclass's generateReadings, otherwise it replays queued maps,
 * and in both cases it restarts a separate technical-state task. executeCommand routes commands to
 * the subclass's sendCommand.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

/**
 Класс для реализации логики случайной эмуляции показателей датчика,
 Или для повторения показателей по массиву на ёмулей
 Так же содержит общий для ёмуляторов датчиков метод генерации базовых показателей выдачи ответов на команды
 И принятие команд
 Здесь происходит:
 переоопределение методов (connect, executeCommand),
 чтение переданного массива показателей
 определения повторять показатели бесконечно или очистить эмуляционную коллекцию
 сбор технических показателей, при каждом цикле сбора, проверяется, не стоит ли паузу технчиского состояния
 вызов методов из наследника
 генерация набора случайных значений
 генераци ошибки
 отправка ответов на команды
 */
public abstract class DeviceEmulator extends Device {

    private static final Logger log = LoggerFactory.getLogger(DeviceEmulator.class);


    // Частота генерации пакетов эмулируемых показателей устройства в сек.
    protected static final long EMULATION_PERIOD = 30L;


    /**
     * Replay queue; when it is empty, collectReadings falls back to random generation.
     */
    protected Queue<Map<String, Object>> emulationData = new ConcurrentLinkedQueue<>();
    /**
     * Only ever compared against zero: 0 replays the queue endlessly, and any other value sends
     * each map once.
     */
    protected Long repeatCount;
    /**
     * Kept so that a restart or close can cancel the previous technical-state task.
     */
    protected ScheduledFuture technicalStateEmulationTask;
    protected Message.TechnicalState lastEmulatedTechnicalState;
    protected Object lastEmulatedIndicators;
    protected Object lastEmulatedIncident;
    /**
     * Ticks still to skip before a new technical state is generated; it is set to 5 after a
     * non-normal state.
     */
    protected int technicalStateEmulatorCounter;


    protected DeviceEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    /**
     * Эмулятор, соответствующий типу устройства; конфигурацию устанавливает вызывающий
     */
    public static DeviceEmulator getInstance(DevicesConfig.Device config, Collector collector, Scheduler scheduler) {
        if (config.isADMC()) return new AdmsEmulator(collector, scheduler);
        if (config.isSensorDT() || config.isSensorMk210()) return new DtEmulator(collector, scheduler);
        if (config.isSensorVDT()) return new VdtEmulator(collector, scheduler);
        if (config.isRKVPG()) return new RkvpgEmulator(collector, scheduler);
        if (config.isBox()) return new BoxEmulator(collector, scheduler);
        if (config.isZPI()) return new ZpiEmulator(collector, scheduler);
        if (config.isTPI()) return new TpiEmulator(collector, scheduler);
        if (config.isT4()) return new T4Emulator(collector, scheduler);
        if (config.isComplex()) return new ComplexEmulator(collector, scheduler);
        return new CameraEmulator(collector, scheduler);
    }

    @Override
    public void close() {
        super.close();
        if (technicalStateEmulationTask != null && !technicalStateEmulationTask.isCancelled())
            technicalStateEmulationTask.cancel(true);
    }

    @Override
    public void connect() {
        log.debug("ID={}, type={}. Запущена эмуляция", config.getDeviceCoreId(), config.getDeviceType());
        collectReadings();
    }

    @Override
    public void executeCommand(Message command) {
        log.debug("ID={}, type={}. Эмуляция команды", config.getDeviceCoreId(), config.getDeviceType());
        sendCommand(command);
    }

    /**
     * Принимает коллекцию показателей и помещяет его в контекст.
     * При каждом вызове чистим коллекцию и заполняем заново если список не пуст
     * Если количество повторений нулевое, то повторение будет бесконечно
     * иначе, каждый цикл удаляется первая мапа в коллекции
     */
    @Override
    public void emulate(List<Map<String, Object>> emulationData, Long repeatCount) {
        // Clearing first means a second call replaces the queue instead of appending to it; the
        // maps themselves are not copied.
        this.emulationData.clear();
        this.emulationData.addAll(emulationData);
        this.repeatCount = repeatCount;
        collectReadings();
    }

    @Override
    protected void collectReadings() {
        // cancel(true) may interrupt a run already in progress, so the old readings task is
        // stopped before the new one is scheduled.
        if (task != null && !task.isCancelled()) task.cancel(true);
        if (emulationData == null || emulationData.isEmpty()) {
            task = scheduler.addPeriodicTask(this::generateReadings, EMULATION_PERIOD, TimeUnit.SECONDS);
            log.debug("ID={}, type={}. Генерация показателей с периодичностью {} секунд",
                    config.getDeviceCoreId(), config.getDeviceType(), EMULATION_PERIOD);
        }
        else {
            if (repeatCount == 0)
                task = scheduler.addPeriodicTask(()->repeatEmulationReadings(true), EMULATION_PERIOD, TimeUnit.SECONDS);
            else
                task = scheduler.addPeriodicTask(()->repeatEmulationReadings(false), EMULATION_PERIOD, TimeUnit.SECONDS);
            log.debug("ID={}, type={}. Повторение показателей с периодичностью {} секунд, количество повторений {}",
                    config.getDeviceCoreId(), config.getDeviceType(), EMULATION_PERIOD, repeatCount == 0 ? "бесконечно" : emulationData.size());
        }
        // не допускаем накопления параллельных задач эмуляции технического состояния
        if (technicalStateEmulationTask != null && !technicalStateEmulationTask.isCancelled())
            technicalStateEmulationTask.cancel(false);
        // Runs generateTechnicalState on its own periodic task with arguments of 1 and 60 seconds,
        // independent of the readings period.
        technicalStateEmulationTask = scheduler.addPeriodicTask(this::generateTechnicalState, 1L, 60L, TimeUnit.SECONDS);

    }

    protected void repeatEmulationReadings(boolean infinity) {
        // With a queue of [A, B, C], infinite mode sends the head and moves it to the tail each
        // tick (A, B, C, A...), while finite mode sends A, B and C once and then polls null.
        var data = emulationData.poll();
        if (infinity) emulationData.add(data);
        // A null head means the finite queue has run out; collectReadings then finds it empty and
        // switches to random generation.
        if (data == null) collectReadings();
        else
            collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), data);
    }

    protected void generateTechnicalState() {
        // While the counter is positive, a tick only decrements it, so after a failure five ticks
        // pass before any new state is generated.
        if (technicalStateEmulatorCounter > 0) {
            technicalStateEmulatorCounter--;
            return;
        }
        Message.TechnicalState technicalState = CommonPack.generateTechnicalState();

        // A state equal to the last one sent is skipped, and the counter is left untouched.
        if (technicalState.equals(lastEmulatedTechnicalState)) return;

        lastEmulatedTechnicalState = technicalState;
        // Any state other than normal operation starts the five-tick hold.
        if (!technicalState.getState().equals(Message.TechnicalState.NORMAL_OPERATION))
            technicalStateEmulatorCounter = 5;

        collector.sendTechnicalState(config.getDeviceCoreId(), technicalState);
    }



    /**
     * Метод, генерирующий случайные показатели
     */
    protected abstract void generateReadings();

    /**
     * Метод для реализации ответа на команду
     */
    @Override
    protected abstract void sendCommand(Message command);


}

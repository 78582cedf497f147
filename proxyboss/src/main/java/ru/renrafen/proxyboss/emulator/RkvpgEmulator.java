/*
 * Emulates the height and width exceedance sensor as a two-state incident signal. Each reading,
 * random or replayed from the queued emulation data, goes through collectEmulationIncident, which
 * reports only changes of the combined active flag. Whenever a reading is active, a reset task is
 * scheduled 20 seconds later; it reports an all-zero state and clears the flag. Any earlier
 * pending reset is cancelled first. close also cancels the pending reset.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

/**
 * Эмулятор РКВПГ (превышение высоты и ширины транспортных средств)
 */
public class RkvpgEmulator extends SensorEmulator {

    private static final Logger log = LoggerFactory.getLogger(RkvpgEmulator.class);

    /**
     * Handle of the pending reset task, replaced on every active reading.
     */
    private ScheduledFuture emulationResetTask;
    // Признак наличия инцидента в прошлой эмуляции (true - есть инцидент, false - нет инцидента)
    private boolean emulationLastActiveIncident;

    protected RkvpgEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    public void close() {
        super.close();
        if (emulationResetTask != null && !emulationResetTask.isCancelled()) {
            this.emulationResetTask.cancel(true);
        }
    }

    @Override
    protected void generateReadings() {

        // генерируем инцидент
        Map<String, String> data = RkvpgPack.generateIncident();
        collectEmulationIncident(data);
    }

    @Override
    protected void repeatEmulationReadings(boolean infinity) {
        // Takes the head of the inherited emulation queue. With infinity it is appended back to
        // the tail, so the recorded sequence cycles.
        Map<String, Object> data = emulationData.poll();
        if (infinity) {
            emulationData.add(data);
        }
        // With no queued data, falls back to collectReadings instead of replaying.
        if (data == null) {
            collectReadings();
        } else {
            collectEmulationIncident(data);
        }
    }

    /**
     * Отправка коллектору эмулируемых данных - изменение состояния инцидентов
     */
    private void collectEmulationIncident(Map<String, ?> data) {

        // отправляем коллектору данные, только если признак наличия инцидента
        // (превышена высота или ширина) изменился по сравнению с прошлой эмуляцией
        boolean activeIncident = checkEmulatedActiveIncident(data);
        // The flag starts false, so a first all-zero reading sends nothing and a first active one
        // is sent. For example, {height 1, width 0} followed by {0, 1} is sent only once, because
        // both readings are active.
        if (activeIncident != emulationLastActiveIncident) {
            collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), data);
            this.emulationLastActiveIncident = activeIncident;
        }
        // если сработал любой инцидент - запускаем отложенную задачу сброса инцидента через 20 секунд
        if (activeIncident) {
            // отключаем предыдущую задачу, если она была и еще не отменена
            if (this.emulationResetTask != null && !this.emulationResetTask.isCancelled()) {
                this.emulationResetTask.cancel(true);
            }
            // The reset therefore fires 20 seconds after the last active reading, not the first.
            this.emulationResetTask = scheduler.addDelayedTask(this::emulateResetActiveIncident, 20L, TimeUnit.SECONDS);
        }
    }

    /**
     * Изменение состояния инцидентов, при котором бы не сработал триггер в проверке регистрируемых условий
     */
    private void emulateResetActiveIncident() {
        // отправляем событие, когда все инциденты закрыты:
        // для этого генерируем состояние без инцидентов и устанавливаем общий признак в false, сигнализирующий,
        // что в прошлую эмуляцию не было активных инцидентов
        this.emulationLastActiveIncident = false;
        // The flag is cleared before sending, so the next active reading counts as a change and is
        // reported again.
        collector.sendIndicators(config.getDeviceType(),
                config.getDeviceCoreId(),
                RkvpgPack.generateNonIncident());
    }

    /**
     * Проверка, что в эмуляции присутствует любой инцидент
     *
     * @return true - если есть активный инцидент
     */
    private boolean checkEmulatedActiveIncident(Map<String, ?> data) {
        // Any value equal to "1" marks an incident, e.g. {"0", "1"} gives true; "0" or any other
        // text does not.
        return data.values().stream().anyMatch(value -> "1".equals(value));
    }

}

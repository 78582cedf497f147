/*
 * Base for emulated devices that only produce readings. Any command is answered through the
 * collector with a normal command response carrying a fixed text that says commands are not
 * supported.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

/**
 * Эмулятор датчика показания (не имеющий команды управления)
 */
public abstract class SensorEmulator extends DeviceEmulator {

    protected SensorEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void sendCommand(Message message) {
        collector.sendCommandResponse(config.deviceCoreId, message.getRequestId(), "Устройство не поддерживает выполнение команд");
    }

}

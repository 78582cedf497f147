/*
 * Emulates a complex device whose only active behaviour is answering commands: it echoes the
 * command's deviceStatus detail back to the collector and reports any failure as an error response
 * carrying the exception message.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class ComplexEmulator extends DeviceEmulator {
    private static final Logger log = LoggerFactory.getLogger(ComplexEmulator.class);

    protected ComplexEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
        // TODO Генерация показателей
    }



    @Override
    protected void sendCommand(Message command) {
        try {
            // TODO Генерация ответа на команду
            var details = (HashMap<String, Object>) command.getDetails();
            // With no deviceStatus key, or a null value under it, nothing at all is sent back for
            // the command.
            if (details.get("deviceStatus") != null)
                collector.sendCommandResponse(command.getDeviceCoreId(), command.getRequestId(), Map.of("deviceStatus", details.get("deviceStatus")));
        } catch (Exception e) {
            log.error("ID={}, type={}. Команда не выполнена: {}",
                    config.getDeviceCoreId(), config.getDeviceType(), e.getMessage(), e);
            collector.sendErrorCommandResponse(command.getDeviceCoreId(), command.getRequestId(), "Не удалось сгенерировать ответ на команду: " + e.getMessage());
        }
    }

}

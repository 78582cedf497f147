/*
 * Emulates a device without readings whose commands echo back the image value taken from the
 * command's details. Any exception while reading the details or building the response is logged
 * and turned into an error response for the same request.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class TpiEmulator extends DeviceEmulator {

    private static final Logger log = LoggerFactory.getLogger(TpiEmulator.class);

    protected TpiEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
    }

    @Override
    protected void sendCommand(Message message) {
        try {
            HashMap details = (HashMap) message.getDetails();
            Object image = details.get("image");
            // Map.of rejects null, so a missing image key throws NullPointerException and ends in
            // the error response below.
            collector.sendCommandResponse(message.getDeviceCoreId(),
                    message.getRequestId(),
                    Map.of("image", image));

        } catch (Exception e) {
            log.error("ID={}, type={}. Команда не выполнена: {}", config.getDeviceCoreId(), config.getDeviceType(), e.getMessage(), e);
            collector.sendErrorCommandResponse(message.getDeviceCoreId(),
                    message.getRequestId(),
                    "Не удалось сгенерировать ответ на команду: " + e.getMessage());
        }
    }

}

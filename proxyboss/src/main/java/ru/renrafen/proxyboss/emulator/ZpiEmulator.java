/*
 * Emulates a device with no readings that renders a response image on command. The details'
 * deviceStatus list of one or two numeric strings selects the message through
 * ZpiPack.generateImage, with -1 as the extra id for a single entry. The image is returned under
 * the request id. Every exception, from the cast, the parsing or the image generation, is logged
 * and answered with an error response instead.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class ZpiEmulator extends DeviceEmulator {

    private static final Logger log = LoggerFactory.getLogger(ZpiEmulator.class);

    protected ZpiEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
    }

    @Override
    protected void sendCommand(Message message) {
        try {
            HashMap details = (HashMap) message.getDetails();
            ZpiPack zpiPack = new ZpiPack();
            String image = null;
            // A missing deviceStatus, or a list whose length is not 1 or 2, leaves image null.
            // Map.of rejects that with NullPointerException, so those cases end in the error
            // response.
            if (details.get("deviceStatus") != null) {
                List<String> deviceStatus = (List<String>) details.get("deviceStatus");
                if (deviceStatus.size() == 1) {
                    int messageId = Integer.parseInt(deviceStatus.get(0));
                    image = zpiPack.generateImage(messageId, -1);
                }
                if (deviceStatus.size() == 2) {
                    int messageId = Integer.parseInt(deviceStatus.get(0));
                    int messageExtraId = Integer.parseInt(deviceStatus.get(1));
                    image = zpiPack.generateImage(messageId, messageExtraId);
                }
            }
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

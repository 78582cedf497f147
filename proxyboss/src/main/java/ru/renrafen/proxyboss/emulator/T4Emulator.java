/*
 * Emulates a device that produces no readings and answers commands with an image. The command's
 * details may carry a deviceStatus list of one or two numeric strings, which select what
 * ZpiPack.generateImage renders; -1 is passed as the extra id when only one is given. The rendered
 * image is sent back under the request id. Any exception, from the cast, the parsing or the image
 * generation, is logged and reported as an error response instead.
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

public class T4Emulator extends DeviceEmulator {

    private static final Logger log = LoggerFactory.getLogger(T4Emulator.class);

    protected T4Emulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    /**
     * Empty, so a generation cycle sends nothing for this device.
     */
    @Override
    protected void generateReadings() {
    }

    @Override
    protected void sendCommand(Message message) {
        try {
            HashMap details = (HashMap) message.getDetails();
            ZpiPack zpiPack = new ZpiPack();
            String image = null;
            if (details.get("deviceStatus") != null) {
                List<String> deviceStatus = (List<String>) details.get("deviceStatus");
                // Examples: ["5"] leads to generateImage(5, -1), and ["5", "2"] leads to
                // generateImage(5, 2). Lists of any other length leave image null.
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

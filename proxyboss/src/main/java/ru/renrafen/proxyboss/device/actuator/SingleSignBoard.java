/*
 * Sign boards that show one sign share this response step. convertCommandResponse reads the sign
 * number from the first entry of the "image" list in the response details. It then replaces that
 * list, in place, with whatever the subclass's loadImage returns. Any failure is only logged, and
 * the same response object is always returned.
 */
package ru.renrafen.proxyboss.device.actuator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

/**
 * Линейный ЗПИ
 */
public abstract class SingleSignBoard extends Actuator {

    private static final Logger log = LoggerFactory.getLogger(SingleSignBoard.class);

    protected SingleSignBoard(Collector collector,
                              Scheduler scheduler) {
        super(collector, scheduler);
    }

    /**
     * Subclasses map a sign number to the picture string placed under "image".
     */
    protected abstract String loadImage(int signNum);

    @Override
    @SuppressWarnings("unchecked")
    protected Message convertCommandResponse(Message resp) throws DeviceException {
        try {
            Map<Object, Object> details = (HashMap<Object, Object>) resp.getDetails();
            List<String> im = (List<String>) details.get("image");
            int signNum = Integer.parseInt(im.get(0));
            details.put("image", loadImage(signNum));
        } catch (Exception e) {
            // Reached on a missing "image" key, a non-numeric entry or a throw from loadImage;
            // "image" then keeps its original list.
            log.error("Type={}, deviceCoreId={}. Не удалось подставить пиктограмму в ответ на команду: {}",
                    config.getDeviceType(), config.getDeviceCoreId(),
                    e.getMessage());
        }

        return resp;
    }
}

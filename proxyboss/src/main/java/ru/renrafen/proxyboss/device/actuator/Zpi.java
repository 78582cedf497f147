/*
 * Builds the picture for a table sign board that shows a sign with an optional plate.
 * convertCommandResponse reads one or two numbers from the "image" list in the response details.
 * generateImage checks them and loads the matching PNG from the signs/ classpath folder, and the
 * list is then replaced in place by a base64 data URI. The class extends Device directly, not
 * Actuator, and unlike SingleSignBoard any failure is rethrown as DeviceException.
 */
package ru.renrafen.proxyboss.device.actuator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DMUtils;

/**
 * Табличный ЗПИ
 */
public class Zpi extends Device {

    private static final Logger log = LoggerFactory.getLogger(Zpi.class);

    /**
     * Protected, so instances come from subclasses or code in this package.
     */
    protected Zpi(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Message convertCommandResponse(Message resp) throws DeviceException {
        try {
            Map<Object, Object> details = (HashMap<Object, Object>) resp.getDetails();
            List<String> im = (List<String>) details.get("image");
            // A single number means a sign with no plate, passed on as -1; an empty list matches
            // neither branch and leaves details unchanged.
            if (im.size() == 1) {
                int messageId = Integer.parseInt(im.get(0));
                String image = generateImage(messageId, -1);
                details.put("image", image);
            }
            // With two or more entries only the first two are used, as sign and plate numbers.
            if (im.size() > 1) {
                int messageId = Integer.parseInt(im.get(0));
                int messageExtraId = Integer.parseInt(im.get(1));
                String image = generateImage(messageId, messageExtraId);
                details.put("image", image);
            }
        } catch (Exception e) {
            // A missing "image" key, a non-numeric entry or a generateImage failure all end here,
            // keeping the original exception as the cause.
            throw new DeviceException("Не удалось подставить изображение: " + e.getMessage(), e);
        }

        return resp;
    }

    private String generateImage(int messageId, int messageExtraId) throws IOException, DeviceException {
        // Since && binds tighter than ||, this accepts signs 1..11 and 17..19; for example 12 is
        // rejected. Plates must be -1 or 12..484.
        if (messageId <= 0 || messageId > 11 && (messageId < 17 || messageId > 19))
            throw new DeviceException("Неверный идентификатор знака: " + messageId);

        // -1 means the sign has no extra plate
        if (messageExtraId != -1 && (messageExtraId <= 11 || messageExtraId > 484))
            throw new DeviceException("Неверный идентификатор таблички: " + messageExtraId);

        // Example: sign 18 with plate 200 gives sign18_200.png, while sign 3 alone gives
        // sign3.png.
        String resourceName = messageExtraId == -1 ?
                "sign" + messageId + ".png" :
                "sign" + messageId + "_" + messageExtraId + ".png";

        InputStream is = getClass().getClassLoader().getResourceAsStream("signs/" + resourceName);

        if (is == null)
            throw new DeviceException("Изображение не найдено");

        String img = "data:image/png;base64," + DMUtils.toBase64(is.readAllBytes());
        is.close();

        return img;
    }
}

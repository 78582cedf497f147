/*
 * Picture lookup for a single-sign board covering signs 1 to 19. loadImage reads signs/signN.png
 * from the classpath, the same plate-free files Zpi uses, and returns it as a base64 PNG data URI.
 * SingleSignBoard then puts that string into command responses.
 */
package ru.renrafen.proxyboss.device.actuator;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DMUtils;

public class ZpiA extends SingleSignBoard {

    private static final Logger log = LoggerFactory.getLogger(ZpiA.class);

    public ZpiA(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected String loadImage(int signNum) {
        // Unlike Zpi, numbers 12..16 pass this check, so they succeed only if such a file exists.
        if (signNum < 1 || signNum > 19)
            throw new DeviceException("Неверный идентификатор знака: " + signNum);

        String resourceName = "sign" + signNum + ".png";
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream("signs/" + resourceName);

            if (is == null)
                throw new DeviceException("Изображение не найдено: " + resourceName);

            String img = "data:image/png;base64," + DMUtils.toBase64(is.readAllBytes());

            is.close();

            return img;
        } catch (IOException e) {
            // Read errors end as DeviceException, which SingleSignBoard logs.
            throw new DeviceException("Изображение не загружено " + resourceName + ": " + e.getMessage());
        }
    }
}

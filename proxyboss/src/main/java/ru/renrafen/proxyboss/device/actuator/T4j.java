/*
 * Picture lookup for a single-sign board that, unlike T4, gives each of signs 1 to 5 its own file
 * t4_N.png. The picture is returned as a base64 PNG data URI for SingleSignBoard to place in
 * command responses.
 */
package ru.renrafen.proxyboss.device.actuator;

import java.io.IOException;
import java.io.InputStream;

import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DMUtils;

public class T4j extends SingleSignBoard {

    public T4j(Collector collector,
               Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected String loadImage(int signNum) {
        // Numbers outside 1..5 throw; SingleSignBoard logs this and leaves the response's sign
        // number in place.
        if (signNum < 1 || signNum > 5)
            throw new DeviceException("Неверный идентификатор знака: " + signNum);

        String resourceName = "t4_" + signNum + ".png";
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream(resourceName);

            if (is == null)
                throw new DeviceException("Изображение не найдено: " + resourceName);

            String img = "data:image/png;base64," + DMUtils.toBase64(is.readAllBytes());
            is.close();

            return img;
        } catch (IOException e) {
            // I/O failures while reading also become DeviceException.
            throw new DeviceException("Изображение не загружено " + resourceName + ": " + e.getMessage());
        }
    }
}

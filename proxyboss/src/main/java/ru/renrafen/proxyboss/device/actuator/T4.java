/*
 * Supplies sign pictures for a single-sign board. loadImage checks the sign number, folds it onto
 * a resource file name and returns that classpath PNG as a base64 data URI. SingleSignBoard then
 * puts that string into command responses.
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

public class T4 extends SingleSignBoard {

    private static final Logger log = LoggerFactory.getLogger(T4.class);

    public T4(Collector collector,
              Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected String loadImage(int signNum) {
        // Only signs 1 to 5 are accepted; anything else throws before any file is touched.
        if (signNum < 1 || signNum > 5)
            throw new DeviceException("Неверный идентификатор знака: " + signNum);

        // Signs 3..5 share the same picture
        if (signNum > 2)
            signNum = 5;

        // Example: sign 4 becomes 5 above, so the file read is t4_5.png.
        String resourceName = "t4_" + signNum + ".png";
        try {
            // The name has no folder prefix, so it is looked up from the classpath root.
            InputStream is = getClass().getClassLoader().getResourceAsStream(resourceName);

            if (is == null)
                throw new DeviceException("Изображение не найдено: " + resourceName);

            String img = "data:image/png;base64," + DMUtils.toBase64(is.readAllBytes());

            is.close();

            return img;
        } catch (IOException e) {
            // Read errors are rethrown as DeviceException, which SingleSignBoard catches and logs.
            throw new DeviceException("Изображение не загружено " + resourceName + ": " + e.getMessage());
        }
    }
}

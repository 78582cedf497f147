/*
 * Emulates one device by building a random AdmsIndicators pack on each scheduled tick and sending
 * it to the collector under the configured device type and core id.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.AdmsIndicators;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class AdmsEmulator extends SensorEmulator {

    protected AdmsEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }


    @Override
    protected void generateReadings() {
        // генерируем и проверяем новый пакет показаний
        AdmsIndicators indicators = AdmsPack.generateIndicators();
        // A pack equal to lastEmulatedIndicators is dropped instead of being sent.
        if (indicators.equals(lastEmulatedIndicators)) return;

        // отправляем в коллектор пакет показаний
        collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), indicators);
        lastEmulatedIndicators = indicators;
    }
}

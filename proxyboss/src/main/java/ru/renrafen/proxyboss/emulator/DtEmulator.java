/*
 * Emulates a traffic detector sensor. Each generation cycle builds random indicators for four
 * lanes and passes them to the collector under the configured device type and core id.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.DtIndicators;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class DtEmulator extends SensorEmulator {

    protected DtEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
        // генерируем показатели ДТ для 4 полос
        DtIndicators dtIndicators = DtPack.generateIndicators(4);
        // Sends only when the new indicators differ from the inherited lastEmulatedIndicators, so
        // an equal reading produces no message.
        if (!dtIndicators.equals(lastEmulatedIndicators)) {
            collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), dtIndicators);
            lastEmulatedIndicators = dtIndicators;
        }
    }

}

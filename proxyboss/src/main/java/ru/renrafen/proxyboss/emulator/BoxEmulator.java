/*
 * Emulates a box sensor: each scheduled tick builds a random BoxIndicators pack and sends it to
 * the collector, skipping any pack equal to lastEmulatedIndicators.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.BoxIndicators;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class BoxEmulator extends SensorEmulator {

    protected BoxEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
        BoxIndicators indicators = BoxPack.generateIndicators();
        if (indicators.equals(lastEmulatedIndicators)) return;

        collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), indicators);
        lastEmulatedIndicators = indicators;
    }
}

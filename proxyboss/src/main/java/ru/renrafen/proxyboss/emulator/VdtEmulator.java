/*
 * Emulates a video traffic detector. Each cycle produces random indicators for two lanes and a
 * random incident set, and sends each one to the collector separately.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.DtIncidents;
import ru.renrafen.proxyboss.model.DtIndicators;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class VdtEmulator extends SensorEmulator {

    protected VdtEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
        // генерируем показатели Видео-детектора трафика для 2 полос
        DtIndicators dtIndicators = VdtPack.generateIndicators(2);
        // Each part is compared with its own inherited last value, so indicators and incidents are
        // sent independently of each other.
        if (!dtIndicators.equals(lastEmulatedIndicators)) {
            collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), dtIndicators);
            lastEmulatedIndicators = dtIndicators;
        }
        // генерируем инциденты Видео-детектора трафика
        DtIncidents dtIncidents = VdtPack.generateIncidents();
        if (!dtIncidents.equals(lastEmulatedIncident)) {
            collector.sendIndicators(config.getDeviceType(), config.getDeviceCoreId(), dtIncidents);
            lastEmulatedIncident = dtIncidents;
        }
    }

}

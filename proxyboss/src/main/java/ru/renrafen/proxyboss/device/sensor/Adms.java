/*
 * Sensor subclass whose constructor only forwards the collector and scheduler to Sensor and adds
 * no behaviour.
 */
package ru.renrafen.proxyboss.device.sensor;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Adms extends Sensor {
    public Adms(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }
    // TODO Реализация
}

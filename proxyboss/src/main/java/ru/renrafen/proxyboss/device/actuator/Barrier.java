/*
 * Barrier actuator with no behaviour of its own; everything comes from Actuator and Device.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Barrier extends Actuator {

    public Barrier(Collector collector,
                   Scheduler scheduler) {
        super(collector, scheduler);
    }
}

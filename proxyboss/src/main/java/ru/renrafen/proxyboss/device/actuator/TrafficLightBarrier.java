/*
 * Traffic-light barrier actuator with no overrides, taking all command and response handling from
 * Actuator and Device.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class TrafficLightBarrier extends Actuator {

    public TrafficLightBarrier(Collector collector,
                               Scheduler scheduler) {
        super(collector, scheduler);
    }
}

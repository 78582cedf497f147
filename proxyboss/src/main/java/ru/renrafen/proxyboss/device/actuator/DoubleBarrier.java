/*
 * Double barrier actuator that overrides nothing, so all command handling is inherited from
 * Actuator and Device.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class DoubleBarrier extends Actuator {

    public DoubleBarrier(Collector collector,
                         Scheduler scheduler) {
        super(collector, scheduler);
    }
}

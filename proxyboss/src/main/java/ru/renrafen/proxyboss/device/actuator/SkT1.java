/*
 * Actuator with no overrides; it relies entirely on the command handling inherited from Device.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class SkT1 extends Actuator {

    public SkT1(Collector collector,
                Scheduler scheduler) {
        super(collector, scheduler);
    }
}

/*
 * Another actuator with no overrides, so every behaviour comes unchanged from Actuator and Device.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class SkT8 extends Actuator {

    public SkT8(Collector collector,
                Scheduler scheduler) {
        super(collector, scheduler);
    }
}

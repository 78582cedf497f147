/*
 * Actuator without overrides, relying wholly on the behaviour inherited through Actuator from
 * Device.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class T8 extends Actuator {

    public T8(Collector collector,
              Scheduler scheduler) {
        super(collector, scheduler);
    }
}

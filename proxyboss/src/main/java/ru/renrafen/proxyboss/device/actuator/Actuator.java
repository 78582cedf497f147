/*
 * Abstract actuator base that adds no behaviour to Device and hands the collector and scheduler to
 * its constructor.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public abstract class Actuator extends Device {

    protected Actuator(Collector collector,
                       Scheduler scheduler) {
        super(collector, scheduler);
    }
}

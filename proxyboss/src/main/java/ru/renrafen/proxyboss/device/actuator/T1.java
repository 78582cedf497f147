/*
 * Plain actuator that only forwards its collector and scheduler to the Actuator constructor.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class T1 extends Actuator {

    public T1(Collector collector,
              Scheduler scheduler) {
        super(collector, scheduler);
    }
}

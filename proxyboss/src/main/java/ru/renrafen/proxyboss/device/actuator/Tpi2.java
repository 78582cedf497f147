/*
 * Second Tpi variant, also public and override-free, so it behaves exactly like Tpi.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Tpi2 extends Tpi {

    public Tpi2(Collector collector,
                Scheduler scheduler) {
        super(collector, scheduler);
    }
}

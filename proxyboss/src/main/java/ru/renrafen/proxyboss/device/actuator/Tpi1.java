/*
 * Tpi variant with no overrides; it is a public, constructible subclass of Tpi.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Tpi1 extends Tpi {

    public Tpi1(Collector collector,
                Scheduler scheduler) {
        super(collector, scheduler);
    }

}

/*
 * Sensor subclass holding its own SLF4J logger; the constructor forwards the collector and
 * scheduler to Sensor, and nothing else is defined.
 */
package ru.renrafen.proxyboss.device.sensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Rkvpg extends Sensor {
    private static final Logger log = LoggerFactory.getLogger(Rkvpg.class);

    public Rkvpg(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

}

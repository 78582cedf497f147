/*
 * Abstract base for sensor devices, placed between Device and the concrete sensors; it keeps an
 * SLF4J logger and forwards the collector and scheduler to Device.
 */
package ru.renrafen.proxyboss.device.sensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public abstract class Sensor extends Device {
    private static final Logger log = LoggerFactory.getLogger(Sensor.class);
    public Sensor(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

}

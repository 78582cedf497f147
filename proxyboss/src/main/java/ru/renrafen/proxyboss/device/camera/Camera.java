/*
 * Abstract base for camera devices; its constructor only hands the collector and scheduler to
 * Device.
 */
package ru.renrafen.proxyboss.device.camera;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public abstract class Camera extends Device {
    protected Camera(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

}

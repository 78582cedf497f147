/*
 * Camera subclass whose constructor passes the collector and scheduler straight to Camera and adds
 * nothing else.
 */
package ru.renrafen.proxyboss.device.camera;

import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Vksr extends Camera {
    public Vksr(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }
    // TODO Реализация
}

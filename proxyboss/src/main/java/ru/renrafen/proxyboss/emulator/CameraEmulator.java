/*
 * Camera emulator whose readings tick and command handler have empty bodies, so its scheduled runs
 * send nothing and commands get no response from the collector.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class CameraEmulator extends DeviceEmulator {

    protected CameraEmulator(Collector collector, Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected void generateReadings() {
    }

    @Override
    protected void sendCommand(Message command) {

    }

}

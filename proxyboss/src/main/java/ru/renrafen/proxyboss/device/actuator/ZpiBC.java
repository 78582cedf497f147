/*
 * Actuator whose two overrides only call the superclass, so command and response conversion is
 * whatever Device provides.
 */
package ru.renrafen.proxyboss.device.actuator;

import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class ZpiBC extends Actuator {

    public ZpiBC(Collector collector,
                 Scheduler scheduler) {
        super(collector, scheduler);
    }

    /**
     * Unlike SingleSignBoard, no picture is inserted into the response details here.
     */
    @Override
    protected Message convertCommandResponse(Message resp) throws DeviceException {
        return super.convertCommandResponse(resp);
    }

    @Override
    protected Message convertCommand(Message req) {
        return super.convertCommand(req);
    }
}

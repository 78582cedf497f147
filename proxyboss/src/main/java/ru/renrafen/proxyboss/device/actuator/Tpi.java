/*
 * Base for the Tpi1 and Tpi2 actuators. Its two overrides only delegate to the superclass, so this
 * class adds nothing to the inherited command and response conversion.
 */
package ru.renrafen.proxyboss.device.actuator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;

public class Tpi extends Actuator {

    private static final Logger log = LoggerFactory.getLogger(Tpi.class);

    /**
     * Protected, so instances come from subclasses or code in this package.
     */
    protected Tpi(Collector collector,
                  Scheduler scheduler) {
        super(collector, scheduler);
    }

    @Override
    protected Message convertCommandResponse(Message resp) throws DeviceException {
        return super.convertCommandResponse(resp);
    }

    @Override
    protected Message convertCommand(Message req) {
        return super.convertCommand(req);
    }
}

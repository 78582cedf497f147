/*
 * Contract for getting a configured Device from its config entry and the shared system settings,
 * and for getting the RoadController.
 */
package ru.renrafen.proxyboss.utils;

import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.device.RoadController;
import ru.renrafen.utils.DevicesConfig;

public interface DeviceFactory {

    Device getDevice(DevicesConfig.Device deviceConfig, DevicesConfig.SystemSettings systemSettings);

    RoadController getRoadController();

}

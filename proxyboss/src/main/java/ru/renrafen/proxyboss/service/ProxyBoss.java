/*
 * Entry points for reconfiguring the managed devices, feeding them emulated readings and running a
 * command on one device.
 */
package ru.renrafen.proxyboss.service;

import java.util.List;
import java.util.Map;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.utils.DevicesConfig;

public interface ProxyBoss {

    void applyConfig(DevicesConfig config);

    void emulateReadings(Map<Long, List<Map<String, Object>>> emulationData, Long repeatCount);

    void executeCommand(Message message);
}

/*
 * Stub HTTP endpoints that stand in for the PRO and core services during emulation: GET handlers
 * return fixed answers and POST handlers only log the body they receive. The /api/v1/config path
 * matches the one ProService uses and logs as PRO traffic, while the /v1 paths log as core
 * traffic. Nothing is stored between requests, so a posted config never changes what the GET
 * returns.
 */
package ru.renrafen.proxyboss.pro;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.renrafen.utils.DevicesConfig;

@RestController
@RequestMapping
public class ProEmulationController {

    private static final Logger log = LoggerFactory.getLogger(ProEmulationController.class);

    @GetMapping("/v1/proxyboss/devicelist")
    public ResponseEntity<String> getDeviceList() {
        log.debug("CORE: deviceList request");
        // Always answers 404 with an empty body, so a caller always sees the device list as
        // absent.
        return ResponseEntity.notFound().build();
    }

    @GetMapping("/api/v1/config")
    public String getConfig() {
        log.debug("PRO: getConfig request");
        // Returns the same hand-written JSON text for a single device on every call, whatever was
        // posted to this path before.
        return "{\n" +
                "    \"deviceName\": \"АДМС-019.01\",\n" +
                "    \"deviceType\": \"АДМС\",\n" +
                "    \"ip\": \"10.20.12.211\",\n" +
                "    \"port\": 80,\n" +
                "    \"deviceCoreId\": 442621,\n" +
                "    \"boxNumber\": \"19\",\n" +
                "    \"emulation\": \"0\",\n" +
                "    \"extraConfig\": {\n" +
                "        \"login\": \"Admin\",\n" +
                "        \"password\": \"<password>\",\n" +
                "        \"logLevel\": null,\n" +
                "        \"period\": 0,\n" +
                "        \"queueLimit\": 0,\n" +
                "        \"admsPeriod\": null,\n" +
                "        \"vdtPeriod\": null\n" +
                "    }\n" +
                "}";
    }

    @PostMapping("/api/v1/config")
    public void postConfig(@RequestBody DevicesConfig.Device device) {
        log.debug("PRO: postConfig request, {}", device);
    }

    @PostMapping("/v1/commands/response")
    public void postResponse(@RequestBody String message) {
        log.debug("CORE: commandResponse, {}", message);
    }

    @PostMapping("/v1/equipment/indicators")
    public void postIndicators(@RequestBody String message) {
        log.debug("CORE: indicators, {}", message);
    }

    @PostMapping("/v1/equipment/monitoring")
    public void postMonitoring(@RequestBody String message) {
        log.debug("CORE: monitoring, {}", message);
    }
}

/*
 * Exposes an HTTP endpoint that turns a JSON payload of emulated readings into a map from device
 * id to rows, then hands it to ProxyBoss with a repeat count. Rows come from the sheets under
 * indicators; the repeat value both multiplies the rows and is passed on separately.
 */
package ru.renrafen.proxyboss.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import ru.renrafen.proxyboss.service.ProxyBoss;
import ru.renrafen.utils.DMUtils;

@RestController
@RequestMapping("/")
public class EmulatorController {
    private final ProxyBoss proxyBoss;

    public EmulatorController (ProxyBoss proxyBoss) {
        this.proxyBoss = proxyBoss;
    }

    /**
     * Перенаправить эмулятору
     * @param data - показатели
     */
    @PostMapping("/api/emulator/indicators")
    @ResponseStatus(HttpStatus.OK)
    void emulateData(@RequestBody String data) {
        Map<Long, List<Map<String, Object>>> emulationData = convert(data);
        Long repeatCount = getRepeatCount(data);
        proxyBoss.emulateReadings(emulationData, repeatCount);
    }

    private Long getRepeatCount(String json) {
        JSONObject obj = new JSONObject(json);
        // optLong returns 0 when repeat is absent or not numeric.
        return obj.optLong("repeat", 0L);
    }

    private Map<Long, List<Map<String, Object>>> convert(String json) {
        Map<Long, List<Map<String, Object>>> map = new HashMap<>();
        JSONObject obj = new JSONObject(json);
        long repeat = obj.optLong("repeat", 0);
        // getJSONArray and getJSONObject throw JSONException when the key is missing, so the
        // request fails before any emulation starts.
        JSONArray ids = obj.getJSONArray("deviceCoreId");
        JSONObject indS = obj.getJSONObject("indicators");

        List<JSONArray> dataArray = new ArrayList<>();
        // Checks only sheets Лист1 through Лист9, in ascending order, and skips missing ones.
        for (int i = 1; i < 10; i++) {
            if (indS.has("Лист" + i)) {
                dataArray.add(indS.getJSONArray("Лист" + i));
            }
        }

        List<Map<String, Object>> data = new ArrayList<>();

        for (int i = 0; i < dataArray.size(); i++) {
            JSONArray objects = dataArray.get(i);
            for (int j = 0; j < objects.length(); j++) {
                data.add(objects.getJSONObject(j).toMap());
            }
        }

        List<Map<String, Object>> repeatedData = new ArrayList<>();
        // Example: sheets with 3 and 2 rows and repeat 3 give 15 rows. A negative repeat leaves
        // the list empty.
        if (repeat == 0) {
            repeatedData.addAll(data);
        } else {
            for (int i = 0; i < repeat; i++) {
                repeatedData.addAll(data);
            }
        }


        for (int i = 0; i < ids.length(); i++) {
            long id = DMUtils.parseLong(ids.getString(i));
            // Every id maps to the same list object, and a duplicate id just overwrites its entry.
            map.put(id, repeatedData);
        }
        return map;
    }


}

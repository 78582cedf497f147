/*
 * Holds enclosure status flags and climate readings mapped from JSON.
 */
package ru.renrafen.proxyboss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BoxIndicators {
    /**
     * Object type keeps whatever JSON value arrives, whether boolean, number or string.
     */
    private Object boxBatteryOperation;
    private Object boxOpen;
    private Object boxHit;
    private Object boxSmoke;
    private String boxTemperature;
    private String boxHumidity;
}

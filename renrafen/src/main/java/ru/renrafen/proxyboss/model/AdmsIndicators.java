/*
 * Holds weather and road-surface readings as a Jackson-mapped bean whose accessors, equals,
 * hashCode and toString come from Lombok.
 */
package ru.renrafen.proxyboss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Properties absent from this class are dropped on deserialization instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class AdmsIndicators {
    /**
     * Every reading is kept as text, so no numeric parsing or range check happens here. The JSON
     * name of wMO is given, because the accessors Lombok generates for it would map to "wmo".
     */
    @JsonProperty("wMO")
    private String wMO;
    private String weatherType;
    private String weatherTypeExtended;
    private String precipitationType;
    private String precipitationIntensity;
    private String windDirection;
    private String windDirectionRumb;
    private String windSpeedAvg;
    private String windSpeedMax;
    private String visibility;
    private String airTemperature;
    private String relativeHumidity;
    private String absolutAirPressure;
    private String dewPoint;
    private String roadAdhesionCoeficient;
    private String roadSurfaceCondition;
    private String roadPrecipitationWater;
    private String roadPrecipitationIce;
    private String roadPrecipitationSnow;
    private String roadTemperature;
    private String groundTemperature;
}

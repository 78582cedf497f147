/*
 * Traffic detector readings: one entry per lane and a summary over all lanes, with the fields
 * DtPack fills. Counts and speeds per vehicle class K are lists, the other values text.
 */
package ru.renrafen.proxyboss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class DtIndicators {
    private List<Lane> lanes;
    private Summary summary;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Lane {
        private List<Long> numberOfVehiclesClassK;
        private String numberOfVehiclesIn5minutes;
        private String hourlyTrafficAvg;
        private List<Long> hourlyTrafficClassKAvg;
        private List<Long> speedOfVehiclesClassKAvg;
        private String speedOfVehiclesAvg;
        private String trafficDensityAvg;
        private String timeBetweenVehiclesAvg;
        private String occupancyTotal;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Summary {
        private String numberOfVehiclesIn5minutes;
        private List<Long> numberOfVehiclesClassK;
        private String hourlyTrafficAvg;
        private List<Long> hourlyTrafficClassKAvg;
        private String speedOfVehiclesAvg;
        private List<Long> speedOfVehiclesClassKAvg;
        private String trafficDensityAvg;
        private String timeBetweenVehiclesAvg;
        private String occupancyTotal;
    }
}

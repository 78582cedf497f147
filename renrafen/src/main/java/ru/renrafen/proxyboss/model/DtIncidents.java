/*
 * Holds a JSON-bound list of incident entries, where each nested class pairs an incident value
 * with its affected lanes as strings.
 */
package ru.renrafen.proxyboss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class DtIncidents {
    /**
     * Typed as Object so different nested incident types share one list; starts empty.
     */
    private List<Object> indicators = new ArrayList<> ();

    /**
     * Appends as given, with no null or duplicate check.
     */
    public void addIncident(Object incident){
        indicators.add (incident);
    }

    /**
     * Nested classes ignore unknown JSON keys, so extra fields do not fail reading.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TrafficAccidents {
        private String trafficAccident;
        private String trafficAccidentLanes;
    }
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Congestion {
        private String congestion;
        private String congestionLanes;
    }
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VehicleStop {
        private String vehicleStop;
        private String vehicleStopLanes;
    }
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WrongDirection {
        private String wrongDirection;
        private String wrongDirectionLanes;
    }
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OtherIncident {
        private String otherIncident;
        private String otherIncidentLanes;
    }
}

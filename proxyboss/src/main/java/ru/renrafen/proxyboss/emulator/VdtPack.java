/*
 * Generates random incident data for the video traffic detector and extends DtPack, so the lane
 * indicator generator is inherited. generateIncidents builds five incident kinds in a fixed order,
 * each with a 0/1 flag and a lane description from generateIncidentLanes. The lane description is
 * ALL whenever the flag is 0 or no lanes are drawn. Otherwise it is a comma-separated list of
 * distinct lane names.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.renrafen.proxyboss.model.DtIncidents;

/**
 * Генератор показаний видео-детектора трафика (ВДТ)
 */
public class VdtPack extends DtPack {

    /**
     * Names a reported lane can take. Picks index into this list, so adding names widens the
     * choice.
     */
    private static final List<String> laneNames = Arrays.asList("левая", "правая", "обочина");
    private static final String ALL = "все/неизвестно";

    /**
     * Генерация данных инцидентов ВДТ
     */
    public static DtIncidents generateIncidents() {
        DtIncidents dtIncidents = new DtIncidents();
        List<Object> incidents = new ArrayList<>();

        // генерируем инцидент дорожно-транспортного происшествия
        DtIncidents.TrafficAccidents trafficAccidents = new DtIncidents.TrafficAccidents();
        // Each flag is 0 or 1 with equal chance, and its value also decides whether lanes are
        // listed.
        int taIncident = random.nextInt(2);
        trafficAccidents.setTrafficAccident(String.valueOf(taIncident));
        trafficAccidents.setTrafficAccidentLanes(generateIncidentLanes(taIncident));
        incidents.add(trafficAccidents);

        // генерируем инцидент загруженности
        DtIncidents.Congestion congestion = new DtIncidents.Congestion();
        int cIncident = random.nextInt(2);
        congestion.setCongestion(String.valueOf(cIncident));
        congestion.setCongestionLanes(generateIncidentLanes(cIncident));
        incidents.add(congestion);

        // генерируем инцидент остановки транспорта
        DtIncidents.VehicleStop vehicleStop = new DtIncidents.VehicleStop();
        int vIncident = random.nextInt(2);
        vehicleStop.setVehicleStop(String.valueOf(vIncident));
        vehicleStop.setVehicleStopLanes(generateIncidentLanes(vIncident));
        incidents.add(vehicleStop);

        // генерируем инцидент неправильного направления движения
        DtIncidents.WrongDirection wrongDirection = new DtIncidents.WrongDirection();
        int wIncident = random.nextInt(2);
        wrongDirection.setWrongDirection(String.valueOf(wIncident));
        wrongDirection.setWrongDirectionLanes(generateIncidentLanes(wIncident));
        incidents.add(wrongDirection);

        // генерируем инцидент другого происшествия
        DtIncidents.OtherIncident otherIncident = new DtIncidents.OtherIncident();
        int oIncident = random.nextInt(2);
        otherIncident.setOtherIncident(String.valueOf(oIncident));
        otherIncident.setOtherIncidentLanes(generateIncidentLanes(oIncident));
        incidents.add(otherIncident);

        // The list holds the five incident objects in the order they were added.
        dtIncidents.setIndicators(incidents);
        return dtIncidents;
    }

    /**
     * Генерация строки с перечислением по запятой имен занятых полос или ALL, если происшествие общее.
     */
    private static String generateIncidentLanes(int incident) {
        if (incident == 0) return ALL;
        // count is 0 to 3, and zero falls back to ALL even for an active incident, so about one
        // active incident in four names no lanes.
        int count = random.nextInt(4);
        if (count == 0) return ALL;
        // генерируем имена полос (может повторяться) и набиваем их в сет, чтобы убрать повторы
        Set<String> lanes = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String name = laneNames.get(random.nextInt(laneNames.size()));
            lanes.add(name);
        }
        // превращаем сет в строку имен занятых полос через запятую
        StringBuilder incidentLanesBuilder = new StringBuilder();
        // HashSet iteration order is not draw order, so the same names may be joined in either
        // order.
        lanes.forEach(lane -> incidentLanesBuilder.append(lane).append(","));
        String incidentLanes = incidentLanesBuilder.toString();
        // Drops the trailing comma, e.g. "левая,обочина," becomes "левая,обочина".
        return incidentLanes.isBlank() ? incidentLanes : incidentLanes.substring(0, incidentLanes.length() - 1);
    }

}

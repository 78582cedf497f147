/*
 * Builds random traffic-detector indicators. generateIndicators creates the requested number of
 * lanes through generateLane and then derives a summary from the finished lanes with
 * generateSummary. Each lane holds 16 per-class counts and speeds plus values computed from them,
 * mostly stored as decimal strings. The summary parses those strings back into numbers, so the
 * lane setters and the summary's parsing must keep the same numeric format. The random source is
 * inherited from CommonPack.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.renrafen.proxyboss.model.DtIndicators;

public class DtPack extends CommonPack {

    /**
     * Генерация случайных показателей детектора трафика
     */
    public static DtIndicators generateIndicators(int numberOfLanes) {
        // Lanes are built before the summary, which reads their stored values rather than drawing
        // its own.
        DtIndicators dtIndicators = new DtIndicators();
        List<DtIndicators.Lane> lanes = new ArrayList<>();
        for (int i = 0; i < numberOfLanes; i++) {
            DtIndicators.Lane lane = generateLane();
            lanes.add(lane);
        }
        dtIndicators.setLanes(lanes);
        DtIndicators.Summary summary = generateSummary(lanes);
        dtIndicators.setSummary(summary);
        return dtIndicators;
    }

    private static DtIndicators.Lane generateLane() {
        DtIndicators.Lane lane = new DtIndicators.Lane();
        // генерируем количество транспорта разных классов К
        List<Long> numberOfVehiclesOfClassK = new ArrayList<>();
        // There are sixteen classes, each count drawn from 0 to 9, so a lane's five-minute total
        // lies between 0 and 144. generateSummary relies on exactly these 16 entries per lane.
        for (int i = 0; i < 16; i++) {
            numberOfVehiclesOfClassK.add((long) random.nextInt(10));
        }
        lane.setNumberOfVehiclesClassK(numberOfVehiclesOfClassK);
        // считаем общее количество транспорта за 5 минут
        long numberOfVehiclesIn5minutes = numberOfVehiclesOfClassK.stream().mapToLong(Long::longValue).sum();
        lane.setNumberOfVehiclesIn5minutes(String.valueOf(numberOfVehiclesIn5minutes));
        // The hourly rate is the five-minute total times 12 five-minute periods per hour, e.g. 40
        // vehicles give 480.
        lane.setHourlyTrafficAvg(String.valueOf(numberOfVehiclesIn5minutes * 12));
        // рассчет среднечасовой интенсивности транспорта по классам К
        List<Long> hourlyTrafficClassKAvg = numberOfVehiclesOfClassK.stream()
                .map(number -> number * 12)
                .collect(Collectors.toList());
        lane.setHourlyTrafficClassKAvg(hourlyTrafficClassKAvg);
        // генерируем скорость транспорта разных классов К
        List<Long> speedOfVehiclesClassKAvg = new ArrayList<>();
        // Per-class speeds are drawn from 0 to 99.
        for (int i = 0; i < 16; i++) {
            speedOfVehiclesClassKAvg.add((long) random.nextInt(100));
        }
        lane.setSpeedOfVehiclesClassKAvg(speedOfVehiclesClassKAvg);
        // рассчитываем среднюю скорость транспорта
        long speedOfVehiclesAvg = speedOfVehiclesClassKAvg.stream()
                .mapToLong(Long::longValue)
                .sum() / speedOfVehiclesClassKAvg.size();
        // The mean uses long integer division and truncates, e.g. speeds summing to 810 give 810 /
        // 16 = 50.
        lane.setSpeedOfVehiclesAvg(String.valueOf(speedOfVehiclesAvg));
        // рассчитываем среднюю плотность транспорта
        long trafficDensityAvg = (numberOfVehiclesIn5minutes * 12) / speedOfVehiclesAvg;
        // Density is the hourly flow divided by the average speed, again truncated, e.g. 480 / 50
        // gives 9.
        lane.setTrafficDensityAvg(String.valueOf(trafficDensityAvg));
        // генерируем время между автомобилями
        int timeBetweenVehiclesAvg = random.nextInt(100);
        lane.setTimeBetweenVehiclesAvg(String.valueOf(timeBetweenVehiclesAvg));
        // генерируем процент заполнения
        double occupancyTotal = random.nextInt(100);
        // The value is an int from 0 to 99 widened to double, so its string carries a fraction,
        // e.g. "37.0". generateSummary reads it back with Double.parseDouble, not an integer
        // parser.
        lane.setOccupancyTotal(String.valueOf(occupancyTotal));
        return lane;
    }

    /**
     * Counts are summed over the lanes, while speeds, gaps and occupancy are averaged over
     * lanes.size(). Hourly rates and density are recomputed from the totals rather than taken from
     * the lanes.
     */
    private static DtIndicators.Summary generateSummary(List<DtIndicators.Lane> lanes) {
        DtIndicators.Summary summary = new DtIndicators.Summary();
        // суммируем общее количество транспорта за 5 минут по всем полосам
        int totalNumberOfVehiclesIn5minutes = lanes.stream()
                .mapToInt(lane -> Integer.parseInt(lane.getNumberOfVehiclesIn5minutes()))
                .sum();
        summary.setNumberOfVehiclesIn5minutes(String.valueOf(totalNumberOfVehiclesIn5minutes));
        // суммируем количество транспорта разных классов К по всем полосам
        List<Long> totalNumberOfVehiclesClassK = new ArrayList<>();
        // Index i walks the same 16 classes built in generateLane, so every lane needs at least 16
        // entries for get(i) to succeed.
        for (int i = 0; i < 16; i++) {
            Long numberOfVehicles = 0L;
            for (DtIndicators.Lane lane : lanes) {
                numberOfVehicles += lane.getNumberOfVehiclesClassK().get(i);
            }
            totalNumberOfVehiclesClassK.add(numberOfVehicles);
        }
        summary.setNumberOfVehiclesClassK(totalNumberOfVehiclesClassK);
        // рассчитываем общую среднечасовую интенсивность транспорта
        summary.setHourlyTrafficAvg(String.valueOf(totalNumberOfVehiclesIn5minutes * 12));
        // рассчитываем общую среднечасовую интенсивность транспорта разных классов К
        List<Long> totalHourlyTrafficClassKAvg = totalNumberOfVehiclesClassK.stream()
                .map(number -> number * 12)
                .collect(Collectors.toList());
        summary.setHourlyTrafficClassKAvg(totalHourlyTrafficClassKAvg);
        // рассчитываем среднюю по всем полосам общую скорость транспорта
        long totalSpeedOfVehiclesAvg = lanes.stream()
                .mapToLong(lane -> Long.parseLong(lane.getSpeedOfVehiclesAvg()))
                .sum() / lanes.size();
        // Averages the lanes' already truncated averages, e.g. lane speeds 50, 61, 40 and 33 give
        // 184 / 4 = 46.
        summary.setSpeedOfVehiclesAvg(String.valueOf(totalSpeedOfVehiclesAvg));
        // рассчитываем среднюю по всем полосам скорость транспорта по классам К
        List<Long> totalSpeedOfVehiclesClassKAvg = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            Long speedOfVehiclesClassK = 0L;
            for (DtIndicators.Lane lane : lanes) {
                speedOfVehiclesClassK += lane.getSpeedOfVehiclesClassKAvg().get(i);
            }
            // Each class speed is summed across lanes and divided once, truncating the result.
            totalSpeedOfVehiclesClassKAvg.add(speedOfVehiclesClassK / lanes.size());
        }
        summary.setSpeedOfVehiclesClassKAvg(totalSpeedOfVehiclesClassKAvg);
        // рассчитываем общую среднюю плотность транспорта
        long totalTrafficDensityAvg = (totalNumberOfVehiclesIn5minutes * 12L) / totalSpeedOfVehiclesAvg;
        // Density uses the summed five-minute total and the averaged speed. The 12L literal makes
        // the product long before the division, e.g. 160 vehicles at speed 46 give 1920 / 46 = 41.
        summary.setTrafficDensityAvg(String.valueOf(totalTrafficDensityAvg));
        // рассчитываем среднее по всем полосам время между автомобилями
        long timeBetweenVehicles = 0;
        for (DtIndicators.Lane lane : lanes) {
            timeBetweenVehicles += Long.parseLong(lane.getTimeBetweenVehiclesAvg());
        }
        long totalTimeBetweenVehiclesAvg = timeBetweenVehicles / lanes.size();
        summary.setTimeBetweenVehiclesAvg(String.valueOf(totalTimeBetweenVehiclesAvg));
        // рассчитываем общий процент заполнения
        double occupancyTotal = 0;
        for (DtIndicators.Lane lane : lanes) {
            occupancyTotal += Double.parseDouble(lane.getOccupancyTotal());
        }
        double totalOccupancyTotal = occupancyTotal / lanes.size();
        // Occupancy is averaged in double arithmetic, so the fraction is kept, e.g. 37 + 40 + 12 +
        // 90 over 4 lanes gives 44.75.
        summary.setOccupancyTotal(String.valueOf(totalOccupancyTotal));
        return summary;
    }

}

/*
 * Builds a random BoxIndicators pack. Each of the four flag fields is "true" with probability
 * 1/10, independently of the others, and temperature and humidity are one-decimal strings drawn
 * from fixed ranges.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.BoxIndicators;

public class BoxPack extends CommonPack {
    public static BoxIndicators generateIndicators() {
        BoxIndicators boxIndicators = new BoxIndicators();

        boxIndicators.setBoxBatteryOperation(generateBooleanValue());
        boxIndicators.setBoxOpen(generateBooleanValue());
        boxIndicators.setBoxHit(generateBooleanValue());
        boxIndicators.setBoxSmoke(generateBooleanValue());
        boxIndicators.setBoxTemperature(generateTemp());
        boxIndicators.setBoxHumidity(generateHumidity());

        return boxIndicators;
    }

    /**
     * Метод выдаёт случайно сгенерированный, буллевый показатель,
     * В 1/10 случаев true
     */
    private static String generateBooleanValue() {
        var result = random.nextInt(10) == 0;
        return result ? "true" : "false";
    }

    /**
     * Метод выдаёт случайно сгенерированное значение температуры
     * В диапазоне от 15 до 30 градусов
     */
    private static String generateTemp() {
        // The upper bound is exclusive, so values fall in [15, 30), yet %.1f can still round 29.97
        // up to "30.0".
        double[] temp = random.doubles(1,15,30).toArray();
        return String.format("%.1f", temp[0]);
    }

    private static String generateHumidity() {
        // Humidity is drawn in [30, 70) and formatted with one decimal in the default locale.
        double[] humidity = random.doubles(1,30,70).toArray();
        return String.format("%.1f", humidity[0]);
    }
}

/*
 * Builds one AdmsIndicators pack of random readings per call. Text fields are picked from the
 * string arrays below, and numeric fields are drawn from the Random shared through CommonPack and
 * then formatted as strings. Every call is independent of the one before, so consecutive packs are
 * unrelated rather than drifting over time.
 */
package ru.renrafen.proxyboss.emulator;

import ru.renrafen.proxyboss.model.AdmsIndicators;
import ru.renrafen.utils.DMUtils;

/**
 Класс для заполнения показателей случайными данными
 Содержит набор возможных значений для неизменяемых показателей
 Содержит набор случайнообразных изменяющихся с ходом времени показателей
 */
public class AdmsPack extends CommonPack {

    /**
     * The index bounds in generateIndicators are hard-coded (4, 4, 3, 8, 6), so adding an entry to
     * any of these arrays also needs the matching nextInt bound raised, or the new entry is never
     * picked.
     */
    private static final String[] prcTypes = {
            "дождь",
            "морось",
            "дождь со снегом",
            "снег"};
    private static final String[] visTypes = {
            "туман",
            "пасмурность",
            "дымка",
            "ясность"};
    private static final String[] visExtTypes = {
            "ясное, солнечное небо",
            "морось (без замерзания), слабая",
            "ливневые дожди, умеренные"};
    private static final String[] windTypes = {
            "север",
            "юг",
            "запад",
            "восток",
            "сев.-зап.",
            "сев.-вос.",
            "юго-вос.",
            "юго-зап."};
    private static final String[] roadTypes = {
            "сухое",
            "мокрое",
            "мокрое с реагентами",
            "подмерзшее",
            "заледенелое",
            "гололедица"};

    public static AdmsIndicators generateIndicators() {
        AdmsIndicators ind = new AdmsIndicators();

        //Случайные значения типа "Число"
        // случайный показатель для WMO в диапазоне от 0 до 99
        ind.setWMO(String.valueOf(random.nextInt(100)));


        //  Случайные значения типа "Строка"
        // добавляем случайное описание из набора возможных для типа погоды
        ind.setWeatherType(visTypes[random.nextInt(4)]);
        // добавляем случайное расширенное описание из набора возможных для типа погоды
        ind.setWeatherTypeExtended(visExtTypes[random.nextInt(3)]);
        // случайное описание из набора возможных для типа осадков
        ind.setPrecipitationType(prcTypes[random.nextInt(4)]);

        //Случайные значения типа "Число с плавающей запятой"
        // случайные осадки в диапазоне 0 .. 250
        // добавим о них данные в виде строк
        double[] prcData = random.doubles(4,0,250).toArray();
        // %.3f rounds to three decimals using the JVM default locale, so 12.34567 becomes "12.346"
        // or "12,346" depending on that locale; the three road fields below keep two decimals.
        ind.setPrecipitationIntensity(String.format("%.3f", prcData[0]));
        ind.setRoadPrecipitationWater(String.format("%.2f", prcData[1]));
        ind.setRoadPrecipitationIce(String.format("%.2f", prcData[2]));
        ind.setRoadPrecipitationSnow(String.format("%.2f", prcData[3]));

        // случайное направление ветра в диапазоне градусов
        double[] windDir = random.doubles(1,0,360).toArray();
        // условно назначим это значение как направление ветра
        ind.setWindDirection(String.format("%.3f", windDir[0]));

        // случайные ветровые данные в диапазоне м/с. Вытащим 2 значения
        double[] windData = random.doubles(2,0.7,50).toArray();
        // The compass label is drawn independently of windDirection, so the two need not agree,
        // for example 10 degrees paired with "юг".
        ind.setWindDirectionRumb(windTypes[random.nextInt(8)]);
        ind.setWindSpeedAvg(String.format("%.3f", windData[0]));
        ind.setWindSpeedMax(String.format("%.3f", windData[1]));

        // случайное значение видимости
        int[] visb = random.ints(1,10,2000).toArray();
        // visb[0] lies in [10, 2000) because the upper bound of ints is exclusive, and it goes
        // through DMUtils.assertNull instead of String.format.
        ind.setVisibility(DMUtils.assertNull(visb[0]));

        // случайное значение температуры воздуха/дороги в с.
        double[] temp = random.doubles(4,-40,60).toArray();
        // All four temperatures come from one draw in [-40, 60) and are independent of each other,
        // so the dew point may come out above the air temperature.
        ind.setAirTemperature(String.format("%.3f", temp[0]));
        ind.setDewPoint(String.format("%.3f", temp[1]));
        ind.setRoadTemperature(String.format("%.3f", temp[2]));
        ind.setGroundTemperature(String.format("%.3f", temp[3]));

        // случайное значение влажности воздуха
        double[] ambientData = random.doubles(1,0.8,100).toArray();
        ind.setRelativeHumidity(String.format("%.3f", ambientData[0]));
        // случайное значение давления воздуха
        int[] press = random.ints(2,700,800).toArray();
        // press[0] lies in [700, 800) and, like visibility, passes through DMUtils.assertNull.
        ind.setAbsolutAirPressure(DMUtils.assertNull(press[0]));

        // случайное значение коэффициента сцепления и состояния дороги
        double[] roadData = random.doubles(1,0,1).toArray();
        // Adhesion is drawn in [0, 1), but two-decimal rounding can still print "1.00", for
        // example 0.996 becomes "1.00".
        ind.setRoadAdhesionCoeficient(String.format("%.2f", roadData[0]));
        ind.setRoadSurfaceCondition(roadTypes[random.nextInt(6)]);

        return ind;
    }

}

/*
 * Produces incident maps for the exceedance sensor with the keys heightExceeded and widthExceeded.
 * Each value is "0" or "1", drawn with equal chance.
 */
package ru.renrafen.proxyboss.emulator;

import java.util.Map;

/**
 * Генератор показаний РКВПГ
 */
public class RkvpgPack extends CommonPack {

    /**
     * Генерация данных инцидентов
     */
    public static Map<String, String> generateIncident() {

        // генерируем случайные признаки превышения высоты и ширины

        return Map.of(
                "heightExceeded", String.valueOf(random.nextInt(2)),
                "widthExceeded", String.valueOf(random.nextInt(2))
        );
    }

    /**
     * Данные в состоянии без инцидентов
     */
    public static Map<String, String> generateNonIncident() {
        // Both flags are "0", the state that RkvpgEmulator treats as having no active incident.
        return Map.of(
                "heightExceeded", "0",
                "widthExceeded", "0"
        );
    }

}

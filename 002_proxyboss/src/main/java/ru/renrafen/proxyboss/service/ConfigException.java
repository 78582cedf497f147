/*
 * Unchecked: Ошибка применения конфигурации.
 */
package ru.renrafen.proxyboss.service;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}

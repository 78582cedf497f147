/*
 * Unchecked refusal of a configuration, such as one identical to the configuration in use.
 */
package ru.renrafen.proxyboss.service;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}

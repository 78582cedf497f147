/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package ru.renrafen.proxyboss.utils;

public class DeviceNotResolvedException extends Exception {

    public DeviceNotResolvedException(String message) {
        super(message);
    }
}

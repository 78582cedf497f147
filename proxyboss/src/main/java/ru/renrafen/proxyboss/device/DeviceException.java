/*
 * Unchecked failure of a device or of building one; the callers log it.
 */
package ru.renrafen.proxyboss.device;

public class DeviceException extends RuntimeException {

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}

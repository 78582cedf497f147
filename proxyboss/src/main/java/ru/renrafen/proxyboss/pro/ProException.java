/*
 * Unchecked failure of a call to PRO, such as a refused request or an unreadable record.
 */
package ru.renrafen.proxyboss.pro;

public class ProException extends RuntimeException {

    public ProException(String message) {
        super(message);
    }

    public ProException(String message, Throwable cause) {
        super(message, cause);
    }
}

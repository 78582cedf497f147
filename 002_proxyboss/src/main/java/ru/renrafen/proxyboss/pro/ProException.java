/*
 * Unchecked: Ошибка взаимодействия с сервисом ПРО.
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

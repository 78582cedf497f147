/*
 * Checked failure of a device command; its message goes back to the core as the error response.
 */
package ru.renrafen.proxyboss.service;

public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }
}

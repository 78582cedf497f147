/*
 * Categories of the telegrams exchanged with the core and PRO; getValue is the text carried in
 * Message.category. LOG's value is also the Redis stream field that marks a log record.
 */
package ru.renrafen.proxyboss.model;

public enum MessageCategory {
    COMMAND("command"),
    COMMAND_RESPONSE("commandResponse"),
    INDICATORS("indicators"),
    INCIDENTS("incidents"),
    TECHNICAL_STATE("technicalState"),
    LOCAL_CONTROL("localControl"),
    LOG("log");

    private final String value;

    MessageCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

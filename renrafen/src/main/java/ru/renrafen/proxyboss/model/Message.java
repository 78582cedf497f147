/*
 * Builds the JSON messages exchanged about devices: command requests, success and error replies,
 * indicator and incident data, technical state, local control and device state. Each static
 * factory creates an empty Message and sets a category from MessageCategory and a messageType
 * constant. All but the device-state factory also stamp the current epoch milliseconds. Each
 * factory fills only the fields its kind needs. The Long overloads convert the id with
 * String.valueOf and delegate to the String versions. Null fields are left out of the written
 * JSON, and unknown properties are ignored on reading.
 */
package ru.renrafen.proxyboss.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.Instant;

/**
 * Equality and hash code cover every field except timestamp, so two messages with identical
 * content built a millisecond apart still compare equal.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Message {

    /**
     * These are the messageType values the factories set; note that the last three are lower camel
     * case and the first three are capitalised, so they must be sent exactly as written.
     */
    public static final String TYPE_RESPONSE = "Response";
    public static final String TYPE_DATA = "Data";
    public static final String TYPE_COMMANDS = "Commands";
    public static final String TYPE_TECHNICAL_STATE = "technicalState";
    public static final String TYPE_LOCAL_CONTROL = "localControl";
    public static final String TYPE_DEVICE_STATE = "deviceState";

    /**
     * Holds epoch milliseconds from Instant.now() at creation and is excluded from equals and
     * hashCode.
     */
    @EqualsAndHashCode.Exclude
    private Long timestamp;
    private String category;
    private String messageType;
    private String dataCategory;
    private String deviceType;
    private String deviceCoreId;
    private String requestId;
    /**
     * Typed as Object so any serialisable value, such as a string, map or nested object, can be
     * carried; the error factories put their errorText argument here unchanged.
     */
    private Object errorText;
    private Object details;
    private Object indicators;

    public static Message getDeviceStateInstance(Long deviceCoreId) {
        // A Long argument makes String.valueOf pick its Object overload, so a null id becomes the
        // text "null" instead of throwing; every Long overload in this class behaves this way.
        return getDeviceStateInstance(String.valueOf(deviceCoreId));
    }

    /**
     * The only factory that sets neither timestamp nor category, so both fields are absent from
     * its JSON.
     */
    public static Message getDeviceStateInstance(String deviceCoreId) {
        Message message = new Message();
        message.setMessageType(TYPE_DEVICE_STATE);
        // The requestId here is a fixed text constant, not a caller-supplied id.
        message.setRequestId("Актуальное прикладное состояние");
        message.setDeviceCoreId(deviceCoreId);
        return message;
    }

    public static Message getCommandInstance(Long deviceCoreId) {
        return getCommandInstance(String.valueOf(deviceCoreId));
    }

    /**
     * Builds a command message that carries no requestId or payload; anything more must be added
     * through the setters.
     */
    public static Message getCommandInstance(String deviceCoreId) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.COMMAND.getValue());
        message.setMessageType(TYPE_COMMANDS);
        message.setDeviceCoreId(deviceCoreId);
        return message;
    }

    /**
     * Builds a success reply with the same category and type as the error reply below; errorText
     * stays null, so it is not serialised, and a null details is dropped too.
     */
    public static Message getCommandResponseSuccessInstance(String deviceCoreId, String requestId, Object details) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.COMMAND_RESPONSE.getValue());
        message.setMessageType(TYPE_RESPONSE);
        message.setDeviceCoreId(deviceCoreId);
        message.setRequestId(requestId);
        message.setDetails(details);
        return message;
    }

    public static Message getCommandResponseSuccessInstance(Long deviceCoreId, String requestId, Object details) {
        return getCommandResponseSuccessInstance(String.valueOf(deviceCoreId), requestId, details);
    }

    /**
     * Differs from the success reply only in also setting errorText. When details is null, as when
     * called from the three-argument overload, that field is omitted from the JSON.
     */
    public static Message getCommandResponseErrorInstance(String deviceCoreId, String requestId, Object errorText, Object details) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.COMMAND_RESPONSE.getValue());
        message.setMessageType(TYPE_RESPONSE);
        message.setDeviceCoreId(deviceCoreId);
        message.setRequestId(requestId);
        message.setDetails(details);
        message.setErrorText(errorText);
        return message;
    }

    public static Message getCommandResponseErrorInstance(Long deviceCoreId, String requestId, Object errorText, Object details) {
        return getCommandResponseErrorInstance(String.valueOf(deviceCoreId), requestId, errorText, details);
    }

    public static Message getCommandResponseErrorInstance(String deviceCoreId, String requestId, Object errorText) {
        return getCommandResponseErrorInstance(deviceCoreId, requestId, errorText, null);
    }

    public static Message getCommandResponseErrorInstance(Long deviceCoreId, String requestId, Object errorText) {
        return getCommandResponseErrorInstance(String.valueOf(deviceCoreId), requestId, errorText);
    }

    /**
     * Indicator data: besides the incident factory, this is the only one that sets deviceType; the
     * payload goes into the indicators field.
     */
    public static Message getDataIndicatorsInstance(String deviceType, String deviceCoreId, Object data) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.INDICATORS.getValue());
        message.setMessageType(TYPE_DATA);
        message.setDeviceType(deviceType);
        message.setDeviceCoreId(deviceCoreId);
        message.setIndicators(data);
        return message;
    }

    public static Message getDataIndicatorsInstance(String deviceType, Long deviceCoreId, Object data) {
        return getDataIndicatorsInstance(deviceType, String.valueOf(deviceCoreId), data);
    }

    /**
     * Built exactly like the indicator message, including placing the payload in indicators; only
     * the category value tells the two apart.
     */
    public static Message getDataIncidentsInstance(String deviceType, String deviceCoreId, Object data) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.INCIDENTS.getValue());
        message.setMessageType(TYPE_DATA);
        message.setDeviceType(deviceType);
        message.setDeviceCoreId(deviceCoreId);
        message.setIndicators(data);
        return message;
    }

    public static Message getDataIncidentsInstance(String deviceType, Long deviceCoreId, Object data) {
        return getDataIncidentsInstance(deviceType, String.valueOf(deviceCoreId), data);
    }

    /**
     * Technical-state message whose details normally holds a TechnicalState from the helpers
     * below, though any object is accepted.
     */
    public static Message getTechnicalStateInstance(String deviceCoreId, Object details) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.TECHNICAL_STATE.getValue());
        message.setMessageType(TYPE_TECHNICAL_STATE);
        message.setDeviceCoreId(deviceCoreId);
        message.setDetails(details);
        return message;
    }

    /**
     * The normal-operation state is sent with an empty message string.
     */
    public static Message getNormalTechnicalStateInstance(String deviceCoreId) {
        return getTechnicalStateInstance(deviceCoreId, Message.TechnicalState.createNormalOperationState());
    }

    public static Message getPartialFailureTechnicalStateInstance(String deviceCoreId, String message) {
        return getTechnicalStateInstance(deviceCoreId, Message.TechnicalState.createPartialFailureState(message));
    }

    public static Message getCompleteFailureTechnicalStateInstance(String deviceCoreId, String message) {
        return getTechnicalStateInstance(deviceCoreId, Message.TechnicalState.createCompleteFailureState(message));
    }

    /**
     * Only the complete-failure variant has a Long overload; the normal and partial-failure
     * variants take a String id only.
     */
    public static Message getCompleteFailureTechnicalStateInstance(Long deviceCoreId, String message) {
        return getTechnicalStateInstance(String.valueOf(deviceCoreId), Message.TechnicalState.createCompleteFailureState(message));
    }

    /**
     * Same shape as a technical-state message (id plus details), but with its own category and
     * messageType.
     */
    public static Message getLocalControlInstance(String deviceCoreId, Object details) {
        Message message = new Message();
        message.setTimestamp(Instant.now().toEpochMilli());
        message.setCategory(MessageCategory.LOCAL_CONTROL.getValue());
        message.setMessageType(TYPE_LOCAL_CONTROL);
        message.setDeviceCoreId(deviceCoreId);
        message.setDetails(details);
        return message;
    }

    public static Message getLocalControlInstance(Long deviceCoreId, Object details) {
        return getLocalControlInstance(String.valueOf(deviceCoreId), details);
    }

    /**
     * Payload for technical-state messages, made of a state label (one of the three constants
     * below) and a free-text message.
     */
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TechnicalState {

        public static final String NORMAL_OPERATION = "Штатное функционирование";
        public static final String PARTIAL_FAILURE = "Частичный отказ";
        public static final String COMPLETE_FAILURE = "Полный отказ";

        /**
         * A bare new TechnicalState() already reads as normal operation with an empty message.
         */
        private String state = NORMAL_OPERATION;
        private String message = "";

        /**
         * Accumulates several reasons into one message, joined by "; ". For example, starting from
         * "", appending "A" gives "A", and then appending "B" gives "A; B". A null or blank
         * current message is replaced outright. A null argument appended to existing text is added
         * as the word "null".
         */
        public void appendMessage(String message) {
            if (this.message == null || this.message.isBlank()) {
                this.message = message;
            } else {
                this.message = this.message + "; " + message;
            }
        }

        /**
         * The three create methods differ only in the state label; the message is stored as given,
         * including null.
         */
        public static TechnicalState createNormalOperationState(String message) {
            TechnicalState technicalState = new TechnicalState();
            technicalState.setState(Message.TechnicalState.NORMAL_OPERATION);
            technicalState.setMessage(message);
            return technicalState;
        }

        /**
         * Equivalent to passing "", which matches the field defaults.
         */
        public static TechnicalState createNormalOperationState() {
            return createNormalOperationState("");
        }

        public static TechnicalState createPartialFailureState(String message) {
            TechnicalState technicalState = new TechnicalState();
            technicalState.setState(Message.TechnicalState.PARTIAL_FAILURE);
            technicalState.setMessage(message);
            return technicalState;
        }

        public static TechnicalState createCompleteFailureState(String message) {
            TechnicalState technicalState = new TechnicalState();
            technicalState.setState(Message.TechnicalState.COMPLETE_FAILURE);
            technicalState.setMessage(message);
            return technicalState;
        }
    }

}

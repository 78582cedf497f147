/*
 * Sends everything device code reports back to the core: command responses, indicator readings,
 * technical state, local control events and requests for a device's actual state. Each overload
 * family funnels into one Message-taking method, which hands the Core call to the shared
 * Scheduler. Callers therefore return at once, and delivery happens on a pool thread, possibly out
 * of order with other reports when the pool has more than one thread. Long ids become strings
 * through String.valueOf, so 42L becomes "42", and archive calls only write to the debug log.
 */
package ru.renrafen.proxyboss.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.renrafen.proxyboss.core.Core;
import ru.renrafen.proxyboss.model.Message;

@Component
public class Collector {

    private static final Logger log = LoggerFactory.getLogger(Collector.class);

    private final Scheduler scheduler;

    private final Core core;

    private final ObjectMapper objectMapper;

    public Collector(Scheduler scheduler, Core core, ObjectMapper objectMapper) {
        this.scheduler = scheduler;
        this.core = core;
        this.objectMapper = objectMapper;
    }

    public void sendCommandResponse(Message commandResponse) {
        scheduler.executeTask(() -> core.sendCommandResponse(commandResponse));
    }

    public void sendCommandResponse(Long deviceCoreId, String requestId, Object response) {
        // A null Long goes through String.valueOf(Object) and becomes the text "null" rather than
        // throwing.
        sendCommandResponse(String.valueOf(deviceCoreId), requestId, response);
    }

    public void sendCommandResponse(String deviceCoreId, String requestId, Object response) {
        // The success and error variants differ only in the Message factory they use; both are
        // delivered through the same core.sendCommandResponse path.
        Message message = Message.getCommandResponseSuccessInstance(deviceCoreId, requestId, response);
        sendCommandResponse(message);
    }

    public void sendErrorCommandResponse(Long deviceCoreId, String requestId, Object errorResponse) {
        sendErrorCommandResponse(String.valueOf(deviceCoreId), requestId, errorResponse);
    }

    public void sendErrorCommandResponse(String deviceCoreId, String requestId, Object errorResponse) {
        Message message = Message.getCommandResponseErrorInstance(deviceCoreId, requestId, errorResponse);
        sendCommandResponse(message);
    }

    public void sendIndicators(Message indicators) {
        scheduler.executeTask(() -> core.sendIndicators(indicators));
    }

    public void sendIndicators(String deviceType, Long deviceCoreId, Object indicators) {
        sendIndicators(deviceType, String.valueOf(deviceCoreId), indicators);
    }

    public void sendIndicators(String deviceType, String deviceCoreId, Object indicators) {
        Message message = Message.getDataIndicatorsInstance(deviceType, deviceCoreId, indicators);
        sendIndicators(message);
    }

    public void sendTechnicalState(Message technicalState) {
        // Technical state reaches the core through its monitoring call.
        scheduler.executeTask(() -> core.sendMonitoring(technicalState));
    }

    public void sendTechnicalState(Long deviceCoreId, Message.TechnicalState technicalState) {
        sendTechnicalState(String.valueOf(deviceCoreId), technicalState);
    }

    public void sendTechnicalState(String deviceCoreId, Message.TechnicalState technicalState) {
        Message message = Message.getTechnicalStateInstance(deviceCoreId, technicalState);
        sendTechnicalState(message);
    }

    public void sendTechnicalState(Long deviceCoreId, String details) {
        Message message = Message.getTechnicalStateInstance(String.valueOf(deviceCoreId), details);
        sendTechnicalState(message);
    }

    public void sendCompleteFailureState(Long deviceCoreId, String failureMessage) {
        // Wraps the failure text into a complete-failure TechnicalState, then sends it like any
        // other state.
        Message.TechnicalState completeFailureState = Message.TechnicalState.createCompleteFailureState(failureMessage);
        sendTechnicalState(deviceCoreId, completeFailureState);
    }

    public void sendLocalControl(Message localControl) {
        scheduler.executeTask(() -> core.sendLocalControl(localControl));
    }

    public void sendToArchive(Long deviceCoreId, Object data, LocalDateTime dateTime) {
        sendToArchive(String.valueOf(deviceCoreId), data, dateTime);
    }

    public void sendToArchive(String deviceCoreId, Object data, LocalDateTime dateTime) {
        // Nothing is forwarded to the core; the archive data only appears in the debug log.
        log.debug("ID={}. Данные для архива: {} : {}", deviceCoreId, dateTime, data);
    }

    public void sendToArchive(Object data) {
        log.debug("Данные для архива: {}", data);
    }

    public void sendToArchive(String deviceCoreId, Object data) {
        // The record is stamped with the time of this call.
        sendToArchive(deviceCoreId, data, LocalDateTime.now());
    }

    public void sendToArchive(Long deviceCoreId, Object data) {
        sendToArchive(String.valueOf(deviceCoreId), data);
    }

    /**
     * Получение актуального состояния устройства в ядро.
     *
     * @param deviceCoreId идентификатор устройства в ядре
     */
    public void sendActualState(Long deviceCoreId) {
        Message message = Message.getDeviceStateInstance(deviceCoreId);
        // The request message is built in the caller's thread; only the core call is deferred to
        // the scheduler.
        scheduler.executeTask(() -> core.sendDeviceStateRequest(message));
    }
}

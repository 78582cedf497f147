package ru.renrafen.proxyboss.core;

import ru.renrafen.proxyboss.model.Message;

/**
 * Интерфейс взаимодействия с ядром
 */
public interface Core {

    /**
     * Отправка результата выполнения команды в ядро
     */
    void sendCommandResponse(Message response);

    /**
     * Отправка показаний
     */
    void sendIndicators(Message indicators);

    /**
     * Отправка технического состояния устройств
     */
    void sendMonitoring(Message state);

    /**
     * Отправка статуса локального контроля
     */
    void sendLocalControl(Message localControl);

    /**
     * Отправка запроса состояния устройства
     */
    void sendDeviceStateRequest(Message deviceState);

}

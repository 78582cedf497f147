/*
 * Contract for talking to one PRO node. REST calls push configuration, commands, state requests
 * and heartbeats, while device readings are pulled from per-device Redis streams. connect must
 * come first, because it sets the address that every other call uses and opens the Redis link.
 * close releases that link once the client is done, and the readings returned mix raw log strings
 * and the text of unparseable records with telegrams, so callers must check each element's type.
 */
package ru.renrafen.proxyboss.pro;

import java.util.List;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.utils.DevicesConfig;

public interface Pro {

    /**
     * Инициализировать адрес КСА ПРО в сети (IP для REST API и Redis) и подключиться к Redis ПРО.
     * Для освобождения ресурсов Redis нужно вызвать метод {@link Pro#close}.
     *
     * @param ip адрес IP-сети вида 203.0.113.4
     */
    void connect(String ip);

    /**
     * Отправить в ПРО конфигурацию обслуживаемых устройств.
     *
     * @param servicedDevicesConfig массив обслуживаемых устройств
     */
    void sendConfig(DevicesConfig servicedDevicesConfig);

    /**
     * Отправить в ПРО команду для исполнения конкретным устройством Сегмента
     *
     * @param message телеграмма
     */
    void sendCommand(Message message);

    /**
     * Отправить в ПРО запрос состояния устройств.
     */
    void sendStateRequest();

    /**
     * Получить из ПРО новые показания устройства из его потока в Redis.
     * Записи лога возвращаются как есть, неразобранные записи - текстом, остальные - в виде телеграмм.
     *
     * @param deviceCoreId идентификатор устройства
     * @return список показаний устройства
     */
    List<Object> getReadings(Long deviceCoreId);

    /**
     * Закрыть подключение к Redis ПРО и освободить ресурсы.
     */
    void close();

    /**
     * Отправить в ПРО heartbeat.
     */
    void heartbeat();
}

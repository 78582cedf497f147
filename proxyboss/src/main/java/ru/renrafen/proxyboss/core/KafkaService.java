/*
 * Implements Core by serializing each outgoing Message to JSON with Jackson and publishing it to a
 * Kafka topic read from ProxyBossProperties. Each send method only logs and picks a topic;
 * sendMessage does the serialization and publishing. Failures are logged, not thrown, so callers
 * never learn whether a message was delivered.
 */
package ru.renrafen.proxyboss.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.proxyboss.model.Message;

/**
 * Сервис взаимодействия с ядром через очереди Кафки
 */
@Service
public class KafkaService implements Core {

    private static final Logger log = LoggerFactory.getLogger(KafkaService.class);

    private final KafkaTemplate<String, String> kafkaTemplate;
    private final ObjectMapper objectMapper;

    private final String kafkaTopicCommandResponse;
    private final String kafkaTopicIndicators;
    private final String kafkaTopicMonitoring;
    private final String kafkaTopicCoreRequests;

    public KafkaService(
            KafkaTemplate<String, String> kafkaTemplate,
            ProxyBossProperties properties,
            ObjectMapper objectMapper
    ) {
        this.kafkaTemplate = kafkaTemplate;
        this.objectMapper = objectMapper;

        // Topic names are read once at construction and fixed for the life of this bean.
        this.kafkaTopicCommandResponse = properties.getKafkaTopicCommandResponse();
        this.kafkaTopicIndicators = properties.getKafkaTopicIndicators();
        this.kafkaTopicMonitoring = properties.getKafkaTopicMonitoring();
        this.kafkaTopicCoreRequests = properties.getKafkaTopicCoreRequests();

    }

    /**
     * Отправка результата выполнения команды пользователя
     */
    @Override
    public void sendCommandResponse(Message response) {
        log.debug("Подготовлен результат выполнения команды для ядра: {}", response);
        sendMessage(kafkaTopicCommandResponse, response);
    }

    /**
     * Отправка показаний устройств в ядро
     */
    @Override
    public void sendIndicators(Message indicators) {
        log.debug("Подготовлены показатели для ядра: {}", indicators);
        sendMessage(kafkaTopicIndicators, indicators);
    }

    /**
     * Отправка технического состояния устройств в ядро
     */
    @Override
    public void sendMonitoring(Message state) {
        log.debug("Подготовлено техническое состояние для ядра: {}", state);
        sendMessage(kafkaTopicMonitoring, state);
    }

    /**
     * Отправка статуса локального контроля в ядро
     */
    @Override
    public void sendLocalControl(Message localControl) {
        log.debug("Подготовлен статус локального контроля для ядро: {}", localControl);
        // Local-control status is published to the monitoring topic, the same topic sendMonitoring
        // uses.
        sendMessage(kafkaTopicMonitoring, localControl);
    }

    /**
     * Отправка запроса состояния устройства
     */
    @Override
    public void sendDeviceStateRequest(Message deviceState) {
        log.debug("Подготовлен запрос состояния устройства для ядра: {}", deviceState);
        sendMessage(kafkaTopicCoreRequests, deviceState);
    }

    /**
     * Подготовка к отправке сообщений в Кафку
     */
    private void sendMessage(String topicName, Object message) {
        try {
            String messageAsJson = objectMapper.writeValueAsString(message);
            // Records are sent without a key, so the producer's partitioner chooses the partition.
            // send is asynchronous and its future is not awaited. The debug line below only means
            // the record was handed to the producer, and broker-side errors are not seen by this
            // catch.
            kafkaTemplate.send(topicName, messageAsJson);
            log.debug("Отправлено сообщение в ядро, очередь={}: {}", topicName, messageAsJson);
        } catch (Exception e) {
            // Catches serialization errors and exceptions thrown synchronously by send; the
            // message is then lost.
            log.error("Не удалось отправить сообщение в ядро: {}", e.getMessage(), e);
        }
    }
}

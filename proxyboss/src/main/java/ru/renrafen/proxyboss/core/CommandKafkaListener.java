/*
 * Receives core commands as JSON strings from the Kafka command topic, parses each one into a
 * Message with Jackson, and hands it to ProxyBoss for execution. On every partition assignment it
 * seeks to the end of the topic. Only commands published after the assignment are handled; any
 * backlog left while the service was down is skipped.
 */
package ru.renrafen.proxyboss.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.listener.AbstractConsumerSeekAware;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.stereotype.Component;

import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.service.ProxyBoss;

/**
 * Слушатель кафка-очереди команд, поступающих от ядра
 */
@Component
public class CommandKafkaListener extends AbstractConsumerSeekAware {

    private static final Logger log = LoggerFactory.getLogger(CommandKafkaListener.class);

    private final ProxyBoss proxyBoss;
    private final ObjectMapper objectMapper;

    public CommandKafkaListener(
            ProxyBoss proxyBoss,
            ObjectMapper objectMapper
    ) {
        this.proxyBoss = proxyBoss;
        this.objectMapper = objectMapper;
    }

    @Override
    public void onPartitionsAssigned(Map<TopicPartition, Long> assignments, ConsumerSeekAware.ConsumerSeekCallback callback) {
        // Jumping to the end on each assignment, including after a rebalance, skips stale commands
        // instead of replaying them to the devices.
        callback.seekToEnd(assignments.keySet());
    }

    @KafkaListener(id = "${pb.kafka-command-consumer-id}", groupId = "${pb.kafka-consumer-group-id}", topics = "${pb.kafka-topic-command}")
    public void listen(String command) {
        log.debug("Получена команда от ядра: {}", command);
        try {
            Message message = objectMapper.readValue(command, Message.class);
            // Parse and execution share one try block, so a malformed command is logged and
            // dropped and the listener keeps consuming.
            proxyBoss.executeCommand(message);
        }catch (Exception e) {
            log.error("Не удалось обработать команду: {}", e.getMessage(), e);
        }
    }
}

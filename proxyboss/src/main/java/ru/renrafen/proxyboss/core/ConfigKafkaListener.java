/*
 * Receives device configuration from the core over a Kafka topic in batch mode, so each call gets
 * a list of JSON strings. It parses only the newest entry into DevicesConfig and passes it to
 * ProxyBoss.applyConfig. Earlier entries in the same batch are skipped.
 */
package ru.renrafen.proxyboss.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.listener.AbstractConsumerSeekAware;
import org.springframework.stereotype.Component;

import ru.renrafen.proxyboss.service.ProxyBoss;
import ru.renrafen.utils.DevicesConfig;

/**
 * Слушатель кафка-очереди конфигурации устройств, поступающей от ядра
 */
@Component
public class ConfigKafkaListener extends AbstractConsumerSeekAware {

    private static final Logger log = LoggerFactory.getLogger(ConfigKafkaListener.class);

    private final ProxyBoss proxyBoss;
    private final ObjectMapper objectMapper;

    public ConfigKafkaListener(
            ProxyBoss proxyBoss,
            ObjectMapper objectMapper
    ) {
        this.proxyBoss = proxyBoss;
        this.objectMapper = objectMapper;
    }

    @KafkaListener(id = "${pb.kafka-config-consumer-id}", groupId = "${pb.kafka-consumer-group-id}", topics = "${pb.kafka-topic-config}", batch = "true")
    public void listen(List<String> configList) {
        // Takes the last record of the batch, on the basis that it is the newest. For example,
        // with three configs queued, only the third is applied.
        String configAsJson = configList.get(configList.size() - 1);
        log.info("Получена конфигурация от ядра: {}", configAsJson);
        try {
            DevicesConfig devicesConfig = objectMapper.readValue(configAsJson, DevicesConfig.class);
            proxyBoss.applyConfig(devicesConfig);
        }catch (Exception e) {
            // Parse or apply failures are logged and swallowed, so the batch is still treated as
            // consumed.
            log.error("Не удалось обработать конфигурацию: {}", e.getMessage(), e);
        }
    }
}

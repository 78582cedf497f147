/*
 * Keeps the device configuration as one JSON string in Redis, under the key read from properties
 * on every call. load and save convert with the injected ObjectMapper, and neither lets an
 * exception escape: each failure is logged and becomes an empty result or a silent no-op.
 */
package ru.renrafen.proxyboss.repository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Repository;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.utils.DevicesConfig;

@Repository
public class RedisConfigStorage implements ConfigStorage {

    private static final Logger log = LoggerFactory.getLogger(RedisConfigStorage.class);

    private final StringRedisTemplate stringRedisTemplate;

    private final ProxyBossProperties properties;

    private final ObjectMapper objectMapper;

    public RedisConfigStorage(
            StringRedisTemplate stringRedisTemplate,
            ProxyBossProperties properties,
            ObjectMapper objectMapper
    ) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /**
     * Метод загрузки сохраненной конфигурации.
     *
     * @return Optional.
     */
    @Override
    public Optional<DevicesConfig> load() {
        try {
            // A missing key comes back as null, meaning nothing was ever saved, so it is reported
            // as empty rather than as an error.
            String restoredConfigAsJson = stringRedisTemplate.opsForValue().get(properties.getRedisConfigKey());
            if (restoredConfigAsJson == null) {
                return Optional.empty();
            }
            log.debug(
                    "Восстановлена сохраненная конфигурация из Redis, ключ={}: {}",
                    properties.getRedisConfigKey(), restoredConfigAsJson
            );
            DevicesConfig config = objectMapper.readValue(restoredConfigAsJson, DevicesConfig.class);
            return Optional.of(config);
        } catch (Exception e) {
            // Redis access errors and JSON parse errors both land here, so to callers a corrupt
            // stored value looks the same as an absent one.
            log.error("Не удалось восстановить сохраненную конфигурацию: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Метод сохранения конфигурации.
     *
     * @param config сохраняемая конфигурация.
     */
    @Override
    public void save(DevicesConfig config) {
        try {
            String devicesConfigAsJson = objectMapper.writeValueAsString(config);
            stringRedisTemplate.opsForValue().set(properties.getRedisConfigKey(), devicesConfigAsJson);
            log.debug(
                    "Новая конфигурация сохранена в Redis, ключ={}",
                    properties.getRedisConfigKey()
            );
        } catch (Exception e) {
            // Errors are only logged, so DeviceManager.applyConfig still switches to the new
            // configuration even when it was not written, and the next startup loads whatever was
            // stored before.
            log.error("Не удалось сохранить конфигурацию: {}", e.getMessage(), e);
        }
    }
}

package ru.renrafen.proxyboss.pro;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.connection.stream.StreamReadOptions;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.proxyboss.model.Message;
import ru.renrafen.proxyboss.model.MessageCategory;
import ru.renrafen.utils.DevicesConfig;

/**
 * Prototype scope gives each injection point a fresh instance, so the ip and Redis connection held
 * below belong to one PRO node per object.
 */
@Component
@Scope("prototype")
public class ProService implements Pro {

    private static final Logger log = LoggerFactory.getLogger(ProService.class);

    private final ProxyBossProperties properties;
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    /**
     * Set by connect or setIp. Until then createUrl and the Redis setup would use null as the
     * host.
     */
    private String ip;
    private final Integer restApiPort;
    private final Integer redisPort;
    private final String redisPassword;

    /**
     * Created in connectToRedis and destroyed in close. It is null until connect has run.
     */
    private JedisConnectionFactory jedisConnectionFactory;
    private RedisTemplate redisTemplate;

    public ProService(final ProxyBossProperties properties, final RestTemplate restTemplate, final ObjectMapper objectMapper) {
        this.properties = properties;
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.restApiPort = properties.getProRestApiPort();
        this.redisPort = properties.getProRedisPort();
        this.redisPassword = properties.getProRedisPassword();
    }

    @Override
    public void connect(final String ip) {
        // The ip must be stored before connectToRedis runs, because that method reads it as the
        // Redis host.
        this.ip = ip;
        this.connectToRedis();
    }

    @Override
    public void close() {
        // Guards against close being called on an instance that never connected.
        if (jedisConnectionFactory != null) {
            jedisConnectionFactory.destroy();
        }
    }

    @Override
    public void heartbeat() {
        final String url = createUrl("/api/v1/device/heartbeat");
        ResponseEntity<Void> voidResponseEntity = this.restTemplate.getForEntity(url, Void.class);
        HttpStatus statusCode = voidResponseEntity.getStatusCode();
        // If the injected RestTemplate keeps the default error handler, 4xx and 5xx responses
        // already throw inside the call, and this check catches the remaining non-2xx codes such
        // as 3xx.
        if (!statusCode.is2xxSuccessful()) {
            throw new ProException("Сервис ПРО не принял heartbeat, HTTP: " + statusCode);
        }
    }

    private void connectToRedis() {
        final RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration(ip, redisPort);
        // A null or blank password connects without authentication; otherwise the configured
        // password is sent.
        if (redisPassword == null || redisPassword.isBlank()) {
            redisStandaloneConfiguration.setPassword(RedisPassword.none());
        } else {
            redisStandaloneConfiguration.setPassword(RedisPassword.of(redisPassword));
        }
        jedisConnectionFactory = new JedisConnectionFactory(redisStandaloneConfiguration);
        // Pool limits must be set before afterPropertiesSet, which is where the factory builds its
        // pool.
        jedisConnectionFactory.getPoolConfig().setMaxTotal(properties.getProRedisPoolSize());
        jedisConnectionFactory.getPoolConfig().setMaxIdle(properties.getProRedisPoolMaxIdle());
        // Objects created with new are not initialised by the Spring container, so
        // afterPropertiesSet is called by hand for both the factory and the template.
        jedisConnectionFactory.afterPropertiesSet();

        // StringRedisTemplate uses string serializers, so stream keys, fields and values come back
        // as Strings, which matches MapRecord<String, String, String>.
        final StringRedisTemplate redisTemplate = new StringRedisTemplate();
        redisTemplate.setConnectionFactory(jedisConnectionFactory);
        redisTemplate.afterPropertiesSet();

        this.redisTemplate = redisTemplate;
    }

    @Override
    public List<Object> getReadings(final Long deviceCoreId) {
        // читает поток devices:[deviceCoreId]:data, отдельный для каждого устройства
        final List<MapRecord<String, String, String>> records = this.redisTemplate.opsForStream().read(
                Consumer.from(properties.getProRedisConsumerGroup(), properties.getProRedisConsumerName()),
                StreamReadOptions.empty().autoAcknowledge(), // подтверждать прочтение записей автоматически
                StreamOffset.create("devices:" + deviceCoreId + ":data", ReadOffset.lastConsumed()) // читать новые для группы записи
        );
        // The read neither blocks nor limits the count, so it returns every entry new to the
        // group, or nothing. The consumer group must already exist on the stream, or Redis rejects
        // the group read. With auto-acknowledge, entries never enter the pending list, so records
        // read before a failure are not delivered again.
        if (records != null && !records.isEmpty()) {
            return records.stream().map(record -> {
                try {
                    // запись лога возвращается как есть
                    if (record.getValue().containsKey(MessageCategory.LOG.getValue())) {
                        return record.getValue().get(MessageCategory.LOG.getValue());
                    }
                    return convertRecordPayload(record.getValue());
                } catch (JsonProcessingException e) {
                    log.error("Не удалось обработать запись: {}, ошибка: {}", record.getValue(), e.getMessage(), e);
                    // An unparseable record comes back as its text, so it is only archived and the
                    // other records in this batch are still handled.
                    return String.valueOf(record.getValue());
                }
            }).collect(Collectors.toList());
        }
        // A null or empty read yields a new empty mutable list, never null.
        return new ArrayList<>();
    }

    private Message convertRecordPayload(final Map<String, String> payload) throws JsonProcessingException {
        // телеграмма берется из первого значения записи
        final Optional<String> payloadValue = payload.values().stream().findFirst();
        final String value = payloadValue.get();
        // Jackson maps the JSON text onto Message, and malformed text raises a
        // JsonProcessingException that getReadings catches.
        return this.objectMapper.readValue(value, Message.class);
    }

    @Override
    public void sendCommand(final Message message) {
        final String url = createUrl("/api/v1/device/command");
        // The Message is serialized to JSON by the RestTemplate message converters, since the
        // entity declares application/json.
        final HttpEntity<Object> httpEntity = createHttpEntity(message);
        ResponseEntity<Void> voidResponseEntity = this.restTemplate.exchange(url, HttpMethod.POST, httpEntity, Void.class);
        HttpStatus statusCode = voidResponseEntity.getStatusCode();
        if (!statusCode.is2xxSuccessful()) {
            throw new ProException("Сервис ПРО не принял команду, HTTP: " + statusCode);
        }
    }

    @Override
    public void sendStateRequest() {
        final String url = createUrl("/api/v1/device/state");
        // A bodiless GET in which only the status is checked; any response body is discarded
        // through Void.
        ResponseEntity<Void> voidResponseEntity = this.restTemplate.getForEntity(url, Void.class);
        HttpStatus statusCode = voidResponseEntity.getStatusCode();
        if (!statusCode.is2xxSuccessful()) {
            throw new ProException("Сервис ПРО не принял команду, HTTP: " + statusCode);
        }
    }

    @Override
    public void sendConfig(final DevicesConfig servicedDevicesConfig) {
        final String url = createUrl("/api/v1/config");
        // The whole DevicesConfig is sent as the JSON body in a single POST.
        final HttpEntity<Object> httpEntity = createHttpEntity(servicedDevicesConfig);
        ResponseEntity<Void> voidResponseEntity = this.restTemplate.exchange(url, HttpMethod.POST, httpEntity, Void.class);
        HttpStatus statusCode = voidResponseEntity.getStatusCode();
        if (!statusCode.is2xxSuccessful()) {
            throw new ProException("Сервис ПРО не принял конфигурацию, HTTP: " + statusCode);
        }
    }

    private String createUrl(final String path) {
        return "http://" + ip + ":" + restApiPort + path;
    }

    private HttpHeaders createHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        // Declares JSON both for the request body and for the response that is expected.
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    private HttpEntity<Object> createHttpEntity(final Object body) {
        final HttpHeaders headers = createHeaders();
        return new HttpEntity<>(body, headers);
    }

    public void setIp(final String ip) {
        // Changes only the REST target; the Redis factory stays connected to the address given to
        // connect.
        this.ip = ip;
    }
}

/*
 * Holds the application's settings, which Spring Boot binds from keys under the pb prefix, with
 * Lombok generating the accessors that other code reads them through.
 */
package ru.renrafen.proxyboss;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding maps keys such as pb.pool-size or pb.poolSize onto the matching camel-case
 * field.
 */
@ConfigurationProperties(prefix = "pb")
@Data
public class ProxyBossProperties {
    /**
     * Wrapper types stay null when their key is absent, so readers must handle a missing value.
     */
    private Integer poolSize;
    private Long proApiReconnectPeriod;
    private Long proRepeatCommandPeriod;
    private String timeZone;
    private String redisConfigKey;
    private String redisConfigTimestampKey;
    private String kafkaConsumerGroupId;
    private String kafkaConfigConsumerId;
    private String kafkaCommandConsumerId;
    private String kafkaTopicConfig;
    private String kafkaTopicIndicators;
    private String kafkaTopicMonitoring;
    private String kafkaTopicCommand;
    private String kafkaTopicCommandResponse;
    private String kafkaTopicCoreRequests;
    private Long proConnectionPeriod;
    private Integer proRedisPort;
    private String proRedisUsername;
    private String proRedisPassword;
    private String proRedisConsumerGroup;      // redis consumer group name
    private String proRedisConsumerName;
    private String proRedisPwd;
    /**
     * The value 8090 applies only when no key is configured; a bound value replaces it.
     */
    private Integer proRestApiPort = 8090;
    private Integer proRedisPoolSize;
    private Integer proRedisPoolMaxIdle;
    private String coreRestPath;             // core rest api path
    private String coreRestLogin;
    private String coreRestPwd;
    private String emulatorRestPath;
    private String redisServer;
    private String redisPwd;
    /**
     * Primitive int fields fall back to 0 when their key is absent rather than null.
     */
    private int udpInPort;
    private int emulator;
    private String emulatorIP;
    private int emulatorPort;
    private int sensorStepMS;
    private int shiftZPI;
    /**
     * A comma-separated value such as a,b binds as a two-element array.
     */
    private String[] snmpBox;

    private String proConsumersGroup;
    private String proConsumerName;

    private String kafkaTopicNameConfig;
    private String kafkaTopicNameCommand;
    private String kafkaTopicNameCommandResponse;
    private String kafkaTopicNameMonitoring;
    private String kafkaTopicNameIndicators;
}

/*
 * Defines the application's shared infrastructure beans and a set of per-device prototype beans.
 * The Kafka producer and consumer factories take the Spring Boot Kafka settings and force String
 * keys and values. As a result, KafkaService writes JSON text to the topics and the listeners
 * receive JSON text. The listener container factory is the one both Kafka listeners use by
 * default. Each device bean is built with the same injected Collector and Scheduler. It is
 * registered under a Latin name plus an alias, so looking up either name yields a fresh instance.
 */
package ru.renrafen.proxyboss;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.web.client.RestTemplate;

import ru.renrafen.proxyboss.device.actuator.Barrier;
import ru.renrafen.proxyboss.device.actuator.DoubleBarrier;
import ru.renrafen.proxyboss.device.actuator.SkT1;
import ru.renrafen.proxyboss.device.actuator.SkT8;
import ru.renrafen.proxyboss.device.actuator.T1;
import ru.renrafen.proxyboss.device.actuator.T4;
import ru.renrafen.proxyboss.device.actuator.T4j;
import ru.renrafen.proxyboss.device.actuator.T8;
import ru.renrafen.proxyboss.device.actuator.Tpi1;
import ru.renrafen.proxyboss.device.actuator.Tpi2;
import ru.renrafen.proxyboss.device.actuator.TrafficLightBarrier;
import ru.renrafen.proxyboss.device.actuator.ZpiA;
import ru.renrafen.proxyboss.device.actuator.ZpiBC;
import ru.renrafen.proxyboss.device.camera.Vkf;
import ru.renrafen.proxyboss.device.camera.Vkk;
import ru.renrafen.proxyboss.device.camera.Vkp;
import ru.renrafen.proxyboss.device.camera.Vksr;
import ru.renrafen.proxyboss.device.sensor.Adms;
import ru.renrafen.proxyboss.device.sensor.Apvgk;
import ru.renrafen.proxyboss.device.sensor.Box;
import ru.renrafen.proxyboss.device.sensor.Dt;
import ru.renrafen.proxyboss.device.sensor.Dtdt;
import ru.renrafen.proxyboss.device.sensor.Kkvpg;
import ru.renrafen.proxyboss.device.sensor.Rkvpg;
import ru.renrafen.proxyboss.device.sensor.Vdt;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

/**
 * Enabling ProxyBossProperties here registers it as a bean, which is what lets KafkaService inject
 * it to read its topic names.
 */
@Configuration
@EnableConfigurationProperties(ProxyBossProperties.class)
public class ProxyBossConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ProxyBossConfiguration.class);

    /**
     * Rest template
     */
    @Bean
    public RestTemplate restTemplate() {
        // A plain RestTemplate with the default request factory and no timeouts or interceptors
        // configured here.
        return new RestTemplate();
    }

    /**
     * Redis template
     */
    @Bean
    public RedisTemplate<String, DevicesConfig> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        // Only the connection factory is set, so RedisTemplate falls back to its default JDK
        // serialization for keys and values. Any DevicesConfig written through it must therefore
        // be Java-Serializable, and readers must use the same serializer.
        RedisTemplate<String, DevicesConfig> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);
        return template;
    }

    /**
     * Фабрика, поставляющая в нужной топологии кафка-продюсеров
     */
    @Bean
    public ProducerFactory<String, String> producerFactory(KafkaProperties kafkaProperties) {
        // Starts from the spring.kafka producer settings and then overwrites both serializer
        // entries. Any serializer configured in properties is ignored, and every record is sent as
        // a plain string.
        Map<String, Object> props = kafkaProperties.buildProducerProperties();
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        return new DefaultKafkaProducerFactory<>(props);
    }

    /**
     * Шаблон отправки сообщений кафки
     */
    @Bean
    public KafkaTemplate<String, String> kafkaTemplate(ProducerFactory<String, String> producerFactory) {
        // Injected into KafkaService, which is the only sender shown here, and all its messages
        // are JSON strings.
        return new KafkaTemplate<>(producerFactory);
    }

    /**
     * Фабрика, поставляющая кафка-консьюмеров
     */
    @Bean
    public ConsumerFactory<String, String> consumerFactory(KafkaProperties kafkaProperties) {
        // Mirrors the producer setup: spring.kafka consumer settings with the deserializers forced
        // to String, so listener methods receive raw JSON text to parse with Jackson.
        Map<String, Object> props = kafkaProperties.buildConsumerProperties();
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        return new DefaultKafkaConsumerFactory<>(props);
    }

    /**
     * Фабрика контейнеров слушателей кафки
     */
    @Bean
    public ConcurrentKafkaListenerContainerFactory<String, String> kafkaListenerContainerFactory(ConsumerFactory<String, String> consumerFactory) {
        // The bean name kafkaListenerContainerFactory is the default that @KafkaListener uses when
        // no containerFactory is named. Both listeners therefore get containers from here. Batch
        // mode is not set on the factory; ConfigKafkaListener enables it through its own
        // annotation attribute.
        ConcurrentKafkaListenerContainerFactory<String, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(consumerFactory);
        return factory;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                          //
    //    ПРОТОТИПЫ УСТРОЙСТВ                                                                                   //
    //                                                                                                          //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Bean({"adms", "АДМС"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Adms adms(Collector collector, Scheduler scheduler) {
        // Prototype scope means every getBean call or injection point gets a new device object. In
        // each @Bean the first name is the bean name and the second is an alias, so either string
        // resolves to this method. Spring does not run destroy callbacks for prototype beans, so
        // whoever obtains an instance owns its cleanup.
        return new Adms(collector, scheduler);
    }

    @Bean({"vdt", "ВДТ"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Vdt vdt(Collector collector, Scheduler scheduler) {
        // Every device method follows the same shape: pass the container's Collector and Scheduler
        // into the constructor and return the new object.
        return new Vdt(collector, scheduler);
    }

    @Bean({"dtdt", "ДТДТ"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Dtdt dtdt(Collector collector, Scheduler scheduler) {
        return new Dtdt(collector, scheduler);
    }

    @Bean({"dt", "ДТ"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Dt dt(Collector collector, Scheduler scheduler) {
        return new Dt(collector, scheduler);
    }

    @Bean({"rkvpg", "РКВПГ"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Rkvpg rkvpg(Collector collector, Scheduler scheduler) {
        return new Rkvpg(collector, scheduler);
    }

    @Bean({"kkvpg", "ККВПГ"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Kkvpg kkvpg(Collector collector, Scheduler scheduler) {
        return new Kkvpg(collector, scheduler);
    }

    @Bean({"apvgk", "АПВГК"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Apvgk apvgk(Collector collector, Scheduler scheduler) {
        return new Apvgk(collector, scheduler);
    }

    @Bean({"vkk", "ВКК"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Vkk vkk(Collector collector, Scheduler scheduler) {
        return new Vkk(collector, scheduler);
    }

    @Bean({"vkp", "ВКП"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Vkp vkp(Collector collector, Scheduler scheduler) {
        return new Vkp(collector, scheduler);
    }

    @Bean({"vkf", "ВКФ"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Vkf vkf(Collector collector, Scheduler scheduler) {
        return new Vkf(collector, scheduler);
    }

    @Bean({"vksr", "ВКСР"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Vksr vksr(Collector collector, Scheduler scheduler) {
        return new Vksr(collector, scheduler);
    }

    /**
     * The alias contains a space, and lookups must use the exact string, spaces included, or the
     * bean will not be found.
     */
    @Bean({"zpia", "ЗПИ А"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public ZpiA zpia(Collector collector, Scheduler scheduler) {
        return new ZpiA(collector, scheduler);
    }

    /**
     * This alias contains both a space and a slash. Bean names allow these characters, but the
     * lookup string must match them exactly.
     */
    @Bean({"zpibc", "ЗПИ В/С"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public ZpiBC zpibc(Collector collector, Scheduler scheduler) {
        return new ZpiBC(collector, scheduler);
    }

    /**
     * Aliases in this group include dots and Cyrillic letters. Renaming one changes the key by
     * which callers resolve the device, so any caller using the old string stops finding it.
     */
    @Bean({"t1", "Т.1"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public T1 t1(Collector collector, Scheduler scheduler) {
        return new T1(collector, scheduler);
    }

    @Bean({"t4", "Т.4"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public T4 t4(Collector collector, Scheduler scheduler) {
        return new T4(collector, scheduler);
    }

    @Bean({"t4j", "Т.4.ж"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public T4j t4j(Collector collector, Scheduler scheduler) {
        return new T4j(collector, scheduler);
    }

    @Bean({"t8", "Т.8"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public T8 t8(Collector collector, Scheduler scheduler) {
        return new T8(collector, scheduler);
    }

    @Bean({"tpi1", "ТПИ1"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Tpi1 tpi1(Collector collector, Scheduler scheduler) {
        return new Tpi1(collector, scheduler);
    }

    @Bean({"tpi2", "ТПИ2"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Tpi2 tpi2(Collector collector, Scheduler scheduler) {
        return new Tpi2(collector, scheduler);
    }

    @Bean({"barrier", "Ш"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Barrier barrier(Collector collector, Scheduler scheduler) {
        return new Barrier(collector, scheduler);
    }

    /**
     * The Latin bean name differs from the class name only in the case of its first letter, and
     * the alias is a separate string; either resolves here.
     */
    @Bean({"doubleBarrier", "2Ш"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public DoubleBarrier doubleBarrier(Collector collector, Scheduler scheduler) {
        return new DoubleBarrier(collector, scheduler);
    }

    @Bean({"skt1", "СК Т.1"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public SkT1 skt1(Collector collector, Scheduler scheduler) {
        return new SkT1(collector, scheduler);
    }

    @Bean({"skt8", "СК Т.8"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public SkT8 skt8(Collector collector, Scheduler scheduler) {
        return new SkT8(collector, scheduler);
    }

    @Bean({"trafficLightBarrier", "СШК"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public TrafficLightBarrier trafficLightBarrier(Collector collector, Scheduler scheduler) {
        return new TrafficLightBarrier(collector, scheduler);
    }

    @Bean({"box", "ШК"})
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Box box(Collector collector, Scheduler scheduler) {
        // Last device prototype. A new device type needs its own prototype-scoped method in this
        // same form before it can be resolved by name.
        return new Box(collector, scheduler);
    }
}

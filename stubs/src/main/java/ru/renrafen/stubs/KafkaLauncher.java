/*
 * Kafka broker launcher (not a replacement: the real broker from Maven Central). Starts one
 * EmbeddedKafkaBroker from spring-kafka-test on localhost:9092 with the six topics named in
 * proxyboss's application.yml, and runs until the process is stopped.
 */
package ru.renrafen.stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaLauncher {

    private static final String[] TOPICS = {
            "pb.config", "pb.command", "pb.command-response", "pb.indicators", "pb.monitoring", "pb.core-requests"
    };

    public static void main(String[] args) throws InterruptedException {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, TOPICS).kafkaPorts(9092);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka запущена: " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}

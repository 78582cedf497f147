/*
 * Starts the Spring Boot application and scans the ru.renrafen.proxyboss package for its
 * components, configuration and Kafka listeners.
 */
package ru.renrafen.proxyboss;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "ru.renrafen.proxyboss")
public class ProxyBossApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ProxyBossApplication.class);
        application.run(args);
    }

}

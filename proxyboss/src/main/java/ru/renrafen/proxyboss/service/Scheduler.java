/*
 * Wraps one fixed-size ScheduledExecutorService, sized from properties and shared by Collector,
 * DeviceManager and other device work. Tasks go straight to the current executor. reset swaps in a
 * new executor, so earlier submissions and periodic tasks are dropped along with the old pool.
 */
package ru.renrafen.proxyboss.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.renrafen.proxyboss.ProxyBossProperties;

@Component
public class Scheduler {

    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    private final Integer poolSize;

    private ScheduledExecutorService executorService;

    public Scheduler(ProxyBossProperties properties) {
        this.poolSize = properties.getPoolSize();
        // Null and zero are rejected here; a negative size fails inside
        // Executors.newScheduledThreadPool with IllegalArgumentException.
        if (poolSize == null || poolSize == 0) {
            throw new IllegalArgumentException(
                    "Размер пула потоков для планировщика указан некорректно: " + poolSize
            );
        }
        initExecutorService();
    }

    private void initExecutorService() {
        executorService = Executors.newScheduledThreadPool(poolSize);
        log.debug("Планировщик заданий запущен с размером пула потоков: {}", poolSize);
    }

    public void reset() {
        shutdown();
        initExecutorService();
    }

    public void shutdown() {
        if (executorService != null) {
            executorService.shutdown();
            try {
                // Queued tasks get up to 800 ms to finish. After that, or if the wait is
                // interrupted, shutdownNow interrupts running tasks and drops queued ones.
                if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
            }
        }
        log.debug("Планировщик заданий остановлен");
    }

    public void executeTask(Runnable task) {
        // After shutdown and before any reset, this throws RejectedExecutionException in the
        // caller's thread.
        executorService.execute(task);
    }

    public ScheduledFuture addPeriodicTask(Runnable task, Long period, TimeUnit timeUnit) {
        // The first run comes one time unit after scheduling; for example, period 5 with SECONDS
        // first runs after 1 s.
        return addPeriodicTask(task, 1L, period, timeUnit);
    }

    public ScheduledFuture addPeriodicTask(Runnable task, Long delay, Long period, TimeUnit timeUnit) {
        // With a fixed delay, the period counts from the end of one run to the start of the next,
        // and a run that throws stops all later runs.
        return executorService.scheduleWithFixedDelay(task, delay, period, timeUnit);
    }

    public ScheduledFuture addDelayedTask(Runnable task, Long delay, TimeUnit timeUnit) {
        return executorService.schedule(task, delay, timeUnit);
    }
}

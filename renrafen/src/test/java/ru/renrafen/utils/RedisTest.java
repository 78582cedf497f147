/*
 * Runs Redis helper calls against a live server on localhost:6379, with every key under the
 * renrafen-test: prefix. After each test the prefixed keys are deleted and the pool is closed.
 */
package ru.renrafen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

/**
 * Against the redis-server on localhost:6379 that .ci/run starts.
 */
class RedisTest {

    private static final String P = "renrafen-test:";
    /**
     * JUnit builds a new instance for each test method, so each test gets its own pool, which
     * clean() closes.
     */
    private final JedisPool pool = new JedisPool("localhost", 6379);

    @AfterEach
    void clean() {
        try (Redis redis = new Redis(pool)) {
            redis.del(redis.keys(P + "*").toArray(new String[0]));
        }
        pool.close();
    }

    @Test
    void hashSetListAndString() {
        try (Redis redis = new Redis(pool)) {
            redis.hset(P + "h", "old", "x");
            // Writing a map with hmset replaces the hash, so the field old set just before is
            // gone.
            redis.hmset(P + "h", Map.of("a", "1"));
            assertEquals(Map.of("a", "1"), redis.hgetAll(P + "h"));
            // The double 2.0 is stored as the text 2.
            redis.hmset(P + "h", "b", 2.0);
            assertEquals("2", redis.hget(P + "h", "b"));

            redis.sadd(P + "s", 1, "2");
            // The int 2 finds the member that was added as the string "2".
            assertTrue(redis.sismember(P + "s", 2));
            // Members come back as integers, and the TreeSet sorts them because set order is not
            // fixed.
            assertEquals(List.of(1, 2), new ArrayList<>(new TreeSet<>(redis.setIntList(P + "s"))));

            assertEquals(2, redis.rpush(P + "l", "a", "b"));
            assertEquals(List.of("a", "b"), redis.lrange(P + "l"));

            redis.set(P + "k", 5);
            assertEquals("5", redis.get(P + "k"));
            assertEquals(6, redis.incr(P + "k"));
            assertTrue(redis.exists(P + "k"));
            assertFalse(redis.exists(P + "none"));
        }
    }

    @Test
    void pipelineAndStream() {
        try (Redis redis = new Redis(pool)) {
            List<String> keys = List.of(P + "p1", P + "p2");
            redis.pipeSync(keys, (pipe, key) -> pipe.set(key, key + "v"));
            List<String> got = new ArrayList<>();
            // The callback gets each key paired with its result, in key order.
            redis.pipeRun(keys, (pipe, key) -> pipe.get(key), obj -> got.add(obj.key() + "=" + obj.result()));
            assertEquals(List.of(P + "p1=" + P + "p1v", P + "p2=" + P + "p2v"), got);
            // Two commands are queued per key, and the callback gets both results. got already
            // holds two entries, so index 3 is the second key's value.
            redis.pipeRun2res(keys, (pipe, key) -> {
                pipe.exists(key);
                pipe.get(key);
            }, (exists, value) -> got.add(value.result()));
            assertEquals(P + "p2v", got.get(3));

            redis.xadd(P + "x", "first");
            redis.xadd(P + "x", "second");
            // Reading after id 0-0 returns the first entry as an id-to-value pair. Reading after
            // that id returns the next entry.
            Map.Entry<String, String> first = redis.xread(P + "x", "0-0");
            assertEquals("first", first.getValue());
            assertEquals("second", redis.xread(P + "x", first.getKey()).getValue());
        }
    }
}

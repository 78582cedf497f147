/*
 * Wraps one pooled Jedis connection and exposes Redis hash, set, list, string, stream and pipeline
 * commands. Most wrappers catch any exception, write it through log with the method name and
 * arguments, and return a sentinel (null, false, 0 or -1) instead, so callers must treat those
 * values as possible failures. An instance holds its connection from construction until close
 * hands it back to the pool, which suits try-with-resources. The pipeline helpers queue commands
 * per list element and match replies back to elements by position, while xadd and xread let
 * exceptions from Jedis escape.
 */
package ru.renrafen.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.StreamEntry;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.params.XReadParams;

public class Redis implements AutoCloseable {
    /**
     * The single connection every method uses; a Jedis connection is not meant for concurrent use,
     * so one instance should serve one thread at a time.
     */
    private final Jedis jedis;

    public Redis(JedisPool pool) {
        // Borrows the connection now; it stays checked out of the pool until close is called.
        this.jedis = pool.getResource();
    }

    @Override
    public void close() {
        try {
            // For a pooled Jedis, close returns the connection to the pool instead of ending it.
            if (this.jedis != null) this.jedis.close();
        } catch (Exception e) {
            log("Redis.close", e);
        }
    }

    public List<String> configGet(final String pattern) {
        try {
            return jedis.configGet(pattern);
        } catch (Exception e) {
            log("Redis.configGet", e, pattern);
            // null means the CONFIG GET failed, as opposed to an empty list for a pattern that
            // matches nothing.
            return null;
        }
    }

    public List<String> hmget(final String key, final String... fields) {
        try {
            // Values come back in the order of fields, with null for each field the hash lacks; a
            // null list instead means the call failed.
            return jedis.hmget(key, fields);
        } catch (Exception e) {
            log("Redis.hmget", e, key, Arrays.toString(fields));
            return null;
        }
    }

    public Map<String, String> hgetAll(final String key) {
        try {
            return jedis.hgetAll(key);
        } catch (Exception e) {
            log("Redis.hgetAll", e, key);
            return null;
        }
    }

    public Map<byte[], byte[]> hgetAllBytes(final String key) {
        try {
            // The returned map has byte[] keys, which compare by identity, so look fields up by
            // iterating over the entries rather than with get().
            return jedis.hgetAll(DMUtils.toBytes(key));
        } catch (Exception e) {
            log("Redis.hgetAllBytes", e, key);
            return null;
        }
    }

    public String hget(final String key, final String field) {
        try {
            // A null result is ambiguous: either the field is absent or the call failed.
            return jedis.hget(key, field);
        } catch (Exception e) {
            log("Redis.hget", e, key, field);
            return null;
        }
    }

    public byte[] hgetBytes(final String key, final String field) {
        try {
            return jedis.hget(DMUtils.toBytes(key), DMUtils.toBytes(field));
        } catch (Exception e) {
            log("Redis.hgetBytes", e, key, field);
            return null;
        }
    }

    public void hdel(final String key, final String... fields) {
        try {
            jedis.hdel(key, fields);
        } catch (Exception e) {
            log("Redis.hdel", e, key, fields);
        }
    }

    public void hdelBytes(final String key, final String field) {
        try {
            jedis.hdel(DMUtils.toBytes(key), DMUtils.toBytes(field));
        } catch (Exception e) {
            log("Redis.hdelBytes", e, key, field);
        }
    }

    public long scard(final String key) {
        try {
            return jedis.scard(key);
        } catch (Exception e) {
            log("Redis.scard", e, key);
            // 0 on failure cannot be told apart from an empty or missing set.
            return 0;
        }
    }

    public Set<String> smembers(final String key) {
        try {
            return jedis.smembers(key);
        } catch (Exception e) {
            log("Redis.smembers", e, key);
            return null;
        }
    }

    public boolean sismember(final String key, Object val) {
        try {
            // false covers both a value that is not a member and a failed call.
            return jedis.sismember(key, DMUtils.assertNull(val));
        } catch (Exception e) {
            log("Redis.sismember", e, key);
            return false;
        }
    }

    public boolean hmset(final String key, Map<String, String> mp) {
        try {
            // Deleting first makes the hash hold exactly the fields of mp, dropping old fields not
            // in it; the two commands are sent separately, so another client can briefly see the
            // key absent.
            jedis.del(key);
            jedis.hmset(key, mp);
            return true;
        } catch (Exception e) {
            log("Redis.hmset", e, key, Arrays.toString(StreamDM.streamDM(mp.entrySet()).toArray()));
            return false;
        }
    }

    public boolean hmset(final String key, Object... vals) {
        try {
            Map<String, String> mp = new HashMap<>();
            // Arguments alternate field, value, field, value; vals.length / 2 counts whole pairs,
            // e.g. 4 values give pairs at indexes 0,1 and 2,3. Unlike the map overload, this
            // merges into the existing hash without deleting it.
            StreamDM.intRange(0, vals.length / 2)
                    .forEach(i -> mp.put(DMUtils.assertNull(vals[2 * i]), DMUtils.assertNull(vals[2 * i + 1])));
            jedis.hmset(key, mp);
            return true;
        } catch (Exception e) {
            log("Redis.hmset", e, key, Arrays.toString(vals));
            return false;
        }
    }

    public boolean hset(final String key, final String hkey, final String val) {
        try {
            jedis.hset(key, hkey, val);
            return true;
        } catch (Exception e) {
            log("Redis.hset", e, key, hkey, val);
            return false;
        }
    }

    public boolean hsetBytes(final String key, final String hkey, final byte[] val) {
        try {
            // Only key and field are encoded; the value is stored as the given bytes.
            jedis.hset(DMUtils.toBytes(key), DMUtils.toBytes(hkey), val);
            return true;
        } catch (Exception e) {
            log("Redis.hsetBytes", e, key, hkey, val);
            return false;
        }
    }

    public int incr(final String key) {
        try {
            // INCR treats a missing key as 0 before adding one, so the first call returns 1; -1
            // signals failure.
            return jedis.incr(key).intValue();
        } catch (Exception e) {
            log("Redis.incr", e, key);
            return -1;
        }
    }

    public void incrBy(final String key, long val) {
        try {
            jedis.incrBy(key, val);
        } catch (Exception e) {
            log("Redis.incrBy", e, key);
        }
    }

    public boolean exists(final String key) {
        try {
            return jedis.exists(key);
        } catch (Exception e) {
            log("Redis.exists", e, key);
            return false;
        }
    }

    public void sadd(final String key, final Object... val) {
        try {
            // Each argument is turned into a String so mixed Object values can be added in one
            // SADD command.
            String[] svals = StreamDM.streamDM(val).map(DMUtils::assertNull).toArray(String[]::new);
            jedis.sadd(key, svals);
        } catch (Exception e) {
            log("Redis.sadd", e, key, val);
        }
    }

    public void srem(final String key, final Object val) {
        try {
            jedis.srem(key, DMUtils.assertNull(val));
        } catch (Exception e) {
            log("Redis.srem", e, key, val);
        }
    }

    public void lrem(final String key, final Object val) {
        try {
            // Count 0 tells LREM to remove every occurrence of the value, not just the first.
            jedis.lrem(key, 0, DMUtils.assertNull(val));
        } catch (Exception e) {
            log("Redis.lrem", e, key, val);
        }
    }

    public void set(final String key, Object val) {
        try {
            jedis.set(key, DMUtils.assertNull(val));
        } catch (Exception e) {
            log("Redis.set", e, key, val);
        }
    }

    public void set(final byte[] key, byte[] val) {
        try {
            jedis.set(key, val);
        } catch (Exception e) {
            log("Redis.set", e, key, val);
        }
    }

    public String get(final String key) {
        try {
            return jedis.get(key);
        } catch (Exception e) {
            // null means either a missing key or a failed call.
            log("Redis.get", e);
            return null;
        }
    }

    public byte[] get(final byte[] key) {
        try {
            return jedis.get(key);
        } catch (Exception e) {
            log("Redis.get", e);
            return null;
        }
    }

    public boolean del(final String... keys) {
        try {
            // An empty array skips the call, because Redis rejects DEL with no keys; the result is
            // still true although nothing was deleted.
            if (keys.length > 0) jedis.del(keys);
            return true;
        } catch (Exception e) {
            log("Redis.del", e, Arrays.toString(keys));
            return false;
        }
    }

    public boolean del(final byte[]... keys) {
        try {
            if (keys.length > 0) jedis.del(keys);
            return true;
        } catch (Exception e) {
            log("Redis.del", e, Arrays.toString(keys));
            return false;
        }
    }

    public int rpush(final String key, final String... vals) {
        try {
            // Returns the list length after the push, or -1 on failure.
            return jedis.rpush(key, vals).intValue();
        } catch (Exception e) {
            log("Redis.rpush", e, Arrays.toString(vals));
            return -1;
        }
    }

    public void lset(final String key, final int idx, final String val) {
        try {
            // LSET needs an existing list and an in-range index (negative indexes count from the
            // end); otherwise Redis answers with an error that is only logged here.
            jedis.lset(key, idx, val);
        } catch (Exception e) {
            log("Redis.lset", e, key, idx, val);
        }
    }

    public boolean lpush(final String key, final String... vals) {
        try {
            jedis.lpush(key, vals);
            return true;
        } catch (Exception e) {
            log("Redis.lpush", e, Arrays.toString(vals));
            return false;
        }
    }

    public Set<String> keys(final String pattern) {
        try {
            // KEYS walks the whole keyspace in one command that blocks the server while it runs.
            return jedis.keys(pattern);
        } catch (Exception e) {
            log("Redis.keys", e, pattern);
            return null;
        }
    }

    public List<String> lrange(final String key) {
        // Indexes 0 to -1 select the whole list, since -1 is the last element.
        return lrange(key, 0, -1);
    }

    public List<String> lrange(final String key, final long start, final long end) {
        try {
            return jedis.lrange(key, start, end);
        } catch (Exception e) {
            log("Redis.lrange", e, key, start, end);
            return null;
        }
    }

    /**
     * Prints to standard output in the form name(arg1, arg2):exception, with the arguments joined
     * by ", "; a null exception leaves out the colon part.
     */
    private static void log(String funct, Exception ex, Object... args) {
        String params = StreamDM.streamDM(args).map(DMUtils::assertNull).join(", ");
        String exept = (ex == null) ? "" : ":" + ex.toString();
        System.out.println(funct + "(" + params + ")" + exept);
    }

    public List<Integer> setIntList(String key) {
        // Each member is parsed with DMUtils.parseInt; Redis sets are unordered, so the order of
        // the list carries no meaning.
        return StreamDM.streamDM(smembers(key)).mapList(DMUtils::parseInt);
    }

    public Pipeline pipeline() {
        // The pipeline runs on this same connection, so ordinary commands should not be sent
        // through this instance until it has been synced.
        return jedis.pipelined();
    }

    public <T> void pipeSync(List<T> data, BiConsumer<Pipeline, T> cmd) {
        Pipeline pipe = pipeline();
        data.forEach(id -> cmd.accept(pipe, id));
        // All queued commands go out in one round trip; sync waits for the replies but discards
        // them, so this suits writes whose results are not needed.
        pipe.sync();
    }

    /**
     * Runs one command per element in a single pipeline and passes each result,
     * paired with its element, to the consumer.
     *
     * @param data List of parameters for pipeline
     * @param cmd  Actions taken from a pipeline with this parameter
     * @param pipeObjConsumer receiver of each element with its result
     */
    public <T> void pipeRun(List<T> data, BiConsumer<Pipeline, T> cmd, Consumer<PipeObj> pipeObjConsumer) {
        // Results are matched to elements by position, so a cmd that queues zero or two commands
        // for some element shifts every later pairing.
        StreamDM.streamDM(pipeList(data, cmd)).forEach(pipeObjConsumer);
    }

    /**
     * Like pipeRun, but each element issues two commands; both results are passed together.
     *
     * @param data List of parameters for pipeline
     * @param cmd  Actions taken from a pipeline with this parameter
     * @param pipeObjConsumer receiver of the two results of each element
     */
    public <T> void pipeRun2res(List<T> data, BiConsumer<Pipeline, T> cmd, BiConsumer<PipeObj, PipeObj> pipeObjConsumer) {
        Pipeline pipe = pipeline();
        data.forEach(id -> cmd.accept(pipe, id));
        List<Object> lVal = pipe.syncAndReturnAll();
        // Element i's replies sit at positions 2i and 2i+1, e.g. the fourth element (i = 3) gets
        // replies 6 and 7; cmd must queue exactly two commands per element, always in the same
        // order.
        StreamDM.intRange(0, data.size(), i -> pipeObjConsumer.accept(
                new PipeObj(data.get(i), lVal.get(2 * i)),
                new PipeObj(data.get(i), lVal.get(2 * i + 1))));
    }

    private <T> List<PipeObj> pipeList(List<T> data, BiConsumer<Pipeline, T> cmd) {
        Pipeline pipe = pipeline();
        data.forEach(id -> cmd.accept(pipe, id));
        return runPipelined(pipe, data);
    }

    private <T> List<PipeObj> runPipelined(Pipeline ppld, List<T> keys) {
        // syncAndReturnAll gives replies in queue order; a null reply list yields an empty result,
        // so the consumer then receives nothing.
        List<Object> lVal = ppld.syncAndReturnAll();
        return lVal == null
                ? new ArrayList<>()
                : StreamDM.intRange(0, keys.size()).mapList(i -> new PipeObj(keys.get(i), lVal.get(i)));
    }

    /**
     * Pairs a pipeline input element with the reply its command produced.
     */
    public static class PipeObj {
        private final Object key;
        private final Object value;

        public <T> T result() {
            // The cast is unchecked: the type is inferred from the caller's assignment, and a
            // mismatch throws ClassCastException at the caller, not here.
            return (T) value;
        }

        public <T> T key() {
            return (T) key;
        }

        public PipeObj(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    public void xadd(String key, String val) {
        // NEW_ENTRY lets the server assign the entry id; the whole payload goes into a single
        // field named "j", which xread reads back.
        jedis.xadd(key, StreamEntryID.NEW_ENTRY, Map.of("j", val));
    }

    public Map.Entry<String, String> xread(String key, String id) {
        // block(0) makes the read wait with no timeout until an entry arrives, and count(1)
        // returns at most one entry.
        XReadParams params = XReadParams.xReadParams().block(0).count(1);
        // An empty id starts from LAST_ENTRY, so only entries added after this call are seen;
        // otherwise the read returns the entry after the given id, so passing back the id from the
        // previous call walks the stream one entry at a time.
        Map<String, StreamEntryID> streams = Map.of(key, DMUtils.isEmpty(id) ? StreamEntryID.LAST_ENTRY : new StreamEntryID(id));
        List<Map.Entry<String, List<StreamEntry>>> res = jedis.xread(params, streams);
        if (res == null) return null;
        // Only one stream was requested, so the first reply entry holds its data.
        Map.Entry<String, List<StreamEntry>> me = res.get(0);
        List<StreamEntry> data = me.getValue();
        if (DMUtils.isNotEmpty(data)) {
            try {
                StreamEntry se = data.get(0);
                String rid = DMUtils.assertNull(se.getID());
                String json = se.getFields().get("j");
                // Returns the entry id as key and the "j" field as value; any failure while
                // extracting them yields null.
                return DMUtils.entry(rid, json);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}

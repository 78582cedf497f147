/*
 * Checks StreamMap over map entries and StreamDM over arrays, collections and integer ranges. It
 * also covers null sources, which are treated as empty, and the rule that a stream can be used
 * only once.
 */
package ru.renrafen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class StreamTest {

    @Test
    void streamMapOverEntries() {
        // TreeMap fixes the order a, b, c, which findFirst and mapList rely on.
        Map<String, Integer> data = new TreeMap<>(Map.of("a", 1, "b", 2, "c", 3));
        // filterKey drops a, and filterVal drops c because 3 is not below 3. That leaves b to 2,
        // which maps to B to 20.
        assertEquals(Map.of("B", 20), StreamMap.streamMap(data).filterKey(k -> !k.equals("a")).filterVal(v -> v < 3)
                .toMap(String::toUpperCase, v -> v * 10));
        assertEquals(List.of("a1", "c3"), StreamMap.streamMap(data).filter((k, v) -> v != 2).mapList((k, v) -> k + v));
        assertTrue(StreamMap.streamMap(data).anyMatch((k, v) -> v == 3));
        assertEquals("a", StreamMap.streamMap(data).findFirst().getKey());
        assertNull(StreamMap.streamMap(null).findFirst());
        assertEquals(0, StreamMap.streamMap(null).count());
        StreamMap<String, Integer> used = StreamMap.streamMap(data);
        used.count();
        // A second terminal call on the same StreamMap throws.
        assertThrows(IllegalStateException.class, used::count);
    }

    @Test
    void streamDmOverArraysCollectionsAndRanges() {
        assertEquals("1, 2", StreamDM.streamDM(new Integer[]{1, 2}).join(", "));
        assertEquals("", StreamDM.streamDM((String[]) null).join(","));
        assertFalse(StreamDM.streamDM((List<String>) null).anyMatch(s -> true));
        assertEquals(List.of(0, 2, 4), StreamDM.intRange(0, 3).mapList(i -> i * 2));
        List<Integer> seen = new ArrayList<>();
        // The range end is exclusive, so only 1 and 2 are added, just as intRange(0, 3) above
        // gives 0, 1, 2.
        StreamDM.intRange(1, 3, seen::add);
        StreamDM.cycleDM(new Integer[]{3}, seen::add);
        StreamDM.streamDM(List.of(4, 5, 6)).withAll(i -> i % 2 == 0, seen::add);
        assertEquals(List.of(1, 2, 3, 4, 6), seen);
        // Both elements map to key k, and the later value wins.
        assertEquals(Map.of("k", "second"), StreamDM.streamDM(List.of("first", "second")).toMap(s -> "k", s -> s));
    }
}

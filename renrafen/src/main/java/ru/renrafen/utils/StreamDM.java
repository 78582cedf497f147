/*
 * Thin wrapper over a java.util.stream.Stream for arrays, collections and integer ranges. A null
 * array or collection gives an empty stream, as StreamMap does for a null map. Like a Stream, an
 * instance supports one chain ending in one terminal call.
 */
package ru.renrafen.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class StreamDM<T> {

    private final Stream<T> stream;

    public StreamDM(final Stream<T> stream) {
        this.stream = stream;
    }

    /**
     * Стрим по массиву
     */
    public static <T> StreamDM<T> streamDM(final T[] data) {
        return new StreamDM<>(data == null ? Stream.empty() : Arrays.stream(data));
    }

    /**
     * Стрим по коллекции
     */
    public static <T> StreamDM<T> streamDM(final Collection<T> data) {
        return new StreamDM<>(data == null ? Stream.empty() : data.stream());
    }

    /**
     * Действие над каждым элементом массива
     */
    public static <T> void cycleDM(final T[] data, final Consumer<T> action) {
        streamDM(data).forEach(action);
    }

    /**
     * Стрим чисел от from (включительно) до to (не включительно)
     */
    public static StreamDM<Integer> intRange(final int from, final int to) {
        return new StreamDM<>(IntStream.range(from, to).boxed());
    }

    public static void intRange(final int from, final int to, final Consumer<Integer> action) {
        intRange(from, to).forEach(action);
    }

    public <R> StreamDM<R> map(final Function<? super T, ? extends R> mapper) {
        return new StreamDM<>(stream.map(mapper));
    }

    public <R> List<R> mapList(final Function<? super T, ? extends R> mapper) {
        return map(mapper).collect(Collectors.toList());
    }

    /**
     * Действие над элементами, прошедшими фильтр
     */
    public void withAll(final Predicate<? super T> filter, final Consumer<? super T> action) {
        stream.filter(filter).forEach(action);
    }

    public void forEach(final Consumer<? super T> action) {
        stream.forEach(action);
    }

    public String join(final String delimiter) {
        return stream.map(String::valueOf).collect(Collectors.joining(delimiter));
    }

    public boolean anyMatch(final Predicate<? super T> predicate) {
        return stream.anyMatch(predicate);
    }

    public Object[] toArray() {
        return stream.toArray();
    }

    public <A> A[] toArray(final IntFunction<A[]> generator) {
        return stream.toArray(generator);
    }

    /**
     * Мапа из элементов; при повторе ключа остаётся последнее значение
     */
    public <K, V> Map<K, V> toMap(final Function<? super T, K> keyFun, final Function<? super T, V> valueFun) {
        return stream.collect(Collectors.toMap(keyFun, valueFun, (first, last) -> last));
    }

    public <R, A> R collect(final Collector<? super T, A, R> collector) {
        return stream.collect(collector);
    }
}

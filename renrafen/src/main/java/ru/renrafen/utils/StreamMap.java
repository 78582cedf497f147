/*
 * Wraps a stream of a map's entries so filters and terminal operations receive key and value as
 * separate arguments. Each filter replaces the held stream and returns the same object, and the
 * terminal methods consume it, so an instance supports one chain ending in one terminal call; a
 * second terminal call throws IllegalStateException from the underlying stream. A null map gives
 * an empty stream.
 */
package ru.renrafen.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamMap<K, V> {
    /**
     * Not final because each filter reassigns it, so chaining mutates this instance rather than
     * creating a new one.
     */
    private Stream<Map.Entry<K, V>> stream;

    /**
     * Стрим для аналога переданной мапы
     *
     * @param data мапа
     */
    public static <K, V> StreamMap<K, V> streamMap(final Map<K, V> data) {
        return new StreamMap<>((data == null) ? new HashMap<K, V>().entrySet() : data.entrySet());
    }

    private StreamMap(final Collection<Map.Entry<K, V>> data) {
        this.stream = data.stream();
    }

    /**
     * Фильтр для ключа
     *
     * @param keyFun условие фильтра
     * @return этот же стрим с применённым фильтром
     */
    public StreamMap<K, V> filterKey(Function<K, Boolean> keyFun) {
        // The function returns a boxed Boolean; a null result throws NullPointerException when
        // unboxed, and the same holds for the other filters.
        this.stream = this.stream.filter(entry -> keyFun.apply(entry.getKey()));
        return this;
    }

    /**
     * Фильтр для значения
     *
     * @param valFun условие фильтра
     * @return этот же стрим с применённым фильтром
     */
    public StreamMap<K, V> filterVal(Function<V, Boolean> valFun) {
        this.stream = this.stream.filter(entry -> valFun.apply(entry.getValue()));
        return this;
    }

    /**
     * Фильтр для ключа и значения
     *
     * @param valFun условие фильтра
     * @return этот же стрим с применённым фильтром
     */
    public StreamMap<K, V> filter(BiFunction<K, V, Boolean> valFun) {
        this.stream = this.stream.filter(entry -> valFun.apply(entry.getKey(), entry.getValue()));
        return this;
    }

    /**
     * Передача действий над потоком
     *
     * @param action правило действий
     */
    public void forEach(BiConsumer<K, V> action) {
        this.stream.forEach(entry -> action.accept(entry.getKey(), entry.getValue()));
    }

    /**
     * Вернуть мапу с того, что сейчас в потоке
     *
     * @param valueFun функция валуе
     * @param keyFun   фунция ключа
     * @return новая мапа
     */
    public <K1, V1> Map<K1, V1> toMap(Function<K, K1> keyFun, Function<V, V1> valueFun) {
        // Collectors.toMap throws IllegalStateException when two entries map to the same key, e.g.
        // keys "A" and "a" under a lowercasing keyFun, and NullPointerException for a null mapped
        // value.
        return this.stream.collect(Collectors.toMap(entry -> keyFun.apply(entry.getKey()), entry -> valueFun.apply(entry.getValue())));
    }

    /**
     * Stream map to return
     *
     * @param mapper mapping rule
     * @param <R>    new return type
     */
    public <R> StreamDM<R> map(BiFunction<? super K, ? super V, ? extends R> mapper) {
        // Still lazy: nothing runs until the returned StreamDM is consumed, and this instance's
        // stream is used up by it.
        return new StreamDM<>(this.stream.map(entry -> mapper.apply(entry.getKey(), entry.getValue())));
    }

    /**
     * Stream map to list
     *
     * @param mapper mapping rule
     * @param <R>    new return type
     */
    public <R> List<R> mapList(BiFunction<? super K, ? super V, ? extends R> mapper) {
        return this.map(mapper).collect(Collectors.toList());
    }

    /**
     * Return first elem
     */
    public Map.Entry<K, V> findFirst() {
        // Returns null for an empty stream; which entry comes first follows the map's iteration
        // order.
        return this.stream.findFirst().orElse(null);
    }

    /**
     * Any elem match rule
     *
     * @param fun function where test elems
     */
    public boolean anyMatch(BiFunction<K, V, Boolean> fun) {
        // Stops at the first entry for which fun is true; an empty stream gives false.
        return this.stream.anyMatch(entry -> fun.apply(entry.getKey(), entry.getValue()));
    }

    /**
     * Count elems
     */
    public long count() {
        // Counting consumes the stream, like every other terminal method here.
        return this.stream.count();
    }
}

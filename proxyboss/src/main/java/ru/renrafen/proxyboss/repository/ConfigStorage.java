/*
 * Contract for keeping one device configuration between runs: save stores it, and load returns it,
 * or empty when nothing usable is stored.
 */
package ru.renrafen.proxyboss.repository;

import java.util.Optional;

import ru.renrafen.utils.DevicesConfig;

public interface ConfigStorage {

    /**
     * Метод загрузки сохраненной конфигурации.
     *
     * @return Optional.
     */
    Optional<DevicesConfig> load();

    /**
     * Метод сохранения конфигурации.
     *
     * @param config сохраняемая конфигурация.
     */
    void save(DevicesConfig config);
}

/*
 * Builds each Device by looking it up in the Spring context by name, or, for an emulated device,
 * as the DeviceEmulator matching its type, then sets its per-device config and the shared system
 * settings before returning it. It also hands out the context's
 * RoadController bean. Both lookups use the context that Spring passes to setApplicationContext
 * after the constructor runs.
 */
package ru.renrafen.proxyboss.utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

import ru.renrafen.proxyboss.ProxyBossProperties;
import ru.renrafen.proxyboss.device.Device;
import ru.renrafen.proxyboss.device.DeviceException;
import ru.renrafen.proxyboss.device.RoadController;
import ru.renrafen.proxyboss.emulator.DeviceEmulator;
import ru.renrafen.proxyboss.service.Collector;
import ru.renrafen.proxyboss.service.Scheduler;
import ru.renrafen.utils.DevicesConfig;

@Component
public class DefaultDeviceFactory implements DeviceFactory, ApplicationContextAware {

    /**
     * Null until Spring calls setApplicationContext, so getDevice and getRoadController must not
     * run before that.
     */
    private ApplicationContext applicationContext;
    private final ProxyBossProperties properties;
    private final Scheduler scheduler;
    private final Collector collector;

    public DefaultDeviceFactory(ProxyBossProperties properties, Scheduler scheduler, Collector collector) {
        this.properties = properties;
        this.scheduler = scheduler;
        this.collector = collector;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Device getDevice(DevicesConfig.Device config, DevicesConfig.SystemSettings systemSettings) {
        try {
            // The device type string is used as the bean name. A bean of that name that is not a
            // Device makes Spring throw BeanNotOfRequiredTypeException, which this catch does not
            // handle.
            Device device = isEmulation(config)
                    ? DeviceEmulator.getInstance(config, collector, scheduler)
                    : applicationContext.getBean(config.getDeviceType(), Device.class);
            device.setConfig(config);
            device.setSystemSettings(systemSettings);
            return device;
        } catch (NoSuchBeanDefinitionException e) {
            // A missing bean name becomes a DeviceException that carries the requested type and
            // keeps Spring's exception as its cause.
            throw new DeviceException("Реализация не найдена, deviceType=" + config.getDeviceType(), e);
        }
    }

    @Override
    public RoadController getRoadController() {
        return applicationContext.getBean(RoadController.class);
    }

    private boolean isEmulation(DevicesConfig.Device config) {
        return "1".equals(config.getEmulation());
    }
}

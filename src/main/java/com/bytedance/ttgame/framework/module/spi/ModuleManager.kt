package com.bytedance.ttgame.framework.module.spi

import java.util.concurrent.ConcurrentHashMap

/** Services by interface: the host registers them at start, modules look them up. */
object ModuleManager {
    /**
     * Registration and lookup may happen on different threads. A second register for a type
     * replaces the first.
     */
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> registerService(type: Class<T>, service: T) {
        services[type] = service
    }

    @JvmStatic
    fun <T> getService(type: Class<T>): T? = type.cast(services[type])
}

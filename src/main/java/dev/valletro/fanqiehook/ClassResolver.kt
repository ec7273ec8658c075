package dev.valletro.fanqiehook

import java.lang.reflect.Method

/** Looks up the host's classes and methods on its class loader; null, not a throw, when one is absent. */
class ClassResolver(private val classLoader: ClassLoader) {
    fun findClass(name: String): Class<*>? = runCatching { Class.forName(name, false, classLoader) }.getOrNull()

    /** The declared method [methodName] of [className] taking the named parameter classes, made accessible. */
    fun findMethod(className: String, methodName: String, vararg parameterClassNames: String): Method? {
        val owner = findClass(className) ?: return null
        val parameterTypes = parameterClassNames.map { findClass(it) ?: return null }.toTypedArray()
        return runCatching {
            owner.getDeclaredMethod(methodName, *parameterTypes).apply { isAccessible = true }
        }.getOrNull()
    }
}

/*
 * Stand-in for the Xposed framework's API (82), which no registry serves: only what the module calls,
 * plus callHooked, the way the host side calls a hooked method, since a stand-in cannot rewrite the
 * host's own calls.
 */
package de.robv.android.xposed

import java.lang.reflect.Member
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object XposedBridge {
    private val hooks = ConcurrentHashMap<Member, CopyOnWriteArrayList<XC_MethodHook>>()

    @JvmStatic
    fun hookMethod(method: Member, callback: XC_MethodHook) {
        hooks.getOrPut(method) { CopyOnWriteArrayList() }.add(callback)
    }

    /** Runs [method] itself, without its hooks. */
    @JvmStatic
    fun invokeOriginalMethod(method: Member, thisObject: Any?, args: Array<Any?>): Any? =
        (method as Method).apply { isAccessible = true }.invoke(thisObject, *args)

    /**
     * Calls [method] on [thisObject] as the host would: the nearest override on the receiver's class,
     * its hooks first, then the original unless a hook set a result.
     */
    @JvmStatic
    fun callHooked(method: Method, thisObject: Any, vararg args: Any?): Any? {
        var target = method
        var cls: Class<*>? = thisObject.javaClass
        while (cls != null && cls != method.declaringClass) {
            val found = runCatching { cls!!.getDeclaredMethod(method.name, *method.parameterTypes) }.getOrNull()
            if (found != null) {
                target = found
                break
            }
            cls = cls.superclass
        }
        val param = XC_MethodHook.MethodHookParam(target, thisObject, arrayOf(*args))
        for (hook in hooks[target].orEmpty()) {
            hook.beforeHookedMethod(param)
            if (param.returnEarly) return param.result
        }
        return invokeOriginalMethod(target, thisObject, param.args)
    }

    /** Drops every hook, as a new app process would. */
    @JvmStatic
    fun reset() = hooks.clear()
}

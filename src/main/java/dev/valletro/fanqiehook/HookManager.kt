package dev.valletro.fanqiehook

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Method

/**
 * Installs hooks through the Xposed framework. A hooker replaces the hooked call: what it returns is the
 * call's result, and the original runs only when it calls [Chain.proceed].
 */
class HookManager(private val log: ModuleLog) {
    /** One hooked call: its arguments, its receiver and the way on to the original. */
    class Chain(private val param: XC_MethodHook.MethodHookParam) {
        val args: List<Any?> get() = param.args.asList()
        val thisObject: Any? get() = param.thisObject

        /** Runs the original method with the call's arguments and returns its result. */
        fun proceed(): Any? = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args)
    }

    /** A null [method] is a lost hook when [required], and is only noted otherwise. */
    fun install(name: String, method: Method?, required: Boolean, hooker: (Chain) -> Any?) {
        if (method == null) {
            if (required) log.warn("hook lost: $name (method not found)")
            else log.info("hook $name skipped: method not found (not counted as lost)")
            return
        }
        XposedBridge.hookMethod(
            method,
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    param.result = hooker(Chain(param))
                }
            },
        )
    }
}

/* Stand-in for the Xposed framework's API (82), which no registry serves: only what the module calls. */
package de.robv.android.xposed

import java.lang.reflect.Member

/** A callback run before a hooked method; setting [MethodHookParam.result] skips the original. */
abstract class XC_MethodHook {
    open fun beforeHookedMethod(param: MethodHookParam) {}

    class MethodHookParam(@JvmField val method: Member, @JvmField val thisObject: Any?, @JvmField val args: Array<Any?>) {
        var returnEarly = false
            private set
        var result: Any? = null
            set(value) {
                field = value
                returnEarly = true
            }
    }
}

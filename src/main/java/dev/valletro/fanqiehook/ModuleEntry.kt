package dev.valletro.fanqiehook

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.callbacks.XC_LoadPackage
import dev.valletro.fanqiehook.hooks.HongguoViewHooks

/** The module's start, named in assets/xposed_init: the framework calls it for each loaded package. */
class ModuleEntry : IXposedHookLoadPackage {
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        val log = ModuleLog()
        val resolver = ClassResolver(lpparam.classLoader)
        HongguoViewHooks(HookManager(log), resolver, log, lpparam.packageName).installAll()
    }
}

/* Stand-in for the Xposed framework's API (82), which no registry serves: only what the module calls. */
package de.robv.android.xposed

import de.robv.android.xposed.callbacks.XC_LoadPackage

/** A module entry that the framework calls for each app package it loads. */
interface IXposedHookLoadPackage {
    fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam)
}

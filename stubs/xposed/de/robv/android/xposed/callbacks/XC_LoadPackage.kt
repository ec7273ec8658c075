/* Stand-in for the Xposed framework's API (82), which no registry serves: only what the module calls. */
package de.robv.android.xposed.callbacks

object XC_LoadPackage {
    /** The loaded app's package name and class loader. */
    class LoadPackageParam(@JvmField val packageName: String, @JvmField val classLoader: ClassLoader)
}

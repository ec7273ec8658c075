/*
 * Hides one feed item and two bottom tabs inside a single host package by hooking view methods at
 * runtime. installAll checks the package, then installs a before-hook on
 * RecyclerView.dispatchChildAttached and a hook on BottomTabBarLayout.b2. Both hooks find their
 * view ids by resource name through an IdPairCache, which is resolved once from the host's
 * Resources and then read without locking. When the attach hook catches a feed item, it also
 * plants an onMeasure hook once per item class, so later measure passes keep that item at height
 * 0. Reflective Method handles are cached in volatile fields once a lookup succeeds.
 */
package dev.valletro.fanqiehook.hooks

import android.view.View
import android.view.ViewGroup
import dev.valletro.fanqiehook.ClassResolver
import dev.valletro.fanqiehook.HookManager
import dev.valletro.fanqiehook.ModuleLog
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

class HongguoViewHooks(
    private val hooks: HookManager,
    private val resolver: ClassResolver,
    private val log: ModuleLog,
    private val hostPackage: String,
) {
    private companion object {
        const val HONGGUO_PACKAGE = "com.phoenix.read"
        const val TAB_BUTTON_CLASS = "bt5.h"
        const val BOTTOM_TAB_BAR_LAYOUT_CLASS = "com.dragon.read.widget.BottomTabBarLayout"
        const val RECYCLERVIEW_CLASS = "androidx.recyclerview.widget.RecyclerView"
    }

    // Lazily resolved no-arg getView() of the tab button class.
    @Volatile private var getViewMethod: Method? = null
    // Lazily resolved View.setMeasuredDimension(int, int).
    @Volatile private var setMeasuredDimensionMethod: Method? = null
    // View classes already handled by the measure-zero hook, mapped to their hit counts.
    private val hookedMeasureClasses = ConcurrentHashMap<String, Int>()

    /**
     * A pair of view ids looked up by resource name on first use; a failed lookup is logged
     * once and remembered.
     */
    class IdPairCache(val firstName: String, val secondName: String) {
        // Written once under the cache's lock and never cleared, so a resolved pair stays in use
        // for the rest of the process.
        @Volatile var value: IntArray? = null // [first, second]
        // Sticky: after one lookup miss, every later call returns null at once and the hooks stay
        // passive without retrying.
        @Volatile var failed: Boolean = false
    }

    private val feedIdCache = IdPairCache("hap", "fzp") // main-feed RecyclerView / ad anchor
    private val tabIdCache = IdPairCache("aqp", "aqr") // welfare / mall tab buttons

    /**
     * On any other package this returns before any class or method is resolved, so nothing is
     * hooked.
     */
    fun installAll() {
        if (hostPackage != HONGGUO_PACKAGE) {
            // The view ids above are derived from Hongguo's own resource table.
            log.info(
                "hongguo view hooks n/a on host $hostPackage: view ids were derived from " +
                    "the Hongguo resource table only; skipped (not counted as lost)",
            )
            return
        }
        installMainFeedAdHook()
        installBottomTabHooks()
    }

    /**
     * Hides the main-feed ad: children attached to the RecyclerView with id `hap` whose
     * subtree holds the `fzp` anchor are collapsed and hidden, and a measure-zero hook is
     * planted on their class so later measure passes keep them at height 0.
     *
     * Ids are resolved lazily on first use; a resolution miss leaves a warning, never a crash.
     */
    private fun installMainFeedAdHook() {
        // A missing RecyclerView class means no feed hook at all.
        val recyclerViewClass = resolver.findClass(RECYCLERVIEW_CLASS) ?: return
        val dispatchChildAttached = try {
            recyclerViewClass.getDeclaredMethod(
                "dispatchChildAttached",
                View::class.java,
            ).apply { isAccessible = true }
        } catch (throwable: Throwable) {
            log.warn(
                "main-feed-ad: dispatchChildAttached lookup failed on ${recyclerViewClass.name} " +
                    "(${throwable.javaClass.simpleName})",
            )
            null
        }
        hooks.install("hongguo-main-feed-ad-hide", dispatchChildAttached, true) { chain ->
            // Collapse the child before the original attach dispatch runs.
            val child = chain.args.getOrNull(0) as? View ?: return@install chain.proceed()
            val recyclerView = chain.thisObject as? View
            val ids = recyclerView?.resolveIds(feedIdCache)
            // Only the RecyclerView whose id equals the resolved `hap` id is touched, and the
            // anchor search reaches at most six levels below the child; children of other
            // RecyclerViews are left alone.
            if (recyclerView != null && ids != null && recyclerView.id == ids[0] &&
                child.hasSelfOrDescendantWithId(ids[1])
            ) {
                val params = child.layoutParams
                // Both writes are skipped when the value already matches, so a child that comes
                // back through attach is not rewritten.
                if (params != null && params.height != 0) params.height = 0
                if (child.visibility != View.GONE) child.visibility = View.GONE
                // Later remeasures of this child's class are pinned to height 0.
                ensureMeasureZeroHook(child::class.java)
                log.info(
                    "blocked main feed ad item: RecyclerView(id=hap) child holds anchor FrameLayout(id=fzp), " +
                        "class=${child::class.java.name}",
                )
            }
            // The original dispatch always runs, whether or not the child was collapsed.
            chain.proceed()
        }
    }

    /**
     * Hooks the nearest onMeasure of [viewClass] once: after the original measure, an instance
     * that sits in the `hap` RecyclerView and holds the `fzp` anchor gets its measured height
     * set to 0.
     */
    private fun ensureMeasureZeroHook(viewClass: Class<*>) {
        // Lock-free fast path; the check is repeated under the lock so two threads cannot both
        // install a hook for one class.
        if (hookedMeasureClasses.containsKey(viewClass.name)) return
        synchronized(hookedMeasureClasses) {
            if (hookedMeasureClasses.containsKey(viewClass.name)) return
            var onMeasure: Method? = null
            var cls: Class<*>? = viewClass
            // The walk stops before View itself, so a class that relies only on View.onMeasure
            // counts as a miss.
            while (cls != null && cls != View::class.java) {
                onMeasure = runCatching {
                    cls.getDeclaredMethod(
                        "onMeasure",
                        Int::class.java,
                        Int::class.java,
                    )
                }.getOrNull()
                if (onMeasure != null) break
                cls = cls.superclass
            }
            // A miss is still recorded with count 0, so the hierarchy is not searched again for
            // that class.
            val method = onMeasure ?: run {
                hookedMeasureClasses[viewClass.name] = 0
                log.warn("measure-zero: no onMeasure found on ${viewClass.name} hierarchy")
                return
            }
            // An after-hook: the original measure runs first and sets measuredWidth, and only the
            // height is overridden.
            hooks.install("hongguo-main-feed-ad-measure-zero:${viewClass.name}", method, true) { chain ->
                chain.proceed()
                val view = chain.thisObject as? View
                if (view != null) {
                    // Instances of the same class outside the `hap` RecyclerView, or without the
                    // anchor, keep their measured size.
                    val parent = view.parent as? View
                    val ids = view.resolveIds(feedIdCache)
                    // The measuredHeight != 0 test leaves items already at 0 alone, so they do not
                    // add to the hit count.
                    if (ids != null && parent != null && parent.id == ids[0] &&
                        view.hasSelfOrDescendantWithId(ids[1]) && view.measuredHeight != 0
                    ) {
                        val measuredHeight = view.measuredHeight
                        view.setMeasuredDimensionReflectively(view.measuredWidth, 0)
                        // merge adds 1 to the stored count, starting from 1 when the key is
                        // absent.
                        val n = hookedMeasureClasses.merge(viewClass.name, 1) { a, b -> a + b } ?: 1
                        // Keep the first few hits inline, then sample.
                        if (n <= 5 || n % 200 == 0) {
                            log.info(
                                "measure-zero hit[$n]: ${viewClass.name} height $measuredHeight->0",
                            )
                        }
                    }
                }
                // Unit is the hook's result, since the original measure already ran through
                // proceed.
                Unit
            }
            // Record only after the install returned, so a throw above leaves the class
            // retryable.
            hookedMeasureClasses[viewClass.name] = 0
        }
    }

    /** true when the view or a descendant within [maxDepth] levels has the id [target]. */
    private fun View.hasSelfOrDescendantWithId(target: Int, maxDepth: Int = 6): Boolean {
        // With the default depth of 6, the search checks this view and up to six levels of
        // descendants, depth first, and stops at the first match.
        if (id == target) return true
        // Views that are not ViewGroups are leaves and end their branch of the search.
        if (maxDepth <= 0 || this !is ViewGroup) return false
        for (index in 0 until childCount) {
            if (getChildAt(index).hasSelfOrDescendantWithId(target, maxDepth - 1)) return true
        }
        return false
    }

    /**
     * Suppresses BottomTabBarLayout.b2 for the welfare (`aqp`) and mall (`aqr`) tab buttons,
     * so those tabs are never added.
     */
    private fun installBottomTabHooks() {
        // b2 is looked up with one parameter of the tab button class, which arrives as the hook's
        // first argument.
        val b2 = resolver.findMethod(BOTTOM_TAB_BAR_LAYOUT_CLASS, "b2", TAB_BUTTON_CLASS)
        hooks.install("hongguo-bottom-tab-hide", b2, true) { chain ->
            val tabButton = chain.args.getOrNull(0)
            val view = tabButton?.getViewReflectively()
            val ids = view?.resolveIds(tabIdCache)
            if (view != null && ids != null &&
                (view.id == ids[0] || view.id == ids[1])
            ) {
                val name = if (view.id == ids[0]) "welfare(aqp)" else "mall(aqr)"
                log.info("blocked bottom tab: $name (BottomTabBarLayout.b2 suppressed)")
                // Returning null without calling proceed skips the original b2 body for these two
                // tabs.
                null
            } else {
                // Any other tab, or a failed id or view lookup, goes through to the original b2.
                chain.proceed()
            }
        }
    }

    /** Resolves the id pair once and caches it; a miss is logged once and yields null. */
    private fun View.resolveIds(cache: IdPairCache): IntArray? {
        cache.value?.let { return it }
        if (cache.failed) return null
        // Lock-free reads after first success / first failure; the lock only guards the
        // one-time Resources.getIdentifier lookup.
        synchronized(cache) {
            cache.value?.let { return it }
            if (cache.failed) return null
            // The view's own resources and package name are used, so the ids come from the package
            // the view belongs to.
            val pkg = context.packageName
            val first = resources.getIdentifier(cache.firstName, "id", pkg)
            val second = resources.getIdentifier(cache.secondName, "id", pkg)
            // getIdentifier returns 0 when no resource has that name; a miss on either name fails
            // the whole pair.
            if (first == 0 || second == 0) {
                cache.failed = true
                log.warn(
                    "view id lookup failed: ${cache.firstName}=$first ${cache.secondName}=$second " +
                        "(package=$pkg); hook stays passive — host likely renamed its resources",
                )
                return null
            }
            log.info(
                "resolved view ids: ${cache.firstName}=0x${Integer.toHexString(first)}, " +
                    "${cache.secondName}=0x${Integer.toHexString(second)} (package=$pkg)",
            )
            val ids = intArrayOf(first, second)
            // The array is stored only after both ids are valid, so lock-free readers never see a
            // partial pair.
            cache.value = ids
            return ids
        }
    }

    /**
     * Calls the protected View.setMeasuredDimension(int, int) reflectively. The method is
     * looked up once; a failed lookup makes this a no-op.
     */
    private fun View.setMeasuredDimensionReflectively(width: Int, height: Int) {
        var method = setMeasuredDimensionMethod
        // Two threads may both do this lookup, and each stores an equivalent Method.
        if (method == null) {
            method = runCatching {
                View::class.java.getDeclaredMethod(
                    "setMeasuredDimension",
                    Int::class.java, Int::class.java,
                ).apply { isAccessible = true }
            }.getOrNull()
            // A failed lookup stores null, so the lookup is tried again on the next call instead
            // of being remembered.
            setMeasuredDimensionMethod = method
        }
        // Exceptions thrown by invoke are not caught here and reach the measure hook.
        method?.invoke(this, width, height)
    }

    /** Calls the tab button's no-arg getView() reflectively; returns null on any failure. */
    private fun Any.getViewReflectively(): View? {
        var method = getViewMethod
        if (method == null) {
            // A miss yields null, and the caller leaves the button untouched.
            method = this::class.java.methods.firstOrNull { it.name == "getView" && it.parameterCount == 0 }
            getViewMethod = method
        }
        // runCatching turns an invoke failure or a result that is not a View into null.
        return runCatching { method?.invoke(this) as? View }.getOrNull()
    }
}

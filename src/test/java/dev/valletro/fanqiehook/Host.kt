package dev.valletro.fanqiehook

import android.content.Context
import android.util.Log
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bt5.h
import com.dragon.read.widget.BottomTabBarLayout
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Plays the framework and the host app around the module: loads the entry named in assets/xposed_init for
 * [packageName], then lets the host make calls through XposedBridge.callHooked, as hooked calls would run.
 */
class Host(packageName: String, classLoader: ClassLoader = Host::class.java.classLoader!!) {
    val app: Context = RuntimeEnvironment.getApplication()

    init {
        XposedBridge.reset()
        ShadowLog.clear()
        val entryName = Host::class.java.classLoader!!.getResource("assets/xposed_init")!!.readText().trim()
        val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam(packageName, classLoader))
    }

    /** The module's log lines, each led by I or W. */
    val logs: List<String>
        get() = ShadowLog.getLogsForTag(ModuleLog.TAG).map { (if (it.type == Log.WARN) "W " else "I ") + it.msg }

    /** Children that the feed's attach listeners saw, in order. */
    val attached = mutableListOf<View>()

    fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    /**
     * A laid out RecyclerView of items from [kinds], each attached once more through the hooks: `ad` holds a
     * FrameLayout with id fzp three levels down, `adN` N levels down (`ad0`: a bare View with that id), any
     * other kind is a story with no anchor.
     */
    fun feed(kinds: List<String>, context: Context = app, feedId: Int = id("hap")): List<View> {
        val recyclerView = RecyclerView(context)
        recyclerView.id = feedId
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = kinds.size
            override fun getItemViewType(position: Int) = position
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val item = item(context, kinds[viewType])
                item.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
                return object : RecyclerView.ViewHolder(item) {}
            }
        }
        recyclerView.measure(exactly(1080), exactly(100 * kinds.size))
        recyclerView.layout(0, 0, 1080, 100 * kinds.size)
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                attached += view
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        val dispatchChildAttached = RecyclerView::class.java.getDeclaredMethod("dispatchChildAttached", View::class.java)
        val items = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
        items.forEach { XposedBridge.callHooked(dispatchChildAttached, recyclerView, it) }
        return items
    }

    private fun item(context: Context, kind: String): View {
        if (!kind.startsWith("ad")) return FrameLayout(context).apply { addView(TextView(context).apply { text = kind }) }
        val depth = kind.removePrefix("ad").toIntOrNull() ?: 3
        var view: View = if (depth == 0) View(context) else FrameLayout(context)
        view.id = id("fzp")
        repeat(depth) { view = FrameLayout(context).apply { addView(view) } }
        return view
    }

    /** Measures [item] through its hooks, 1080 wide and 100 high; returns its measured height. */
    fun measure(item: View): Int {
        val onMeasure = View::class.java.getDeclaredMethod("onMeasure", Int::class.java, Int::class.java)
        XposedBridge.callHooked(onMeasure, item, exactly(1080), exactly(100))
        return item.measuredHeight
    }

    /** Hands a tab per name to BottomTabBarLayout.b2 (welfare with id aqp, mall with aqr); the names that got in. */
    fun tabs(names: List<String>, context: Context = app): List<String> {
        val bar = BottomTabBarLayout(context)
        val b2 = BottomTabBarLayout::class.java.getDeclaredMethod("b2", h::class.java)
        for (name in names) {
            val view = TextView(context)
            view.tag = name
            view.id = when (name) {
                "welfare" -> id("aqp")
                "mall" -> id("aqr")
                else -> View.generateViewId()
            }
            XposedBridge.callHooked(b2, bar, h(view))
        }
        return (0 until bar.childCount).map { bar.getChildAt(it).tag as String }
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
}

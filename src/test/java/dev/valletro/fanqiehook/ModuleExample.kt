package dev.valletro.fanqiehook

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The module's start, run by the README's example command (not part of the test run): the framework loads
 * the module into -Dpackage, then the host shows a feed from -Dfeed and bottom tabs from -Dtabs.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleExample {
    @Test
    fun run() {
        val host = Host(System.getProperty("package", "com.phoenix.read"))
        val kinds = System.getProperty("feed", "story,ad,story,ad").split(",")
        val items = host.feed(kinds)
        println("== feed")
        kinds.zip(items).forEach { (kind, item) ->
            val visibility = if (item.visibility == android.view.View.GONE) "GONE" else "VISIBLE"
            println("$kind: $visibility, layout height ${item.layoutParams.height}, measured height ${host.measure(item)}")
        }
        println("== tabs in bar: " + host.tabs(System.getProperty("tabs", "home,welfare,mall,mine").split(",")))
        println("== module log")
        host.logs.forEach(::println)
    }
}

/*
 * Tests the module's view hooks end to end. Each test builds a fresh Host for a package name,
 * which clears hooks and logs and loads the module's entry. It then drives a feed, item measuring
 * or the bottom tab bar through hooked calls. The checks cover visibility, heights, the tabs that
 * got in and the module's log lines.
 */
package dev.valletro.fanqiehook

import android.content.ContextWrapper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HongguoViewHooksTest {
    private val all = listOf("home", "welfare", "mall", "mine")

    /**
     * Counts lines that contain the text, not exact matches.
     */
    private fun Host.count(text: String) = logs.count { text in it }

    @Test
    fun otherPackageIsLeftUnhooked() {
        val host = Host("com.example.reader")
        assertEquals(1, host.count("I hongguo view hooks n/a on host com.example.reader"))
        assertEquals(View.VISIBLE, host.feed(listOf("ad")).single().visibility)
        assertEquals(all, host.tabs(all))
    }

    @Test
    fun mainFeedAdIsHiddenAndOthersAreNot() {
        val host = Host("com.phoenix.read")
        val items = host.feed(listOf("story", "ad", "ad6", "ad7"))
        // The anchor sits three levels down in ad, six in ad6 and seven in ad7; only the first two
        // are expected to hide.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), items.map { it.visibility })
        // Hidden items are expected to drop their layout height from 100 to 0.
        assertEquals(listOf(100, 0, 0, 100), items.map { it.layoutParams.height })
        // Hiding must not stop the feed's own attach listeners from seeing every child.
        assertEquals(items, host.attached)
        // A feed with a freshly generated id is not the targeted one, so its ad stays visible.
        val other = host.feed(listOf("ad"), feedId = View.generateViewId()).single()
        assertEquals(View.VISIBLE, other.visibility)
    }

    @Test
    fun hiddenItemsMeasureZeroAndHitsAreSampled() {
        val host = Host("com.phoenix.read")
        val (story, ad) = host.feed(listOf("story", "ad"))
        assertEquals(100, host.measure(story))
        repeat(200) { assertEquals(0, host.measure(ad)) }
        // Of 200 zero measures, only hits 1 to 5 and 200 are logged; substring(2, …) strips the
        // level prefix up to the colon.
        assertEquals(listOf(1, 2, 3, 4, 5, 200).map { "measure-zero hit[$it]" }, host.logs.filter { "hit[" in it }.map { it.substring(2, it.indexOf(':')) })
    }

    @Test
    fun classWithoutOnMeasureIsOneMiss() {
        val host = Host("com.phoenix.read")
        val items = host.feed(listOf("ad0", "ad0"))
        assertEquals(listOf(View.GONE, View.GONE), items.map { it.visibility })
        // Two ad0 items give a single warning, since View declares no onMeasure of its own.
        assertEquals(1, host.count("W measure-zero: no onMeasure found on android.view.View"))
        assertEquals(100, host.measure(items[0]))
    }

    @Test
    fun welfareAndMallTabsAreSkipped() {
        assertEquals(listOf("home", "mine"), Host("com.phoenix.read").tabs(all))
    }

    @Test
    fun missingIdsWarnOnceAndHooksStayPassive() {
        val host = Host("com.phoenix.read")
        // A different package name makes the id lookups fail, so the hooks leave items and tabs as
        // they are.
        val renamed = object : ContextWrapper(host.app) {
            override fun getPackageName() = "com.phoenix.read.renamed"
        }
        val items = host.feed(listOf("ad", "ad"), renamed)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), items.map { it.visibility })
        assertEquals(items, host.attached)
        assertEquals(all, host.tabs(all, renamed))
        assertEquals(2, host.count("W view id lookup failed"))
    }

    @Test
    fun lostHookIsWarnedAndTabsStay() {
        // Hiding com.dragon. classes loses the tab hook, but the feed hook still works.
        val hidingHost = object : ClassLoader(Host::class.java.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.startsWith("com.dragon.")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        val host = Host("com.phoenix.read", hidingHost)
        assertEquals(1, host.count("W hook lost: hongguo-bottom-tab-hide"))
        assertEquals(all, host.tabs(all))
        assertEquals(View.GONE, host.feed(listOf("ad")).single().visibility)
    }
}

/* Stand-in for the host app's (com.phoenix.read) bottom tab bar: b2 adds a tab's view to the bar. */
package com.dragon.read.widget

import android.content.Context
import android.widget.LinearLayout
import bt5.h

class BottomTabBarLayout(context: Context) : LinearLayout(context) {
    fun b2(tab: h) {
        addView(tab.getView())
    }
}

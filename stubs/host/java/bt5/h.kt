/* Stand-in for the host app's (com.phoenix.read) bottom tab button, which holds the tab's view. */
package bt5

import android.view.View

class h(private val view: View) {
    fun getView(): View = view
}

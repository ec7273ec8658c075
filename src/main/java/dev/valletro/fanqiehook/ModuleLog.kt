package dev.valletro.fanqiehook

import android.util.Log

/** The module's log lines, all under [TAG]. */
class ModuleLog {
    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    companion object {
        const val TAG = "FanqieHook"
    }
}

/*
 * Implements Store on a private SharedPreferences file, where get returns null for keys never set.
 */
package com.dravilor.tv

import android.content.Context
import android.content.SharedPreferences

/** Store real baseado em SharedPreferences. */
class PrefsStore(context: Context) : Store {
    private val prefs = context.getSharedPreferences("dravilor", Context.MODE_PRIVATE)
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun set(key: String, value: String) {
        // apply() updates memory at once and writes to disk asynchronously.
        prefs.edit().putString(key, value).apply()
    }
}

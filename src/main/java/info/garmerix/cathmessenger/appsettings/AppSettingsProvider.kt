/*
 * Stores one IAppSetting as a string in a private SharedPreferences file that every provider
 * shares, keyed by the setting's name. get parses the stored string through the setting and
 * returns its default when nothing is stored; persist writes the current valueAsString
 * asynchronously through apply.
 */
package info.garmerix.cathmessenger.appsettings

import android.content.Context
import android.content.SharedPreferences

private val SHARED_PREFERENCE_NAME = "GLOBAL_SETTINGS"

class AppSettingsProvider<TValue>(private val context: Context, private val setting: IAppSetting<TValue>) {
    private fun getSharedPreference(): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    fun get(): TValue {
        val value = getSharedPreference().getString(setting.name, null)
        if (value == null) {
            return setting.defaultValue
        }
        return setting.convertStringToValue(value)
    }

    fun persist() {
        val editor = getSharedPreference().edit()

        editor.putString(setting.name, setting.valueAsString)
        editor.apply()
    }
}

package info.garmerix.cathmessenger.appsettings.settings.valueserializers

import info.garmerix.cathmessenger.appsettings.IAppSetting

/**
 * This bridges the gap between an [IAppSetting] and how the [value] should be saved to and
 * restored from a string.
 */
abstract class IntValueSerializer : IAppSetting<Int> {
    override val defaultValue: Int = 0
    /**
     * toInt throws NumberFormatException on empty, non-numeric or out-of-range text, e.g.
     * "3000000000".
     */
    override fun convertStringToValue(input: String): Int = input.toInt()
    override val valueAsString: String
        get() = value.toString()
}

package info.garmerix.cathmessenger.appsettings.settings.valueserializers

import info.garmerix.cathmessenger.appsettings.IAppSetting

/**
 * This bridges the gap between an [IAppSetting] and how the [value] should be saved to and
 * restored from a string.
 */
abstract class BooleanValueSerializer : IAppSetting<Boolean> {
    override val defaultValue: Boolean = false
    /**
     * toBoolean is case-insensitive for "true"; any other text, including empty, yields false
     * rather than throwing.
     */
    override fun convertStringToValue(input: String): Boolean = input.toBoolean()
    override val valueAsString: String
        get() = value.toString()
}

/*
 * Describes one setting: its storage key, its current and default values, and its conversion to
 * and from a string.
 */
package info.garmerix.cathmessenger.appsettings

interface IAppSetting<TValue> {
    val name: String

    val value: TValue

    val defaultValue: TValue

    val valueAsString: String

    fun convertStringToValue(input: String): TValue
}

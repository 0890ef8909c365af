package info.garmerix.cathmessenger.appsettings.settings.valueserializers

import info.garmerix.cathmessenger.appsettings.IAppSetting
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

/**
 * This bridges the gap between an [IAppSetting] and how the [value] should be saved to and
 * restored from a string.
 */
abstract class UUIDValueSerializer : IAppSetting<UUID> {
    override val defaultValue: UUID = uuidEmpty()
    /**
     * fromString throws IllegalArgumentException on malformed input; valueAsString round-trips
     * because it uses UUID.toString.
     */
    override fun convertStringToValue(input: String): UUID = UUID.fromString(input)
    override val valueAsString: String
        get() = value.toString()
}

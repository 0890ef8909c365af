package info.garmerix.cathmessenger.appsettings.settings

import info.garmerix.cathmessenger.appsettings.settings.valueserializers.IntValueSerializer

// used for applying certain things on app update
class LastAppliedUpgradeToVersionSetting(
    override val value: Int = 0
): IntValueSerializer() {
    /**
     * Constructor default 0 equals the inherited defaultValue from IntValueSerializer.
     */
    override val name = "LAST_APPLIED_UPGRADE_TO_VERSION"
}

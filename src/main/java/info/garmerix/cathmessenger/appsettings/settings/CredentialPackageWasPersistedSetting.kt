/*
 * A Boolean app setting under its own key, defaulting to false and stored as text through
 * BooleanValueSerializer.
 */
package info.garmerix.cathmessenger.appsettings.settings

import info.garmerix.cathmessenger.appsettings.settings.valueserializers.BooleanValueSerializer

class CredentialPackageWasPersistedSetting(
    override val value: Boolean = false
): BooleanValueSerializer() {
    override val name = "CREDENTIAL_PACKAGE_SUCCESSFULLY_PERSISTED"
}

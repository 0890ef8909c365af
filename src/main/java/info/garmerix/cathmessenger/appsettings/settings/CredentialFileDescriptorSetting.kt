/*
 * Stores an optional CredentialFileDescriptor as an app setting by writing it to JSON with
 * getGson(false) and reading it back with toObject. The default is null.
 */
package info.garmerix.cathmessenger.appsettings.settings

import info.garmerix.cathmessenger.CredentialFileDescriptor
import info.garmerix.cathmessenger.appsettings.IAppSetting
import info.garmerix.cathmessenger.getGson
import info.garmerix.cathmessenger.toObject

class CredentialFileDescriptorSetting (
    override val value: CredentialFileDescriptor? = null
): IAppSetting<CredentialFileDescriptor?> {
    override val defaultValue: CredentialFileDescriptor? = null
    override val name = "CREDENTIAL_FILE_DESCRIPTOR"
    /**
     * This is computed once at construction, so it always matches the value passed in.
     */
    override val valueAsString: String = getGson(false).toJson(value)

    override fun convertStringToValue(input: String): CredentialFileDescriptor? = input.toObject(CredentialFileDescriptor::class.java)
}

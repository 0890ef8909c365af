/*
 * Describes an authenticated POST to pushtokens whose body carries a push token plus the device
 * model and brand taken from android.os.Build.
 */
package info.garmerix.cathmessenger.backend.request

import android.os.Build
import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.stringEmpty
import kotlin.jvm.Transient

class RegisterFCMTokenRequest : IRequest<Unit> {
    /**
     * Transient, like the other routing properties, so Gson keeps them out of the body.
     */
    @Transient
    override val restVerb: RestVerb = RestVerb.POST
    @Transient
    override val route: String = "pushtokens"
    @Transient
    override val typeOut: Class<Unit> = Unit::class.java
    @Transient
    override val requiresAuthentication: Boolean = true

    @Expose
    var token: String = stringEmpty()
    @Expose
    var deviceModel: String? = Build.MODEL
    /**
     * Despite its name this field defaults to Build.BRAND.
     */
    @Expose
    var deviceName: String? = Build.BRAND
}

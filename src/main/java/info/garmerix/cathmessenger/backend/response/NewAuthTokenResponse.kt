/*
 * Token request reply; acquireAndPersistNewToken stores this token and sends it as X-Auth-Token.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.models.AuthToken

data class NewAuthTokenResponse(
    @Expose
    val token: AuthToken
)

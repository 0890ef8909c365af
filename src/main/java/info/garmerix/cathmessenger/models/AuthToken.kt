package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose

/**
 * The value sent as the X-Auth-Token header; null only when the JSON lacks it.
 */
class AuthToken {

    @Expose
    var token: String? = null
}

package info.garmerix.cathmessenger.backend.request.restclient

private const val BASE_PATH = "https://api.backend.example"
/**
 * Header name for the auth token, kept in one constant.
 */
private const val AUTH_HEADER = "X-Auth-Token"

/**
 * Single-entry header map that marks bodies as JSON.
 */
private val DEFAULT_CONTENT_TYPE = mapOf("Content-Type" to "application/json")

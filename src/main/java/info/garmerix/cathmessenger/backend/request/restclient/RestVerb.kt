/*
 * HTTP methods RestClient can send; each one selects its own Fuel call.
 */
package info.garmerix.cathmessenger.backend.request.restclient

enum class RestVerb {
    POST,
    PUT,
    GET,
    DELETE
}

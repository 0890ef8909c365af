/*
 * Error passed to onError, holding the mapped code (null when missing or unknown), the raw
 * X-Error-Code-Value header and the underlying exception.
 */
package info.garmerix.cathmessenger.backend.response

data class BackendError(val errorCode: BackendErrorCode?, val errorCodeValue: String?, val message: String, val originalException: Exception) {

}

/*
 * Exception for broken business rules, carrying a code that defaults to NOT_SPECIFIED.
 */
package info.garmerix.cathmessenger.services

class BusinessException(message: String,
                        val code: BusinessExceptionCode = BusinessExceptionCode.NOT_SPECIFIED
) : Exception(message) {
}

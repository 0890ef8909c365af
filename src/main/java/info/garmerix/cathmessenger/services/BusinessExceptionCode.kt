/*
 * Kinds of business failure, each tied to a fixed integer from 1 to 4.
 */
package info.garmerix.cathmessenger.services

enum class BusinessExceptionCode(val value: Int) {
    NOT_SPECIFIED(1),
    CONVERSATION_CONFIGURATION_FAIL(2),
    VIDEO_CODEC_NOT_SUPPORTED(3),
    VIDEO_DURATION_TOO_LONG(4)
}

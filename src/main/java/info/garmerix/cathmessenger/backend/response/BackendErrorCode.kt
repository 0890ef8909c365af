/*
 * Numeric codes read from the backend's X-Error-Code header and mapped back to names by fromInt.
 * RestClient also assigns ServerTimeout itself on socket timeouts.
 */
package info.garmerix.cathmessenger.backend.response

enum class BackendErrorCode(val code: Int) {
    NotFound(0),

    ServerTimeout(1),

    // General
    General_ValueIsNull(10000),
    General_ValueIsNullOrEmpty(10001),
    General_InvalidValueLength(10002),
    General_ArrayIsNullOrDoNotMatchItsMinimumSize(10003),

    // Search
    Search_TermIsNullOrEmpty(20000),

    // Registration
    Registration_UsernameAlreadyTaken(11000),

    // Security
    Security_UnknownToken(9000001),
    Security_TokenExpired(9000002),
    Security_TokenFormatError(9000003),

    Conversation_IdAlreadyExists(12000),
    Conversation_AlreadyExistsWithTheSameUsers(12001),
    Conversation_AttemptToStartAConversationWithABlockedUser(12005);

    companion object {
        /**
         * Keyed by code; associateBy keeps the last entry for a repeated number, so codes must
         * stay unique.
         */
        private val map = values().associateBy(BackendErrorCode::code)
        /**
         * Returns null for a null or unlisted code; for example, 12001 gives
         * Conversation_AlreadyExistsWithTheSameUsers.
         */
        fun fromInt(code: Int?) = map[code]
    }
}

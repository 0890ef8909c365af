package info.garmerix.cathmessenger.models

/**
 * Stored in ObjectBox by constant name (MessageTypeConverter), so toString must stay the name.
 */
enum class MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    CONVERSATION_JOIN,
    CONVERSATION_LEAVE
}

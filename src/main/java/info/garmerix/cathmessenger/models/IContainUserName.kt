package info.garmerix.cathmessenger.models

/**
 * Implemented by Credential, User, Interlocutor and ConversationInterlocutorResponse; all three
 * name fields are writable.
 */
interface IContainUserName{

    var firstName: String

    var lastName: String

    var username: String
}

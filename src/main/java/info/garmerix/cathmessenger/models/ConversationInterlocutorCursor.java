/*
 * Persists ConversationInterlocutor objects. put converts the three UUID fields to strings and
 * sends them, together with the hasLeftConversation flag, to the store in one native call. It then
 * writes the returned id back to the entity and returns it. Property ids and the IdGetter come
 * from ConversationInterlocutor_, so this cursor and the store's view of the entity stay aligned.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "ConversationInterlocutor".
 */
public final class ConversationInterlocutorCursor extends Cursor<info.garmerix.cathmessenger.models.ConversationInterlocutor> {

  /**
   * Internal class to be used by ObjectBox to create a Cursor for "ConversationInterlocutor".
   */
  static final class Factory implements CursorFactory<info.garmerix.cathmessenger.models.ConversationInterlocutor> {
    @Override
    public Cursor<info.garmerix.cathmessenger.models.ConversationInterlocutor> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new ConversationInterlocutorCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  /**
   * This is the same IdGetter the meta model hands to the store, so both read the key from
   * getLocalId.
   */
  private static final info.garmerix.cathmessenger.models.ConversationInterlocutor_.ConversationInterlocutorIdGetter ID_GETTER = info.garmerix.cathmessenger.models.ConversationInterlocutor_.__ID_GETTER;

  private final static int __ID_conversationRemoteId = info.garmerix.cathmessenger.models.ConversationInterlocutor_.conversationRemoteId.id;
  private final static int __ID_interlocutorRemoteId = info.garmerix.cathmessenger.models.ConversationInterlocutor_.interlocutorRemoteId.id;
  private final static int __ID_invitedByUserId = info.garmerix.cathmessenger.models.ConversationInterlocutor_.invitedByUserId.id;
  /**
   * put has no null check for this property. Its id is always sent, so false is stored as 0 rather
   * than skipped.
   */
  private final static int __ID_hasLeftConversation = info.garmerix.cathmessenger.models.ConversationInterlocutor_.hasLeftConversation.id;

  /**
   * There is one converter per UUID field, and each is called only when its field is non-null.
   */
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter conversationRemoteIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter interlocutorRemoteIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter invitedByUserIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();

  public ConversationInterlocutorCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, info.garmerix.cathmessenger.models.ConversationInterlocutor_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(info.garmerix.cathmessenger.models.ConversationInterlocutor entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its database table.
   */
  @SuppressWarnings("DanglingJavadoc")
  @Override
  public final long put(info.garmerix.cathmessenger.models.ConversationInterlocutor entity) {
    java.util.UUID conversationRemoteId = entity.getConversationRemoteId();
    // A null value maps to property id 0, which makes the store ignore the value beside it. For
    // example, a null invitedByUserId sends the pair 0, null.
    int __id2 = conversationRemoteId != null ? __ID_conversationRemoteId : 0;
    java.util.UUID interlocutorRemoteId = entity.getInterlocutorRemoteId();
    int __id3 = interlocutorRemoteId != null ? __ID_interlocutorRemoteId : 0;
    java.util.UUID invitedByUserId = entity.getInvitedByUserId();
    int __id6 = invitedByUserId != null ? __ID_invitedByUserId : 0;

    // Flag 3 opens and completes the put in this single call, keyed by localId (0 asks for a new
    // id). The three UUID strings fill the first three pairs, and the fourth pair (0, null) is
    // unused. hasLeftConversation goes into the next numeric pair as 1 or 0, and every remaining
    // pair carries id 0.
    long __assignedId = collect313311(cursor,entity.getLocalId() , 3, __id2, __id2 != 0 ? conversationRemoteIdConverter.convertToDatabaseValue(conversationRemoteId) : null, __id3, __id3 != 0 ? interlocutorRemoteIdConverter.convertToDatabaseValue(interlocutorRemoteId) : null, __id6, __id6 != 0 ? invitedByUserIdConverter.convertToDatabaseValue(invitedByUserId) : null, 0, null, __ID_hasLeftConversation, entity.getHasLeftConversation() ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    // Storing the assigned id makes the next put of this object an update rather than an insert.
    entity.setLocalId(__assignedId);
    return __assignedId;
  }
}

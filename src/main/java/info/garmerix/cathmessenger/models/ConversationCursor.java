/*
 * Writes Conversation objects into the store. put reads each field, converts UUID and DateTime
 * values with the cursor's own converters, and sends them in two native calls: the first opens the
 * write and the second completes it and returns the row id. Property ids come from Conversation_.
 * getId reads the key through the same IdGetter that the meta model gives the store.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "Conversation".
 */
public final class ConversationCursor extends Cursor<Conversation> {

  /**
   * Internal class to be used by ObjectBox to create a Cursor for "Conversation".
   */
  static final class Factory implements CursorFactory<Conversation> {
    @Override
    public Cursor<Conversation> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new ConversationCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  /**
   * This is the IdGetter instance Conversation_ exposes, so the cursor and the meta model both
   * take the key from getLocalId.
   */
  private static final info.garmerix.cathmessenger.models.Conversation_.ConversationIdGetter ID_GETTER = info.garmerix.cathmessenger.models.Conversation_.__ID_GETTER;

  /**
   * Reading these ids initialises Conversation_ first. put sends the id only when the matching
   * value is non-null, and sends 0 otherwise.
   */
  private final static int __ID_id = info.garmerix.cathmessenger.models.Conversation_.id.id;
  private final static int __ID_initiatedByUserId = info.garmerix.cathmessenger.models.Conversation_.initiatedByUserId.id;
  private final static int __ID_invitedByUserId = info.garmerix.cathmessenger.models.Conversation_.invitedByUserId.id;
  private final static int __ID_encryptionKey = info.garmerix.cathmessenger.models.Conversation_.encryptionKey.id;
  private final static int __ID_createdOn = info.garmerix.cathmessenger.models.Conversation_.createdOn.id;

  /**
   * Instance fields, so each cursor holds its own converters. UUIDs go into string slots, which
   * matches the String.class stored type declared in Conversation_.
   */
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter idConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter initiatedByUserIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter invitedByUserIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.JodaDateTimeConverter createdOnConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.JodaDateTimeConverter();

  public ConversationCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, info.garmerix.cathmessenger.models.Conversation_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(info.garmerix.cathmessenger.models.Conversation entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its database table.
   */
  @SuppressWarnings("DanglingJavadoc")
  @Override
  public final long put(info.garmerix.cathmessenger.models.Conversation entity) {
    java.util.UUID id = entity.getId();
    // A property id of 0 makes the store skip that slot, so a null id is left unwritten and the
    // converter is never called for it.
    int __id = id != null ? __ID_id : 0;
    java.util.UUID initiatedByUserId = entity.getInitiatedByUserId();
    int __id3 = initiatedByUserId != null ? __ID_initiatedByUserId : 0;
    java.util.UUID invitedByUserId = entity.getInvitedByUserId();
    int __id4 = invitedByUserId != null ? __ID_invitedByUserId : 0;
    String encryptionKey = entity.getEncryptionKey();
    int __id6 = encryptionKey != null ? __ID_encryptionKey : 0;

    // Flag 1 opens a multi-call put with key 0. This call carries the four string-typed values:
    // three converted UUIDs and the unconverted encryptionKey. Its return value is not used.
    collect400000(cursor,0 , 1, __id, __id != 0 ? idConverter.convertToDatabaseValue(id) : null, __id3, __id3 != 0 ? initiatedByUserIdConverter.convertToDatabaseValue(initiatedByUserId) : null, __id4, __id4 != 0 ? invitedByUserIdConverter.convertToDatabaseValue(invitedByUserId) : null, __id6, encryptionKey);
    org.joda.time.DateTime createdOn = entity.getCreatedOn();
    int __id7 = createdOn != null ? __ID_createdOn : 0;

    // Flag 2 completes the put, keyed by the entity's localId; a key of 0 asks the store for a new
    // id. A null createdOn sends id 0 with value 0, so the converter is skipped and the slot is
    // ignored.
    long __assignedId = collect004000(cursor,entity.getLocalId() , 2,
                __id7, __id7 != 0 ? createdOnConverter.convertToDatabaseValue(createdOn).longValue() : 0, 0, 0, 0, 0, 0, 0);
    // Writing the assigned id back means a later put of the same object updates this row instead
    // of inserting a new one.
    entity.setLocalId(__assignedId);
    return __assignedId;
  }
}

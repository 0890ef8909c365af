/*
 * Persists Message objects. put spreads the fields over three native calls because no single call
 * has enough slots: the first carries the string-typed values, the second the content and the
 * numeric and boolean fields, and the third the last flag. The third call completes the write and
 * returns the row id, which is set on the entity. Property ids and the IdGetter come from
 * Message_.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "Message".
 */
public final class MessageCursor extends Cursor<Message> {

  /**
   * Internal class to be used by ObjectBox to create a Cursor for "Message".
   */
  static final class Factory implements CursorFactory<Message> {
    @Override
    public Cursor<Message> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new MessageCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  private static final info.garmerix.cathmessenger.models.Message_.MessageIdGetter ID_GETTER = info.garmerix.cathmessenger.models.Message_.__ID_GETTER;

  /**
   * index and the boolean flags are always sent under these ids. The other properties are sent
   * with id 0 when their value is null.
   */
  private final static int __ID_index = info.garmerix.cathmessenger.models.Message_.index.id;
  private final static int __ID_id = info.garmerix.cathmessenger.models.Message_.id.id;
  private final static int __ID_createdOn = info.garmerix.cathmessenger.models.Message_.createdOn.id;
  private final static int __ID_conversationId = info.garmerix.cathmessenger.models.Message_.conversationId.id;
  private final static int __ID_interlocutorId = info.garmerix.cathmessenger.models.Message_.interlocutorId.id;
  private final static int __ID_type = info.garmerix.cathmessenger.models.Message_.type.id;
  private final static int __ID_seenByMe = info.garmerix.cathmessenger.models.Message_.seenByMe.id;
  private final static int __ID_seenByOthers = info.garmerix.cathmessenger.models.Message_.seenByOthers.id;
  private final static int __ID_delivered = info.garmerix.cathmessenger.models.Message_.delivered.id;
  private final static int __ID_content = info.garmerix.cathmessenger.models.Message_.content.id;
  private final static int __ID_wasEdited = info.garmerix.cathmessenger.models.Message_.wasEdited.id;
  private final static int __ID_wasDeleted = info.garmerix.cathmessenger.models.Message_.wasDeleted.id;

  /**
   * These converters are per-cursor instances. The UUIDs and MessageType become strings, and
   * createdOn becomes a long.
   */
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter idConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.JodaDateTimeConverter createdOnConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.JodaDateTimeConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter conversationIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter interlocutorIdConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.MessageTypeConverter typeConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.MessageTypeConverter();

  public MessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, info.garmerix.cathmessenger.models.Message_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Message entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its database table.
   */
  @SuppressWarnings("DanglingJavadoc")
  @Override
  public final long put(Message entity) {
    java.util.UUID id = entity.getId();
    // A null value keeps the id at 0, which tells the store to skip the slot and skips the
    // converter call.
    int __id = id != null ? __ID_id : 0;
    java.util.UUID conversationId = entity.getConversationId();
    int __id4 = conversationId != null ? __ID_conversationId : 0;
    java.util.UUID interlocutorId = entity.getInterlocutorId();
    int __id5 = interlocutorId != null ? __ID_interlocutorId : 0;
    info.garmerix.cathmessenger.models.MessageType type = entity.getType();
    int __id6 = type != null ? __ID_type : 0;

    // Flag 1 opens the put with key 0. It sends id, conversationId, interlocutorId and the
    // converted type in the four string pairs, and its result is ignored.
    collect400000(cursor,0 , 1, __id, __id != 0 ? idConverter.convertToDatabaseValue(id) : null, __id4, __id4 != 0 ? conversationIdConverter.convertToDatabaseValue(conversationId) : null, __id5, __id5 != 0 ? interlocutorIdConverter.convertToDatabaseValue(interlocutorId) : null, __id6, __id6 != 0 ? typeConverter.convertToDatabaseValue(type) : null);
    String content = entity.getContent();
    // content and createdOn are read only now because they belong to the second call.
    int __id8 = content != null ? __ID_content : 0;
    org.joda.time.DateTime createdOn = entity.getCreatedOn();
    int __id3 = createdOn != null ? __ID_createdOn : 0;

    // Flag 0 continues the open put. content fills the first string pair. index, createdOn and
    // seenByMe use the long pairs, and seenByOthers, delivered and wasEdited use the int pairs,
    // each boolean as 1 or 0. Unused pairs carry id 0.
    collect313311(cursor,0 , 0,
                __id8, content, 0, null, 0, null, 0, null, __ID_index, entity.getIndex(), __id3, __id3 != 0 ? createdOnConverter.convertToDatabaseValue(createdOn).longValue() : 0, __ID_seenByMe, entity.getSeenByMe() ? 1 : 0, __ID_seenByOthers, entity.getSeenByOthers() ? 1 : 0, __ID_delivered, entity.getDelivered() ? 1 : 0, __ID_wasEdited, entity.getWasEdited() ? 1 : 0, 0, 0, 0, 0);
    // wasDeleted has no free slot in the earlier calls, so it goes here. Flag 2 completes the put
    // keyed by localId and returns the assigned id; a key of 0 gets a new id.
    long __assignedId2 = collect004000(cursor,entity.getLocalId() , 2,
                __ID_wasDeleted, entity.getWasDeleted() ? 1 : 0, 0, 0, 0, 0, 0, 0);
    // Setting the assigned id on the entity makes the next put of this message update the same
    // row.
    entity.setLocalId(__assignedId2);
    return __assignedId2;
  }
}

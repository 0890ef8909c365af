/*
 * Describes the ConversationInterlocutor entity to ObjectBox. It holds the entity id and names, a
 * Property for each field with its ordinal, property id, stored type and converter, the key
 * property, the IdGetter and the cursor factory. The store reads all of these through the
 * EntityInfo getters. ConversationInterlocutorCursor reads the property ids and the IdGetter
 * straight from the static fields, so both sides share one mapping.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox meta model for "ConversationInterlocutor".
 */
public final class ConversationInterlocutor_ implements EntityInfo<info.garmerix.cathmessenger.models.ConversationInterlocutor> {

  public static final String __DB_NAME = "ConversationInterlocutor";

  public static final int __ENTITY_ID = 2;

  public static final String __ENTITY_NAME = "ConversationInterlocutor";

  public static final Class<info.garmerix.cathmessenger.models.ConversationInterlocutor> __ENTITY_CLASS = info.garmerix.cathmessenger.models.ConversationInterlocutor.class;

  /**
   * The store calls this factory to create a ConversationInterlocutorCursor for a transaction.
   */
  public static final io.objectbox.internal.CursorFactory<info.garmerix.cathmessenger.models.ConversationInterlocutor> __CURSOR_FACTORY = new ConversationInterlocutorCursor.Factory();

  static final ConversationInterlocutorIdGetter __ID_GETTER = new ConversationInterlocutorIdGetter();

  /**
   * This field must stay above the Property fields. Static fields initialise in textual order, and
   * each Property receives __INSTANCE, which would still be null if this line moved below them.
   */
  public final static info.garmerix.cathmessenger.models.ConversationInterlocutor_ __INSTANCE = new info.garmerix.cathmessenger.models.ConversationInterlocutor_();

  /**
   * The arguments are ordinal, property id, stored type and name. true marks localId as the key,
   * and __ID_PROPERTY and the IdGetter use the same field.
   */
  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> localId = new Property<>(__INSTANCE, 0, 1, long.class, "localId", true, "localId");

  /**
   * Stored as String.class but typed as UUID on the entity, with UUIDConverter translating between
   * the two. The cursor applies the same converter class before it writes.
   */
  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> conversationRemoteId = new Property<>(__INSTANCE, 1, 2, String.class, "conversationRemoteId", false, "conversationRemoteId", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> interlocutorRemoteId = new Property<>(__INSTANCE, 2, 3, String.class, "interlocutorRemoteId", false, "interlocutorRemoteId", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  /**
   * The ordinal is 3 but the property id is 6, so the two numbers cannot be swapped. The cursor
   * reads .id to get the id the store expects.
   */
  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> invitedByUserId = new Property<>(__INSTANCE, 3, 6, String.class, "invitedByUserId", false, "invitedByUserId", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  /**
   * There is no converter, so the cursor writes this boolean directly as 1 or 0.
   */
  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> hasLeftConversation = new Property<>(__INSTANCE, 4, 7, boolean.class, "hasLeftConversation");

  /**
   * Each property's position in this array equals its ordinal, from 0 to 4.
   */
  @SuppressWarnings("unchecked")
  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor>[] __ALL_PROPERTIES = new Property[]{
    localId,
    conversationRemoteId,
    interlocutorRemoteId,
    invitedByUserId,
    hasLeftConversation
  };

  public final static Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> __ID_PROPERTY = localId;

  @Override
  public Property<info.garmerix.cathmessenger.models.ConversationInterlocutor> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<info.garmerix.cathmessenger.models.ConversationInterlocutor>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Class<info.garmerix.cathmessenger.models.ConversationInterlocutor> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public IdGetter<ConversationInterlocutor> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<info.garmerix.cathmessenger.models.ConversationInterlocutor> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  static final class ConversationInterlocutorIdGetter implements IdGetter<info.garmerix.cathmessenger.models.ConversationInterlocutor> {
    @Override
    public long getId(info.garmerix.cathmessenger.models.ConversationInterlocutor object) {
      // The key is the local row id, not either of the UUID fields.
      return object.getLocalId();
    }
  }
}

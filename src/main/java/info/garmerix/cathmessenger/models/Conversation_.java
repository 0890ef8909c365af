/*
 * Describes the Conversation entity to ObjectBox. It holds the names, the entity id, each field's
 * Property with its ordinal, property id, stored type and converter, the key, the IdGetter and the
 * cursor factory. The store queries these through the EntityInfo getters, and ConversationCursor
 * reads the property ids and the IdGetter directly from the static fields.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox meta model for "Conversation".
 */
public final class Conversation_ implements EntityInfo<Conversation> {

  public static final String __DB_NAME = "Conversation";

  public static final int __ENTITY_ID = 1;

  public static final String __ENTITY_NAME = "Conversation";

  public static final Class<Conversation> __ENTITY_CLASS = Conversation.class;

  /**
   * The store uses this factory to obtain a ConversationCursor for each transaction.
   */
  public static final io.objectbox.internal.CursorFactory<Conversation> __CURSOR_FACTORY = new ConversationCursor.Factory();

  static final ConversationIdGetter __ID_GETTER = new ConversationIdGetter();

  /**
   * This field is declared before the Property fields because they receive __INSTANCE during
   * static initialisation, which runs in textual order.
   */
  public final static info.garmerix.cathmessenger.models.Conversation_ __INSTANCE = new info.garmerix.cathmessenger.models.Conversation_();

  /**
   * Ordinal 0, property id 1. The true flag makes localId the key used by __ID_PROPERTY and
   * ConversationIdGetter.
   */
  public final static Property<Conversation> localId = new Property<>(__INSTANCE, 0, 1, long.class, "localId", true, "localId");

  /**
   * The UUID is held in a String column through UUIDConverter, so ConversationCursor sends it in a
   * string slot.
   */
  public final static Property<Conversation> id = new Property<>(__INSTANCE, 1, 2, String.class, "id", false, "id", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  public final static Property<Conversation> initiatedByUserId = new Property<>(__INSTANCE, 2, 5, String.class, "initiatedByUserId", false, "initiatedByUserId", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  public final static Property<Conversation> invitedByUserId = new Property<>(__INSTANCE, 3, 6, String.class, "invitedByUserId", false, "invitedByUserId", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  /**
   * Ordinal 4 but property id 3. This property has no converter, so the cursor passes the string
   * unchanged.
   */
  public final static Property<Conversation> encryptionKey = new Property<>(__INSTANCE, 4, 3, String.class, "encryptionKey");

  /**
   * The DateTime is stored as a long through JodaDateTimeConverter, which is why the cursor writes
   * it in the numeric call.
   */
  public final static Property<Conversation> createdOn = new Property<>(__INSTANCE, 5, 4, long.class, "createdOn", false, "createdOn", info.garmerix.cathmessenger.backend.objectBoxConverters.JodaDateTimeConverter.class, org.joda.time.DateTime.class);

  /**
   * The array follows the ordinals 0 to 5, not the property ids.
   */
  @SuppressWarnings("unchecked")
  public final static Property<Conversation>[] __ALL_PROPERTIES = new Property[]{
    localId,
    id,
    initiatedByUserId,
    invitedByUserId,
    encryptionKey,
    createdOn
  };

  public final static Property<Conversation> __ID_PROPERTY = localId;

  @Override
  public Property<Conversation> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<Conversation>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Class<Conversation> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public IdGetter<Conversation> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<Conversation> getCursorFactory() {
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

  static final class ConversationIdGetter implements IdGetter<Conversation> {
    @Override
    public long getId(Conversation object) {
      // The key comes from the local row id, not from the UUID in id.
      return object.getLocalId();
    }
  }
}

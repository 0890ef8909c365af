/*
 * Describes the Interlocutor entity to ObjectBox. It holds names, the entity id, a Property for
 * each field with its ordinal, property id and stored type, the localId key, the IdGetter and the
 * cursor factory. The store reads these through the EntityInfo getters, and InterlocutorCursor
 * reads the property ids and the IdGetter from the static fields.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox meta model for "Interlocutor".
 */
public final class Interlocutor_ implements EntityInfo<info.garmerix.cathmessenger.models.Interlocutor> {

  public static final String __DB_NAME = "Interlocutor";

  public static final int __ENTITY_ID = 4;

  public static final String __ENTITY_NAME = "Interlocutor";

  public static final Class<info.garmerix.cathmessenger.models.Interlocutor> __ENTITY_CLASS = info.garmerix.cathmessenger.models.Interlocutor.class;

  /**
   * This factory lets the store create an InterlocutorCursor for a transaction.
   */
  public static final io.objectbox.internal.CursorFactory<info.garmerix.cathmessenger.models.Interlocutor> __CURSOR_FACTORY = new InterlocutorCursor.Factory();

  static final InterlocutorIdGetter __ID_GETTER = new InterlocutorIdGetter();

  /**
   * This field must precede the Property fields. Each Property is built with __INSTANCE, and
   * static fields initialise in textual order, so it would be null if this line came later.
   */
  public final static info.garmerix.cathmessenger.models.Interlocutor_ __INSTANCE = new info.garmerix.cathmessenger.models.Interlocutor_();

  /**
   * The true flag marks localId as the key, the same field the IdGetter returns.
   */
  public final static Property<info.garmerix.cathmessenger.models.Interlocutor> localId = new Property<>(__INSTANCE, 0, 1, long.class, "localId", true, "localId");

  /**
   * The UUID is stored as String.class through UUIDConverter, the one field here that
   * InterlocutorCursor converts.
   */
  public final static Property<info.garmerix.cathmessenger.models.Interlocutor> id = new Property<>(__INSTANCE, 1, 2, String.class, "id", false, "id", info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter.class, java.util.UUID.class);

  /**
   * firstName, lastName and username use the short constructor with no converter, so they are
   * stored as plain strings.
   */
  public final static Property<info.garmerix.cathmessenger.models.Interlocutor> firstName = new Property<>(__INSTANCE, 2, 3, String.class, "firstName");

  public final static Property<info.garmerix.cathmessenger.models.Interlocutor> lastName = new Property<>(__INSTANCE, 3, 4, String.class, "lastName");

  public final static Property<info.garmerix.cathmessenger.models.Interlocutor> username = new Property<>(__INSTANCE, 4, 5, String.class, "username");

  /**
   * Ordinal and array position coincide, from 0 to 4. Here the ordinals and property ids also
   * differ by exactly 1.
   */
  @SuppressWarnings("unchecked")
  public final static Property<info.garmerix.cathmessenger.models.Interlocutor>[] __ALL_PROPERTIES = new Property[]{
    localId,
    id,
    firstName,
    lastName,
    username
  };

  public final static Property<info.garmerix.cathmessenger.models.Interlocutor> __ID_PROPERTY = localId;

  @Override
  public Property<info.garmerix.cathmessenger.models.Interlocutor> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<info.garmerix.cathmessenger.models.Interlocutor>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Class<info.garmerix.cathmessenger.models.Interlocutor> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public IdGetter<Interlocutor> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<info.garmerix.cathmessenger.models.Interlocutor> getCursorFactory() {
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

  static final class InterlocutorIdGetter implements IdGetter<info.garmerix.cathmessenger.models.Interlocutor> {
    @Override
    public long getId(info.garmerix.cathmessenger.models.Interlocutor object) {
      // The key is the local row id, not the UUID.
      return object.getLocalId();
    }
  }
}

/*
 * Persists Interlocutor objects in a single native put. The UUID id is converted to a string, the
 * three name fields are passed as they are, and the row id the store returns is written back to
 * the entity. Property ids and the IdGetter come from Interlocutor_.
 */
package info.garmerix.cathmessenger.models;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "Interlocutor".
 */
public final class InterlocutorCursor extends Cursor<info.garmerix.cathmessenger.models.Interlocutor> {

  /**
   * Internal class to be used by ObjectBox to create a Cursor for "Interlocutor".
   */
  static final class Factory implements CursorFactory<info.garmerix.cathmessenger.models.Interlocutor> {
    @Override
    public Cursor<info.garmerix.cathmessenger.models.Interlocutor> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new InterlocutorCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  private static final info.garmerix.cathmessenger.models.Interlocutor_.InterlocutorIdGetter ID_GETTER = info.garmerix.cathmessenger.models.Interlocutor_.__ID_GETTER;

  /**
   * put sends each id only when the matching value is non-null; otherwise it sends 0, which the
   * store skips.
   */
  private final static int __ID_id = info.garmerix.cathmessenger.models.Interlocutor_.id.id;
  private final static int __ID_firstName = info.garmerix.cathmessenger.models.Interlocutor_.firstName.id;
  private final static int __ID_lastName = info.garmerix.cathmessenger.models.Interlocutor_.lastName.id;
  private final static int __ID_username = info.garmerix.cathmessenger.models.Interlocutor_.username.id;

  /**
   * Only the UUID needs a converter. firstName, lastName and username are already strings.
   */
  private final info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter idConverter = new info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter();

  public InterlocutorCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, info.garmerix.cathmessenger.models.Interlocutor_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(info.garmerix.cathmessenger.models.Interlocutor entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its database table.
   */
  @SuppressWarnings("DanglingJavadoc")
  @Override
  public final long put(info.garmerix.cathmessenger.models.Interlocutor entity) {
    java.util.UUID id = entity.getId();
    // For a null id, __id stays 0, the converter is not called and null is sent.
    int __id = id != null ? __ID_id : 0;
    String firstName = entity.getFirstName();
    int __id2 = firstName != null ? __ID_firstName : 0;
    String lastName = entity.getLastName();
    int __id3 = lastName != null ? __ID_lastName : 0;
    String username = entity.getUsername();
    int __id4 = username != null ? __ID_username : 0;

    // Flag 3 opens and completes the put in this one call. All four values fit the four string
    // pairs, and the key is localId, where 0 asks for a new id.
    long __assignedId = collect400000(cursor,entity.getLocalId() , 3, __id, __id != 0 ? idConverter.convertToDatabaseValue(id) : null, __id2, firstName, __id3, lastName, __id4, username);
    // Keeping the assigned id on the entity turns a later put of it into an update.
    entity.setLocalId(__assignedId);
    return __assignedId;
  }
}

/*
 * Writes ServiceBusEntry objects into the ObjectBox store. put splits the entity over two native
 * collect calls: the first takes the four string fields, and the second takes the correlation id
 * converted to its database form together with the entity's id. Property ids are read once from
 * the ServiceBusEntry_ metadata, and the nested Factory is how that metadata hands out a cursor
 * for a transaction.
 */
package info.garmerix.cathmessenger.backend.servicebus;

import info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.UUID;

@SuppressWarnings("unused")
public final class ServiceBusEntryCursor extends Cursor<ServiceBusEntry> {
  private final UUIDConverter correlationIdConverter = new UUIDConverter();

  @Override
  public final long getId(ServiceBusEntry entity) {
    return ID_GETTER.getId(entity);
  }

  public ServiceBusEntryCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ServiceBusEntry_.__INSTANCE, boxStore);
  }

  @Override
  public final long put(ServiceBusEntry entity) {
    String payload = entity.getPayload();
    // A null field gets property id 0, which leaves its slot out of the call. For example, a null
    // payload sends id 0 with a null value, while a set payload sends payload's id 2.
    int __id1 = payload != null ? __ID_payload : 0;
    String requestClass = entity.getRequestClass();
    int __id2 = requestClass != null ? __ID_requestClass : 0;
    String state = entity.getState();
    int __id3 = state != null ? __ID_state : 0;
    String result = entity.getResult();
    int __id4 = result != null ? __ID_result : 0;
    // first chunk of the put: the string properties
    collect400000(cursor, 0, 1, __id1, payload, __id2, requestClass, __id3, state, __id4, result);

    UUID correlationId = entity.getCorrelationId();
    // The converter runs only when this id is non-zero, so it never receives a null UUID.
    int __id6 = correlationId != null ? __ID_correlationId : 0;
    // final chunk of the put: the converted correlation id, returns the stored id
    long insertId = collect313311(cursor, entity.getId(), 2, __id6, __id6 != 0 ? correlationIdConverter.convertToDatabaseValue(correlationId) : null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    // The returned id is written back, so an entity that goes in with id 0 comes out of put
    // holding the id the store assigned.
    entity.setId(insertId);
    return insertId;
  }

  static final class Factory implements CursorFactory<ServiceBusEntry> {
    @Override
    public Cursor<ServiceBusEntry> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new ServiceBusEntryCursor(tx, cursor, boxStore);
    }
  }

  private static final ServiceBusEntry_.ServiceBusEntryIdGetter ID_GETTER = ServiceBusEntry_.__ID_GETTER;

  private static final int __ID_payload = ServiceBusEntry_.payload.id;
  private static final int __ID_requestClass = ServiceBusEntry_.requestClass.id;
  private static final int __ID_state = ServiceBusEntry_.state.id;
  private static final int __ID_result = ServiceBusEntry_.result.id;
  private static final int __ID_correlationId = ServiceBusEntry_.correlationId.id;
}

/*
 * Describes the ServiceBusEntry entity to ObjectBox: its names, entity id 5, six properties, id
 * getter and cursor factory, all kept as static constants that the interface methods return.
 * MyObjectBox registers __INSTANCE with the store builder, and ServiceBusEntryCursor reads its
 * property ids and id getter from here. These ids must therefore stay equal to the ones in
 * MyObjectBox's model.
 */
package info.garmerix.cathmessenger.backend.servicebus;

import info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.UUID;

public final class ServiceBusEntry_ implements EntityInfo<ServiceBusEntry> {
  public static final String __DB_NAME = "ServiceBusEntry";
  public static final int __ENTITY_ID = 5;
  public static final String __ENTITY_NAME = "ServiceBusEntry";
  public static final Class<ServiceBusEntry> __ENTITY_CLASS = ServiceBusEntry.class;

  public static final CursorFactory<ServiceBusEntry> __CURSOR_FACTORY = new ServiceBusEntryCursor.Factory();

  static final ServiceBusEntryIdGetter __ID_GETTER = new ServiceBusEntryIdGetter();

  // must be created before the properties below, which refer to it
  public static final ServiceBusEntry_ __INSTANCE = new ServiceBusEntry_();

  /**
   * The second and third arguments are the property's position in __ALL_PROPERTIES (0 to 5) and
   * its model id (1 to 6); the true argument marks this one as the id property.
   */
  public static final Property<ServiceBusEntry> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
  public static final Property<ServiceBusEntry> payload = new Property<>(__INSTANCE, 1, 2, String.class, "payload");
  public static final Property<ServiceBusEntry> requestClass = new Property<>(__INSTANCE, 2, 3, String.class, "requestClass");
  public static final Property<ServiceBusEntry> state = new Property<>(__INSTANCE, 3, 4, String.class, "state");
  public static final Property<ServiceBusEntry> result = new Property<>(__INSTANCE, 4, 5, String.class, "result");
  /**
   * Stored as a String but exposed as a UUID, with UUIDConverter translating between them; the
   * cursor writes through the same converter type.
   */
  public static final Property<ServiceBusEntry> correlationId = new Property<>(__INSTANCE, 5, 6, String.class, "correlationId", false, "correlationId", UUIDConverter.class, UUID.class);

  @SuppressWarnings("unchecked")
  public static final Property<ServiceBusEntry>[] __ALL_PROPERTIES = new Property[]{
      id,
      payload,
      requestClass,
      state,
      result,
      correlationId
  };

  public static final Property<ServiceBusEntry> __ID_PROPERTY = id;

  @Override
  public Class<ServiceBusEntry> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public int getEntityId() {
    // Returns the literal 5 rather than __ENTITY_ID, so both must be changed together.
    return 5;
  }

  @Override
  public String getEntityName() {
    return "ServiceBusEntry";
  }

  @Override
  public String getDbName() {
    return "ServiceBusEntry";
  }

  @Override
  public Property<ServiceBusEntry>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<ServiceBusEntry> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<ServiceBusEntry> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<ServiceBusEntry> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  static final class ServiceBusEntryIdGetter implements IdGetter<ServiceBusEntry> {
    @Override
    public long getId(ServiceBusEntry object) {
      return object.getId();
    }
  }
}

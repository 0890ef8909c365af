/*
 * Describes the Message entity to ObjectBox: its names, numeric entity id, one Property per stored
 * field, and how to read an object's id. The Property constants serve as schema metadata, returned
 * through the EntityInfo methods, and as handles for building queries. Every Property shares the
 * single __INSTANCE. MessageIdGetter reads localId, which is also the only property flagged as the
 * id.
 */
package info.garmerix.cathmessenger.models;

import info.garmerix.cathmessenger.backend.objectBoxConverters.MessageTypeConverter;
import info.garmerix.cathmessenger.backend.objectBoxConverters.UUIDConverter;

import io.objectbox.EntityInfo;

import java.util.UUID;

public final class Message_ implements EntityInfo<Message> {

    public static final String __DB_NAME = "Message";

    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "Message";

    public static final Class<Message> __ENTITY_CLASS = Message.class;

    /**
     * The same MessageCursor.Factory object is returned by getCursorFactory, so every cursor
     * request goes through it.
     */
    public final static io.objectbox.internal.CursorFactory<Message> __CURSOR_FACTORY = new MessageCursor.Factory();
    final static Message_.MessageIdGetter __ID_GETTER = new Message_.MessageIdGetter();

    /**
     * This must stay above the Property fields: static fields initialise in source order, so
     * moving it below them would give each Property a null entity.
     */
    public final static Message_ __INSTANCE = new Message_();

    /**
     * In each Property the second argument equals its position in __ALL_PROPERTIES (localId 0 up
     * to wasDeleted 12). The third is a separate per-property number that doesn't follow that
     * order (index 10, id 2). The true flag here marks localId as the id.
     */
    public static final io.objectbox.Property<Message> localId =
            new io.objectbox.Property<Message>(__INSTANCE, 0, 1, long.class, "localId", true, "localId");

    public static final io.objectbox.Property<Message> index =
            new io.objectbox.Property<Message>(__INSTANCE, 1, 10, long.class, "index");

    /**
     * This is stored as a String and exposed as a UUID through UUIDConverter; conversationId and
     * interlocutorId below use the same pair.
     */
    public static final io.objectbox.Property<Message> id =
            new io.objectbox.Property<Message>(__INSTANCE, 2, 2, String.class, "id", false, "id", UUIDConverter.class, UUID.class);

    /**
     * This is stored as a long and exposed as a Joda DateTime through JodaDateTimeConverter.
     */
    public static final io.objectbox.Property<Message> createdOn =
            new io.objectbox.Property<Message>(__INSTANCE, 3, 7, long.class, "createdOn", false, "createdOn", info.garmerix.cathmessenger.backend.objectBoxConverters.JodaDateTimeConverter.class, org.joda.time.DateTime.class);

    public static final io.objectbox.Property<Message> conversationId =
            new io.objectbox.Property<Message>(__INSTANCE, 4, 3, String.class, "conversationId", false, "conversationId", UUIDConverter.class, UUID.class);

    public static final io.objectbox.Property<Message> interlocutorId =
            new io.objectbox.Property<Message>(__INSTANCE, 5, 4, String.class, "interlocutorId", false, "interlocutorId", UUIDConverter.class, UUID.class);

    /**
     * This is stored as a String and converted to MessageType by MessageTypeConverter.
     */
    public static final io.objectbox.Property<Message> type =
            new io.objectbox.Property<Message>(__INSTANCE, 6, 5, String.class, "type", false, "type", MessageTypeConverter.class, MessageType.class);

    public static final io.objectbox.Property<Message> seenByMe =
            new io.objectbox.Property<Message>(__INSTANCE, 7, 9, boolean.class, "seenByMe");

    public static final io.objectbox.Property<Message> seenByOthers =
            new io.objectbox.Property<Message>(__INSTANCE, 8, 11, boolean.class, "seenByOthers");

    public static final io.objectbox.Property<Message> delivered =
            new io.objectbox.Property<Message>(__INSTANCE, 9, 12, boolean.class, "delivered");

    public static final io.objectbox.Property<Message> content =
            new io.objectbox.Property<Message>(__INSTANCE, 10, 6, String.class, "content");

    public static final io.objectbox.Property<Message> wasEdited =
            new io.objectbox.Property<Message>(__INSTANCE, 11, 13, boolean.class, "wasEdited");

    public static final io.objectbox.Property<Message> wasDeleted =
            new io.objectbox.Property<Message>(__INSTANCE, 12, 14, boolean.class, "wasDeleted");

    /**
     * The suppression is needed because Java cannot directly create an array of a generic type.
     * Entries must stay in ordinal order, so a new property is appended here with the next
     * ordinal.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<Message>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            localId,
            index,
            id,
            createdOn,
            conversationId,
            interlocutorId,
            type,
            seenByMe,
            seenByOthers,
            delivered,
            content,
            wasEdited,
            wasDeleted
    };

    public final static io.objectbox.Property<Message> __ID_PROPERTY = localId;

    static final class MessageIdGetter implements io.objectbox.internal.IdGetter<Message> {
        public long getId(Message object) {
            return object.getLocalId();
        }
    }

    @Override
    public Class<Message> getEntityClass() {
        return Message.class;
    }

    @Override
    public io.objectbox.Property<Message>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<Message> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        // These getters return literals that duplicate __DB_NAME, __ENTITY_ID and __ENTITY_NAME,
        // so a rename must change both places.
        return "Message";
    }

    @Override
    public int getEntityId() {
        return 6;
    }

    @Override
    public String getEntityName() {
        return "Message";
    }

    @Override
    public io.objectbox.internal.IdGetter<Message> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<Message> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}

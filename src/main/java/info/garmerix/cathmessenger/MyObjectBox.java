/*
 * Builds the ObjectBox schema for five stored entities and returns a store builder carrying it.
 * builder first serialises the model from getModel, then registers each entity's generated info
 * object. getModel records the highest entity, index and relation ids, then defines each entity's
 * properties in turn, each with a numeric id and a long uid. These ids must agree with the
 * generated underscore classes, for example ServiceBusEntry_ uses property ids 1 to 6 exactly as
 * buildEntityServiceBusEntry declares them.
 */
package info.garmerix.cathmessenger;

import info.garmerix.cathmessenger.backend.servicebus.ServiceBusEntry_;
import info.garmerix.cathmessenger.models.ConversationInterlocutor_;
import info.garmerix.cathmessenger.models.Conversation_;
import info.garmerix.cathmessenger.models.Interlocutor_;
import info.garmerix.cathmessenger.models.Message_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
  public static BoxStoreBuilder builder() {
    // The model bytes must exist before the builder is constructed, since its constructor takes
    // them; entities are then registered in the same order getModel defines them.
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    builder.entity(ServiceBusEntry_.__INSTANCE);
    builder.entity(Conversation_.__INSTANCE);
    builder.entity(ConversationInterlocutor_.__INSTANCE);
    builder.entity(Interlocutor_.__INSTANCE);
    builder.entity(Message_.__INSTANCE);
    return builder;
  }

  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // lastEntityId repeats Message's id and uid below (6), the highest entity id here; the
    // entities use ids 5, 1, 2, 4 and 6.
    modelBuilder.lastEntityId(6, 496539300319347634L);
    modelBuilder.lastIndexId(2, 1329808354148404362L);
    // Zero values match the fact that none of the entities below declares a relation.
    modelBuilder.lastRelationId(0, 0L);

    // Each call opens one entity and closes it with entityDone before the next begins, so the
    // calls run one after another rather than interleaved.
    buildEntityServiceBusEntry(modelBuilder);
    buildEntityConversation(modelBuilder);
    buildEntityConversationInterlocutor(modelBuilder);
    buildEntityInterlocutor(modelBuilder);
    buildEntityMessage(modelBuilder);

    return modelBuilder.build();
  }

  private static void buildEntityServiceBusEntry(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ServiceBusEntry");
    // lastPropertyId repeats the id and uid of correlationId (6), the highest property id of this
    // entity.
    entityBuilder.id(5, 8570624181260229477L).lastPropertyId(6, 7088618758917367194L);
        entityBuilder.flags(1);
    // The second argument is the property's type code; here the long id uses 6 and the String
    // fields 9, matching the long and String types ServiceBusEntry_ gives them.
    entityBuilder.property("id", 6).id(1, 6610565565331642744L).flags(1);
    entityBuilder.property("payload", 9).id(2, 4950436119447593016L);
    entityBuilder.property("requestClass", 9).id(3, 3952896575845148268L);
    entityBuilder.property("state", 9).id(4, 7576571946107058174L);
    entityBuilder.property("result", 9).id(5, 4695301117971665175L);
    entityBuilder.property("correlationId", 9).id(6, 7088618758917367194L);
    entityBuilder.entityDone();
  }

  private static void buildEntityConversation(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Conversation");
    // Property ids do not follow declaration order: id 2 is followed by 5 and 6, then 3 and 4.
    // lastPropertyId 7 is above every id listed, so the last-id value can exceed the largest id
    // present.
    entityBuilder.id(1, 4663529598307699039L).lastPropertyId(7, 4286291760237277080L);
        entityBuilder.flags(1);
    entityBuilder.property("localId", 6).id(1, 4210582046401236347L).flags(1);
    entityBuilder.property("id", 9).id(2, 3316920259330794937L);
    entityBuilder.property("initiatedByUserId", 9).id(5, 4792213880204730336L);
    entityBuilder.property("invitedByUserId", 9).id(6, 7873037725935145206L);
    entityBuilder.property("encryptionKey", 9).id(3, 235014175390725273L);
    entityBuilder.property("createdOn", 6).id(4, 3001424892436443188L).flags(2);
    entityBuilder.entityDone();
  }

  private static void buildEntityConversationInterlocutor(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ConversationInterlocutor");
    entityBuilder.id(2, 7291377825401149183L).lastPropertyId(7, 6367915533093563872L);
        entityBuilder.flags(1);
    entityBuilder.property("localId", 6).id(1, 1570340380591934361L).flags(1);
    entityBuilder.property("conversationRemoteId", 9).id(2, 915831894850081665L);
    entityBuilder.property("interlocutorRemoteId", 9).id(3, 8636453566771374825L);
    entityBuilder.property("invitedByUserId", 9).id(6, 5015130371697268937L);
    entityBuilder.property("hasLeftConversation", 1).id(7, 6367915533093563872L).flags(4);
    entityBuilder.entityDone();
  }

  private static void buildEntityInterlocutor(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Interlocutor");
    entityBuilder.id(4, 677649535221189047L).lastPropertyId(5, 8814649860391632294L);
        entityBuilder.flags(1);
    entityBuilder.property("localId", 6).id(1, 4528174802388016727L).flags(1);
    entityBuilder.property("id", 9).id(2, 622131233744708676L);
    entityBuilder.property("firstName", 9).id(3, 7418209538026368311L);
    entityBuilder.property("lastName", 9).id(4, 3678193038776787609L);
    entityBuilder.property("username", 9).id(5, 8814649860391632294L);
    entityBuilder.entityDone();
  }

  private static void buildEntityMessage(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Message");
    // lastPropertyId 14 matches wasDeleted below; the ids used run from 1 to 14 with 8 absent.
    entityBuilder.id(6, 496539300319347634L).lastPropertyId(14, 1357939918974572477L);
        entityBuilder.flags(1);
    entityBuilder.property("localId", 6).id(1, 8621786094709476219L).flags(1);
    entityBuilder.property("index", 6).id(10, 4229962272028396565L).flags(4);
    entityBuilder.property("id", 9).id(2, 5503858458651849223L);
    entityBuilder.property("createdOn", 6).id(7, 7354745068914926269L).flags(2);
    entityBuilder.property("conversationId", 9).id(3, 7552189321268261732L);
    entityBuilder.property("interlocutorId", 9).id(4, 3779684318548817096L);
    entityBuilder.property("type", 9).id(5, 727565165902427109L);
    entityBuilder.property("seenByMe", 1).id(9, 7297545311760320449L).flags(4);
    entityBuilder.property("seenByOthers", 1).id(11, 4023199660088555760L).flags(4);
    entityBuilder.property("delivered", 1).id(12, 5965420654078504348L).flags(4);
    entityBuilder.property("content", 9).id(6, 8797213786494664432L);
    entityBuilder.property("wasEdited", 1).id(13, 5734976885018045147L).flags(4);
    entityBuilder.property("wasDeleted", 1).id(14, 1357939918974572477L).flags(4);
    entityBuilder.entityDone();
  }
}

package wt.iba.definition;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.ObjectReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.util.WTException;

public class AttributeDefinitionReference extends ObjectReference {
   static final long serialVersionUID = 1L;
   static final String CLASSNAME = AttributeDefinitionReference.class.getName();

   public static AttributeDefinitionReference newAttributeDefinitionReference(AttributeDefDefaultView view) throws WTException {
      AttributeDefinitionReference reference = new AttributeDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(AbstractAttributeDefinition definition) throws WTException {
      setObject(definition);
   }

   protected void initialize(AttributeDefDefaultView view) throws WTException {
      setKey(view.getObjectID());
   }

   protected boolean readVersion(AttributeDefinitionReference reference, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      return readOldVersion(input, versionUid, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid);
   }
}

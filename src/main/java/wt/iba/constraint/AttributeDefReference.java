package wt.iba.constraint;

import wt.iba.definition.AttributeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AttributeDefReference extends _AttributeDefReference {
   static final long serialVersionUID = 1L;

   public static AttributeDefReference newAttributeDefReference(AttributeDefinitionReference definitionReference) throws WTException {
      AttributeDefReference reference = new AttributeDefReference();
      reference.initialize(definitionReference);
      return reference;
   }

   protected void initialize(AttributeDefinitionReference definitionReference) throws WTException {
      initialize(definitionReference.getKey());
      try {
         setHierarchyID(definitionReference.getHierarchyID());
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }
}

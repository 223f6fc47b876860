package wt.iba.definition;

import wt.util.WTException;

public class BooleanDefinitionReference extends AttributeDefinitionReference {
   static final long serialVersionUID = 1L;

   public static BooleanDefinitionReference newBooleanDefinitionReference(BooleanDefinition definition) throws WTException {
      BooleanDefinitionReference reference = new BooleanDefinitionReference();
      reference.initialize(definition);
      return reference;
   }
}

/*
 * Turns a RatioDefinition or a RatioDefView into a RatioDefinitionReference through paired factory
 * and initialize methods that simply forward to the superclass. The read override handles the
 * single externalization version that the superclass dispatcher recognises.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.RatioDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class RatioDefinitionReference extends _RatioDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Any WTException thrown by initialize leaves this method without a result, so no uninitialized
    * reference escapes.
    */
   public static RatioDefinitionReference newRatioDefinitionReference(RatioDefinition definition) throws WTException {
      RatioDefinitionReference reference = new RatioDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(RatioDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static RatioDefinitionReference newRatioDefinitionReference(RatioDefView view) throws WTException {
      RatioDefinitionReference reference = new RatioDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(RatioDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * On the current version UID, reads the superclass portion when superDone is false and always
    * reports success with true.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_RatioDefinitionReference(input);
      }

      return true;
   }
}

/*
 * Wraps an IntegerDefinition, or its IntegerDefView, as an IntegerDefinitionReference through two
 * static factories that delegate to the superclass initialize. It also overrides the reader that
 * deserialization picks for this class's single known stream version.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.IntegerDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class IntegerDefinitionReference extends _IntegerDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * The factory does the construction and initialization in one step. The no-argument constructor
    * alone leaves the reference unset.
    */
   public static IntegerDefinitionReference newIntegerDefinitionReference(IntegerDefinition definition) throws WTException {
      IntegerDefinitionReference reference = new IntegerDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(IntegerDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static IntegerDefinitionReference newIntegerDefinitionReference(IntegerDefView view) throws WTException {
      IntegerDefinitionReference reference = new IntegerDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(IntegerDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * Overrides the superclass reader, so dispatch on a matching version UID lands here. It reads
    * the inherited fields unless superDone says a caller already did.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_IntegerDefinitionReference(input);
      }

      return true;
   }
}

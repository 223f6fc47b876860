/*
 * Creates ReferenceDefinitionReference instances from a ReferenceDefinition or a ReferenceDefView.
 * Each factory allocates an empty object and has the overloaded initialize forward the source to
 * the superclass. A version-specific reader override completes stream deserialization.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class ReferenceDefinitionReference extends _ReferenceDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Allocation and initialization happen together here. Because a WTException from initialize
    * propagates, the caller gets a filled reference or nothing.
    */
   public static ReferenceDefinitionReference newReferenceDefinitionReference(ReferenceDefinition definition) throws WTException {
      ReferenceDefinitionReference reference = new ReferenceDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(ReferenceDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static ReferenceDefinitionReference newReferenceDefinitionReference(ReferenceDefView view) throws WTException {
      ReferenceDefinitionReference reference = new ReferenceDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(ReferenceDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * Runs when the stream carries the current version UID. It reads the
    * AttributeDefinitionReference fields only if superDone is false, then returns true.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_ReferenceDefinitionReference(input);
      }

      return true;
   }
}

/*
 * Builds UnitDefinitionReference objects from a UnitDefinition or a UnitDefView, each through an
 * initialize overload that only calls the superclass. A reader override handles deserialization of
 * the one stream version the superclass accepts.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.UnitDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class UnitDefinitionReference extends _UnitDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Combines construction and initialization. A WTException from initialize reaches the caller
    * instead of a half-set reference.
    */
   public static UnitDefinitionReference newUnitDefinitionReference(UnitDefinition definition) throws WTException {
      UnitDefinitionReference reference = new UnitDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(UnitDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static UnitDefinitionReference newUnitDefinitionReference(UnitDefView view) throws WTException {
      UnitDefinitionReference reference = new UnitDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(UnitDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * Invoked by the superclass dispatcher on a version match. It reads the superclass fields first
    * when superDone is false, and returns true.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_UnitDefinitionReference(input);
      }

      return true;
   }
}

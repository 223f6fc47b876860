/*
 * Supplies TimestampDefinitionReference construction from a TimestampDefinition or a
 * TimestampDefView. Each factory relies on an initialize overload that only forwards to the
 * superclass. Deserialization of the one accepted stream version ends in this class's reader
 * override.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.TimestampDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class TimestampDefinitionReference extends _TimestampDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Use this factory rather than the bare constructor, which leaves the reference without any
    * definition. Initialization failures surface as WTException.
    */
   public static TimestampDefinitionReference newTimestampDefinitionReference(TimestampDefinition definition) throws WTException {
      TimestampDefinitionReference reference = new TimestampDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(TimestampDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static TimestampDefinitionReference newTimestampDefinitionReference(TimestampDefView view) throws WTException {
      TimestampDefinitionReference reference = new TimestampDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(TimestampDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * Chosen by the superclass readVersion when the version UIDs match. Skips the superclass read
    * when superDone is already true, and returns true in either case.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_TimestampDefinitionReference(input);
      }

      return true;
   }
}

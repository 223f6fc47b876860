/*
 * Builds FloatDefinitionReference objects from either a FloatDefinition or a FloatDefView, handing
 * each to the matching inherited initialize. The one read override gives the stream reader for the
 * only version UID its superclass accepts.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.FloatDefView;
import wt.util.WTException;

@GenAsObjectMappable(
        superClass = AttributeDefinitionReference.class,
        versions = 2451456603234260109L
)
public class FloatDefinitionReference extends _FloatDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Creates an empty reference and then initializes it. A WTException from initialization
    * propagates, so a caller never receives a partly filled reference.
    */
   public static FloatDefinitionReference newFloatDefinitionReference(FloatDefinition definition) throws WTException {
      FloatDefinitionReference reference = new FloatDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(FloatDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static FloatDefinitionReference newFloatDefinitionReference(FloatDefView view) throws WTException {
      FloatDefinitionReference reference = new FloatDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(FloatDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * Reached from _FloatDefinitionReference.readVersion on a matching UID. When superDone is
    * false, the AttributeDefinitionReference state is read first. Returning true reports the
    * stream as consumed.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_FloatDefinitionReference(input);
      }

      return true;
   }
}

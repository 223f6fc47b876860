/*
 * Produces StringDefinitionReference objects from a StringDefinition or a StringDefView. Both
 * overloads of initialize hand the source to the superclass unchanged. The reader override
 * supplies what happens after the superclass matches the version UID.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.StringDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class StringDefinitionReference extends _StringDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Builds the reference in two steps, and a WTException in the second step stops any partly
    * built object from being returned.
    */
   public static StringDefinitionReference newStringDefinitionReference(StringDefinition definition) throws WTException {
      StringDefinitionReference reference = new StringDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(StringDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static StringDefinitionReference newStringDefinitionReference(StringDefView view) throws WTException {
      StringDefinitionReference reference = new StringDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(StringDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * The dispatcher calls this with superDone false from readExternal, so the superclass fields
    * get read here before true is returned.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_StringDefinitionReference(input);
      }

      return true;
   }
}

/*
 * Makes URLDefinitionReference objects from a URLDefinition or a URLDefView, forwarding each to
 * the superclass initialize. The read override is what the superclass dispatcher invokes for its
 * single accepted version UID.
 */
package wt.iba.definition;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.iba.definition.litedefinition.URLDefView;
import wt.util.WTException;

@GenAsObjectMappable(
   superClass = AttributeDefinitionReference.class,
   versions = 2451456603234260109L
)
public class URLDefinitionReference extends _URLDefinitionReference {
   static final long serialVersionUID = 1L;

   /**
    * Allocates, initializes and returns the reference. If initialize throws a WTException, nothing
    * is returned.
    */
   public static URLDefinitionReference newURLDefinitionReference(URLDefinition definition) throws WTException {
      URLDefinitionReference reference = new URLDefinitionReference();
      reference.initialize(definition);
      return reference;
   }

   protected void initialize(URLDefinition definition) throws WTException {
      super.initialize(definition);
   }

   public static URLDefinitionReference newURLDefinitionReference(URLDefView view) throws WTException {
      URLDefinitionReference reference = new URLDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(URLDefView view) throws WTException {
      super.initialize(view);
   }

   /**
    * Reads the inherited AttributeDefinitionReference state unless superDone is true, then returns
    * true to mark a successful read.
    */
   @Override
   boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         this.super_readExternal_URLDefinitionReference(input);
      }

      return true;
   }
}

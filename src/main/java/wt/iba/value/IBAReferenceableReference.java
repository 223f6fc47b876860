package wt.iba.value;

import wt.fc.ObjectReference;
import wt.util.WTException;

public class IBAReferenceableReference extends ObjectReference {
   static final long serialVersionUID = 1L;

   public static IBAReferenceableReference newIBAReferenceableReference(IBAReferenceable referenceable) throws WTException {
      IBAReferenceableReference reference = new IBAReferenceableReference();
      reference.initialize(referenceable);
      return reference;
   }
}

package wt.iba.value;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;

public class IBAHolderReference extends ObjectReference {
   static final long serialVersionUID = 1L;

   public static IBAHolderReference newIBAHolderReference(IBAHolder holder) throws WTException {
      IBAHolderReference reference = new IBAHolderReference();
      reference.initialize((Persistable) holder);
      return reference;
   }

   public static IBAHolderReference newIBAHolderReference(ObjectReference holderReference) throws WTException {
      IBAHolderReference reference = new IBAHolderReference();
      reference.initialize(holderReference.getKey());
      return reference;
   }
}

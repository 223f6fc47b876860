package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;

public class IntegerDefinition extends _IntegerDefinition {
   static final long serialVersionUID = 1L;

   boolean readVersion1611971386167925726L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      return readOldVersion(input, versionUid, false, superDone);
   }
}

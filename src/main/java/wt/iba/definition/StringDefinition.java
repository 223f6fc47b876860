package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;

public class StringDefinition extends _StringDefinition {
   static final long serialVersionUID = 1L;

   boolean readVersion_9140078048126309742L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      return readOldVersion(input, versionUid, false, superDone);
   }
}

package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;

public class BooleanDefinition extends _BooleanDefinition {
   static final long serialVersionUID = 1L;

   boolean readVersion7532778440514766529L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      return readOldVersion(input, versionUid, false, superDone);
   }
}

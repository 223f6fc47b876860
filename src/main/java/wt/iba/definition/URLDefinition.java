package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;

public class URLDefinition extends _URLDefinition {
   static final long serialVersionUID = 1L;

   boolean readVersion8656532386527983108L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      return readOldVersion(input, versionUid, false, superDone);
   }
}

package wt.epm;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

public class EPMDocumentMaster extends _EPMDocumentMaster {

    static final long serialVersionUID = 1;

    boolean readVersion_7079988827139988606L(ObjectInput input, long readSerialVersionUID, boolean skipSuperReadExternal) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + readSerialVersionUID + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
    }
}

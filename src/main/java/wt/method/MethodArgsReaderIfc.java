package wt.method;

import java.io.IOException;
import java.io.ObjectInput;

interface MethodArgsReaderIfc {

    void readExternal(MethodArgs args, ObjectInput in) throws IOException, ClassNotFoundException;
}

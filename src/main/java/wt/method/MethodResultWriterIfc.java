package wt.method;

import java.io.IOException;
import java.io.ObjectOutput;

interface MethodResultWriterIfc {

    void writeExternal(MethodResult result, ObjectOutput out) throws IOException;
}

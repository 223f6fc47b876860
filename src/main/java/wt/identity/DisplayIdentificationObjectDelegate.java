package wt.identity;

import java.io.Externalizable;

import wt.util.WTStringUtilities;

public class DisplayIdentificationObjectDelegate extends DisplayIdentificationStandardDelegate implements Externalizable {

    static final long serialVersionUID = 1;

    public DisplayIdentificationObjectDelegate() {
    }

    protected void initializeIdentifier(Object object) {
        setIdentifier(String.valueOf(object));
    }

    protected void initializeType(Object object) {
        setType(WTStringUtilities.tail(object.getClass().getName(), '.'));
    }
}

package wt.iba.value.litevalue;

import wt.lite.AbstractLiteObject;

public interface LiteIBAReferenceable {

    public String getIBAReferenceableDisplayString();

    public AbstractLiteObject getReferencedLiteObject();
}

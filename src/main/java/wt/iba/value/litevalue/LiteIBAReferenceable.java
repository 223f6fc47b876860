package wt.iba.value.litevalue;

public interface LiteIBAReferenceable {

    public String getIBAReferenceableDisplayString();
}

package wt.change2;

public interface ChangeRequest2TypeInterface {

    public ChangeRequest2TypeInfo getTypeInfoChangeRequest2();

    public void setTypeInfoChangeRequest2(ChangeRequest2TypeInfo typeInfoChangeRequest2);
}

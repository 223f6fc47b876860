package wt.change2;

public interface WTChangeOrder2TypeInterface {

    public WTChangeOrder2TypeInfo getTypeInfoWTChangeOrder2();

    public void setTypeInfoWTChangeOrder2(WTChangeOrder2TypeInfo typeInfoWTChangeOrder2);
}

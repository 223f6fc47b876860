package wt.change2;

public interface WTVarianceTypeInterface {

    public WTVarianceTypeInfo getTypeInfoWTVariance();

    public void setTypeInfoWTVariance(WTVarianceTypeInfo typeInfoWTVariance);
}

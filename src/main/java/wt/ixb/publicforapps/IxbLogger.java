package wt.ixb.publicforapps;

public interface IxbLogger {

	public void logMapping(String sourceValue, String mappingValue, String mappingType);
}

package wt.ixb.logging;

import java.util.Arrays;
import java.util.List;

import wt.facade.ixb.logging.Loggable;

public class LoggableMapping implements Loggable {

	private String sourceValue;
	private String mappedValue;
	private String mappingType;

	public void setSourceValue(String sourceValue) {
		this.sourceValue = sourceValue;
	}

	public void setMappedValue(String mappedValue) {
		this.mappedValue = mappedValue;
	}

	public void setMappingType(String mappingType) {
		this.mappingType = mappingType;
	}

	public List<String> asLog() {
		return Arrays.asList(CSVRenderer.MAPPING, mappingType, CSVRenderer.FROM, sourceValue, CSVRenderer.TO, mappedValue);
	}

	public Loggable fromLog(List<String> logs) {
		LoggableMapping mapping = new LoggableMapping();
		mapping.mappingType = logs.get(1);
		mapping.sourceValue = logs.get(3);
		mapping.mappedValue = logs.get(5);
		return mapping;
	}

	public List<String> userLog() {
		return null;
	}
}

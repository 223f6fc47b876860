package wt.ixb.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.facade.ixb.logging.Loggable;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;

public class LoggableConflict implements Loggable {

	private static final String CONTEXT_TYPE = "contextType";

	private String identity;
	private String refId;
	private IXBConflictType conflictType;
	private String conflictAttrName;
	private Object conflictValue;
	private String conflictDescription;
	private int contextType;
	private String context;
	private String resolution;

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setConflictType(IXBConflictType conflictType) {
		this.conflictType = conflictType;
	}

	public void setConflictAttrName(String conflictAttrName) {
		this.conflictAttrName = conflictAttrName;
	}

	public void setConflictValue(Object conflictValue) {
		this.conflictValue = conflictValue;
	}

	public void setConflictDescription(String conflictDescription) {
		this.conflictDescription = conflictDescription;
	}

	public void setContextType(int contextType) {
		this.contextType = contextType;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public List<String> asLog() {
		return new ArrayList<String>(Arrays.asList(CSVRenderer.CONFLICT,
				CSVRenderer.IDENTITY, identity,
				CSVRenderer.REFID, refId,
				CSVRenderer.CONFLICTTYPE, conflictType == null ? null : conflictType.toString(),
				CSVRenderer.ATTR, conflictAttrName,
				CSVRenderer.NEWVALUE, conflictValue == null ? null : conflictValue.toString(),
				CSVRenderer.MESSAGE, conflictDescription,
				CONTEXT_TYPE, String.valueOf(contextType),
				CSVRenderer.CONTEXT, context,
				CSVRenderer.RESOLUTIONS, resolution));
	}

	public Loggable fromLog(List<String> logs) {
		LoggableConflict conflict = new LoggableConflict();
		for (int i = 1; i + 1 < logs.size(); i += 2) {
			String key = logs.get(i);
			String value = logs.get(i + 1);
			if (CSVRenderer.IDENTITY.equals(key)) {
				conflict.identity = value;
			} else if (CSVRenderer.REFID.equals(key)) {
				conflict.refId = value;
			} else if (CSVRenderer.CONFLICTTYPE.equals(key) && value != null) {
				conflict.conflictType = IXBConflictType.toIXBConflictType(value);
			} else if (CSVRenderer.ATTR.equals(key)) {
				conflict.conflictAttrName = value;
			} else if (CSVRenderer.NEWVALUE.equals(key)) {
				conflict.conflictValue = value;
			} else if (CSVRenderer.MESSAGE.equals(key)) {
				conflict.conflictDescription = value;
			} else if (CONTEXT_TYPE.equals(key)) {
				conflict.contextType = Integer.parseInt(value);
			} else if (CSVRenderer.CONTEXT.equals(key)) {
				conflict.context = value;
			} else if (CSVRenderer.RESOLUTIONS.equals(key)) {
				conflict.resolution = value;
			}
		}
		return conflict;
	}

	public List<String> userLog() {
		return conflictDescription == null ? null : Arrays.asList(conflictDescription);
	}
}

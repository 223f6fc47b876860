package wt.ixb.logging;

import java.util.Arrays;
import java.util.List;

import wt.facade.ixb.logging.Loggable;

public class ImportObject implements Loggable {

	private String id;
	private String identity;

	public void setId(String id) {
		this.id = id;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public List<String> asLog() {
		return Arrays.asList(CSVRenderer.IMPORT_OBJECT, CSVRenderer.ID, id, CSVRenderer.IDENTITY, identity);
	}

	public Loggable fromLog(List<String> logs) {
		ImportObject imp = new ImportObject();
		imp.id = logs.get(2);
		imp.identity = logs.get(4);
		return imp;
	}

	public List<String> userLog() {
		return null;
	}
}

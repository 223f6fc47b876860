package wt.ixb.logging;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.logging.Loggable;

public class LoggableImpl implements Loggable {

	private final List<String> log;
	private final List<String> userLog;
	private final String separator;

	public LoggableImpl(List<String> log, String separator) {
		this.log = log;
		this.userLog = null;
		this.separator = separator;
	}

	public LoggableImpl(List<String> log, Loggable source, List<String> userLog) {
		this.log = new ArrayList<String>();
		if (source != null) {
			this.log.addAll(source.asLog());
		}
		this.log.addAll(log);
		this.userLog = userLog;
		this.separator = ",";
	}

	public List<String> asLog() {
		return log;
	}

	public Loggable fromLog(List<String> logs) {
		return new LoggableImpl(logs, separator);
	}

	public List<String> userLog() {
		return userLog;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String field : log) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append('"').append(field == null ? "" : field.replace("\"", "\"\"")).append('"');
		}
		return sb.toString();
	}
}

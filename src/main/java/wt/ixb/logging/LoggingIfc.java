package wt.ixb.logging;

import java.util.Map;

import wt.facade.ixb.logging.Loggable;
import wt.util.WTException;

public interface LoggingIfc extends Loggable {

	public enum Severity { ERROR, WARNING, INFO, DEBUG }

	public LoggingIfc getLogger(String opName);

	public void info(String message) throws WTException;

	public void warn(String message) throws WTException;

	public void error(String message) throws WTException;

	public void logStartTime(String message) throws WTException;

	public void logEndTime(String message) throws WTException;

	public void close() throws WTException;

	public void logData(Map<String, Object> dataMap, String bundleName, String msgKey, Object[] params) throws WTException;

	public void log(Loggable loggable, Severity severity) throws WTException;

	public void logException(Exception ex) throws WTException;
}

package wt.ixb.logging;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

import wt.facade.ixb.logging.Loggable;
import wt.util.WTException;

public interface LogRenderer extends Closeable {

	public void addLog(List<String> list) throws WTException;

	public void addLog(Level level, Loggable loggable, Loggable source) throws WTException;

	public void addLog(Level level, List<String> userLog, Loggable source) throws WTException;

	public void addLog(Level level, Map<String, Object> dataMap, Loggable source) throws WTException;

	public File writeToFile() throws WTException;
}

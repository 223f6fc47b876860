package wt.fv.master;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

public class AutoVaultCleanupLogger {

	private static final Logger logger = LogR.getLogger("wt.fv.master");

	private PrintWriter writer;

	public synchronized void openLog(String logFileName) throws WTException {
		closeLog();
		try {
			writer = new PrintWriter(new FileWriter(logFileName, true));
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public synchronized void writeLine(String line) throws WTException {
		if (writer == null)
			throw new WTException("Automatic vault cleanup log is not open");
		writer.println(new Timestamp(System.currentTimeMillis()) + " " + line);
		writer.flush();
		if (writer.checkError())
			throw new WTException("Could not write to the automatic vault cleanup log");
	}

	public synchronized void logException(Throwable t, String message, String logFileName) {
		logger.error(message + " (log: " + logFileName + ")", t);
		logExceptionWhenLogFileOpen(t, message);
	}

	public synchronized void logExceptionWhenLogFileOpen(Throwable t, String message) {
		if (writer == null)
			return;
		writer.println(new Timestamp(System.currentTimeMillis()) + " " + message);
		t.printStackTrace(writer);
		writer.flush();
	}

	public synchronized void closeLog() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}

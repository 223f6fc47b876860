package wt.lifecycle.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import wt.util.WTProperties;

public class UtilityLogger {

	private PrintWriter log;

	public void startLogging(String mode) throws IOException {
		String logsDir = WTProperties.getLocalProperties().getProperty("wt.logs.dir", System.getProperty("java.io.tmpdir"));
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		File file = new File(logsDir, "LCUtility_" + mode + "_" + stamp + ".log");
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		log = new PrintWriter(new FileWriter(file), true);
		output("Log file: " + file.getAbsolutePath());
	}

	public void output(String message) {
		System.out.println(message);
		if (log != null)
			log.println(message);
	}

	public void stopLogging() {
		if (log != null) {
			log.close();
			log = null;
		}
	}
}

package wt.lifecycle.utility.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import wt.lifecycle.utility.UtilityLogger;

public class FileLogger extends UtilityLogger {

	public static final String PROPERTIES_FILE = "LCReassignParams.properties";

	public static Properties readProperties() throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.dir"), PROPERTIES_FILE))) {
			props.load(in);
		}
		return props;
	}
}

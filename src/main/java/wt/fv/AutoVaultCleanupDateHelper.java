package wt.fv;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import wt.util.WTException;
import wt.util.WTProperties;

public class AutoVaultCleanupDateHelper {

	private static final String LOG_FILE_PREFIX = "AutoVaultCleanup_";

	private final Timestamp timestamp;
	private final Locale locale;
	private final TimeZone timeZone;

	public AutoVaultCleanupDateHelper(Timestamp timestamp, Locale locale, TimeZone timeZone) {
		this.timestamp = timestamp;
		this.locale = locale != null ? locale : Locale.getDefault();
		this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
	}

	public String[] getDateAsArray() {
		return new String[] { format(new SimpleDateFormat("EEEE", locale)),
				format(DateFormat.getDateInstance(DateFormat.MEDIUM, locale)),
				format(DateFormat.getTimeInstance(DateFormat.SHORT, locale)),
				format(new SimpleDateFormat("HH:mm:ss", locale)),
				timeZone.getDisplayName(timeZone.inDaylightTime(timestamp), TimeZone.SHORT, locale) };
	}

	private String format(DateFormat format) {
		format.setTimeZone(timeZone);
		return format.format(timestamp);
	}

	public static String buildLogFileNameFromTimestamp(Timestamp timestamp, String siteName) throws WTException {
		String logsDir;
		try {
			WTProperties properties = WTProperties.getServerProperties();
			logsDir = properties.getProperty("wt.logs.dir", properties.getProperty("wt.home", ".") + File.separator + "logs");
		}
		catch (java.io.IOException e) {
			throw new WTException(e);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String stamp = format.format(timestamp != null ? timestamp : new Timestamp(System.currentTimeMillis()));
		String site = siteName == null ? "" : siteName.replaceAll("[^A-Za-z0-9_.-]", "_");
		return logsDir + File.separator + LOG_FILE_PREFIX + site + "_" + stamp + ".log";
	}
}

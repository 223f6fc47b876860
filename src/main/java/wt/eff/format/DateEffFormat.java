package wt.eff.format;

import java.sql.Timestamp;
import java.util.Locale;

public abstract class DateEffFormat extends AbstractEffFormat {

	public abstract Timestamp dateStringToTimestamp(String dateString, Locale locale);
}

package wt.epm.familytable.validate.report;

import java.util.List;

import wt.epm.util.log.EPMLogger;

/**
 * A report row holds its severity first (ERROR, WARNING or INFO), then its message and the ids of
 * the objects it names.
 */
public final class ReportingHelper
{
	public static final String ERROR = "ERROR";

	private static final EPMLogger logger = EPMLogger.getLogger(ReportingHelper.class);

	private ReportingHelper()
	{
	}

	public static boolean askErrorFound(List<Object[]> rows)
	{
		for (Object[] row : rows)
		{
			if (isError(row))
				return true;
		}
		return false;
	}

	public static void reportOnlineModeErrors(List<Object[]> rows)
	{
		for (Object[] row : rows)
		{
			if (isError(row))
				logger.error("Family table validation: " + String.join(" ", toStrings(row, 1)));
		}
	}

	private static boolean isError(Object[] row)
	{
		return row.length > 0 && row[0] != null && ERROR.equalsIgnoreCase(row[0].toString().trim());
	}

	private static String[] toStrings(Object[] row, int from)
	{
		String[] fields = new String[Math.max(0, row.length - from)];
		for (int i = from; i < row.length; i++)
			fields[i - from] = String.valueOf(row[i]);
		return fields;
	}
}

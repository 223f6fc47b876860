package wt.access;

import wt.util.WTException;

public class UpdateSLsReportAppenderException extends WTException
{
	public UpdateSLsReportAppenderException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}

package wt.query;

import java.beans.PropertyChangeEvent;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

public class TimestampSearch extends AttributeSearchSpecification
{
	static final long serialVersionUID = 1;

	public TimestampSearch(String attributeName)
	{
		super(attributeName, "BETWEEN");
	}

	public void setValue(String value, Locale locale) throws WTPropertyVetoException
	{
		try
		{
			Date day = WTStandardDateFormat.parse(value.trim(), DateFormat.SHORT);
			Calendar end = Calendar.getInstance(locale);
			end.setTime(day);
			end.add(Calendar.DAY_OF_MONTH, 1);
			setValue(new AttributeRange(new Timestamp(day.getTime()), new Timestamp(end.getTimeInMillis() - 1)));
		}
		catch (ParseException e)
		{
			throw new WTPropertyVetoException(e, value + " is not a date", new PropertyChangeEvent(this, getAttributeName(), getValue(), value));
		}
	}

	@Override
	public SearchCondition getSearchCondition(Class searchClass) throws WTException
	{
		return new SearchCondition(searchClass, getAttributeName(), true, (AttributeRange) getValue());
	}
}

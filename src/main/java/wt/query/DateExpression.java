package wt.query;

import java.sql.Timestamp;
import java.util.Date;

public class DateExpression extends ConstantExpression
{
	static final long serialVersionUID = 1;

	public DateExpression(Timestamp value)
	{
		super(value);
	}

	public static DateExpression newExpression(Date date)
	{
		return new DateExpression(new Timestamp(date.getTime()));
	}
}

package wt.epm.familytable.validate.report;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

/** Turns the rows of a validation procedure's report into their fields. */
public final class ReportUtils
{
	private ReportUtils()
	{
	}

	/**
	 * Each row is a database object (its attributes), an array of fields, or a string of fields
	 * joined by ':' as the datastore flattens object arrays; a null report gives no rows.
	 */
	public static List<Object[]> buildResults(Object[] results) throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		if (results == null)
			return rows;
		for (Object row : results)
		{
			if (row instanceof Struct)
				rows.add(((Struct) row).getAttributes());
			else if (row instanceof Object[])
				rows.add((Object[]) row);
			else if (row != null)
				rows.add(row.toString().split(":", -1));
		}
		return rows;
	}
}

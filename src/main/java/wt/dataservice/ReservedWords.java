package wt.dataservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ReservedWords
{
	private static final Set<String> WORDS = new HashSet<String>(Arrays.asList(
		"ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CAST", "CHECK", "COLUMN", "COMMENT",
		"CONSTRAINT", "CREATE", "CROSS", "CURRENT", "DATE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE",
		"END", "EXCEPT", "EXISTS", "FETCH", "FOR", "FOREIGN", "FROM", "FULL", "GRANT", "GROUP", "HAVING", "IN",
		"INDEX", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "LEVEL", "NOT", "NULL",
		"NUMBER", "OF", "ON", "OPTION", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "RIGHT", "ROW", "ROWS",
		"SELECT", "SESSION", "SET", "SIZE", "SOME", "TABLE", "THEN", "TO", "UNION", "UNIQUE", "UPDATE", "USER",
		"VALUES", "VIEW", "WHEN", "WHERE", "WITH"));

	private ReservedWords()
	{
	}

	public static boolean isReservedWord(String word)
	{
		return word != null && WORDS.contains(word.toUpperCase(Locale.ROOT));
	}
}

package wt.htmlutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.StringTokenizer;

public abstract class TextParser
{
	private static final String LINE_SEPARATOR = "\n";

	private final BufferedReader reader;

	public TextParser(Reader r)
	{
		reader = (r instanceof BufferedReader) ? (BufferedReader) r : new BufferedReader(r);
	}

	public TextParser(String s)
	{
		this(new StringReader(s));
	}

	public void parse() throws IOException
	{
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			for (StringTokenizer words = new StringTokenizer(line); words.hasMoreTokens();)
			{
				String word = words.nextToken();
				Double number = toNumber(word);
				if (number != null)
					handleNumber(number.doubleValue());
				else
					handleWord(word);
			}
			handleEol(LINE_SEPARATOR);
		}
		handleEof();
	}

	private static Double toNumber(String word)
	{
		if (!Character.isDigit(word.charAt(word.length() - 1)))
			return null;
		try
		{
			return Double.valueOf(word);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	abstract void handleWord(String word) throws IOException;

	abstract void handleEol(String word) throws IOException;

	abstract void handleEof() throws IOException;

	abstract void handleNumber(double number) throws IOException;
}

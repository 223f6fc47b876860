package wt.htmlutil;

import java.io.IOException;
import java.io.Reader;

/**
 * This class implementes a text parser that assumes the text being parsed
 * is very close to English with respect to its word boundaries and its
 * representation of symbols and numbers.
 * <P>
 * Additionally, strings that start with <code>protocols</code>, or with
 * "<code>www.</code>" are treated as URLs.
 *
**/

public abstract class UrlAwareParser extends TextParser
{

    static final String[] protocols = {
       "http://", "ftp://", "mailto:", "file://", "https://", "nntp://"
    };
    static final String WWW = "www.";
    static final String HTTP = "http://";
    	
	
	public UrlAwareParser(Reader r)
	{
        super(r);
	}
	/**
	 * Creates a new parser to parse the supplied <CODE>String</CODE>
	 *
	 * @param	s	The text to be parsed.
	**/
	public UrlAwareParser(String s)
	{
        super(s);
	}
	
	@Override
	 void handleWord(String word) throws IOException
	{
		int offset = 0;
		int lt, gt;
		while (true)
		{
		
			if ((lt = word.indexOf('<')) == -1)
			{
				parseWord(word);
				break;
			}
			
			if (lt > offset)
			{
				parseWord(word.substring(0, lt));
				word = word.substring(lt);
			}
			
			if ((gt = word.indexOf('>')) == -1)
			{
				handleNotUrl(word);
				break;
			}
				
			gt++;
			handleNotUrl(word.substring(0, gt));
			word = word.substring(gt);
				
		}
		return;
	}
	
	void parseWord(String word) throws IOException
	{
		int index = 0;
		int pos = 0;
		String url = null;
		String before = null;
		String after = null;
		boolean have_www = false;
		
		pos = getFirstValidCharIndex(word);
		if (pos < 0)
		{
			handleNotUrl(word);
			return;
		}
		
		if (word.indexOf(':', pos) > 0) {
			// looks like it could have the prefix of URL
			for(index=0; index<protocols.length; index++) {
				if(word.regionMatches(pos, protocols[index],0,protocols[index].length())) {
					break;
				}
			}
			if (index == protocols.length) {
				handleNotUrl(word);
				return;
			}
		} else
		{
			// check if the word start with www.
			if (!word.regionMatches(pos, WWW, 0, WWW.length()))
			{
				handleNotUrl(word);
				return;
			}
			have_www = true;
		}
		
		before = word.substring(0, pos);
		int end = pos + getLastValidCharIndex(word.substring(pos));
		if (end >= 0)
		{
			after = word.substring(end);
			url = word.substring(pos, end);
		}
		else
		{
			handleNotUrl(word);
			return;
		}
		
		handleUrl(before, url, after, have_www);
	}
	
	@Override
	void handleEol(String word) throws IOException
	{
	}

	@Override
	 void handleEof()
	{
	}
	
	@Override
	 void handleNumber(double number) throws IOException
	{
	}
		
	 abstract void handleUrl(String before, String url, String after, boolean have_www)
		throws IOException;
	
	abstract void handleNotUrl(String s) throws IOException;
	
	private int getFirstValidCharIndex(String word)
	{
		int pos = -1;
		// Returns -1 when the word has no letter or digit at all.
		while (++pos < word.length() && !Character.isLetterOrDigit(word.charAt(pos)))
			;
		if (pos == word.length())
			pos = -1;
		return pos;
	}

	private int getLastValidCharIndex(String word)
	{
		int i = 0;
		int l = word.length();
		char[] cs = new char[l];
	
		word.getChars(i, l, cs, i);
		// Returns the length of the leading run of letters, digits and the URL symbols listed
		// below.
		while (i < l)
		{
			char c = cs[i];
			if (Character.isLetterOrDigit(c))
				;
			else
				switch (c)
				{
					case '@':
					case ':':
					case '/':
					case '.':
					case '|':
					case '-':
					case '_':
					case '~':
					case '?':
					case '#':
					case '&':
					case '=':
					case '%':
					case ',':
						break;
					default:
						return i;
				}
			i++;
		}
        return i;
	}
}

package wt.htmlutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import wt.util.WTException;

public class ProcessTemplate {
	private static final String SCRIPT_START = "<script language=windchill>";
	private static final String SCRIPT_END = "</script>";

	public CachedHTMLTemplate processTemplateCached(InputStream in, Object params, Locale locale) throws WTException {
		String text = read(in, TemplateOutputStream.getEncoding(locale));
		String lower = text.toLowerCase(Locale.ENGLISH);
		CachedHTMLTemplate template = new CachedHTMLTemplate();
		int pos = 0;
		while (true) {
			int start = lower.indexOf(SCRIPT_START, pos);
			if (start < 0) break;
			int end = lower.indexOf(SCRIPT_END, start);
			if (end < 0) break;
			template.addText(text.substring(pos, start));
			parseScript(text.substring(start + SCRIPT_START.length(), end), template);
			pos = end + SCRIPT_END.length();
		}
		template.addText(text.substring(pos));
		return template;
	}

	public void processTemplate(InputStream in, OutputStream oStream, Object params, Locale locale) throws WTException {
		processTemplateCached(in, params, locale).execute(oStream, params, locale);
	}

	private static void parseScript(String script, CachedHTMLTemplate template) {
		String body = script.replace("<!--", " ").replace("-->", " ");
		StringTokenizer lines = new StringTokenizer(body, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken().trim();
			if (line.length() == 0) continue;
			int space = indexOfSpace(line);
			String method = (space < 0) ? line : line.substring(0, space);
			Properties arguments = new Properties();
			if (space >= 0) parseArguments(line.substring(space + 1), arguments);
			template.addCall(method, arguments);
		}
	}

	private static void parseArguments(String text, Properties arguments) {
		int i = 0, n = text.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(text.charAt(i))) i++;
			int eq = text.indexOf('=', i);
			if (i >= n || eq < 0) return;
			String name = text.substring(i, eq).trim();
			i = eq + 1;
			String value;
			if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
				char quote = text.charAt(i);
				int close = text.indexOf(quote, i + 1);
				if (close < 0) close = n;
				value = text.substring(i + 1, close);
				i = close + 1;
			} else {
				int stop = i;
				while (stop < n && !Character.isWhitespace(text.charAt(stop))) stop++;
				value = text.substring(i, stop);
				i = stop;
			}
			arguments.setProperty(name, value);
		}
	}

	private static int indexOfSpace(String s) {
		for (int i = 0; i < s.length(); i++)
			if (Character.isWhitespace(s.charAt(i))) return i;
		return -1;
	}

	private static String read(InputStream in, String encoding) throws WTException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0;) bytes.write(buffer, 0, count);
			return bytes.toString(encoding);
		} catch (IOException e) {
			throw new WTException(e);
		}
	}
}

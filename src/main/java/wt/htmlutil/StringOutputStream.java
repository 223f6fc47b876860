package wt.htmlutil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import wt.util.WTRuntimeException;

public class StringOutputStream extends ByteArrayOutputStream {

	private final String encoding;

	public StringOutputStream() {
		this((Locale) null);
	}

	public StringOutputStream(Locale locale) {
		this.encoding = TemplateOutputStream.getEncoding(locale);
	}

	public StringBuffer getStringBuffer() {
		try {
			return new StringBuffer(toString(encoding));
		}
		catch (UnsupportedEncodingException e) {
			throw new WTRuntimeException(e);
		}
	}
}

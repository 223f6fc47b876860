package wt.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

class ByteArrayDataSource implements DataSource
{
	private final byte[] data;
	private final String type;

	ByteArrayDataSource(String content, String type, String charset) throws UnsupportedEncodingException
	{
		this.data = content.getBytes(charset);
		this.type = type;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException(getClass().getName() + " is read-only");
	}

	public String getContentType()
	{
		return type;
	}

	public String getName()
	{
		return "";
	}
}

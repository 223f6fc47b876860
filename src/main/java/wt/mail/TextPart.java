package wt.mail;

import java.io.Serializable;

public class TextPart implements Serializable
{
	static final long serialVersionUID = 1;

	private final String resource;
	private final String key;
	private final Object[] inserts;
	private final String contentType;

	public TextPart(String resource, String key, Object[] inserts, String contentType)
	{
		this.resource = resource;
		this.key = key;
		this.inserts = inserts;
		this.contentType = contentType;
	}

	public String getResource()
	{
		return resource;
	}

	public String getKey()
	{
		return key;
	}

	public Object[] getInserts()
	{
		return inserts;
	}

	public String getContentType()
	{
		return contentType;
	}
}

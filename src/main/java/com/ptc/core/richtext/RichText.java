package com.ptc.core.richtext;

import java.io.Serializable;

public class RichText implements Serializable
{
	static final long serialVersionUID = 1;

	private final String richText;

	public RichText(String richText)
	{
		this.richText = richText;
	}

	public String getPlainText()
	{
		if (richText == null)
			return null;
		String text = richText.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n").replaceAll("<[^>]*>", "");
		return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
			.replace("&amp;", "&").trim();
	}

	@Override
	public String toString()
	{
		return richText;
	}
}

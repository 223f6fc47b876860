package com.ptc.core.richtext;

import java.io.Serializable;

import wt.util.WTException;

public class HTMLText implements Serializable
{
	static final long serialVersionUID = 1;

	private final String richText;

	public HTMLText(String richText)
	{
		this.richText = richText;
	}

	public String getRichText()
	{
		return richText;
	}

	public String getPlainText() throws WTException
	{
		return new RichText(richText).getPlainText();
	}

	@Override
	public String toString()
	{
		return richText;
	}
}

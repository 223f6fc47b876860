package com.ptc.core.meta.common;

import java.io.Serializable;

public class Hyperlink implements Comparable<Hyperlink>, Serializable
{
	private final String link;
	private final String label;

	public Hyperlink(String link, String label)
	{
		this.link = link;
		this.label = (label == null || label.isEmpty()) ? link : label;
	}

	public String getLink()
	{
		return link;
	}

	public String getLabel()
	{
		return label;
	}

	public static Hyperlink valueOf(String text)
	{
		String trimmed = text.trim();
		int space = trimmed.indexOf(' ');
		if (space < 0)
			return new Hyperlink(trimmed, trimmed);
		return new Hyperlink(trimmed.substring(0, space), trimmed.substring(space + 1).trim());
	}

	@Override
	public int compareTo(Hyperlink other)
	{
		return link.compareTo(other.link);
	}

	@Override
	public String toString()
	{
		return link.equals(label) ? link : link + " " + label;
	}
}

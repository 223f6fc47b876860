package com.ptc.core.command.common.bean.entity;

import java.io.Serializable;
import java.util.Locale;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeContainerSpec;
import com.ptc.core.meta.type.common.TypeInstance;

import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PrepareEntityCommand implements Serializable
{
	static final long serialVersionUID = 1;

	private TypeInstanceIdentifier[] sources;
	private AttributeContainerSpec filter;
	private Locale locale;
	private TypeInstance[] results;

	public void setSources(TypeInstanceIdentifier[] sources) throws WTPropertyVetoException
	{
		this.sources = sources;
	}

	public void setFilter(AttributeContainerSpec filter) throws WTPropertyVetoException
	{
		this.filter = filter;
	}

	public void setLocale(Locale locale) throws WTPropertyVetoException
	{
		this.locale = locale;
	}

	public TypeInstance[] getResults()
	{
		return results;
	}

	public PrepareEntityCommand execute() throws WTException
	{
		AttributeTypeIdentifier[] attributes = filter == null ? new AttributeTypeIdentifier[0] : filter.getAttributeTypeIdentifiers();
		results = TypedUtility.prepare(sources, attributes, new DisplayOperationIdentifier(), locale, false, true);
		return this;
	}
}

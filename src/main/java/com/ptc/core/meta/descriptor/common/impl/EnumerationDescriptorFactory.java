package com.ptc.core.meta.descriptor.common.impl;

import java.util.Locale;

import com.ptc.core.meta.common.DefinitionIdentifier;
import com.ptc.core.meta.common.EnumerationEntryIdentifier;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

public class EnumerationDescriptorFactory implements DefinitionDescriptorFactory
{
	public DefinitionDescriptor get(DefinitionIdentifier definition) throws WTException
	{
		return get(definition, null, SessionHelper.getLocale());
	}

	public DefinitionDescriptor get(DefinitionIdentifier definition, Object context, Locale locale) throws WTException
	{
		if (!(definition instanceof EnumerationEntryIdentifier))
			return null;
		EnumerationEntryIdentifier entry = (EnumerationEntryIdentifier) definition;
		EnumeratedType value;
		try {
			value = EnumeratedTypeUtil.toEnumeratedType(entry.getEnumeration(), String.valueOf(entry.getKey()));
		}
		catch (WTInvalidParameterException e) {
			return null;
		}
		return value == null ? null : new EntryDescriptor(value.getDisplay(locale));
	}

	private static final class EntryDescriptor implements DefinitionDescriptor
	{
		static final long serialVersionUID = 1;

		private final String display;

		EntryDescriptor(String display)
		{
			this.display = display;
		}

		public String getDisplay()
		{
			return display;
		}

		public String getProperty(String name)
		{
			return null;
		}
	}
}

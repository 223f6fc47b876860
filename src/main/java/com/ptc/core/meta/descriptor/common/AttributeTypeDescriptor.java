package com.ptc.core.meta.descriptor.common;

public interface AttributeTypeDescriptor extends DefinitionDescriptor
{
	String getDataType();
}

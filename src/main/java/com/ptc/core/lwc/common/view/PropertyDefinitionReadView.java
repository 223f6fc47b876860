package com.ptc.core.lwc.common.view;

import java.io.Serializable;

public class PropertyDefinitionReadView implements Serializable {

	static final long serialVersionUID = 1;

	private final String name;
	private final String ownerClassname;
	private final String beanProperty;
	private final Class<?> datatype;

	public PropertyDefinitionReadView(String name, String ownerClassname, String beanProperty, Class<?> datatype) {
		this.name = name;
		this.ownerClassname = ownerClassname;
		this.beanProperty = beanProperty;
		this.datatype = datatype;
	}

	public String getName() {
		return name;
	}

	public String getOwnerClassname() {
		return ownerClassname;
	}

	public String getBeanProperty() {
		return beanProperty;
	}

	public Class<?> getDatatype() {
		return datatype;
	}
}

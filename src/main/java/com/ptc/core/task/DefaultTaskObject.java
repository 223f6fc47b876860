package com.ptc.core.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultTaskObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String oid;

	private Map<String, Object> attributes = new HashMap<String, Object>();

	public DefaultTaskObject() {
	}

	public DefaultTaskObject(String oid, Map<String, Object> attributes) {
		this.oid = oid;
		this.attributes = attributes;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
}

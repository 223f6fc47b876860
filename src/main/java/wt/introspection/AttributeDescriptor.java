package wt.introspection;

import java.io.Serializable;

public class AttributeDescriptor implements Serializable {
	static final long serialVersionUID = 1;

	String name;
	String javaType;
	boolean derived;
	String derivedFrom;
	boolean readable;
	String stringCase;
	Object initialValue;
	boolean required;
	boolean writable;
	String changeable;
	Object lowerLimit;
	Object upperLimit;
	String constrainedType;
	String valueSetGetter;
	String valueSetType;
	boolean localizable;
	boolean persistent;
	Integer modeledPersistentType;

	public AttributeDescriptor(String name, String javaType, boolean derived, String derivedFrom, boolean readable,
			String stringCase, Object initialValue, boolean required, boolean writable,
			String changeable, Object lowerLimit, Object upperLimit, String constrainedType, String valueSetGetter,
			String valueSetType, boolean localizable, boolean persistent, Integer modeledPersistentType) {
		this.name = name;
		this.javaType = javaType;
		this.derived = derived;
		this.derivedFrom = derivedFrom;
		this.readable = readable;
		this.stringCase = stringCase;
		this.initialValue = initialValue;
		this.required = required;
		this.writable = writable;
		this.changeable = changeable;
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.constrainedType = constrainedType;
		this.valueSetGetter = valueSetGetter;
		this.valueSetType = valueSetType;
		this.localizable = localizable;
		this.persistent = persistent;
		this.modeledPersistentType = modeledPersistentType;
	}
}

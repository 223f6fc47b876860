package com.ptc.windchill.option.model;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.option.OptionSetAssignable;
import wt.vc.ObjectToVersionLink;

@GenAsBinaryLink(superClass = ObjectToVersionLink.class
	,roleA = @GeneratedRole (name = "assignable", type = OptionSetAssignable.class, cardinality = Cardinality.ONE )
	,roleB = @GeneratedRole (name = "optionSet", type = OptionSet.class, cardinality = Cardinality.ONE_TO_MANY, owner = false )
)
public class RegisteredOptionSetLink extends ObjectToVersionLink implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = RegisteredOptionSetLink.class.getName();

	public OptionSet getOptionSet() {
		return (OptionSet) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
}

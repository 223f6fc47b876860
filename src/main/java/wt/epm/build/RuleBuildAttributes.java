package wt.epm.build;

import wt.fc.ForeignKeyLink;

public class RuleBuildAttributes extends ForeignKeyLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = RuleBuildAttributes.class.getName();

	public static final String BUILD_ATTRIBUTES_ROLE = "buildAttributes";
	public static final String RULE_ROLE = "rule";

	public EPMBuildAttribute getBuildAttributes() {
		return (EPMBuildAttribute) getRoleAObject();
	}

	public EPMBuildRule getRule() {
		return (EPMBuildRule) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}

package wt.epm.alternaterep.parser.ast;

/**
 * A comparison of an attribute of the model, or of its dependency (the member link) where that applies.
 */
public class RelationalAttributeExpression extends AttributeExpression {
	private final String attribute;
	private final String operator;
	private final String value;
	private final boolean dependencyApplicable;

	public RelationalAttributeExpression(String attribute, String operator, String value, boolean dependencyApplicable) {
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
		this.dependencyApplicable = dependencyApplicable;
	}

	public String getAttribute() {
		return attribute;
	}

	public boolean isDependencyApplicable() {
		return dependencyApplicable;
	}

	public String toString() {
		return (dependencyApplicable ? "DEPENDENCY " : "MODEL ") + attribute + " " + operator + " " + value;
	}
}

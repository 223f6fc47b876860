package wt.epm.alternaterep.parser.ast;

public class LogicalAttributeExpression extends AttributeExpression {
	private final AttributeExpression left;
	private final String operator;
	private final AttributeExpression right;

	public LogicalAttributeExpression(AttributeExpression left, String operator, AttributeExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public AttributeExpression getLeft() {
		return left;
	}

	public AttributeExpression getRight() {
		return right;
	}

	public String toString() {
		return "(" + left + " " + operator + " " + right + ")";
	}
}

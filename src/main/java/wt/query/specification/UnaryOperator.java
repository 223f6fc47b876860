package wt.query.specification;

import wt.util.WTPropertyVetoException;

public class UnaryOperator extends OperatorType
{
	static final long serialVersionUID = 1;

	public static final UnaryOperator EQUAL = new UnaryOperator("=");
	public static final UnaryOperator GREATER = new UnaryOperator(">");
	public static final UnaryOperator GREATER_EQUAL = new UnaryOperator(">=");
	public static final UnaryOperator IS_NOT_NULL = new UnaryOperator("IS NOT NULL");
	public static final UnaryOperator IS_NULL = new UnaryOperator("IS NULL");
	public static final UnaryOperator LESS = new UnaryOperator("<");
	public static final UnaryOperator LESS_EQUAL = new UnaryOperator("<=");
	public static final UnaryOperator LIKE = new UnaryOperator("LIKE");
	public static final UnaryOperator NOT_EQUAL = new UnaryOperator("<>");
	public static final UnaryOperator NOT_LIKE = new UnaryOperator("NOT LIKE");

	private String likeEscapeString;
	private UnaryOperator(String sql)
	{
		super(sql);
	}
	public String getLikeEscapeString()
	{
		return likeEscapeString;
	}
	public void setLikeEscapeString(String likeEscapeString) throws WTPropertyVetoException
	{
		this.likeEscapeString = likeEscapeString;
	}
}

package wt.query.specification;

public class BinaryOperator extends OperatorType
{
	static final long serialVersionUID = 1;

	public static final BinaryOperator BETWEEN = new BinaryOperator("BETWEEN");

	private BinaryOperator(String sql)
	{
		super(sql);
	}
}

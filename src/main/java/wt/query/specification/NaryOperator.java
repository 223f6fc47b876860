package wt.query.specification;

public class NaryOperator extends OperatorType
{
	static final long serialVersionUID = 1;

	public static final NaryOperator IN = new NaryOperator("IN");
	public static final NaryOperator NOT_IN = new NaryOperator("NOT IN");

	private NaryOperator(String sql)
	{
		super(sql);
	}
}

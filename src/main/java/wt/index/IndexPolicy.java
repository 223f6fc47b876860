package wt.index;

public class IndexPolicy extends _IndexPolicy
{
	static final long serialVersionUID = 1;
}

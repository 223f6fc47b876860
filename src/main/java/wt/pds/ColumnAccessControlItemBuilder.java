package wt.pds;

public class ColumnAccessControlItemBuilder extends ItemBuilder
{
	static final long serialVersionUID = 1;

	private final Class surrogateClass;

	public ColumnAccessControlItemBuilder(Class surrogateClass, int fromIndex)
	{
		super(fromIndex);
		this.surrogateClass = surrogateClass;
	}

	public Class getSurrogateClass()
	{
		return surrogateClass;
	}
}

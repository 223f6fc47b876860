package wt.pds;

public class StandardACProcessor implements AccessControllerProcessor
{
	static final long serialVersionUID = 1;

	public static final StandardACProcessor STANDARD_NOOP_AC_PROCESSOR = new StandardACProcessor(null);

	private final transient AccessController accessController;

	public StandardACProcessor(AccessController accessController)
	{
		this.accessController = accessController;
	}

	public AccessController getAccessController()
	{
		return accessController;
	}
}

package wt.pds;

public class StandardACProcessor implements AccessControllerProcessor
{
	static final long serialVersionUID = 1;

	public static final StandardACProcessor STANDARD_NOOP_AC_PROCESSOR = new StandardACProcessor(null);

	public static final StandardACProcessor STANDARD_AC_PROCESSOR = new StandardACProcessor(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);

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

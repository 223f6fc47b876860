package wt.supersede;

import java.util.Map;

import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class SupersedeHelper {

	public static final SupersedeService service = ServiceFactory.getService(SupersedeService.class);

	public static final String DISABLE_SUPERSEDELINK_DELETE_LISTENER = SupersedeHelper.class.getName() + ".disableSupersedeLinkDeleteListener";

	public static Map getCurrentTransactionMap() throws WTException {
		return Transaction.getGlobalMap();
	}
}

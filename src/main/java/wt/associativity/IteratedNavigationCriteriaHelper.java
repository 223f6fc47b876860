package wt.associativity;

import wt.fc.collections.WTCollection;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class IteratedNavigationCriteriaHelper {

	public static final IteratedNavigationCriteriaService service = ServiceFactory.getService(IteratedNavigationCriteriaService.class);

	public static final int PROCESS_INTERNAL = 0;
	public static final int PROCESS_EXTERNAL = 1;
	public static final int PROCESS_LATEST = 2;

	public static WTCollection process(WTCollection iterations, NCServerHolder holder, int processType) throws WTException {
		switch (processType) {
		case PROCESS_INTERNAL:
			return service.processInternal(iterations, holder);
		case PROCESS_EXTERNAL:
			return service.processExternal(iterations, holder);
		case PROCESS_LATEST:
			return service.processLatest(iterations, holder);
		default:
			throw new WTException("Unknown process type " + processType);
		}
	}
}

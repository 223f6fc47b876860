package wt.vc;

import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class VersionControlHelper {

    public static final VersionControlService service = ServiceFactory.getService(VersionControlService.class);

    public static long getBranchIdentifier(Iterated iteration) {
        return iteration.getBranchIdentifier();
    }

    public static boolean isLatestIteration(Iterated iteration) {
        return iteration.isLatestIteration();
    }

    public static Iterated getLatestIteration(Iterated iteration) throws WTException {
        return getLatestIteration(iteration, true);
    }

    public static Iterated getLatestIteration(Iterated iteration, boolean includeMarkedForDelete) throws WTException {
        if (iteration.isLatestIteration()) {
            return iteration;
        }
        return service.getLatestIteration(iteration, includeMarkedForDelete);
    }

    public static SearchCondition getSearchCondition(Class targetClass, boolean latest) {
        return new SearchCondition(targetClass, Iterated.ITERATION_INFO + "." + IterationInfo.LATEST, latest);
    }
}

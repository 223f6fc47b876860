package wt.vc.sessioniteration;

import wt.services.ServiceFactory;

public class SessionIterationHelper {

    public static final SessionIterationService service = ServiceFactory.getService(SessionIterationService.class);

    public static boolean isSessionIteration(SessionEditedIteration iteration) {
        return iteration.getSessionOwner() != null;
    }
}

package wt.vc.sessioniteration;

import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.util.WTException;

@RemoteInterface
public interface SessionIterationService {

    public SessionEditedIteration createSessionIteration(SessionEditedIteration iteration, WTPrincipal owner, String note) throws WTException;

    public void commitSessionIteration(SessionEditedIteration iteration, String note) throws WTException;
}

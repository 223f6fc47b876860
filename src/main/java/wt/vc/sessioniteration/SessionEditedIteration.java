package wt.vc.sessioniteration;

import wt.org.WTPrincipalReference;
import wt.vc.Iterated;

public interface SessionEditedIteration extends Iterated {

    public WTPrincipalReference getSessionOwner();
}

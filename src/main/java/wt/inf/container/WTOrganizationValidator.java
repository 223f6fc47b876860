package wt.inf.container;

import wt.org.WTOrganization;
import wt.util.WTException;

public interface WTOrganizationValidator {

    public WTOrganization validate(Object requestor) throws WTException;
}

package wt.notify;

import java.io.Serializable;
import java.util.Enumeration;

import wt.org.WTPrincipalReference;
import wt.util.WTException;

public interface DistributionList extends Serializable {

	public Enumeration<WTPrincipalReference> getResolvedUsers() throws WTException;
}

package wt.mail;

import java.util.Enumeration;

import wt.util.WTException;

public interface EMailDistributionListEntry {

    Enumeration getResolvedPrincipals() throws WTException;
}

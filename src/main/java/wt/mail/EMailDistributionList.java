package wt.mail;

import java.util.Enumeration;

public interface EMailDistributionList {

    Enumeration getMembers();
}

package wt.jmx.core.mbeans;

public interface EmailerMBean {

    String getMailServer();

    void setMailServer(String mailServer);

    String getFromAddress();

    void setFromAddress(String fromAddress);

    String[] getEmailListNames();

    String[] getEmailAddressesForList(String listName);

    void setEmailList(String listName, String addresses);

    void removeEmailList(String listName);

    void sendEmailToAddressesOrList(String addressesOrEmailList, String subject, String text);
}

package wt.admin;

import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.util.WTException;

public class Install {

    public static void doInstall(String[] args) throws WTException {
        if (args == null || args.length == 0 || args[0] == null || args[0].trim().length() == 0)
            throw new WTException("Usage: wt.admin.Install <user name>");
        String name = args[0].trim();
        WTUser user = OrganizationServicesHelper.manager.getUser(name);
        if (user == null)
            throw new WTException("User \"" + name + "\" not found");
        WTGroup administrators = OrganizationServicesHelper.getAdministrators();
        if (administrators == null)
            throw new WTException("Group \"" + AdministrativeDomainHelper.ADMIN_GROUP_NAME + "\" not found");
        if (!OrganizationServicesHelper.manager.isMember(administrators, user))
            OrganizationServicesHelper.manager.addMember(administrators, user);
        System.out.println(name + " is a member of " + administrators.getName());
    }
}

package wt.org;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Static loaders for users and groups, named in a load map file as
 * {@code wt.load.LoadUser.createUser} etc. (signature {@code (Hashtable, Hashtable, Vector)}). The row
 * fields: createUser {@code newUser} (required), {@code fullName}, {@code last}, {@code email},
 * {@code organization}; createGroup {@code groupName} (required), {@code description}, {@code domain} (a
 * domain path in the load's target container; without it the group goes into the target container);
 * createUserGroup {@code user}, {@code groupName}; createOrgAdmin / createSiteAdmin {@code user}
 * (the org admin's container comes from the load's target container). Each one creates the
 * principals through {@link OrganizationServicesHelper#manager}, appends one result line to output,
 * and returns false (after printing the message) when a required value is missing or the call fails.
 */
public class LoadPrincipal {

    private static final Logger logger = LogR.getLogger(LoadPrincipal.class.getName());

    public static boolean createUser(Hashtable params, Hashtable options, Vector output) {
        try {
            String name = LoadServerHelper.getValue("newUser", params, options, LoadServerHelper.REQUIRED);
            if (name == null) {
                return false;
            }
            WTUser user = WTUser.newWTUser(name);
            String fullName = LoadServerHelper.getValue("fullName", params, options, LoadServerHelper.NOT_REQUIRED);
            user.setFullName(fullName == null ? name : fullName);
            String last = LoadServerHelper.getValue("last", params, options, LoadServerHelper.NOT_REQUIRED);
            if (last != null) {
                user.setLast(last);
            }
            String email = LoadServerHelper.getValue("email", params, options, LoadServerHelper.NOT_REQUIRED);
            if (email != null) {
                user.setEMail(email);
            }
            String organization = LoadServerHelper.getValue("organization", params, options, LoadServerHelper.NOT_REQUIRED);
            if (organization != null) {
                user.setOrganizationName(organization);
            }
            user = (WTUser) OrganizationServicesHelper.manager.createPrincipal(user);
            output.addElement("User = " + user.getName());
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    public static boolean createGroup(Hashtable params, Hashtable options, Vector output) {
        try {
            String name = LoadServerHelper.getValue("groupName", params, options, LoadServerHelper.REQUIRED);
            if (name == null) {
                return false;
            }
            WTGroup group = WTGroup.newWTGroup(name);
            String description = LoadServerHelper.getValue("description", params, options, LoadServerHelper.NOT_REQUIRED);
            if (description != null) {
                group.setDescription(description);
            }
            // The group goes into the load's target container, or into the named domain of it.
            String domainPath = LoadServerHelper.getValue("domain", params, options, LoadServerHelper.NOT_REQUIRED);
            if (domainPath != null) {
                AdminDomainRef domainRef = LoadServerHelper.getTargetDomain(domainPath, params, options);
                if (domainRef == null) {
                    LoadServerHelper.printMessage("Domain \"" + domainPath + "\" not found.");
                    return false;
                }
                group.setDomainRef(domainRef);
            } else {
                group.setContainerReference(LoadServerHelper.getTargetContainer(params, options));
            }
            group = (WTGroup) OrganizationServicesHelper.manager.createPrincipal(group);
            output.addElement("Group = " + group.getName());
            return true;
        } catch (Exception e) {
            return failed(e);
        }
    }

    /**
     * Creates the group groupName in adminDomain (or takes the existing group of that name) and makes
     * the existing user username a member of it; returns the group.
     */
    public static WTGroup createAdminGroupAndUser(String username, String groupName, AdministrativeDomain adminDomain,
            String description) throws WTException {
        WTUser user = OrganizationServicesHelper.manager.getUser(username);
        if (user == null) {
            throw new WTException("User \"" + username + "\" not found.");
        }
        WTGroup group = OrganizationServicesHelper.manager.getGroup(groupName);
        if (group == null) {
            group = WTGroup.newWTGroup(groupName);
            try {
                if (description != null) {
                    group.setDescription(description);
                }
                if (adminDomain != null) {
                    group.setDomainRef(AdminDomainRef.newAdminDomainRef(adminDomain));
                }
            } catch (wt.util.WTPropertyVetoException e) {
                throw new WTException(e);
            }
            group = (WTGroup) OrganizationServicesHelper.manager.createPrincipal(group);
        }
        OrganizationServicesHelper.manager.addMember(group, user);
        return group;
    }

    public static boolean createUserGroup(Hashtable params, Hashtable options, Vector output) {
        try {
            String userName = LoadServerHelper.getValue("user", params, options, LoadServerHelper.REQUIRED);
            String groupName = LoadServerHelper.getValue("groupName", params, options, LoadServerHelper.REQUIRED);
            if (userName == null || groupName == null) {
                return false;
            }
            WTGroup group = OrganizationServicesHelper.manager.getGroup(groupName);
            if (group == null) {
                LoadServerHelper.printMessage("Group \"" + groupName + "\" not found.");
                return false;
            }
            return addUser(userName, group, output);
        } catch (Exception e) {
            return failed(e);
        }
    }

    public static boolean createOrgAdmin(Hashtable params, Hashtable options, Vector output) {
        try {
            String userName = LoadServerHelper.getValue("user", params, options, LoadServerHelper.REQUIRED);
            if (userName == null) {
                return false;
            }
            WTContainerRef containerRef = LoadServerHelper.getTargetContainer(params, options);
            if (containerRef == null) {
                LoadServerHelper.printMessage("No target organization container for \"" + userName + "\".");
                return false;
            }
            return addUser(userName, containerRef.getReferencedContainer().getAdministrators(), output);
        } catch (Exception e) {
            return failed(e);
        }
    }

    public static boolean createSiteAdmin(Hashtable params, Hashtable options, Vector output) {
        try {
            String userName = LoadServerHelper.getValue("user", params, options, LoadServerHelper.REQUIRED);
            if (userName == null) {
                return false;
            }
            WTContainer site = WTContainerHelper.getExchangeRef().getReferencedContainer();
            return addUser(userName, site.getAdministrators(), output);
        } catch (Exception e) {
            return failed(e);
        }
    }

    private static boolean addUser(String userName, WTGroup group, Vector output) throws WTException {
        WTUser user = OrganizationServicesHelper.manager.getUser(userName);
        if (user == null) {
            LoadServerHelper.printMessage("User \"" + userName + "\" not found.");
            return false;
        }
        OrganizationServicesHelper.manager.addMember(group, user);
        output.addElement("Member = " + userName + " in " + group.getName());
        return true;
    }

    private static boolean failed(Exception e) {
        LoadServerHelper.printMessage(e.getLocalizedMessage());
        logger.error("", e);
        return false;
    }
}

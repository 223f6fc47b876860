package wt.load;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.LoadAccessControlRules;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.LoadPrincipal;
import wt.org.WTGroup;
import wt.util.WTException;

/**
 * Loader entry points for principals, domains and access rules. Each method takes the parsed row
 * values in params, defaults in options, and appends result lines to output. Most methods hand the
 * whole call to LoadPrincipal or LoadAccessControlRules unchanged.
 */
public class LoadUser {

    private static final Logger logger = LogR.getLogger( LoadUser.class.getName() );

    public static boolean createUser(Hashtable params, Hashtable options,
            Vector output) {
       return LoadPrincipal.createUser( params,  options,
                                                     output);
    }

    public static boolean createGroup(Hashtable params, Hashtable options,
            Vector output) {
        return LoadPrincipal. createGroup(params,   options, output);
    }

    /**
     * Throws WTException from the delegate instead of returning false, unlike the table-driven
     * methods in this class.
     */
    public static WTGroup createAdminGroupAndUser(String username, String name2, AdministrativeDomain adminDomain, String description) throws WTException {
        return LoadPrincipal.createAdminGroupAndUser(username,   name2,   adminDomain,   description);
    }

    public static boolean createUserGroup(Hashtable params,
            Hashtable options, Vector output) {
        return LoadPrincipal.createUserGroup(params,   options, output);
    }

    public static boolean createOrgAdmin(Hashtable params, Hashtable options,
            Vector output) {
        return LoadPrincipal.createOrgAdmin(params,   options, output);
    }

    public static boolean createSiteAdmin(Hashtable params, Hashtable options,
            Vector output) {
        return LoadPrincipal. createSiteAdmin(params,   options, output);
    }

    /**
     * Creates an administrative domain under a parent given either by a relative parentDomainPath
     * or by a slash-separated path inside name. Returns false when the name is missing, the two
     * forms are mixed, the parent is not found, or creation fails.
     */
    public static boolean createDomain(Hashtable params, Hashtable options,
            Vector output) {

        AdminDomainRef newDomain = null;
        AdminDomainRef parentDomain = null;
        boolean absolutePath = false;

        // last argument: 1 = optional value, 0 = required value
        String user = LoadServerHelper.getValue("user", params, options, 1);
        String name = LoadServerHelper.getValue("name", params, options, 0);

        // Nothing to be done if the domain name is missing.
        if (name == null) {
            return false;
        }
        String description = LoadServerHelper.getValue("description", params, options, 1);
        String parentDomainPath = LoadServerHelper.getValue("parentDomainPath", params, options, 1);

        /*
         * if the domain name contains a slash (/) (independent of the
         * value of the parentDomainPath option) assume that a full domain
         * path is being specified.
         */
        int lastSlash = name.lastIndexOf('/');
        String domainName;
        if (lastSlash == -1) {
            // domain name does not contain a slash.  use relative path
            // to determine domain name.
            domainName = name;
            // if parent path option not specified, domain root is the parent
            if (parentDomainPath == null) {
                // With no slash in the name and no parent option, the domain goes under the root,
                // written here in the bracketed container form.
                parentDomainPath = "[/]/";
            }
        } else {
            // domain path is absolute. do not use relative path option.
            if (parentDomainPath != null) {
                // A slash in the name already fixes the parent, so also giving parentDomainPath is
                // treated as ambiguous and rejected.
                LoadServerHelper.printMessage(name + " is not a valid " + "name because \"/\" is a reserved character.");
                return false;
            }
            // set the name to the piece after the last slash.
            domainName = name.substring(lastSlash + 1);
            // if there are no slashes before the lastSlash then we must be
            // trying to create a domain under the root.
            if (lastSlash == 0) {
                // A name such as "/Eng" puts the domain directly under "/". A name such as "/A/B"
                // gives parent "/A" and domain "B". A trailing slash yields an empty domain name.
                parentDomainPath = "/";
            } else {
                // all leading elements of the name are the parent path.
                parentDomainPath = name.substring(0, lastSlash);
            }
            // signal use of absolute path.
            absolutePath = true;
        }

        // The principal is switched before any lookup so that the domain read and create run as
        // the given user. When user is null the current principal is kept, as far as
        // LoadServerHelper allows.
        try {

            //change principal
            LoadServerHelper.changePrincipal(user);

            WTContainerRef container = LoadServerHelper.getTargetContainer(params, options);
            if (absolutePath) {
                // An absolute parent path is resolved directly, without the target container. A
                // relative one goes through the load context so the container can prefix it.
                parentDomain = AdministrativeDomainHelper.getAdminDomainRef(parentDomainPath);
            } else {
                parentDomain = LoadServerHelper.getTargetDomain(parentDomainPath, params, options);
            }
            if (parentDomain == null) {
                LoadServerHelper.printMessage("Parent domain \"" + parentDomainPath + "\" not found.");
                return false;
            }
            newDomain = AdministrativeDomainHelper.manager.createDomain(parentDomain, domainName, description, container);
            output.addElement("Domain = " + AdministrativeDomainHelper.
                    manager.getDisplayDomainPath(newDomain));

            // true only after the domain exists and its display path has been added to output.
            return true;

        } catch (Exception e) {
            // Every failure, including one from the principal change, is reported and becomes
            // false, so the loader moves on to the next row.
            LoadServerHelper.printMessage(e.getLocalizedMessage());
            logger.error("", e );
            return false;
        }

    }

    public static boolean createAccessRule(Hashtable params, Hashtable options,
            Vector output) {
        return LoadAccessControlRules. createAccessControlRule(params,   options,
                                                           output);
    }
}

package wt.access;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.lifecycle.State;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;

/**
 * Static loader for access control rules, named in a load map file (signature
 * {@code (Hashtable, Hashtable, Vector)}). Row fields: {@code domain} (required, a domain path resolved in
 * the load's target container), {@code typeId} (required), {@code state} (optional lifecycle state),
 * {@code principal} (optional; none means the rule applies to everybody), {@code allExceptPrincipal}
 * ("true" for a rule on everybody except the principal), and {@code grant}, {@code deny},
 * {@code absoluteDeny}: slash-separated permission values ("0/1/5", "-1" for all). The rule is created
 * through {@link AccessControlHelper#manager}; one result line goes to output.
 */
public class LoadAccessControlRules {

    private static final Logger logger = LogR.getLogger(LoadAccessControlRules.class.getName());

    public static boolean createAccessControlRule(Hashtable params, Hashtable options, Vector output) {
        try {
            String domainPath = LoadServerHelper.getValue("domain", params, options, LoadServerHelper.REQUIRED);
            String typeId = LoadServerHelper.getValue("typeId", params, options, LoadServerHelper.REQUIRED);
            if (domainPath == null || typeId == null) {
                return false;
            }
            AdminDomainRef domainRef = LoadServerHelper.getTargetDomain(domainPath, params, options);
            if (domainRef == null) {
                LoadServerHelper.printMessage("Domain \"" + domainPath + "\" not found.");
                return false;
            }
            String stateName = LoadServerHelper.getValue("state", params, options, LoadServerHelper.NOT_REQUIRED);
            State state = stateName == null ? null : State.toState(stateName);
            String principalName = LoadServerHelper.getValue("principal", params, options, LoadServerHelper.NOT_REQUIRED);
            WTPrincipalReference principalRef = null;
            if (principalName != null) {
                principalRef = OrganizationServicesHelper.manager.getPrincipalReference(principalName);
                if (principalRef == null) {
                    LoadServerHelper.printMessage("Principal \"" + principalName + "\" not found.");
                    return false;
                }
            }
            boolean allExcept = "true".equalsIgnoreCase(
                    LoadServerHelper.getValue("allExceptPrincipal", params, options, LoadServerHelper.NOT_REQUIRED));
            AccessControlRule rule = AccessControlHelper.manager.createAccessControlRule(domainRef, typeId, state,
                    principalRef, allExcept,
                    permissions(LoadServerHelper.getValue("grant", params, options, LoadServerHelper.NOT_REQUIRED)),
                    permissions(LoadServerHelper.getValue("deny", params, options, LoadServerHelper.NOT_REQUIRED)),
                    permissions(LoadServerHelper.getValue("absoluteDeny", params, options, LoadServerHelper.NOT_REQUIRED)));
            output.addElement("AccessControlRule = " + domainPath + " " + typeId
                    + (principalName == null ? "" : " " + principalName) + " " + rule);
            return true;
        } catch (Exception e) {
            LoadServerHelper.printMessage(e.getLocalizedMessage());
            logger.error("", e);
            return false;
        }
    }

    private static AccessPermissionSet permissions(String values) {
        AccessPermissionSet set = new AccessPermissionSet();
        if (values != null) {
            StringTokenizer tokens = new StringTokenizer(values, "/ ");
            while (tokens.hasMoreTokens()) {
                set.add(AccessPermission.toAccessPermission(tokens.nextToken()));
            }
        }
        return set;
    }
}

package wt.org;

import java.util.HashSet;
import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface LdapServices {

    String TASK_OBJECT = "taskObject";

    boolean isStoredInLDAP(WTPrincipal principal);

    String getServiceForDn(String dn) throws WTException;

    String[] getAllServices() throws WTException;

    DirectoryContextProvider getDirectoryContextProvider(String[] services) throws WTException;

    String getLdapObjectClass(String service, Class principalClass) throws WTException;

    WTPrincipal queryPrincipalFromLdap(String service, String dn, String[] attributes) throws WTException;

    String[] queryPrincipalsFromLdap(String service, String dn, String attribute) throws WTException;

    String[] queryPrincipalsFromLdap(String service, String base, String filter, String attribute) throws WTException;

    Iterator<WTPrincipal[]> queryPrincipalsFromLdap(String filter, String scope, String base, String service, String[] attributes, int sizeLimit) throws WTException;

    String[] queryParentsFromLdap(String service, String dn) throws WTException;

    HashSet queryGroupMembersFromLDAP(WTGroup group) throws WTException;

    String[][] queryOrganizationSubordinatesFromLdap(String service, String dn, String filter, String nameAttribute) throws WTException;

    String[] queryNodesFromLdap(String filter, DirectoryContextProvider context) throws WTException;

    String queryUserByRdnAndCheckIfUserNamesMatch(String service, String rdn, WTUser user) throws WTException;

    void createPrincipalInLdap(DirectoryInfrastructureNode node, String[] attributes) throws WTException;

    WTPrincipal createPrincipalInLdap(String service, WTPrincipal principal) throws WTException;

    void updatePrincipalFromLdap(String service, String dn, String modification, String[] values) throws WTException;

    void renamePrincipalFromLdap(String service, String oldDn, String newDn) throws WTException;

    void deletePrincipalFromLdap(String service, String dn) throws WTException;

    void deletePrincipalFromLdap(String service, String dn, WTPrincipal principal) throws WTException;

    void addMembersToLdap(String service, String groupDn, WTGroup group, WTCollection members) throws WTException;

    void removeMembersFromLdap(String service, String groupDn, WTGroup group, WTCollection members) throws WTException;

    void notifyPrincipalRepairTask(WTPrincipal principal, String reason) throws WTException;

    void notifyPrincipalDisabledTask(WTPrincipal principal) throws WTException;
}

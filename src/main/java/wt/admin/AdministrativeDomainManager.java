package wt.admin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import wt.fc.collections.WTList;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface AdministrativeDomainManager {

    AdministrativeDomain getDomain(String path) throws WTException;

    AdministrativeDomain getDomain(String path, WTContainerRef containerRef) throws WTException;

    String getDomainPath(AdministrativeDomain domain) throws WTException;

    String getDomainPath(AdminDomainRef domainRef) throws WTException;

    String[][] allDomainPaths(WTContainerRef containerRef, boolean aggregate) throws WTException;

    String getDisplayDomainPath(AdministrativeDomain domain) throws WTException;

    String getDisplayDomainPath(AdminDomainRef domainRef) throws WTException;

    AdministrativeDomain getGlobalDomain(String name) throws WTException;

    Enumeration allDomains() throws WTException;

    Enumeration allDomains(WTContainerRef containerRef, boolean includeChildContainers) throws WTException;

    EnumeratorVector allDomainRefs() throws WTException;

    EnumeratorVector allDomainRefs(WTContainerRef containerRef, boolean includeChildContainers) throws WTException;

    SortedSet getAllEvents(Locale locale) throws WTException;

    AdminDomainRef createDomain(AdminDomainRef parent, String name, String description) throws WTException, WTPropertyVetoException;

    AdminDomainRef createDomain(AdminDomainRef parent, String name, String description, WTContainerRef containerRef) throws WTException, WTPropertyVetoException;

    DomainAdministered changeAdministrativeDomain(DomainAdministered obj, AdminDomainRef destDomainRef) throws WTException;

    DomainAdministered changeAdministrativeDomain(DomainAdministered obj, AdminDomainRef destDomainRef, boolean inherited) throws WTException, WTPropertyVetoException;

    WTList changeAdministrativeDomain(WTList objs, AdminDomainRef destDomainRef, boolean commit) throws WTException, WTPropertyVetoException;

    WTList changeAdministrativeDomain(WTList objs, WTList destDomainRefs, boolean commit) throws WTException, WTPropertyVetoException;

    void delete(AdminDomainRef domainRef) throws WTException;

    ArrayList getAncestorDomains(AdminDomainRef domainRef) throws WTException;

    ArrayList getAncestorDomains(AdminDomainRef domainRef, boolean includeAll) throws WTException;

    ArrayList<AdministrativeDomain> getContainerRootDomains(WTContainerRef containerRef, boolean ignoreSystemRoot) throws WTException;

    ArrayList<AdministrativeDomain> getContainerRootDomains(WTContainerRef containerRef, List<AdministrativeDomainHelper.DomainFilter> domainTypesToFilter) throws WTException;

    ArrayList getChildDomains(AdminDomainRef parentRef) throws WTException;

    ArrayList getChildDomains(AdminDomainRef parentRef, boolean includeAll) throws WTException;

    ArrayList<AdministrativeDomain> getChildDomains(AdminDomainRef parentRef, boolean includeAll, boolean ignoreSystemRoot) throws WTException;

    ArrayList<AdministrativeDomain> getChildDomains(AdminDomainRef parentRef, boolean includeChildContainers, List<AdministrativeDomainHelper.DomainFilter> domainTypesToFilter) throws WTException;

    Hashtable getClassHierarchy(String parentClassName) throws WTException;

    String getDisplayPathOfDomain(AdminDomainRef domainRef) throws WTException;

    String getPathOfDomain(AdminDomainRef domainRef) throws WTException;

    void setAdministratorRule(AdministrativeDomain domain) throws WTException;

    void setAdministratorRule(AdminDomainRef domainRef) throws WTException;

    void setDomainDescription(AdminDomainRef domainRef, String description) throws WTException, WTPropertyVetoException;

    void setDomainName(AdminDomainRef domainRef, String name) throws WTException, WTPropertyVetoException;

    AdminDomainRef updateDomain(AdminDomainRef domainRef, String name, String description) throws WTException, WTPropertyVetoException;
}

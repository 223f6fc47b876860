package wt.org;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.inf.container.PrincipalSpec;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTOrganization extends WTGroup implements DirectoryContextProvider {

    static final long serialVersionUID = 1;

    public static final String INTERNET_DOMAIN = "internetDomain";
    public static final String ORGANIZATION_IDENTIFIER = "organizationIdentifier";

    String internetDomain;
    WTOrganizationIdentifier organizationIdentifier;
    String conferencingIdentifier;
    String conferencingURL;
    private transient String searchBase;
    private transient String searchScope = "subtree";
    private transient int sizeLimit;
    private transient Hashtable searchCriteria = new Hashtable();
    private transient PrincipalSpec internalGroupsSearchCriteria;
    private transient PrincipalSpec userDefinedPrincipalsSearchCriteria;

    public static WTOrganization newWTOrganization(String name) throws WTException {
        WTOrganization org = new WTOrganization();
        org.initialize(name);
        return org;
    }

    public static WTOrganization newWTOrganization(String name, DirectoryContextProvider creationProvider) throws WTException {
        WTOrganization org = new WTOrganization();
        org.initialize(name, creationProvider);
        return org;
    }

    public String getInternetDomain() {
        return internetDomain;
    }

    public void setInternetDomain(String internetDomain) {
        this.internetDomain = internetDomain;
    }

    public WTOrganizationIdentifier getOrganizationIdentifier() {
        return organizationIdentifier;
    }

    public void setOrganizationIdentifier(WTOrganizationIdentifier organizationIdentifier) throws WTPropertyVetoException {
        this.organizationIdentifier = organizationIdentifier;
    }

    public String getUniqueIdentifier() {
        return organizationIdentifier == null ? null : organizationIdentifier.getUniqueIdentifier();
    }

    public String getCodingSystem() {
        return organizationIdentifier == null ? null : organizationIdentifier.getCodingSystem();
    }

    public String getConferencingIdentifier() {
        return conferencingIdentifier;
    }

    public void setConferencingIdentifier(String conferencingIdentifier) {
        this.conferencingIdentifier = conferencingIdentifier;
    }

    public URL getConferencingURL() throws WTException {
        try {
            return conferencingURL == null ? null : new URL(conferencingURL);
        } catch (MalformedURLException e) {
            throw new WTException(e);
        }
    }

    public void setConferencingURL(String conferencingURL) {
        this.conferencingURL = conferencingURL;
    }

    public String getPrimaryService() {
        return getRepository();
    }

    public String getCreationBase(String service) {
        return service != null && service.equals(getRepository()) ? getDn() : null;
    }

    public void setCreationBase(String service, String base) {
        if (isOwnService(service))
            setDn(base);
    }

    public WTOrganization getSuperior() throws WTException {
        return OrganizationServicesHelper.manager.getSuperior(this);
    }

    public static void validatePrincipalDomainForUnderscore(String internetDomain) throws WTException {
        if (internetDomain != null && internetDomain.indexOf('_') >= 0) {
            throw new WTException("The internet domain " + internetDomain + " contains an underscore");
        }
    }

    public String[] getSupportingServices() {
        return new String[] { getRepository() };
    }

    public String[] getRegisteredSupportingServices() {
        return getSupportingServices();
    }

    private boolean isOwnService(String service) {
        return service != null && service.equals(getRepository());
    }

    public String getSearchBase(String service) {
        if (!isOwnService(service))
            return null;
        return searchBase == null ? getDn() : searchBase;
    }

    public void setSearchBase(String service, String base) {
        if (isOwnService(service))
            searchBase = base;
    }

    public String getSearchScope(String service) {
        return isOwnService(service) ? searchScope : null;
    }

    public void setSearchScope(String service, String scope) {
        if (isOwnService(service))
            searchScope = scope;
    }

    public int getSizeLimit(String service) {
        return isOwnService(service) ? sizeLimit : 0;
    }

    public void setSizeLimit(String service, int limit) {
        if (isOwnService(service))
            sizeLimit = limit;
    }

    public Enumeration getSearchCriteriaClasses(String service) {
        return isOwnService(service) ? searchCriteria.keys() : new Hashtable().keys();
    }

    public String getSearchCriteria(String service, Class criteriaClass) {
        return isOwnService(service) ? (String) searchCriteria.get(criteriaClass) : null;
    }

    public void setSearchCriteria(String service, Class criteriaClass, String criteria) {
        if (!isOwnService(service))
            return;
        if (criteria == null)
            searchCriteria.remove(criteriaClass);
        else searchCriteria.put(criteriaClass, criteria);
    }

    public PrincipalSpec getInternalGroupsSearchCriteria() {
        return internalGroupsSearchCriteria;
    }

    public void setInternalGroupsSearchCriteria(PrincipalSpec spec) {
        internalGroupsSearchCriteria = spec;
    }

    public PrincipalSpec getUserDefinedPrincipalsSearchCriteria() {
        return userDefinedPrincipalsSearchCriteria;
    }

    public void setUserDefinedPrincipalsSearchCriteria(PrincipalSpec spec) {
        userDefinedPrincipalsSearchCriteria = spec;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(internetDomain);
        output.writeObject(organizationIdentifier);
        output.writeObject(conferencingIdentifier);
        output.writeObject(conferencingURL);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        internetDomain = (String) input.readObject();
        organizationIdentifier = (WTOrganizationIdentifier) input.readObject();
        conferencingIdentifier = (String) input.readObject();
        conferencingURL = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(INTERNET_DOMAIN, internetDomain);
        output.setString("organizationIdentifier.codingSystem", organizationIdentifier == null ? null : organizationIdentifier.getCodingSystem());
        output.setString("organizationIdentifier.uniqueIdentifier", organizationIdentifier == null ? null : organizationIdentifier.getUniqueIdentifier());
        output.setString("conferencingIdentifier", conferencingIdentifier);
        output.setString("conferencingURL", conferencingURL);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        internetDomain = input.getString(INTERNET_DOMAIN);
        String codingSystem = input.getString("organizationIdentifier.codingSystem");
        String uniqueIdentifier = input.getString("organizationIdentifier.uniqueIdentifier");
        organizationIdentifier = uniqueIdentifier == null ? null : WTOrganizationIdentifier.newWTOrganizationIdentifier(codingSystem, uniqueIdentifier);
        conferencingIdentifier = input.getString("conferencingIdentifier");
        conferencingURL = input.getString("conferencingURL");
    }
}

package wt.org;

import java.util.Enumeration;

import wt.inf.container.PrincipalSpec;
import wt.util.WTPropertyVetoException;

public interface DirectoryContextProvider {

    public String getPrimaryService();

    public String[] getSupportingServices();

    public String getCreationBase(String service);

    public void setCreationBase(String service, String base) throws WTPropertyVetoException;

    public String getSearchBase(String service);

    public void setSearchBase(String service, String base) throws WTPropertyVetoException;

    public String getSearchScope(String service);

    public void setSearchScope(String service, String scope) throws WTPropertyVetoException;

    public int getSizeLimit(String service);

    public void setSizeLimit(String service, int limit);

    public Enumeration getSearchCriteriaClasses(String service);

    public String getSearchCriteria(String service, Class criteriaClass);

    public void setSearchCriteria(String service, Class criteriaClass, String criteria);

    public PrincipalSpec getInternalGroupsSearchCriteria();

    public void setInternalGroupsSearchCriteria(PrincipalSpec spec);

    public PrincipalSpec getUserDefinedPrincipalsSearchCriteria();

    public void setUserDefinedPrincipalsSearchCriteria(PrincipalSpec spec);
}

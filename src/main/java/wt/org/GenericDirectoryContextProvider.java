package wt.org;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.infoengine.util.IEException;

import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.PrincipalSpec;
import wt.util.WTPropertyVetoException;
import wt.util.WTException;

public class GenericDirectoryContextProvider implements DirectoryContextProvider, Serializable {

    static final long serialVersionUID = 1;

    private static final List<String> SCOPES = Arrays.asList("base", "onelevel", "subtree");

    private final String[] services;
    private final Map<String, String> creationBases = new HashMap<String, String>();
    private final Map<String, String> searchBases = new HashMap<String, String>();
    private final Map<String, String> searchScopes = new HashMap<String, String>();
    private final Map<String, Integer> sizeLimits = new HashMap<String, Integer>();
    private final Map<String, Map<Class, String>> searchCriteria = new HashMap<String, Map<Class, String>>();
    private PrincipalSpec internalGroupsSearchCriteria;
    private PrincipalSpec userDefinedPrincipalsSearchCriteria;

    public GenericDirectoryContextProvider(String[] services) throws WTException {
        this(services, null);
    }

    public GenericDirectoryContextProvider(String[] services, String[] options) throws WTException {
        try {
            this.services = (services == null) ? allServices() : services.clone();
            for (String service : this.services) {
                String base = DirContext.getJNDIAdapterSearchBase(service);
                creationBases.put(service, base);
                searchBases.put(service, base);
                searchScopes.put(service, DirContext.getJNDIAdapterSearchScope(service));
            }
        }
        catch (IEException | IOException e) {
            throw new WTException(e);
        }
        applyScope(options);
    }

    private static String[] allServices() throws IEException {
        List<String> names = Collections.list((Enumeration<String>) DirContext.getJNDIAdapterNames());
        return names.toArray(new String[names.size()]);
    }

    public GenericDirectoryContextProvider(DirectoryContextProvider provider, String[] options) {
        List<String> selected = new ArrayList<String>();
        if (options != null) {
            for (String option : options) {
                if (!SCOPES.contains(option)) {
                    selected.add(option);
                }
            }
        }
        services = selected.isEmpty() ? provider.getSupportingServices() : selected.toArray(new String[selected.size()]);
        for (String service : services) {
            creationBases.put(service, provider.getCreationBase(service));
            searchBases.put(service, provider.getSearchBase(service));
            searchScopes.put(service, provider.getSearchScope(service));
            sizeLimits.put(service, provider.getSizeLimit(service));
            Map<Class, String> criteria = new HashMap<Class, String>();
            Enumeration classes = provider.getSearchCriteriaClasses(service);
            while (classes != null && classes.hasMoreElements()) {
                Class criteriaClass = (Class) classes.nextElement();
                criteria.put(criteriaClass, provider.getSearchCriteria(service, criteriaClass));
            }
            searchCriteria.put(service, criteria);
        }
        internalGroupsSearchCriteria = provider.getInternalGroupsSearchCriteria();
        userDefinedPrincipalsSearchCriteria = provider.getUserDefinedPrincipalsSearchCriteria();
        applyScope(options);
    }

    private void applyScope(String[] options) {
        if (options == null) {
            return;
        }
        for (String option : options) {
            if (SCOPES.contains(option)) {
                for (String service : services) {
                    searchScopes.put(service, option);
                }
            }
        }
    }

    public String getPrimaryService() {
        return services.length > 0 ? services[0] : null;
    }

    public String[] getSupportingServices() {
        return services.clone();
    }

    public String getCreationBase(String service) {
        return creationBases.get(service);
    }

    public void setCreationBase(String service, String base) throws WTPropertyVetoException {
        creationBases.put(service, base);
    }

    public String getSearchBase(String service) {
        return searchBases.get(service);
    }

    public void setSearchBase(String service, String base) throws WTPropertyVetoException {
        searchBases.put(service, base);
    }

    public String getSearchScope(String service) {
        return searchScopes.get(service);
    }

    public void setSearchScope(String service, String scope) throws WTPropertyVetoException {
        searchScopes.put(service, scope);
    }

    public int getSizeLimit(String service) {
        Integer limit = sizeLimits.get(service);
        return limit == null ? 0 : limit;
    }

    public void setSizeLimit(String service, int limit) {
        sizeLimits.put(service, limit);
    }

    public Enumeration getSearchCriteriaClasses(String service) {
        Map<Class, String> criteria = searchCriteria.get(service);
        return Collections.enumeration(criteria == null ? Collections.<Class>emptySet() : criteria.keySet());
    }

    public String getSearchCriteria(String service, Class criteriaClass) {
        Map<Class, String> criteria = searchCriteria.get(service);
        return criteria == null ? null : criteria.get(criteriaClass);
    }

    public void setSearchCriteria(String service, Class criteriaClass, String criteria) {
        searchCriteria.computeIfAbsent(service, s -> new HashMap<Class, String>()).put(criteriaClass, criteria);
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
}

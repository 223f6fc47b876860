package wt.access.agreement.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.fc.ObjectIdentifier;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;

class AuthorizationAgreementOidCache {

    private static final String CLASSNAME = AuthorizationAgreementOidCache.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private final Map principalAgreements;

    AuthorizationAgreementOidCache(int size) {
        principalAgreements = CacheFactory.createCacheMap(CacheFactory.newCacheFactory(MBeanUtilities.getProperties(),
                "wt.cache.AuthorizationAgreementOidCache.cacheFactory", CLASSNAME, "AuthorizationAgreementOidCache",
                AbstractCacheMonitor.MonitorType.GENERIC), size, CacheFactory.getGenericManagedCacheCallable(CLASSNAME, size));
    }

    @SuppressWarnings("unchecked")
    public void putPrincipalAgreements(WTPrincipalReference principal, Map<TypeIdentifier, ? extends List<ObjectIdentifier>> typeOids) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AuthorizationAgreementOidCache.putPrincipalAgreements(" + principal + ", " + typeOids + ") called");
        }
        Map<TypeIdentifier, List<ObjectIdentifier>> cached = (Map<TypeIdentifier, List<ObjectIdentifier>>) principalAgreements.get(principal);
        Map<TypeIdentifier, List<ObjectIdentifier>> merged = (cached == null) ? new HashMap<>() : new HashMap<>(cached);
        for (Map.Entry<TypeIdentifier, ? extends List<ObjectIdentifier>> entry : typeOids.entrySet()) {
            merged.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        principalAgreements.put(principal, merged);
    }

    @SuppressWarnings("unchecked")
    public Map<TypeIdentifier, List<ObjectIdentifier>> getPrincipalAgreements(WTPrincipalReference principal) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AuthorizationAgreementOidCache.getPrincipalAgreements(" + principal + ") called");
        }
        return (Map<TypeIdentifier, List<ObjectIdentifier>>) principalAgreements.get(principal);
    }

    public Map<TypeIdentifier, List<ObjectIdentifier>> getPrincipalAgreements(WTPrincipalReference principal, List<TypeIdentifier> types) {
        Map<TypeIdentifier, List<ObjectIdentifier>> all = getPrincipalAgreements(principal);
        if (all == null) {
            return null;
        }
        Map<TypeIdentifier, List<ObjectIdentifier>> result = new HashMap<>();
        for (TypeIdentifier type : types) {
            if (all.containsKey(type)) {
                result.put(type, all.get(type));
            }
        }
        return result;
    }

    public void removePrincipalAgreements(WTPrincipalReference principal) {
        if (logger.isDebugEnabled()) {
            logger.debug(">> AuthorizationAgreementOidCache.removePrincipalAgreements(" + principal + ") called");
        }
        principalAgreements.remove(principal);
    }

    public void clear() {
        principalAgreements.clear();
    }

    public void setLogLevel(Level level) {
        logger.setLevel(level);
    }

    public String getShortName() {
        return CLASSNAME.substring(CLASSNAME.lastIndexOf('.') + 1);
    }

    @Override
    public String toString() {
        return principalAgreements.toString();
    }
}

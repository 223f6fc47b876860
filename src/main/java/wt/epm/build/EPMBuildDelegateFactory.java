package wt.epm.build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.build.BuildDelegateFactory;
import wt.services.ac.DefaultServices;

public class EPMBuildDelegateFactory extends BuildDelegateFactory {

    public Map getBuildIBADelegateMap(Object[] targets) {
        Map<Object, List<Object>> grouped = new LinkedHashMap<Object, List<Object>>();
        for (Object target : targets) {
            Object delegate = getBuildIBADelegate(target);
            if (delegate != null)
                grouped.computeIfAbsent(delegate, k -> new ArrayList<Object>()).add(target);
        }
        Map result = new LinkedHashMap();
        for (Map.Entry<Object, List<Object>> entry : grouped.entrySet())
            result.put(entry.getKey(), entry.getValue().toArray());
        return result;
    }

    public EPMBuildIBADelegate getBuildIBADelegate(Object target) {
        return (EPMBuildIBADelegate) DefaultServices.getService(target, EPMBuildIBADelegate.class, null);
    }

    public EPMBuildLinksDelegate getBuildLinksDelegate(Object target) {
        return (EPMBuildLinksDelegate) DefaultServices.getService(target, EPMBuildLinksDelegate.class, null);
    }

    public EPMAdditionalLinksDelegate getAdditionalLinksDelegate(Object source) {
        return (EPMAdditionalLinksDelegate) DefaultServices.getService(source, EPMAdditionalLinksDelegate.class, null);
    }
}

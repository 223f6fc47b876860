package wt.org;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.federation.FederationUtilities;

public class DirectoryInfrastructureNodeCache {

    private final Map<String, DirectoryInfrastructureNode> nodes = new ConcurrentHashMap<String, DirectoryInfrastructureNode>();

    private static String key(String filterName) {
        return filterName.toLowerCase(Locale.ENGLISH);
    }

    public void put(DirectoryInfrastructureNode node) {
        if (node.getName() != null) {
            nodes.put(key(FederationUtilities.escapeFilter(node.getName())), node);
        }
    }

    public DirectoryInfrastructureNode get(String filterName, DirectoryContextProvider context) {
        DirectoryInfrastructureNode node = nodes.get(key(filterName));
        if (node == null || context == null) {
            return node;
        }
        String base = context.getSearchBase(context.getPrimaryService());
        if (base == null || base.isEmpty()) {
            return node;
        }
        return node.getDistinguishedName().toLowerCase(Locale.ENGLISH).endsWith(base.toLowerCase(Locale.ENGLISH)) ? node : null;
    }

    public void remove(DirectoryInfrastructureNode node) {
        if (node.getName() != null) {
            nodes.remove(key(FederationUtilities.escapeFilter(node.getName())), node);
        }
    }
}

package wt.org;

import java.io.Serializable;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DirectorySubtree implements Serializable {

    static final long serialVersionUID = 1;

    private final DirectoryContextProvider contextProvider;
    private Object[] path = new Object[0];

    public DirectorySubtree(DirectoryContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public DirectoryContextProvider getContextProvider() {
        return contextProvider;
    }

    public DirectoryContextProvider getContext() {
        return contextProvider;
    }

    public Object[] getPath() {
        return path;
    }

    public void setPath(Object[] path) {
        this.path = (path == null) ? new Object[0] : path;
    }

    public String getDistinguishedName() {
        return path.length == 0 ? baseDn() : dnOf(path[path.length - 1]);
    }

    public void addNode(String name, Class type) throws WTException {
        DirectoryContextProvider parent = providerAt(getDistinguishedName());
        Object node;
        if (WTOrganization.class.isAssignableFrom(type)) {
            node = OrganizationServicesHelper.manager.getOrganization(name, parent);
            if (node == null) {
                throw new UserNotFoundException("Organization " + name + " not found in " + parent.getSearchBase(parent.getPrimaryService()));
            }
        } else {
            node = new DirectoryInfrastructureNode(name, parent);
        }
        Object[] longer = new Object[path.length + 1];
        System.arraycopy(path, 0, longer, 0, path.length);
        longer[path.length] = node;
        path = longer;
    }

    public boolean exists() throws WTException {
        if (path.length == 0) {
            return true;
        }
        Object last = path[path.length - 1];
        String parentDn = (path.length == 1) ? baseDn() : dnOf(path[path.length - 2]);
        if (last instanceof WTPrincipal) {
            return ((WTPrincipal) last).getPersistInfo() != null && ((WTPrincipal) last).getPersistInfo().isPersisted();
        }
        return OrganizationServicesHelper.manager.getNode(((DirectoryInfrastructureNode) last).getName(), providerAt(parentDn)) != null;
    }

    private String baseDn() {
        return contextProvider.getCreationBase(contextProvider.getPrimaryService());
    }

    private static String dnOf(Object element) {
        return (element instanceof WTPrincipal) ? ((WTPrincipal) element).getDn() : ((DirectoryInfrastructureNode) element).getDistinguishedName();
    }

    private DirectoryContextProvider providerAt(String dn) throws WTException {
        String service = contextProvider.getPrimaryService();
        DirectoryContextProvider provider = new GenericDirectoryContextProvider(new String[] { service }, new String[] { "onelevel" });
        try {
            provider.setCreationBase(service, dn);
            provider.setSearchBase(service, dn);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return provider;
    }
}

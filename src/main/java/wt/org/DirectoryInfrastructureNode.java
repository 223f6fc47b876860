package wt.org;

import java.io.IOException;
import java.io.Serializable;

import com.infoengine.util.IEException;

import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.util.WTException;

public class DirectoryInfrastructureNode implements Serializable {

    static final long serialVersionUID = 1;

    private static final String NAMING_ATTRIBUTE = "subtree.uniqueIdAttribute";

    private final String name;
    private final String distinguishedName;

    public DirectoryInfrastructureNode(String distinguishedName) {
        this.distinguishedName = distinguishedName;
        String rdn = OrganizationServicesHelper.getRdnFromDn(distinguishedName);
        this.name = (rdn == null) ? null : FederationUtilities.unescapeDn(rdn.substring(rdn.indexOf('=') + 1).trim());
    }

    public DirectoryInfrastructureNode(String name, DirectoryContextProvider context) throws WTException {
        this.name = name;
        String service = context.getPrimaryService();
        String attribute;
        try {
            attribute = DirContext.getMapping(service, NAMING_ATTRIBUTE, "cn");
        }
        catch (IEException | IOException e) {
            throw new WTException(e);
        }
        String base = context.getCreationBase(service);
        String rdn = attribute + '=' + FederationUtilities.escapeDn(name);
        this.distinguishedName = (base == null || base.isEmpty()) ? rdn : rdn + ',' + base;
    }

    public String getName() {
        return name;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DirectoryInfrastructureNode
                && distinguishedName.equalsIgnoreCase(((DirectoryInfrastructureNode) obj).distinguishedName);
    }

    @Override
    public int hashCode() {
        return distinguishedName.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return distinguishedName;
    }
}

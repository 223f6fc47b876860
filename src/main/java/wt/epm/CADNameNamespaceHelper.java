package wt.epm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wt.epm.build.EPMBuildRule;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.BinaryLink;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This helper class provides utility methods to access Windchill property file for the CAD name uniqueness properties option.
 */
public class CADNameNamespaceHelper {
    /**
     * Resource bundle for the messages 197, 199, 201 and 202 raised in this class.
     */
    private final static String EPMRESOURCE = "wt.epm.util.EPMResource";

    private static final EPMLogger logger = EPMLogger.getLogger(CADNameNamespaceHelper.class);

    /**
     * Link types checked for crossing organizations; the checking loop walks them in this order.
     */
    private static Class[] EPM_LINKS =
    {
        EPMBuildRule.class, EPMReferenceLink.class, EPMVariantLink.class
    };
    /**
     * Final and set once in the static block's finally, so the option cannot change for the life
     * of the JVM.
     */
    private static final boolean isSite;

    /*
     * Configured CAD name uniqueness option: site or org.
     */
    private static String uniquenessOption = null;
    private static final String OPTION_PROPERTY = "wt.epm.CADNameUniquenessOption";

    /* property values */
    private static final String OPTION_SITE = "site";
    private static final String OPTION_ORG  = "org";

    static {
        try {
            // A missing property means site uniqueness.
            uniquenessOption = WTProperties.getLocalProperties().getProperty(OPTION_PROPERTY);
            // default behavior
            if (uniquenessOption == null)
                uniquenessOption = OPTION_SITE;
            else if (!(uniquenessOption.equals(OPTION_SITE) || uniquenessOption.equals(OPTION_ORG)))
                throw new WTException(EPMRESOURCE, EPMResource.INVALID_UNIQUENESS_OPTION,
                                      new Object[] {uniquenessOption, OPTION_SITE, OPTION_ORG});
        } catch (Exception e) {
            // Any failure, including an unknown value, falls back to site uniqueness rather than
            // stopping class loading.
            e.printStackTrace();
            uniquenessOption = OPTION_SITE;
        } finally {
            // Runs on every path, so the blank final is always assigned exactly once.
            isSite = OPTION_SITE.equals(uniquenessOption);
        }
    }

    /**
     * Checks based on the option that CAD name uniqueness is applicable in organization context. Returns false for site.
     *
     * @return  {@code true} if CAD name uniqueness is applicable in the organization context.
     */
    public static boolean isUniqueInOrganization() {
        return !isSite;
    }

    /**
     * Checks based on the option that CAD name uniqueness is applicable in site context. Returns false for organization.
     *
     * @return  {@code true} if CAD name uniqueness is applicable in the site context.
     */
    public static boolean isUniqueInSite() {
        return isSite;
    }

    /**
     * Gets namespace object reference. For project masters this is the project's namespace; otherwise, for site the
     * reference is null and for organizations the reference will be the organization.
     *
     * @param   masterInfo EPMDocument master.
     *
     * @return  namespace object reference.
     *
     * @throws  WTException
     */
    public static WTContainerRef getNamespace(EPMDocumentMaster masterInfo)
        throws WTException {
        WTContainerRef namespace;
        // Project masters take their namespace from the container service; all other masters use
        // the site or organization rule.
        if (EPMContainerHelper.inProject(masterInfo)) {
            WTContainerRef containerRef = WTContainerHelper.getContainerRef(masterInfo);
            namespace =
                WTContainerRef.newWTContainerRef(WTContainerHelper.service.getNamespace(masterInfo.getClass(),
                                                                                        containerRef.getReferencedContainerReadOnly()));
        } else {
            namespace = getPDMNamespace(masterInfo);
        }
        return namespace;
    }

    /*
     * Returns null if the database is under site context; else returns organization reference.
     */
    protected static WTContainerRef getPDMNamespace(EPMDocumentMaster masterInfo)
        throws WTException {
        // A null result stands for the site namespace.
        if (isUniqueInSite())
            return null;
        else
            return getOrgContainer(masterInfo);
    }

    /**
     * Checks if the given PDM (organization or site) container is valid.
     *
     * @param   workspace
     *                                  CADNameWorkspace to be moved to a different container.
     * @param   container
     *                                  new container.
     *
     * @return  {@code true} if the container is valid.
     *
     * @throws  WTException
     */
    public static boolean isValidNewContainer(EPMWorkspace workspace, WTContainer container)
        throws WTException {
        // With site uniqueness any container is accepted; otherwise old and new containers must
        // share one organization.
        if (isUniqueInSite())
            return true;
        // Return true if in the same org, otherwise false
        return getOrgContainer(workspace.getContainer()).equals(getOrgContainer(container));
    }

    /*
     * Gets the organization owner of the given object.
     */
    private static WTContainerRef getOrgContainer(WTContained object)
        throws WTException {
        WTContainerRef orgContainerRef = WTContainerHelper.service.getOrgContainerRef(object);
        if (logger.isDebugEnabled()) {
            logger.debug("---- getOrgContainer ---");
            logger.debug("------ object                 ", object);
            logger.debug("------ OrgContainer of object ", orgContainerRef);
        }
        // if the WTObject is in an organization return it, otherwise throw an exception as the object should always have an organization owner.
        if (orgContainerRef != null) {
            // An object with no owning organization that is itself an organization is its own
            // owner.
            return orgContainerRef;
        } else if (object instanceof OrgContainer && orgContainerRef == null) {
            return WTContainerRef.newWTContainerRef((OrgContainer) object);
        }

        // Access is turned off only to name the container in the error, which is always thrown
        // below.
        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTContainerRef containerRef = WTContainerHelper.getContainerRef(object);
            // Add the name of the container owning it and if not try getting the WTObject display identity
            String containerName = containerRef == null ? "null" : containerRef.getName();
            logger.debug("------ Container of object    " + containerName);
            logger.debug("------  Class object Referenced " + (containerRef == null ? null : containerRef.getReferencedClass()));

            Object identity;
            // The CAD name is used for masters so the message shows the file name.
            if (object instanceof EPMDocumentMaster)
                identity = ((EPMDocumentMaster) object).getCADName();
            else if (object instanceof WTObject)
                identity = ((WTObject) object).getDisplayIdentity();
            else
                identity = object;
            throw new WTException(EPMRESOURCE, EPMResource.CAD_NAME_NOT_UNIQUE,
                                  new Object[] { identity, containerName });
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }
    }

    /**
     * Checks whether all objects in the list are in the same organization context.
     *
     * @param   workspace
     *                                  target CADNameWorkspace object.
     * @param   workSet
     *                                  list of objects - CADNameNamespace to be compared with target workspace organization.
     *
     * @throws  WTException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void validateWorkspaceObjects(EPMWorkspace workspace, Collection workSet)
        throws WTException {
        // Nothing is checked under site uniqueness.
        if (isUniqueInSite())
            return;
        logger.debug("---- validateWorkspaceObjects ---");
        List<WTMessage> errMessages = new ArrayList<WTMessage>();

        // Check whether the objects exist in the same organization context.
        WTContainerRef workspaceOrg = getOrgContainer(workspace.getContainer());
        logger.debug("------ workspaceOrg " + workspaceOrg.getReferencedClass());
        logger.debug("------ workspaceOrg " + workspaceOrg.getName());
        WTContainerRef objectOrg;
        // Every element must be WTContained and WTObject, or the cast fails.
        for (WTContained ao : (Iterable<WTContained>) workSet) {
            // Access is turned off for each lookup and restored in finally, so a failed lookup
            // still restores it.
            boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                objectOrg = getOrgContainer(ao);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
            }
            logger.debug("------ object    " + ao);
            logger.debug("------ objectOrg " + objectOrg.getReferencedClass());
            logger.debug("------ objectOrg " + objectOrg.getName());
            if (!workspaceOrg.equals(objectOrg)) {
                Object[] msgObj = new Object[] { ((WTObject) ao).getDisplayIdentity(), workspace.getDisplayIdentity(),
                                                 workspaceOrg.getName(), objectOrg.getName() };
                WTMessage msg = new WTMessage(EPMRESOURCE, EPMResource.WORKSPACE_ORGANIZATION_MISMATCH, msgObj);
                errMessages.add(msg);
            }
        }

        // All mismatches are gathered and reported together in one exception.
        if (errMessages.size() > 0) {
            throw new WTException(errMessages.toArray());
        }
    }

    /**
     * Checks that the links contained in the collection connect objects of the same organization.
     *
     * @param   links
     *                                  collection of links - EPMBuildRule, EPMReferenceLink, EPMVariantLink.
     *
     * @throws  WTException
     *                                  if any link crosses organizations.
     */
    public static void validateCrossOrganizationLinks(WTCollection links)
        throws WTException {
        if (isUniqueInSite())
            return;

        // The links are not loaded at all unless one of the checked types is present.
        if (!EPMHelper.containsInstance(links, EPM_LINKS))
            return;

        List<WTMessage> errMessages = new ArrayList<WTMessage>();
        WTContainerRef rab, rbb;

        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            links.inflate();
            for (int i = 0; i < EPM_LINKS.length; i++) {
                for (Iterator iterator = links.persistableIterator(EPM_LINKS[i], true); iterator.hasNext();) {
                    BinaryLink link = (BinaryLink) iterator.next();
                    // Role A must be an EPMDocument; its master decides the organization.
                    rab = getOrgContainer((EPMDocumentMaster) ((EPMDocument) link.getRoleAObject()).getMaster());
                    rbb = getOrgContainer((WTContained) link.getRoleBObject());
                    if (!rab.equals(rbb)) {
                        Object[] msgObj = { link.getConceptualClassname(), rab.getName(), rbb.getName() };
                        WTMessage msg = new WTMessage(EPMRESOURCE, EPMResource.LINK_ACROSS_ORGANIZATIONS, msgObj);
                        errMessages.add(msg);
                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
        }

        if (errMessages.size() > 0) {
            throw new WTException(errMessages.toArray());
        }
    }

    /**
     * Checks if the workspace container type is valid for the uniqueness option. With site uniqueness every container
     * is valid; with organization uniqueness the container must be an organization, a project or a PDMLink container.
     *
     * @param   adContainer The context container.
     *
     * @return  {@code true} if the container type is valid.
     */
    public static boolean isValidWorkspaceContainerType(WTContainerRef adContainer) {
        // Under site uniqueness the container reference is never resolved, so null is accepted.
        if (isUniqueInSite())
            return true;

        WTContainer wtContainer = adContainer.getReferencedContainer();
        if (logger.isDebugEnabled()) {
            logger.debug("---- isValidWorkspaceContainerType ---");
            logger.debug("------ containerRef    " + adContainer.getName());
            logger.debug("------ wtcontainer    " + wtContainer.getName());
            logger.debug("------ wtcontainer    " + wtContainer.getClass());
        }

        // Any other container type is rejected under organization uniqueness.
        if (wtContainer instanceof OrgContainer)
            return true;
        else if (EPMContainerHelper.isProject(adContainer) || EPMContainerHelper.isPDMLinkContainer(adContainer))
            return true;

        return false;
    }
}

/*
 * Copies association links from a set of source objects onto their clones and saves the copies in
 * one transaction. copyLinks builds one link query per role descriptor, keyed by the source
 * objects' ids on the role that the descriptor names. It runs all of these queries in a single
 * call. For each link found, it creates a new link of the same class, with the clone put in place
 * of whichever end was copied. The objToCopy and clones lists are matched by position, so the
 * clone at index i must be the copy of the source at index i.
 */
package wt.fc.association;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.requireddata.LinkQueryData;
import wt.fc.requireddata.RequiredDataServerHelper;
import wt.introspection.RoleDescriptor;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.VersionForeignKey;

public class StandardAssociationService extends StandardManager
    implements AssociationServiceSvr, Serializable
{

    private static final String RESOURCE = "wt.fc.association.associationResource";
    private static final String CLASSNAME = StandardAssociationService.class.getName();
    private static boolean verbose = false;

	static {
       
		// If reading the local property fails, class initialization fails with
		// ExceptionInInitializerError and the service class cannot be used.
		try {
			verbose = WTProperties.getLocalProperties().getProperty("wt.fc.association.verbose", false );
		} catch(Throwable exception) {
			System.err.println("Error initializing " + StandardAssociationService.class.getName() );
			exception.printStackTrace(System.err) ;
			throw new ExceptionInInitializerError(exception);
		}
	}


    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Factory that runs initialize on the new instance before handing it out, so callers never get
     * an uninitialized service.
     */
    public static StandardAssociationService newStandardAssociationService() throws WTException
    {
        StandardAssociationService standardassociationservice = new StandardAssociationService();
        standardassociationservice.initialize();
        return standardassociationservice;
    }

    /**
     * Finds every link that attaches any object in objToCopy through the roles in descriptors, and
     * inserts one matching link per found link that points at the corresponding clone; any failure
     * surfaces as a WTException.
     */
    @Override
    public void copyLinks(final WTList objToCopy, final RoleDescriptor[] descriptors, final WTList clones) throws WTException {
        // Query for all Links
        final QueryKey[] target = (QueryKey[]) objToCopy.toArray(new QueryKey[objToCopy.size()]);
        // qds gets exactly one query per descriptor, and cannedWtList collects the new, not yet
        // persisted links.
        final ArrayList<LinkQueryData> qds = new ArrayList<LinkQueryData>();
        final WTCollection cannedWtList = new WTHashSet();

        try {
            for (int i = 0; i < descriptors.length; i++) { // Role descriptors loop
                final LinkQueryData linkQueryData = new LinkQueryData();
                final Class linkClass = descriptors[i].getLinkInfo().getConcreteClass();
                linkQueryData.setLinkClass(linkClass);

                // One slot per source object in list order; a key that is neither ObjectIdentifier
                // nor VersionForeignKey leaves its slot at 0.
                final long[] targetIds = new long[target.length];
                for (int j = 0; j < target.length; j++) {
                    // Object Identifier -> for Iteration and
                    // Revision
                    if (target[j] instanceof ObjectIdentifier)
                        targetIds[j] = ((ObjectIdentifier) target[j]).getId();
                    // Version Identifier -> for version.
                    else if (target[j] instanceof VersionForeignKey)
                        targetIds[j] = ((VersionForeignKey) target[j]).getBranchId();
                }
                // Set the ids on the role the descriptor names.
                if (descriptors[i].getLinkInfo().isRoleA(descriptors[i].getName()))

                    // sets roleA (foreign key)
                    linkQueryData.setRoleAIds(targetIds);
                else
                    // sets roleB (foreign key)
                    linkQueryData.setRoleBIds(targetIds);

                qds.add(linkQueryData); // adds those Ids into the Link Query Collection
            }

            // All descriptor queries go to the server in one call, and the result is refreshed
            // before the role objects are read from it.
            final WTCollection links = RequiredDataServerHelper.service
                    .queryLinks((LinkQueryData[]) qds.toArray(new LinkQueryData[qds.size()]));
            CollectionsHelper.manager.refresh(links);

            for (final BinaryLink link : (Iterable<BinaryLink>) links.persistableCollection()) {

                // newInstance needs an accessible no-arg constructor on the link class; any
                // reflection failure is turned into a WTException by the outer catch.
                final BinaryLink copiedLink = (BinaryLink) link.getClass().newInstance(); // new link of the same class
                // Example: objToCopy [p, q] and clones [p2, q2]; a link whose role A is q gives
                // index 1, so the copy gets role A q2 and keeps the original role B.
                int classIndex = objToCopy.indexOf(link.getRoleAObject()); // -1 means Role A is not among the copied objects
                if (classIndex > -1) {
                    copiedLink.setRoleAObject(clones.getPersistable(classIndex));
                    copiedLink.setRoleBObject(link.getRoleBObject());
                }
                else { // Role A was not copied, so the copied object is Role B
                    copiedLink.setRoleBObject(clones.getPersistable(objToCopy.indexOf(link.getRoleBObject())));
                    copiedLink.setRoleAObject(link.getRoleAObject());
                }
                cannedWtList.add(copiedLink);
            }

            // All copies are inserted in one transaction; trx is nulled only after commit, so the
            // finally block rolls back only when insert or commit threw.
            Transaction trx = new Transaction();
            try {
                trx.start();
                PersistentObjectManager.getPom().insert(cannedWtList, null, null);
                trx.commit();
                trx = null;
            } finally {
                if (trx != null) {
                    trx.rollback();
                    trx = null;
                }
            }
        } catch (final Exception e) {
            // Every exception, a WTException included, is wrapped in a new WTException.
            throw new WTException(e);
        }

	}
}

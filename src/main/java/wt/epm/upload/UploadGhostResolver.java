/*
 * Collects dependencies of uploaded documents whose target CAD name has no cached document, or
 * only a placeholder, and feeds them to the inherited ghost resolver as tuples. processGhosts is
 * called once per parent: it records the parent, remembers its existing placeholder dependents,
 * strips ghost dependencies from the parent's dependency collection and returns the rest. resolve
 * then runs the inherited resolution and marks existing ghosts for deletion for ignored tuples,
 * unless their CAD name is used by others, in which case the tuple is attended. For attended
 * tuples it creates missing placeholders, adds resolved ghosts to the workspace, syncs each
 * parent's missing-dependents flag and marks every leftover placeholder for deletion.
 */
package wt.epm.upload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMAuthoringAppVersion;
import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.epm.EPMGhostResolver;
import wt.epm.ndi.EPMDocumentNeutralData;
import wt.epm.ndi.EPMNDDependency;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.generic.GenericType;
import wt.inf.container.WTContainer;
import wt.org.WTOrganization;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class UploadGhostResolver extends EPMGhostResolver {

    /**
     * Supplies the cache that every ghost lookup and placeholder creation goes through.
     */
    private EPMUpload upload;

    /**
     * The inherited resolver works on the upload cache's workspace, with the ghost resolver
     * delegate taken from the upload's neutral data.
     */
    public UploadGhostResolver(EPMUpload upload) throws WTException {
        super(upload.getCache().getWorkspace(),
         ((EPMDocumentNeutralData) upload.getNeutralData()).
              getGhostResolverDelegate());
        this.upload = upload;
    }
    

    /**
     * Pairs one parent with one of its dependencies; the ghost is identified by the dependency's
     * target CAD name and looked up in the cache on every call rather than stored.
     */
    private class UploadGhostTuple extends GhostTuple {
        private EPMUploadStandalone parent;
        private EPMNDDependency dependency;
        UploadGhostTuple(EPMUploadStandalone parent,
                         EPMNDDependency dependency) throws WTException {
            this.parent = parent;
            this.dependency = dependency;
        }
        public EPMNDDependency getDependency() {
            return dependency;
        }
        public EPMUploadStandalone getParent() {
            return parent;
        }
        public CacheDocument getParentCacheDocument() throws WTException {
            return parent.getCachedDocument();
        }
        public String getParentCadName() throws WTException {
            return getParent().getNDCADName();
        }
        
        /**
         * Null when the parent's cached document holds no document.
         */
        public EPMAuthoringAppVersion getAuthoringAppVersion() throws WTException {
        	EPMDocument parentDoc = getParentCacheDocument().getDocument();
        	return parentDoc == null ? null : parentDoc.getAuthoringAppVersion();
        }
        
        /**
         * False when the parent has no document.
         */
        public boolean isParentMissingDependents() throws WTException {
        	EPMDocument parentDoc = getParentCacheDocument().getDocument();
        	return parentDoc != null && parentDoc.isMissingDependents();
        }

        /**
         * Null when no cached document has the ghost's CAD name.
         */
        public CacheDocument getGhost() throws WTException {
            String ghostCADName = getGhostCadName();
            Cache cache = upload.getCache();
            return cache.getCacheDocumentByCADName(ghostCADName);
        }
        public void addToProcessedDependencies() {
            // tell UploadStandalone that this Ghost Tuple should be processed.
            getParent().addProcessedDependency(getDependency()); 
        }
        public boolean isGhostExist() throws WTException {
            return (getGhost() != null);
        }
        public String getUniqueId() throws WTException {
            return dependency.getUniqueId();
        }
        public boolean isReference() throws WTException {
            return dependency instanceof EPMNDReferenceLink;
        }
        public boolean isRequired() throws WTException {
            return dependency.isRequired();
        }

        /**
         * Null for dependencies that are not reference links.
         */
        protected EPMReferenceType getReferenceType() throws WTException {
            return isReference() ?
                ((EPMNDReferenceLink) dependency).getReferenceType() : null;
        }
        public String getGhostCadName() throws WTException {
            // in Upload Dependency "toCadName" is ghost's cadName
            return getDependency().getToCadName();
        }

        /**
         * Taken from the parent's ND soft type; null when the parent has none.
         */
        public TypeDefinitionReference getTypeDefinitionReference()
            throws WTException {
            EPMNDDocument parentNDDoc = parent.getNDDocument();
            return (parentNDDoc.getSoftType()!=null)?parentNDDoc.getSoftType().getTypeDefinitionReference() : null;
        }

        /**
         * Unlike the version and missing-dependents getters, this one assumes the parent's cached
         * document holds a document.
         */
        public WTContainer getParentContainer() throws WTException {
            return parent.getCachedDocument().getDocument().getContainer();
        }
    }

    /**
     * Every parent seen by processGhosts, in call order; resolve uses it to update each parent's
     * missing-dependents flag.
     */
    private Collection<CacheDocument> allParents = new ArrayList<CacheDocument>();
    /**
     * Placeholders already linked as dependents; an attended tuple that still uses one removes it,
     * and whatever remains at the end of resolve is marked for deletion.
     */
    private Collection<CacheDocument> allGhosts = new HashSet<CacheDocument>();

    // call each time by every child who has some dependencies.
    // register thse dependencies for further processing. Also take away the
    // dependencies, which correspond to some known CacheDocument of Upload
    // takes full responsibility of creating dependencies etc.
    public Collection<EPMNDDependency> processGhosts(EPMUploadStandalone
                                                     parent) throws WTException {
        CacheDocument parentCacheDocument = parent.getCachedDocument();
        allParents.add(parentCacheDocument);
        // The parent's document joins the operation before its dependencies are examined.
        addOperationParticipant(parentCacheDocument.getDocument());
        // remember already existing placeholder dependents of this parent
        Map dependencyLinks = parentCacheDocument.getDependencyLinks();
        if( dependencyLinks != null ){
         Iterator values = dependencyLinks.values().iterator();
         while( values.hasNext() ){
          // Role B of each dependency link is a master id, so the cached dependent is found by
          // master rather than by CAD name.
          ObjectIdentifier otherId = (ObjectIdentifier) ((ObjectToObjectLink)((CacheDocument.CacheDependencyLink)values.next()).getDependencyLink()).getRoleBObjectId();
          CacheDocument referredCacheDocument = upload.getCache().getCacheDocumentByMasterObjectIdentifier(otherId);
          // Only placeholder dependents are remembered, so real documents are never deleted by the
          // final cleanup.
          if( referredCacheDocument != null && referredCacheDocument.getDocument().isPlaceHolder() )
           allGhosts.add( referredCacheDocument );
         }
        }
        Collection dependencies = parent.getNDDocument().getDependencies();
        if (dependencies != null) {
            for (Iterator iterator = dependencies.iterator(); iterator.hasNext();) {
                EPMNDDependency dep = (EPMNDDependency) iterator.next();
                String cadName = dep.getToCadName(); // refers "toCadName"
                CacheDocument cacheDocument = upload.getCache().
                    getCacheDocumentByCADName(cadName);
                // A dependency becomes a ghost tuple when its target is not cached or is only a
                // placeholder, and it is removed from the collection. Example: dependencies on
                // cached B and uncached C return only B's, while C's becomes a tuple.
                if (cacheDocument == null ||
                    cacheDocument.getDocument().isPlaceHolder()) {
                    addGhostTuple(new UploadGhostTuple(parent, dep));
                    iterator.remove(); // important here
                }
            }
        }
        // May be null when the ND document has no dependencies.
        return dependencies;
    }

    /**
     * Must run after processGhosts has been called for every parent, because it relies on the
     * tuples, parents and placeholders gathered there.
     */
    public void resolve() throws WTException {
        super.resolve();

        Cache cache = upload.getCache();

        // CAD names still needed by other documents; an ignored tuple targeting one is moved to
        // attend so its ghost is kept.
        Set usedByOthers = getUsedByOthers();

        Collection ignore = getIgnore();
        Collection attend = getAttend();
        // Tuples moved here are added to attend before the next loop walks it, so they are
        // processed there too.
        for (Iterator iterator = ignore.iterator(); iterator.hasNext(); ) {
            UploadGhostTuple tuple = (UploadGhostTuple) iterator.next();
            if (usedByOthers.contains(tuple.getGhostCadName())) {
                attend.add(tuple);
                continue;
            }
            // An ignored ghost that still exists in the cache is marked for deletion.
            if (tuple.isGhostExist()) {
                CacheDocument ghost = tuple.getGhost();
                ghost.markForDeletion();
            }
        }
        
        for (Iterator iterator = attend.iterator(); iterator.hasNext(); ) {
            UploadGhostTuple tuple = (UploadGhostTuple) iterator.next();
            // Attended tuples without a cached ghost get a new placeholder; an existing one is
            // taken out of allGhosts so the final cleanup spares it.
            if (!tuple.isGhostExist()) {
                createGhost(tuple.getParentCacheDocument(),
                            tuple.getDependency(),
                            tuple.getParent().getNDDocument(),
                            tuple);
            }
            else {
                CacheDocument ghostObject = tuple.getGhost();
                allGhosts.remove(ghostObject);
            }
            // Either way the parent records the dependency as processed.
            tuple.addToProcessedDependencies();
        }

        // Keys are resolved ghost documents and values the tuples that pointed at them; each ghost
        // is cached, set to be added to the workspace and its warning resolved.
        Map resolvedMap = getResolved();
        for (Iterator i = resolvedMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            EPMDocument ghost = (EPMDocument) e.getKey();
            CacheDocument placeHolder = cache.cacheDocument(ghost);
            placeHolder.setStatus(CacheDocument.STATUS_ADD_TO_WORKSPACE);
            resolveGhostWarning(ghost);
            for (Iterator j=((Collection)e.getValue()).iterator(); j.hasNext();) {
                UploadGhostTuple tuple = (UploadGhostTuple) j.next();
                tuple.addToProcessedDependencies();
            }
        }
        
        // Holds the cache names of parents still missing dependents; a parent's flag changes and
        // it is marked modified only when the stored value differs.
        Set missingMap = getMissingDependents();
        for (Iterator itr = allParents.iterator(); itr.hasNext();) {
        	CacheDocument cd = (CacheDocument) itr.next();
        	boolean md = missingMap.contains(cd.getCacheName());
        	if (cd.getDocument().isMissingDependents() != md) {
        		try {
					cd.getDocument().setMissingDependents(md);
				} catch (WTPropertyVetoException e) {
					new WTException(e);
				}
        		cd.markAsModified();
        	}
        }
        // Placeholders left here were not kept by any attended tuple.
        for (Iterator itr = allGhosts.iterator(); itr.hasNext();) {
        	CacheDocument cd = (CacheDocument) itr.next();
        	cd.markForDeletion();
        }
    }
    
    /**
     * Values come from external ghost data keyed by CAD name when the upload supplies it;
     * otherwise the number comes from the delegate, the name is the CAD name and the version is
     * null.
     */
    private CacheDocument createGhost(CacheDocument parent,
                                      EPMNDDependency dep,
                                      EPMNDDocument parentNDDocument,
                                      UploadGhostTuple tuple)
                                      throws WTException {
        String cadName = dep.getToCadName();
        EPMDocumentType docType = dep.getToType();
        EPMDocSubType docSubType = dep.getToSubType();
        EPMDocument parentDocument = parent.getDocument();
        EPMAuthoringAppVersion appVersion =
            parentDocument.getAuthoringAppVersion();
        WTContainer container = parentDocument.getContainer();
        WTOrganization org = parentDocument.getOrganization();
        TypeDefinitionReference  tdr = (parentNDDocument.getSoftType()!=null)?parentNDDocument.getSoftType().getTypeDefinitionReference() : null;
        Object folder = null;
        try {
            // external ghost document data, if supplied with the upload
            EPMNDDocument externalNDDocument = (EPMNDDocument) upload.getNdGhostsMap().get(cadName);
            Integer minimumRequired = null;
            Integer maximumAllowed = null;
            GenericType genericType = GenericType.STANDARD;
            boolean collapsible = false;
            String number, name, version;
            if( externalNDDocument != null ){
             number = externalNDDocument.getNumber();
             name = externalNDDocument.getName();
             version = externalNDDocument.getVersion();
             minimumRequired = externalNDDocument.getMinimumRequired();
             maximumAllowed = externalNDDocument.getMaximumAllowed();
             collapsible = externalNDDocument.isCollapsible();
             genericType = externalNDDocument.getGenericType();
            } else {
             number = getDelegate().getGhostNumber( tuple );
             name = cadName;
             version = null;
            }
            // A configurable module or assembly always gets a dynamic generic type, and a module
            // is always collapsible, overriding any external values.
            if (EPMUpload.isConfigurableModule(docType, docSubType)
                || EPMUpload.isConfigurableAssembly(docType,docSubType)) {
                        genericType = GenericType.DYNAMIC;
                       }
                    if (EPMUpload.isConfigurableModule(docType, docSubType)) {
                            collapsible = true;
                         }
            // Authoring version, container, organization and length scale come from the parent,
            // and the global id only from external data.
            EPMDocument document = upload.createNewEPMDocument(
                number, cadName, name, docType, docSubType, 0, true,
                appVersion, container, org, EPMUpload.DEFAULT_QUANTITY_UNIT,
                tdr, false, null, version,
                parentNDDocument.getLengthScale(), minimumRequired,
                maximumAllowed, collapsible, genericType
                , ((externalNDDocument != null)?externalNDDocument.getGlobalId():null )
                );
            // The new document is flagged as a placeholder before caching, which is what later
            // lookups use to recognise it as a ghost.
            document.setPlaceHolder(true);
            CacheDocument placeHolder = upload.createCacheDocument(document);
            placeHolder.setStatus(CacheDocument.STATUS_ADD_TO_WORKSPACE);
            createGhostWarning(document);
            return placeHolder;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    // NOT-NEEDED
    private void processDependency(CacheDocument c, Collection<EPMNDDependency> depColection) throws WTException {

     EPMUploadStandalone.processDependencies(upload.getCache(), c, depColection);
    }

}

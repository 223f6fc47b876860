/*
 * Sorts representation documents into up-to-date, out-of-date, broken and incompatible groups. It
 * does this by comparing the documents each representation was built from with the build sources
 * it should use now. Those current sources are resolved either through a config spec or through a
 * workspace, depending on the constructor. On first access through any getter, init computes all
 * four results together and keeps them. A representation is broken when the user cannot read one
 * of its built targets or sources; otherwise the two sets are compared, with working-copy sources
 * mapped back to their originals when needed.
 */
package wt.epm.util;

import java.util.Iterator;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.epm.EPMDocument;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;

public class EPMUpToDateRepHelper {
    private WTCollection                     representations      = null;
    /**
     * Each constructor sets only one of workspace and configSpec. When configSpec is non-null,
     * getOriginals uses it instead of the workspace.
     */
    private EPMWorkspace                     workspace            = null;
    private ConfigSpec                       configSpec           = null;
    /**
     * Result maps keyed by representation and valued by its sources, or in one case its built
     * targets. They stay null until init runs, and the getters use that null as the
     * not-yet-computed signal.
     */
    private WTKeyedMap                       upToDateImages       = null;
    private WTKeyedMap                       outOfDateImages      = null;
    private WTCollection                     brokenImages         = null;
    private WTKeyedMap                       inCompatibleImages   = null;

    /**
     * Instantiate an EPMUpToDateRepHelper for the given representations,
     * resolving build sources in the context of a workspace.
     * 
     * @param collection
     *            A WTCollection of representation EPMDocuments
     * @param workspace
     *            A workspace context
     */
    public EPMUpToDateRepHelper( WTCollection collection, EPMWorkspace workspace ) throws WTException {
        this.representations = collection;
        this.workspace = workspace;
    }

    /**
     * Instantiate an EPMUpToDateRepHelper for the given representations,
     * resolving build sources with a config spec.
     * 
     * @param collection
     *            A WTCollection of representation EPMDocuments
     * @param configSpecIn
     *            A ConfigSpec
     */
    public EPMUpToDateRepHelper( WTCollection collection, ConfigSpec configSpecIn ) throws WTException {
        this.representations = collection;
        this.configSpec = configSpecIn;
    }

    /**
     * Each getter runs init only while its own field is null. Because init fills all four fields,
     * later calls to any getter reuse the same results.
     */
    public WTKeyedMap getUpToDateRepresentations() throws WTException {
        if ( upToDateImages == null ) {
            init();
        }
        return upToDateImages;
    }

    public WTKeyedMap getOutOfDateRepresentations() throws WTException {
        if ( outOfDateImages == null ) {
            init();
        }
        return outOfDateImages;
    }

    public WTCollection getBrokenRepresentations() throws WTException {
        if ( brokenImages == null ) {
            init();
        }
        return brokenImages;
    }

    public WTKeyedMap getInCompatibleRepresentations() throws WTException {
        if ( inCompatibleImages == null ) {
            init();
        }
        return inCompatibleImages;
    }

    /**
     * All four result containers are created before the empty check, so an empty representation
     * collection yields empty results instead of nulls, and the getters do not rerun init.
     */
    private void init() throws WTException {
        upToDateImages = new WTKeyedHashMap();
        outOfDateImages = new WTKeyedHashMap();
        brokenImages = new WTHashSet();
        inCompatibleImages = new WTKeyedHashMap();

        if ( representations.size() <= 0 ) {
            return;
        }

        // Maps each representation to the documents it was built from through the
        // EPMDerivedRepHistory builtBy role. Only the keys of this map are classified below, so a
        // representation missing from it lands in no group.
        WTKeyedHashMap representationToBuildTargets = (WTKeyedHashMap) EPMSrvStructureHelper.service
                .expand( representations, EPMDerivedRepHistory.class, "builtBy", null, new NavigateCollectors.OtherSideObjects( new WTKeyedHashMap(), false ) );
        // Maps each representation to the sources it should be built from now, with each master
        // resolved to a config-spec or workspace version.
        WTKeyedHashMap representationToBuildSources = getOriginals();

        // first check if the built targets are accessible...
        {
            WTHashSet allBuiltTargets = new WTHashSet();
            for ( Iterator it = representationToBuildTargets.values().iterator(); it.hasNext(); ) {
                allBuiltTargets.addAll( (WTCollection) it.next() );
            }
            WTPrincipal user = SessionHelper.manager.getPrincipal();
            // Read access is checked once for the union of all targets. Each representation's
            // targets are then diffed against the readable ones, and any leftover marks the
            // representation broken.
            WTSet accessibleBuiltTargets = AccessControlHelper.manager.filterObjects( user, allBuiltTargets, new AccessPermissionSet( AccessPermission.READ ) );
            for ( Iterator addsAndRemoves = representationToBuildTargets.wtKeySet().persistableIterator(); addsAndRemoves.hasNext(); ) {
                EPMDocument doc = (EPMDocument) addsAndRemoves.next();
                WTCollection built = new WTHashSet( (WTCollection) representationToBuildTargets.get( doc ) );
                // remove all accessible targets from the built collection
                built.removeAll( accessibleBuiltTargets );
                if ( built.size() > 0 ) {
                    // some of the built targets are not accessible to the user
                    brokenImages.add( doc );
                }
            }
        }

        // now check if the built sources are accessible.
        {
            WTHashSet allSources = new WTHashSet();
            for ( Iterator it = representationToBuildSources.values().iterator(); it.hasNext(); ) {
                allSources.addAll( (WTCollection) it.next() );
            }
            WTPrincipal user = SessionHelper.manager.getPrincipal();
            WTSet accessibleSources = AccessControlHelper.manager.filterObjects( user, allSources, new AccessPermissionSet( AccessPermission.READ ) );
            // Iterates the build-target keys, so sources are checked only for representations that
            // have build history. Ones already marked broken are skipped.
            for ( Iterator addsAndRemoves = representationToBuildTargets.wtKeySet().persistableIterator(); addsAndRemoves.hasNext(); ) {
                EPMDocument doc = (EPMDocument) addsAndRemoves.next();
                // check if the document is already broken
                if ( !brokenImages.contains( doc ) ) {
                    WTCollection sources = new WTHashSet( (WTCollection) representationToBuildSources.get( doc ) );
                    // remove all accessible source from the collection.
                    sources.removeAll( accessibleSources );
                    if ( sources.size() > 0 ) {
                        brokenImages.add( doc );
                    }
                }
            }
        }

        // now do a compare.
        for ( Iterator addsAndRemoves = representationToBuildTargets.wtKeySet().persistableIterator(); addsAndRemoves.hasNext(); ) {
            EPMDocument doc = (EPMDocument) addsAndRemoves.next();
            if ( !brokenImages.contains( doc ) ) {
                WTCollection built = new WTHashSet( (WTCollection) representationToBuildTargets.get( doc ) );
                WTCollection sources = (WTCollection) representationToBuildSources.get( doc );
                // With equal sizes, a representation is up to date when every built target is
                // among the current sources. For example, built {A.1, B.1} against sources {A.1,
                // B.2} leaves {B.1}, which goes on to the further checks.
                if ( built.size() == sources.size() ) {
                    built.removeAll( sources );
                    if ( built.size() == 0 ) {
                        upToDateImages.put( doc, sources );
                    } else {
                        WTHashSet top = new WTHashSet( built.size(), 2 );
                        WTHashSet bottom = new WTHashSet( sources.size(), 2 );
                        top.addAll( built );
                        bottom.addAll( sources );
                        top.removeAll( bottom );
                        if ( top.size() == 0 ) {
                            outOfDateImages.put( doc, sources );
                        } else {
                            /*
                             * compare again with each working copy source
                             * replaced by its original: if the built targets
                             * then match -> outOfDate, otherwise ->
                             * inCompatible
                             */
                            top = new WTHashSet( built.size(), 2 );
                            bottom = new WTHashSet( sources.size(), 2 );
                            top.addAll( built );
                            for ( Iterator sourceIt = sources.persistableIterator(); sourceIt.hasNext(); ) {
                                EPMDocument source = (EPMDocument) sourceIt.next();
                                if ( !WorkInProgressHelper.isWorkingCopy( source ) ) {
                                    bottom.add( source );
                                } else {
                                    WTHashSet findWhat = new WTHashSet();
                                    findWhat.add( source );
                                    // Looks up the original for one working copy at a time through
                                    // the working-to-original map, and falls back to
                                    // originalCopyOf when the map has no entry.
                                    EPMDocument wp = (EPMDocument) WorkInProgressHelper.service.getWorkingToOriginalMap( findWhat ).getPersistable( source );
                                    if ( wp != null ) {
                                        bottom.add( wp );
                                    } else {
                                        bottom.add( WorkInProgressHelper.service.originalCopyOf( source ) );
                                    }
                                }
                            }

                            top.removeAll( bottom );
                            if ( top.size() == 0 ) {
                                outOfDateImages.put( doc, sources );
                            } else {
                                inCompatibleImages.put( doc, sources );
                            }

                        }
                    }
                } else {
                    // When the sizes differ and there are no sources at all, the representation
                    // counts as up to date, keyed to its built targets. Any other mismatch, such
                    // as two built targets against one source, is incompatible.
                    if ( sources.size() == 0 ) {
                        upToDateImages.put( doc, built );
                    } else {
                        inCompatibleImages.put( doc, sources );
                    }
                }
            }
        }
    }

    /**
     * Returns every representation mapped to a set of resolved sources, which is empty when it has
     * no build-source link. Sources come from the EPMDerivedRepRule buildSource role, working
     * copies are dropped, and each remaining source's master is resolved to a chosen version.
     */
    private WTKeyedHashMap getOriginals() throws WTException {
        WTKeyedHashMap result = new WTKeyedHashMap();
        if ( representations.size() <= 0 ) {
            return result;
        }
        WTKeyedHashMap representationToBuildSourcesMaster = (WTKeyedHashMap) EPMSrvStructureHelper.service
                .expand( representations, EPMDerivedRepRule.class, "buildSource", null, new NavigateCollectors.OtherSideObjects( new WTKeyedHashMap( 3, 2 ), false ) );
        WTHashSet construndSet = new WTHashSet();
        Iterator it = null;
        for ( it = representationToBuildSourcesMaster.values().iterator(); it.hasNext(); ) {
            WTCollection col = (WTCollection) it.next();
            // remove working copy sources from the collection.
            for ( Iterator it2 = col.persistableIterator(); it2.hasNext(); ) {
                EPMDocument source = (EPMDocument) it2.next();
                if ( WorkInProgressHelper.isWorkingCopy( source ) ) {
                    it2.remove();
                }
            }
            construndSet.addAll( col );
        }
        WTValuedHashMap mastersToOriginals = new WTValuedHashMap();
        // With a config spec, the masters of all remaining sources are filtered in one call with
        // access enforcement off, and the finally block restores the earlier setting. Each
        // returned iteration is then stored under its master.
        if ( configSpec != null ) {
            {
                QueryResult masters = new QueryResult();
                for ( Iterator it2 = construndSet.persistableIterator(); it2.hasNext(); ) {
                    EPMDocument document = (EPMDocument) it2.next();
                    masters.getObjectVectorIfc().getVector().add( document.getMaster() );
                }
                QueryResult desired = new QueryResult();
                boolean enforceOrig = SessionServerHelper.manager.setAccessEnforced( false );
                try {
                    desired = ConfigHelper.service.filteredIterationsOf( masters, configSpec );
                } finally {
                    SessionServerHelper.manager.setAccessEnforced( enforceOrig );
                }

                while ( desired.hasMoreElements() ) {
                    EPMDocument doc = (EPMDocument) desired.nextElement();
                    mastersToOriginals.put( doc.getMaster(), doc );
                }
            }
        } else {
            // Without a config spec, a workspace copy of the source's master wins. When there is
            // no workspace, or the master is not in it, the linked source document itself is used.
            WTValuedHashMap workspaceContext = new WTValuedHashMap();
            if ( workspace != null ) {
                for ( Iterator objectsInWorkspace = EPMWorkspaceHelper.manager.getObjectsInWorkspace( workspace, EPMDocument.class ).persistableIterator(); objectsInWorkspace
                        .hasNext(); ) {
                    EPMDocument workspaceDocument = (EPMDocument) objectsInWorkspace.next();
                    workspaceContext.put( workspaceDocument.getMaster(), workspaceDocument );
                }
            }
            for ( Iterator it2 = construndSet.persistableIterator(); it2.hasNext(); ) {
                EPMDocument document = (EPMDocument) it2.next();
                if ( workspaceContext.containsKey( document.getMaster() ) ) {
                    mastersToOriginals.put( document.getMaster(), workspaceContext.getPersistable( document.getMaster() ) );
                } else {
                    mastersToOriginals.put( document.getMaster(), document );
                }

            }
        }
        // Loops over all representations, not only those with links, so every representation gets
        // an entry. init depends on this when it reads the sources for each key of the
        // build-target map and takes their size.
        for ( Iterator it2 = representations.persistableIterator(); it2.hasNext(); ) {
            EPMDocument repSource = (EPMDocument) it2.next();
            WTCollection col = (WTCollection) representationToBuildSourcesMaster.get( repSource );
            WTHashSet newColl = new WTHashSet();
            if ( col != null ) {
                for ( Iterator it3 = col.persistableIterator(); it3.hasNext(); ) {
                    EPMDocument tar = (EPMDocument) it3.next();
                    EPMDocument original = (EPMDocument) mastersToOriginals.getPersistable( tar.getMaster() );
                    // A master the config spec does not select falls back to the linked document.
                    if ( original == null ) {
                        original = tar;
                    }
                    newColl.add( original );
                }
            }
            result.put( repSource, newColl );
        }

        return result;
    }

}

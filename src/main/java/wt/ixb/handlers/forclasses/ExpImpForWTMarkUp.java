/*
 * Exports and imports WTMarkUp objects. Export writes each attribute group through an attribute
 * handler resolved by class name, and writes ownership only at HIGH fidelity. On import, the base
 * class fills in attributes first. Then each object's additional info is rewritten so that the
 * text from the WTMarkUp class name up to the first "~" becomes the object's own identifier. This
 * happens for already persistent objects in the pre-store pass and for every object after store.
 * New ownable objects without an owner get the session principal.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.ownership.ixb.handlers.forattributes.ExpImpForOwnershipAttr;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.viewmarkup.WTMarkUp;

/** Export/Import Handler for classes that are instances of {@link wt.viewmarkup.WTMarkUp}.
 */
@ExportableType( handlerType = "Class", className = WTMarkUp.class, generateCode = true, rootTag = "WTMarkUp",
                preStoreAttributes = { //
                    wt.ufid.Federatable.class, //
                    wt.viewmarkup.WTMarkUp.class, //
                    wt.viewmarkup.MarkUp.class, //
                    wt.admin.DomainAdministered.class, //
                    wt.access.AdHocControlled.class, //
                    wt.ownership.Ownable.class }, //
                postStoreAttributes = { //
                    wt.fc.Persistable.class, //
                    wt.content.ContentHolder.class } )
public class ExpImpForWTMarkUp extends _ExpImpForWTMarkUp {

	// Used only to log how long the two import passes take, at debug level.
	private static final Logger logger = LogR.getLogger( ExpImpForWTMarkUp.class.getName() );

    /** Default constructor
     */
    public ExpImpForWTMarkUp() {
    }

	// Attribute groups are written in this order: the local exportAttribute step, Persistable,
	// Federatable, WTMarkUp, MarkUp, DomainAdministered, AdHocControlled, optional ownership, then
	// ContentHolder.
	public void exportAttributes( Object object, IxbElement e, Exporter ee ) throws WTException {
		exportAttribute( object, e, ee );
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.fc.Persistable.class.getName() ), object, e, ee );
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.ufid.Federatable.class.getName() ), object, e, ee );
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.viewmarkup.WTMarkUp.class.getName() ), object, e, ee );
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.viewmarkup.MarkUp.class.getName() ), object, e, ee );
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.admin.DomainAdministered.class.getName() ), object, e, ee );
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.access.AdHocControlled.class.getName() ), object, e, ee );
		// At any fidelity other than HIGH, the owner is left out of the element, and
		// importObjectsAttributes later defaults it to the session principal.
		if ( IXFidelity.HIGH.equals( ee.getContextData().getIXFidelity() ) ) {
		    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.ownership.Ownable.class.getName() ), object, e, ee );
		}
	    IxbHndHelper.exportAttribute( clientRegistryHandler.resolveHandlerName( wt.content.ContentHolder.class.getName() ), object, e, ee );
	}

	// The element is not read here; the markup gets the placeholder name "---" and its attributes
	// arrive in the later import passes. If the veto exception is thrown, it is swallowed and null
	// is returned.
	public Object createObject( IxbElement ee, Importer ie ) throws WTException {
		WTMarkUp markUp = null;
		try {
			markUp = WTMarkUp.newWTMarkUp( "---" );
		} catch ( WTPropertyVetoException e ) {}
		return markUp;
	}

	public String getObjectClassName() {
		return WTMarkUp.class.getName();
	}

	/** Get priority level, used during import processing
	 *  @return the import priority
	 *  @throws wt.util.WTException if the operation fails for any unspecified reason or the operation was cancelled
	 */
	 public int getImportPriority() throws WTException {
		// Returns a fixed priority of 60 to the import framework.
		return 60;
	}

    // Updates go through the same path as imports, so existing markups get the same
    // additional-info rewrite.
    public List<ElementObjectPair> updateObjectsAttributes( List<ElementObjectPair> elementObjectPairs, Importer i ) throws WTException {
        return importObjectsAttributes( elementObjectPairs, i );
    }

	public List<ElementObjectPair> importObjectsAttributes( List<ElementObjectPair> elementObjectPairs, Importer i )
	            throws WTException {
		long time = System.currentTimeMillis();
		// Later steps walk the pairs returned by the base class, not the input list.
		List<ElementObjectPair> eoPairs = super.importObjectsAttributes( elementObjectPairs, i );

        WTSet updateIds = new WTHashSet();

		for ( int u = 0; u < eoPairs.size(); u++ ) {
			ElementObjectPair eoPair = (ElementObjectPair) eoPairs.get( u );
            // Keeps the importer's current object in step with the pair being handled.
            i.setCurrentObjId( eoPair.element );
            Object object = eoPair.object;
            // Only persistent objects have an identifier yet, so only they are queued now; new
            // objects are rewritten in importObjectsAttributesAfterStore.
            if ( PersistenceHelper.isPersistent( object ) ) {
                updateIds.add( object );
            } else if ( Ownable.class.isInstance( object ) ) {
                // default the owner of the update object to the session principal only if it
                // hasn't been set by addOwnershipAttributes():
                WTPrincipalReference owner = OwnershipHelper.getOwnerReference( (Ownable) object );
                // An owner counts as unset when the reference is null or points to no class.
                if ( owner == null || owner.getReferencedClass() == null ) {
                    OwnershipHelper.setOwner( (Ownable) object, SessionMgr.getPrincipal() );
                }
            }
		}

        // update object ID in additional info
        if ( 0 < updateIds.size() ) {
            // Skips the refresh and database update when nothing was queued.
            updateMarkUps( updateIds );
        }

		if ( logger.isDebugEnabled() ) {
		    long delta = System.currentTimeMillis() - time;
			logger.debug( "importObjectAttributes took " + String.valueOf( delta ) + " ms." );
		}

		return eoPairs;
	}

	public List<ElementObjectPair> importObjectsAttributesAfterStore( List<ElementObjectPair> elementObjectPairs, Importer i )
	            throws WTException {
		long time = System.currentTimeMillis();
		// After store, every returned object is persistent, so all of them are queued without a
		// check.
		List<ElementObjectPair> eoPairs = super.importObjectsAttributesAfterStore( elementObjectPairs, i );
		// The set is sized from the pair count to avoid rehashing.
		WTSet updateIds = new WTHashSet( WTHashSet.getInitialCapacity( eoPairs.size() ) );
		for ( int u = 0; u < eoPairs.size(); u++ ) {
			ElementObjectPair eoPair = (ElementObjectPair) eoPairs.get( u );
			i.setCurrentObjId( eoPair.element );
            updateIds.add( eoPair.object );
		}
        // update object ID in additional info
        if ( 0 < updateIds.size() ) {
            updateMarkUps( updateIds );
        }
		if ( logger.isDebugEnabled() ) {
		    long delta = System.currentTimeMillis() - time;
			logger.debug( "importObjectsAttributesAfterStore took " + String.valueOf( delta ) + " ms." );
		}
		return eoPairs;
	}

	/** Called to see if the current object conflicts with any existing objects
	 * @param elements List of IxbElements to datamine
	 * @param i Importer to use which created this IxbObject
	 * @throws wt.util.WTException if the operation fails for any unspecified reason or the operation was cancelled
	 */
	public void checkConflicts( List<IxbElement> elements, Importer i ) throws WTException {
		// Finds existing objects matching the elements; each attribute handler then checks the
		// whole batch against them.
		List<ElementObjectPair> eoPairs =	_findAmongExistingObjects( elements, i );

		IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.ufid.Federatable.class.getName() ), eoPairs, i, this );
		IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.viewmarkup.WTMarkUp.class.getName() ), eoPairs, i, this );
		IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.viewmarkup.MarkUp.class.getName() ), eoPairs, i, this );
		IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.admin.DomainAdministered.class.getName() ), eoPairs, i, this );
        IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.access.AdHocControlled.class.getName() ), eoPairs, i, this );
		IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.fc.Persistable.class.getName() ), eoPairs, i, this );
		IxbHndHelper.checkConflictForAttributeBatch(  //
            clientRegistryHandler.resolveHandlerName( wt.content.ContentHolder.class.getName() ), eoPairs, i, this );

		/* ownership conflicts are checked by the ownership attribute handler */
        ExpImpForOwnershipAttr.checkConflictForAttributeBatch( eoPairs, i, this, ExpImpForRepresentation.OWNERSHIP_CONFLICT_RESOLUTIONS );
	}

    // Refreshes the given markups, rewrites each one's additional info, and writes them all back
    // in one update. The info must contain the WTMarkUp class name, followed later by a "~";
    // otherwise indexOf returns -1 and substring throws. Example: "Xwt.viewmarkup.WTMarkUp:OLD~Y"
    // gives the substring "wt.viewmarkup.WTMarkUp:OLD", which replaceAll turns into "X<new id>~Y".
    // replaceAll reads that substring as a regular expression and replaces every occurrence.
    private void updateMarkUps( final WTSet updateIds ) throws WTException {
        RefreshSpec spec = new RefreshSpec();
        try {
            // If the veto exception is thrown, it is ignored and the spec keeps its default stale
            // action.
            spec.setStaleAction( 8 );
        } catch ( WTPropertyVetoException e ) {
        }
        // Works on copies freshly read from the database, not on the objects passed in.
        WTSet updateObjs = (WTHashSet) CollectionsHelper.manager.refresh( updateIds, spec );

        for ( WTMarkUp markUp : (Collection<WTMarkUp>) updateObjs.persistableCollection() ) {
            String addItnlInfo = markUp.getAdditionalInfo();
            String objIdStr = PersistenceHelper.getObjectIdentifier( markUp ).toString();
            String newAddItnlInfo = addItnlInfo.replaceAll(
                addItnlInfo.substring( addItnlInfo.indexOf( WTMarkUp.class.getName() ), addItnlInfo.indexOf( "~" ) ), objIdStr );
            try {
                markUp.setAdditionalInfo( newAddItnlInfo );
            } catch ( WTPropertyVetoException e ) {
                // A failed set is logged and the loop goes on; that markup is still written back,
                // with its old info.
                LogHelper.devExc( e, "Exception in ExpImpForWTMarkUpAttr, problem updating oid in additional info" );
            }
        }

        // All refreshed markups are written in a single batch call, including any whose set
        // failed.
        PersistenceServerHelper.manager.update( updateObjs, false );
    }
}

/*
 * Carries an object's owning organization through export and import as two attribute values,
 * organizationId and organizationName. On export it writes the global org id and the name, or the
 * placeholder "(Secured information)" for both when the exporter lacks access. Conflict checking
 * reads those values back and records a not-found or secured-information conflict in the
 * importer's general conflict set when neither value resolves to a WTOrganization. Import sets or
 * replaces the organization reference from the id, falling back to the name, and changes the
 * identity of persisted objects rather than setting the field. Both lookups share one per-instance
 * cache.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.CommonAttributeConflictChecker;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.log4j.LogR;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * Registers this class as the attribute handler for OrganizationOwned objects, with generateCode
 * set to false.
 */
@ExportableType ( handlerType = "Attribute",className = OrganizationOwned.class , generateCode = false)
public class ExpImpForOrgIdAttr extends _ExpImpForOrgIdAttr implements CommonAttributeConflictChecker {

    // Cache of lookup results shared by getOrganizationByOrgId and getOrganizationByName, keyed by
    // the raw string from the element; a null value records a lookup that found nothing. It lives
    // as long as this handler instance and is never cleared.
    private HashMap<String, WTOrganization> orgs = new HashMap<String, WTOrganization>();
    
    // Resource bundle for the localized messages written to IxLogger when an import meets secured
    // values.
    private final static String RESOURCE 					= "wt.ixb.publicforhandlers.ixbResource";
    private final static Logger logger = LogR.getLogger( ExpImpForOrgIdAttr.class.getName() );
    // Import log used for user-facing errors and exceptions, separate from the debug logger above.
    private final static IxLoggingIfc IxLogger = LogHelper.getLogger( ExpImpForOrgIdAttr.class );
    
    private static final Logger HANDLER_LOGGER = LogR.getLogger("wt.ixb.handlers");

    static {
        // Raises this class's logger to DEBUG whenever the shared handler logger has debug
        // enabled, so one setting turns on debug output for this handler.
        if (HANDLER_LOGGER.isDebugEnabled()) {
            logger.setLevel(Level.DEBUG);
        }
    }

    @Override
    public void exportAttribute( Object object , IxbElement parent , Exporter exporter ) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("ExpImpForOrgIdAttr.exportAttribute started...");
        }
        // Objects that are not OrganizationOwned get no organization attributes at all.
        if (object==null || !(object instanceof OrganizationOwned)) {
            if (logger.isDebugEnabled()) {
                logger.debug( "object passed is null or not of type OrganizationOwned, returning doing nothing" );
            }
            return;
        } 
        OrganizationOwned oo = (OrganizationOwned)object;

        // Both values are replaced by the same placeholder when access is denied, so the import
        // side sees "(Secured information)" and raises a secured-information conflict rather than
        // looking it up.
        if ( !IxbHndHelper.hasAccess(oo.getOrganizationReference(), exporter) ) {
            if (logger.isDebugEnabled()) {
                logger.debug("ExpImpForOrgIdAttr.exportAttribute : No Access to attribute being exported" );
            }
            IxbElement elem = parent.addValue( "organizationId", "(Secured information)" );
            // Each added element is registered as a common attribute under this handler's class
            // name.
            exporter.addCommonAttribute(this.getClass().getName(), elem);

            elem = parent.addValue( "organizationName", "(Secured information)" );
            exporter.addCommonAttribute(this.getClass().getName(), elem);
        }
        else {
            // The global org id is exported, not a local identifier; import converts it back with
            // getGlobalOrgIdOfString before searching.
            String orgId = IxbHndHelper.getGlobalOrgIdForObject(oo);
            if (logger.isDebugEnabled()) {
                logger.debug("ExpImpForOrgIdAttr.exportAttribute : exporting orgId " + orgId );
            }
            
            IxbElement elem = parent.addValue( "organizationId", orgId );
            exporter.addCommonAttribute(this.getClass().getName(), elem);

            String orgName = oo.getOrganizationName();
            if (logger.isDebugEnabled()) {
                logger.debug("ExpImpForOrgIdAttr.exportAttribute : exporting orgId " + orgName );
            }
            elem = parent.addValue( "organizationName", orgName );
            exporter.addCommonAttribute(this.getClass().getName(), elem);
        }
            
        if (logger.isDebugEnabled()) {
            logger.debug("ExpImpForOrgIdAttr.exportAttribute done!");
        }
    }
    
    /**
     * Checks a single attribute by delegating to the batch check.
     */
	@Override
	public void checkConflictForAttribute(IxbElement thisAttr, Importer importer) throws WTException {
		// Wraps the element in a one-item list with a null object; the object is never consulted
		// during checking, so only the element's values matter.
		List<IxbHndHelper.ElementObjectPair> list = new ArrayList<IxbHndHelper.ElementObjectPair>(1);
		list.add(new IxbHndHelper.ElementObjectPair(thisAttr, null));
		// With a null ElementImporter the batch does not set the current object id, so conflicts
		// carry whatever id the caller set beforehand.
		checkConflictForAttributeBatch(list, importer, null);
	}
    
	/**
	 * method signature changed for the Batch methods. this one overrides the method on the interface
	 */
	@Override
	public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> theSubList, Importer importer, ElementImporter elementImporter) throws WTException {
		// A null list is accepted and only resets the current object id.
		if (theSubList != null) {
			for (IxbHndHelper.ElementObjectPair elementObjectPair : theSubList) {
				if (elementImporter != null) {
		    		// The object's display id is set before each check because
		    		// commonCheckConflictForAttribute reads it back to label any conflict it
		    		// records.
		    		String currentObjectId = elementImporter.getObjectDisplayID(elementObjectPair.element, importer); // get the natural key of the object
		    		importer.generalConflictSet.setCurrentObjectID(currentObjectId);	
				}
				commonCheckConflictForAttribute(elementObjectPair.object, elementObjectPair.element, importer);
			}
		}
		// Reset after the loop, even for a null list, so later checks do not inherit the last
		// object's id.
		importer.generalConflictSet.setCurrentObjectID("");
	}
    
	// Overload that ignores the object argument and checks only the element values.
	private void commonCheckConflictForAttribute(Object object, IxbElement parent, Importer importer ) throws WTException {
		commonCheckConflictForAttribute(parent, importer);
    }

    /**
     * Reports a conflict when the exported organization id or name is secured or cannot be resolved.
	 */
	private void commonCheckConflictForAttribute(IxbElement parent, Importer importer ) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("ExpImpForOrgIdAttr.commonCheckConflictForAttribute checking started...");
        }
		
		// Taken from the conflict set, as set by the batch loop or by the caller.
		String currentObjectId = importer.generalConflictSet.getCurrentObjectID();
		
		String orgIdFromWIndchill = parent.getValue( "organizationId" );
		String orgNameFromWIndchill = parent.getValue( "organizationName" );
		
		// A value counts as usable when it is non-null and not " ((null))". Example: id null and
		// name " ((null))" gives no usable value, so a not-found conflict is reported at once;
		// "(Secured information)" counts as usable here and is handled below.
		if ( !( (orgIdFromWIndchill != null && !orgIdFromWIndchill.equals(" ((null))")) ||
				( orgNameFromWIndchill != null && !orgNameFromWIndchill.equals(" ((null))")) ) ) {
			//have to report a conflict since there are no usable org attributes
			reportConflictForOrganizationAttributes(currentObjectId, orgIdFromWIndchill, orgNameFromWIndchill, importer, parent); 
			return;
		}
		
		//first check the org id
		wt.org.WTOrganization orgFromOrgId = null;
		if ( orgIdFromWIndchill != null ) {
		    // A secured id ends the check with a secured-information conflict; the name is not
		    // examined in this case.
		    if ( orgIdFromWIndchill.equals("(Secured information)") ) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ExpImpForOrgIdAttr.commonCheckConflictForAttribute : raising ORGANIZATION_NOT_FOUND conflict, since organizationID is secured information");
                }
		        // Light preview uses a generic message taking only the placeholder; a full import
		        // names the object and the id value in the message.
		        if ( importer.isLightPreview() ) {
		        	importer.generalConflictSet.addConflict( 
		        			IXBConflictType.ORGANIZATION_SECURED_INFO_CONFLICT,
		        			new IXBImpConflict(
		        					"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
		                            "ORGANIZATION_EXPORTED_AS_SECURED",
		        					new Object[] { "(Secured information)" },
		        					"organizationId",
		        					orgIdFromWIndchill,
		                            currentObjectId,
		                            true),
		        					parent, importer, null);
		        }
		        else {
		        	importer.generalConflictSet.addConflict(
		        			IXBConflictType.ORGANIZATION_SECURED_INFO_CONFLICT,
		        			new IXBImpConflict(
		        					"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
		                            IXBImpConflictRB.ORGANIZATION_ID_MARKED_AS_SECURED,
		                            new Object[] { currentObjectId, orgIdFromWIndchill },
		                            "organizationId",
		                            orgIdFromWIndchill,
		                            currentObjectId,
		                            true ),
		        					parent,
		        					importer,
		        					null );
		        }

				return;
			}	
            // A resolved id makes the check end without a conflict, whatever the name says.
            orgFromOrgId = getOrganizationByOrgId(orgIdFromWIndchill);
		}
		
		// Reached when the id is absent or did not resolve. Example: an id that matches no
		// organization with name "Acme" goes on to a name lookup, and only a failed name lookup
		// raises a conflict.
		if ( (orgIdFromWIndchill == null || orgFromOrgId == null) ) {
		    // No name to fall back on, so the unresolved id is reported as not found.
		    if ( orgNameFromWIndchill == null) {
				reportConflictForOrganizationAttributes(currentObjectId, orgIdFromWIndchill, orgNameFromWIndchill, importer, parent);
				return;
		    }
		    else if ( orgNameFromWIndchill.equals("(Secured information)") ) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ExpImpForOrgIdAttr.commonCheckConflictForAttribute : raising ORGANIZATION_NOT_FOUND conflict,since organizationName is secured information");
                }
                if ( importer.isLightPreview() ) {
                    importer.generalConflictSet.addConflict( 
                            IXBConflictType.ORGANIZATION_SECURED_INFO_CONFLICT,
                            new IXBImpConflict(
                                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                    "ORGANIZATION_EXPORTED_AS_SECURED",
                                    new Object[] { "(Secured information)" },
                                    "organizationName",
                                    orgNameFromWIndchill,
                                    currentObjectId,
                                    true),
                                    parent, importer, null);
                }
                else {
                    importer.generalConflictSet.addConflict(
                            IXBConflictType.ORGANIZATION_SECURED_INFO_CONFLICT,
                            new IXBImpConflict(
                                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                    IXBImpConflictRB.ORGANIZATION_ID_MARKED_AS_SECURED,
                                    new Object[] { currentObjectId, orgNameFromWIndchill },
                                    "organizationName",
                                    orgNameFromWIndchill,
                                    currentObjectId,
                                    true ),
                                    parent,
                                    importer,
                                    null );
                }
                
                return;
            }
            
			// Name lookup uses the same cache as the id lookup.
			WTOrganization orgFromOrgName = getOrganizationByName(orgNameFromWIndchill);
			if (orgFromOrgName == null) {
				reportConflictForOrganizationAttributes(currentObjectId, orgIdFromWIndchill, orgNameFromWIndchill, importer, parent);
				return;
			}
		}

		if (logger.isDebugEnabled()) {
		    logger.debug("ExpImpForOrgIdAttr.commonCheckConflictForAttribute conflict checking done.");
		}
	}

    @Override
    public void checkConflictForAttribute( Object object , IxbElement parent , Importer importer ) throws WTException {
    	commonCheckConflictForAttribute(object, parent, importer);
    }
    
    // Records an ORGANIZATION_NOT_FOUND conflict for the object. The attribute named in the
    // conflict is organizationId when an id was exported, otherwise organizationName, and both
    // stay null when neither was present. Both raw values are passed as message arguments so the
    // message can show what was searched for.
    protected void reportConflictForOrganizationAttributes(String currentObjectId, String orgIdFromWindchill, String orgNameFromWindchill, Importer importer, IxbElement parent) throws WTException {
    	String orgIdentifierAttributeName = null;
    	String orgIdentifierAttributeValue = null;
    	if (orgIdFromWindchill != null) {
    		orgIdentifierAttributeName = "organizationId";
    		orgIdentifierAttributeValue = orgIdFromWindchill;
    	} else if (orgNameFromWindchill != null) {
    		orgIdentifierAttributeName = "organizationName";
    		orgIdentifierAttributeValue = orgNameFromWindchill;
    	}
    	
        // Light preview uses the generic message without the object id; a full import uses a
        // message that also names the object.
        if (importer.isLightPreview()) {
        	importer.generalConflictSet.addConflict(
        			IXBConflictType.ORGANIZATION_NOT_FOUND,
        			new IXBImpConflict(
        					"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
        					"org_not_found_generic",
        					new Object[] {orgIdFromWindchill, orgNameFromWindchill},
        					orgIdentifierAttributeName, 
        					orgIdentifierAttributeValue,
        					currentObjectId,
        					true),
        					parent,
        					importer,
        					null);
        } else {
        	importer.generalConflictSet.addConflict(
        			IXBConflictType.ORGANIZATION_NOT_FOUND,
        			new IXBImpConflict(
        					"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
        					"org_not_found",
        					new Object[] { currentObjectId, orgIdFromWindchill, orgNameFromWindchill },
        					orgIdentifierAttributeName, 
        					orgIdentifierAttributeValue,
        					currentObjectId,
        					true),
        					parent,
        					importer,
        					null);
        }
    }

    @Override
    public Object importAttribute( Object object , IxbElement parent , Importer importer ) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("ExpImpForOrgIdAttr.importAttribute started...");
        }
        try {
	        // Non-OrganizationOwned input returns null, which importAttributeBatch stores back
	        // into the pair.
	        if(object == null || !(object instanceof OrganizationOwned)) {
	        	return null;
	        }
	        OrganizationOwned oo = (OrganizationOwned)object;
	        WTOrganization organization = oo.getOrganization();

	        // The sub-context is read only when an application context exists, so a missing
	        // context leaves both null.
	        IXApplicationContext applicationContext = importer.getContextData().getIXApplicationContext();
	        IXApplicationContext subContext = applicationContext != null ? applicationContext.getSubContext() : null;
	        
	        // An existing organization is kept unchanged except in a package import or the two
	        // replication sub-contexts; in those cases, or when no organization is set, the values
	        // from the file are applied. Example: a PACKAGE import of an object that already has
	        // an organization continues below and may replace it.
	        if(organization != null && !IXApplicationContext.PACKAGE.equals(applicationContext)
	                                && !IXApplicationContext.PDM_CONTEXT_REPLICATION.equals(subContext)
	                                && !IXApplicationContext.PRODUCT_DESIGN_DATA_REPLICATION.equals(subContext)) {
	        		return object;
	        }
	        
	        // The id is preferred; the name is used only when the id is missing, " ((null))", or
	        // does not resolve.
	        String orgReference = parent.getValue("organizationId");
	        
	        if (orgReference != null && !orgReference.equals(" ((null))"))
	        {
	        	// A secured id is logged as needing action but the lookup still runs with the
	        	// placeholder text; a failed lookup falls through to the name.
	        	if(orgReference.equals("(Secured information)")){
                    IxLogger.error( WTMessage.getLocalizedMessage( 
                            RESOURCE, "action_needed_for_secured_info",
                            new Object[] { "organizationId" } ) );
                }
	        	
	        	wt.org.WTOrganization org = getOrganizationByOrgId(orgReference);

	        	// Hook that lets a subclass resolve the outcome itself; returning true ends the
	        	// import with the object as it is.
	        	if( resolveConflictOrThrowException(org, orgReference, object, parent, importer) )
	        	{
	        		return object;
	        	}

	        	if (org != null) {
	        		if ( logger.isDebugEnabled() ){
	        			logger.debug("Setting org reference for " + object.getClass().getName() + ": org = " + org.getName());
	        		}
	        		// Builds a principal reference to the found organization for setting or
	        		// replacing the object's reference.
	        		WTPrincipalReference orgRef = WTPrincipalReference.newWTPrincipalReference(org);

	        		// With no current organization the reference is set directly; an equal
	        		// organization needs no change; a different one goes through
	        		// updateOrgReference so persisted objects are handled by identity change.
	        		if(organization == null) {
	        			oo.setOrganizationReference(orgRef);
	        			return object;	
	        		}
	        		else if(organization.equals(org)) {
	        			return object;
	        		}
	        		else {
	        			updateOrgReference(oo, orgRef);
	        			return object;
	        		}
	        	}
	        }

	        // fall back to the organization name when the id is missing or could not be resolved
	        String orgName = parent.getValue("organizationName");
	        // Neither the id nor the name gave an organization, so the object is returned
	        // unchanged; any conflict is reported by the conflict check, not here.
	        if(orgName == null || orgName.equals(" ((null))")){
	        	return object;
	        }
	        // As with the id, a secured name is logged and the lookup still runs on the
	        // placeholder text.
	        if(orgName.equals("(Secured information)")){
	        	IxLogger.error( WTMessage.getLocalizedMessage( 
	        			RESOURCE, "action_needed_for_secured_info",
	        			new Object[] { "organizationName" } ) );
	        }
	        wt.org.WTOrganization orgFromName = getOrganizationByName(orgName);
	                    
            if( resolveConflictOrThrowException(orgFromName, orgName, object, parent, importer) )
            {
                return object;
            }
                
	        // An unresolved name leaves the object untouched rather than failing the import.
	        if (orgFromName == null) {
	        	return object;
	        }
	        if ( logger.isDebugEnabled() ){
	        	logger.debug("Setting org reference for " + object.getClass().getName() + ": org = " + orgFromName.getName());
	        }
	        WTPrincipalReference orgRef = WTPrincipalReference.newWTPrincipalReference(orgFromName);

	        // Same three cases as the id path: set when empty, replace when different, leave alone
	        // when equal.
	        if(organization == null) {
	        	oo.setOrganizationReference(orgRef);
	        	return object;	
	        }
	        else if(!organization.equals(orgFromName)) {
	        	updateOrgReference(oo, orgRef);
	        	return object;
	        }
	        return object;
        } catch (Exception e) {
            IxLogger.logException(e);
            throw new WTException(e);
        }
    }

    // Always returns false in this class, so both import paths go on to apply the looked-up
    // organization; subclasses can override it to handle the result themselves.
    protected boolean resolveConflictOrThrowException( wt.org.WTOrganization organization ,
            String namedReference , Object obj , IxbElement parent , Importer importer ) throws WTException
    {
        return false;
    }

    /**
     * Imports the attribute for every element/object pair of the batch.
     */
    @Override
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> theSubList, Importer importer) throws WTException {
        // Each pair's object is replaced by the returned value, which is null for objects that are
        // not OrganizationOwned.
        if (theSubList != null) {
            for (IxbHndHelper.ElementObjectPair elementObjectPair : theSubList) {
            	elementObjectPair.object = importAttribute(elementObjectPair.object, elementObjectPair.element, importer);
            }
        }
    }

    /**
     * Looks up an organization by its global org id, caching the result (including misses).
     */
    private WTOrganization getOrganizationByOrgId(String orgReferenceStr) throws WTException {
        // Access enforcement is off during the lookup so organizations the current user cannot
        // read still resolve; the previous state returned here is restored in the finally block.
        boolean wasEnabled = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            WTOrganization org = null;

            if (orgReferenceStr != null) {
                // containsKey rather than a null check from get, so a cached miss is returned as
                // null without querying again.
                if (orgs.containsKey(orgReferenceStr)) {
                    org = orgs.get(orgReferenceStr);
                    if( org != null && logger.isDebugEnabled() ) { 
                        logger.debug("Getting org from cache: orgId=" + orgReferenceStr + " org=" + org.getName() ); 
                    }
                    return org;
                }
                else {
                    // The exported string is converted to a global org id before the search.
                    org = IxbHndHelper.getOrganizationByGlobalOrgId(IxbHndHelper.getGlobalOrgIdOfString(orgReferenceStr));
                    if(org != null ) {
                        if ( logger.isDebugEnabled() ) {
                            logger.debug("Getting org from DB: orgId=" + orgReferenceStr + " org=" + org.getName() );
                        }
                        orgs.put(orgReferenceStr, org);
                        return org;
                    }
                    else {
                        // Misses are cached too, so repeated objects with the same unknown id cost
                        // one query.
                        orgs.put(orgReferenceStr, null);
                        if( logger.isDebugEnabled() ) { 
                            logger.debug("No Organization was found for the orgId=" + orgReferenceStr); 
                        }
                    }
                }
            }
            else {
                if( logger.isDebugEnabled() ) { 
                    logger.debug("Org Id was null. So no Organization was found"); 
                }
            }

            return null;
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced( wasEnabled );
        }
    }

    /**
     * Looks up an organization by its name, caching the result (including misses).
     */
    private WTOrganization getOrganizationByName(String orgReferenceStr) throws WTException {
        // Same pattern as the id lookup, with access enforcement off and restored in finally.
        boolean wasEnabled = SessionServerHelper.manager.setAccessEnforced( false );
        try {
            WTOrganization org = null;

            if (orgReferenceStr != null) {
                // Shares the map with the id lookup, and entries are keyed by the string alone, so
                // a name equal to a previously seen id string returns that cached entry.
                if (orgs.containsKey(orgReferenceStr)) {
                    org = orgs.get(orgReferenceStr);
                    if (org != null && logger.isDebugEnabled()){
                        logger.debug("Getting org from cache: orgName=" + orgReferenceStr + " org=" + org.getName());
                    }
                    return org;
                }
                else {
                    // Searches by organization name instead of by global org id.
                    org = IxbHndHelper.getWTOrganizationByName(orgReferenceStr);
                    if(org != null ) {
                        if ( logger.isDebugEnabled() ) {
                            logger.debug("Getting org from DB: orgName=" + orgReferenceStr + " org=" + org.getName() );
                        }
                        orgs.put(orgReferenceStr, org);
                        return org;
                    }
                    else {
                        // A miss is cached as null, as in the id lookup.
                        orgs.put(orgReferenceStr, null);
                        if( logger.isDebugEnabled() ) { 
                            logger.debug("No Organization was found for the orgName=" + orgReferenceStr); 
                        }
                    }
                }
            }
            else {
                if( logger.isDebugEnabled() ) { 
                    logger.debug("Org Name was null. So no Organization was found"); 
                }
            }

            return null;
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced( wasEnabled );
        }
    }

    /**
     * This method updates the organization reference, either directly on a non persisted object or by
     * changing the identity of the persisted object or its master.
     */
    private void updateOrgReference(OrganizationOwned oo, WTPrincipalReference orgRef) throws WTException, WTPropertyVetoException {

        // A non-persisted object can take the new reference directly, since it has no stored
        // identity yet.
        if (!PersistenceHelper.isPersistent(oo)) {
            if ( logger.isDebugEnabled() ) logger.debug(" Setting orgRef " +orgRef +" on non persisted objected " + oo);

            oo.setOrganizationReference(orgRef);
            return;
        }
        Identified identifiedObj = null;
        // For iterated objects the identity change is applied to the master, not to the iteration.
        if (oo instanceof Iterated) {
            // LOAD MASTER
            identifiedObj = (Identified)((Iterated) oo).getMaster();
        }
        else {
            if (oo instanceof Identified) {
                identifiedObj = (Identified)oo;
            }
        }

        IdentificationObject io = identifiedObj.getIdentificationObject();
        // Only an identification object of the organization-owned namespace type carries the
        // reference; for any other type the object is left unchanged.
        if (io instanceof OrganizationOwnedIdentificationObjectNamespace) {
            ((OrganizationOwnedIdentificationObjectNamespace) io).setOrganizationReference(orgRef);

            if ( logger.isDebugEnabled() ) logger.debug(" Setting orgRef " + orgRef + " on " + oo + " by changing the identity as the object is already persisted");
            // The reference is set on the identification object and then applied through the
            // identity service, not by setting the field on the persisted object.
            IdentityHelper.service.changeIdentity(identifiedObj, io);

        }
    }
}

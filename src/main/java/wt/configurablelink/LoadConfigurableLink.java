/*
 * Loads configurable links between persisted objects from load-file rows. Three one-shot create
 * methods each read the allowed role class pairs for the link type from its association constraint
 * items. For each pair they resolve the role objects with the finder classes, check the
 * constraint, skip duplicates and insert the link. Revision links use a begin/end pair instead:
 * begin creates or reuses the link and caches it in the load cache as the current IBA holder, so
 * attribute rows that follow apply to it. End reads it back, saves or applies the attribute values
 * and clears the directive flags. Failures are collected, printed with the row's values, and
 * reported by returning false.
 */
package wt.configurablelink;

import com.ptc.core.lwc.server.LoadAttValues;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;
import com.ptc.core.meta.type.mgmt.server.impl.association.DefaultAssociationConstraintItem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.configurablelink.ConfigurableLinkHelper.ConfigLinkType;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.LoadValue;
import wt.inf.container.WTContainerHelper;
import wt.introspection.ClassInfo;
import wt.introspection.RoleInfo;
import wt.introspection.WTIntrospector;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ac.DefaultServices;
import wt.type.ClientTypedUtility;
import wt.type.TypeDefinitionReference;
import wt.type.TypeManaged;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.QueryIterationsCallback;
import wt.vc.struct.StructServerHelper;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * <pre>
 * API used for loading {@linkplain ConfigurableLink Configurable Links} via {@linkplain wt.load.LoadServerHelper wt.load}.
 * </pre>
 *
 * <p><code>attribute=value</code> pairs are grouped together relative to 
 * their roles and are used for the lookup of both role objects in the link.</p>
 */
public final class LoadConfigurableLink {

    /** Logger for this class. */
    private static final Logger logger = LogR.getLogger(LoadConfigurableLink.class.getName());
	
	/**
	 * Resource bundle holding the localized message texts; every WTMessage lookup below passes a
	 * numeric key into it, and the key chosen (for example "1" versus "6") separates role A
	 * failures from role B failures.
	 */
	private static final String RESOURCE = "wt.configurablelink.configurablelinkResource";
	
	/**
	 * Load-file attribute names that describe role A; the finders read them through getValue, and
	 * appendNVPairs reads them again to echo a failed row. Only the number is read as mandatory.
	 */
	protected static final String ROLE_A_NUMBER = "roleANumber";
	protected static final String ROLE_A_VERSION = "roleAVersion";
	protected static final String ROLE_A_ITERATION = "roleAIteration";
	protected static final String ROLE_A_VIEW = "roleAView";
	protected static final String ROLE_A_VARIATION1 = "roleAVariation1";
	protected static final String ROLE_A_VARIATION2 = "roleAVariation2";
	protected static final String ROLE_A_ORGID = "roleAOrganizationId";
	protected static final String ROLE_A_ORGNAME = "roleAOrganizationName";
	
	/**
	 * Role B counterparts of the role A names, read by the same code paths when a finder is built
	 * with isRoleA false.
	 */
	protected static final String ROLE_B_NUMBER = "roleBNumber";
	protected static final String ROLE_B_VERSION = "roleBVersion";
	protected static final String ROLE_B_ITERATION = "roleBIteration";
	protected static final String ROLE_B_VIEW = "roleBView";
	protected static final String ROLE_B_VARIATION1 = "roleBVariation1";
	protected static final String ROLE_B_VARIATION2 = "roleBVariation2";
	protected static final String ROLE_B_ORGID = "roleBOrganizationId";
	protected static final String ROLE_B_ORGNAME = "roleBOrganizationName";
	
	/**
	 * Mandatory attribute naming the link type; it is resolved to a TypeDefinitionReference for
	 * creating the link and to a TypeIdentifier for the constraint lookup and the duplicate check.
	 */
	protected static final String LINK_TYPE = "linkType";

	/** Load cache key of the current configurable link. */
    private static final String CURRENT_CONFIGURABLE_LINK = " Current Configurable Link";
    
    /** Load cache key of the current content holder. */
    private static final String CURRENT_CONTENT_HOLDER = "Current ContentHolder";
    
	/**
	 * Prefix for the load-cache key of the link under edit; getLinkCacheKey(null) returns it
	 * unchanged, so cacheLink writes and getCachedConfigurableLink reads the same key.
	 */
	private static final String CONFIGURABLE_LINK_CACHE_KEY = "CONFIGURABLE_LINK_CACHE_KEY:";
	
    /**
     * Turns one role's load values into a single persisted object: the constructor copies the
     * role's number and organization values, a subclass builds the statement spec, and
     * queryRoleObject runs it and insists on exactly one match.
     */
    static abstract class RoleObjectFinder {
		final String number;
		final String orgId;
		final String orgName;
		final boolean _isRoleA;
		/**
		 * Class name used for the role object query.
		 */
		private String _roleQueryClassname;
		
		/**
		 * When set, the role object is looked up as the latest iteration 
		 * instead of by querying the statement spec directly.
		 */
		private boolean isLatestIterationLookupNeeded;
		
		/**
		 * Read and then cleared by queryRoleObject; IterationRoleObjectFinder.getStatementSpec
		 * sets it when neither a version nor an iteration is given.
		 */
		protected boolean isLatestIterationLookupNeeded() {
			return this.isLatestIterationLookupNeeded;
		}
	
		protected void setLatestIterationLookupNeeded(
				boolean isLatestIterationLookupNeeded) {
			this.isLatestIterationLookupNeeded = isLatestIterationLookupNeeded;
		}
		
		RoleObjectFinder(
		        final Hashtable valueTable, 
		        final Hashtable defaultValueTable, 
		        final boolean isRoleA, 
		        final String className) throws WTException {
		    // The number is read as mandatory and both organization values as optional; getValue
		    // returns null for blank values, and each null value is later left out of the query
		    // criteria.
		    _isRoleA = isRoleA;
		    _roleQueryClassname = className;
		    if (isRoleA) {
		        number = getValue(ROLE_A_NUMBER, valueTable, defaultValueTable, true);
		        orgId = getValue(ROLE_A_ORGID, valueTable, defaultValueTable, false);
		        orgName = getValue(ROLE_A_ORGNAME, valueTable, defaultValueTable, false);
		    } else {
		        number = getValue(ROLE_B_NUMBER, valueTable, defaultValueTable, true);
		        orgId = getValue(ROLE_B_ORGID, valueTable, defaultValueTable, false);
		        orgName = getValue(ROLE_B_ORGNAME, valueTable, defaultValueTable, false);		        
		    }
		}
		
		String getNumber() { return number; }
		
		String getOrgId() { return orgId; }
		
		String getOrgName() { return orgName; }

		/**
		 * Runs the latest-iteration query for the role; queryRoleObject calls it only when the
		 * latest-iteration flag is set.
		 */
		abstract QueryResult getLatestIterationQueryResult(StatementSpec spec) throws PersistenceException, QueryException, WTException;
		
		boolean isRoleA() { return _isRoleA; }
		
		String getRoleQueryClassname() { return _roleQueryClassname; }
		
		protected void setRoleQueryClassname(final String classname) { _roleQueryClassname = classname; }
		
		Persistable queryRoleObject() throws WTException {
		    // The spec must be built before the flag is tested, because building it is what sets
		    // the latest-iteration flag in the iteration finders.
		    final StatementSpec ss = getStatementSpec();
		    QueryResult qr = null;
		    if (isLatestIterationLookupNeeded) {
		        qr = getLatestIterationQueryResult(ss);
		        // The flag is cleared after use so a second call on the same finder does not take
		        // the latest-iteration path unless getStatementSpec sets it again.
		        setLatestIterationLookupNeeded(false);
		    } else {
		        qr = PersistenceHelper.manager.find(ss);
		    }		    
		    return handleResult(qr);
		}
		
		Persistable handleResult(final QueryResult qr) throws WTException {
		    Object result = null;
		    // Zero matches and several matches both fail the row; the resource key depends on the
		    // role, so the printed error tells which side of the link could not be pinned down.
		    if (qr.size() == 0) {
		        final String message = this.isRoleA() ? "1" : "6";
		        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, message, new String [] {}));
		    } else if (qr.size() > 1) {
		        final String message = this.isRoleA() ? "2" : "7";
		        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, message, new String [] {}));
		    } else {
		        result = qr.nextElement();
		    }
		    // A query whose class was added with a select flag yields Persistable arrays instead
		    // of single objects, so the first element is taken in that case.
		    return (result instanceof Persistable ? (Persistable)result : ((Persistable [])result)[0]);
		}
		
		/**
		 * Builds a StatementSpec based on the available role attributes from a connected configurable link.
		 * @return A StatementSpec based on the available role attributes from a {@code ConfigurableLink}.
		 * @throws WTException
		 */
		abstract StatementSpec getStatementSpec() throws WTException;

		/**
		 * Returns a QuerySpec for the provided {@code classname} with the common role criteria appended.
		 * @param classname - The class of the role object to query.
		 * @return A QuerySpec.
		 * @throws WTException
		 */
		QuerySpec getCommonAttributesQuerySpec(final String classname) throws WTException {
			// getClass turns the name into a Class, and getInitializedQuerySpec rejects classes
			// that ConfigurableLinkHelper does not support before any criteria are added.
			final QuerySpec qs = getInitializedQuerySpec(getClass(classname));
		    appendCommonCriteria(qs);            
		    return qs;
		}
		
		Class getClass(final String classname) throws WTException {
		    Class c = null;
		    try {
		        // A missing class is rethrown as WTException, so callers only have to handle that
		        // one checked type.
		        c = Class.forName(classname);
		    } catch (final ClassNotFoundException e) {
		        throw new WTException(e);
		    }
		    return c;
		}
		
		QuerySpec getInitializedQuerySpec(final String classname) throws WTException {
		    return getInitializedQuerySpec(getClass(classname));
		}
		
		QuerySpec getInitializedQuerySpec(final Class c) throws WTException {
		    // Validation happens before the QuerySpec is built, so an unsupported role class fails
		    // without any query being run.
		    ConfigurableLinkHelper.validateSupportedRoleClass(c);
		    return new QuerySpec(c);		    
		}
		
		/**
		 * Appends {@linkplain SearchCondition SearchConditions} to the 
		 * {@linkplain QuerySpec} related to the following attributes 
		 * of a {@linkplain ConfigurableLink}:
		 * <ul>
		 * <li> roleANumber or roleBNumber</li>
		 * <li> roleAOrganizationId or roleBOrganizationId</li>
		 * <li> roleAOrganizationName or roleBOrganizationName</li>
		 * </ul>
		 * 
		 * @param qs - A QuerySpec
		 * @throws WTException
		 */
		void appendCommonCriteria(final QuerySpec qs) throws WTException {
		    // Criteria are appended against the spec's first class, index 0, which is the role
		    // class the spec was built for.
		    final Class roleClass = qs.getClassAt(0);
		    if (getNumber() != null) {
		        qs.appendWhere(new SearchCondition(
		                roleClass, 
		                getAttribute(roleClass, "number"), 
		                "=", 
		                getNumber()), new int[] { 0 });
		        
		        // An AND is appended only when a further condition follows, keeping the where
		        // clause well formed. Example: number 0001 with only an organization name yields
		        // "number = 0001 AND organization id = <id>"; with no organization values nothing
		        // follows the number condition.
		        if (getOrgId() != null || getOrgName() != null) {
		            qs.appendAnd();	                
		        }
		    }
		    
		    // The organization id value and the organization name value are both resolved the same
		    // way, by looking them up as a principal name through getOrganizationReference; when
		    // both are set, both conditions must hold.
		    if (getOrgId() != null) {
		        appendOrgCriteria(qs, getOrganizationReference(getOrgId()), roleClass);
		        if (getOrgName() != null) {
		            qs.appendAnd();
		        }
		    }
		    
		    if (getOrgName() != null) {
		        appendOrgCriteria(qs, getOrganizationReference(getOrgName()), roleClass);
		    }
		}
		
		/**
		 * Converts the reference attribute {@code wt.org.WTOrganization} to a long value 
		 * and then creates a {@linkplain SearchCondition} of form 
		 * <pre> {@code organizationReference.key.id = <organizationId>} </pre>
		 * (through the master for Iterated classes).
		 * 
		 * @param qs - A QuerySpec
		 * @param ref - A {@linkplain wt.org.WTPrincipalReference WTOrganization reference} initialized with the provided name value
		 * @param roleClass - Class 
		 * @throws WTException
		 */
		void appendOrgCriteria(
		        final QuerySpec qs, 
		        final WTPrincipalReference ref, 
		        final Class roleClass) throws WTException {
		    // For Iterated classes the attribute path is prefixed with "master>" so the
		    // organization is matched through the master; other classes are matched on their own
		    // attribute.
		    String attr = "organizationReference.key.id";
		    if (Iterated.class.isAssignableFrom(roleClass)) {
		        attr = "master>"+attr;
		    }
		    // The condition compares the organization reference key id against a one-element id
		    // array taken from the resolved principal reference.
		    qs.appendWhere(new SearchCondition(
		            roleClass, 
		            attr, 
		            new long[] { ((ObjectIdentifier)ref.getKey()).getId() }), new int[] { 0 });
		}		

		private String getAttribute(final Class c, final String name) throws WTException {
			// Maps the property name to its QueryName through introspection, so the condition uses
			// the query path for that class rather than the bare property name.
			return (String)WTIntrospector.getClassInfo(c).getPropertyDescriptor(name).getValue("QueryName");
		}
			
		WTPrincipalReference getOrganizationReference(final String name) throws WTException {
		    WTPrincipalReference ref = null;		        
		    // The name is resolved in the directory context of the exchange container; a name that
		    // cannot be resolved fails the row with resource key "3" and the name as argument.
		    final DirectoryContextProvider dcp = WTContainerHelper.service.getExchangeContainer().getContextProvider();
		    ref = OrganizationServicesHelper.manager.getPrincipalReference(name, WTOrganization.class, dcp);
		    if (ref == null) {
		        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "3", new String [] { name }));
		    }
		    return ref;
		}
	}

    /**
     * Finds a master object; the constructor swaps the given role class for a master class before
     * any query is built, so link rows whose constraint names an iteration class still query
     * masters.
     */
    static class MasterRoleObjectFinder extends RoleObjectFinder {
		
    	MasterRoleObjectFinder(
    	        final Hashtable valueTable, 
    	        final Hashtable defaultValueTable, 
    	        final boolean isRoleA,
    	        final String classname) throws WTException {
    		super(valueTable, defaultValueTable, isRoleA, classname);
        	// Runs after super, which stored the original class name; the replacement makes
        	// getStatementSpec query the master class.
        	final String updatedClassname = getValidMasterQueryClass(classname);
        	setRoleQueryClassname(updatedClassname);
    	}
    	
    	/**
    	 * Returns a class name usable for querying the master of the given {@code classname}. 
    	 * A Mastered class is returned unchanged; for an {@linkplain Iterated Iterated} class the 
    	 * class of its "master" role is returned. Other classes are not supported.
    	 * @param classname - The role class name from a {@linkplain wt.configurablelink.ConfigurableLink ConfigurableLink} connection. 
    	 * @return The master class name to query.
    	 * @throws WTException
    	 */
    	String getValidMasterQueryClass(final String classname) throws WTException {
    	    String className = classname;
    	    try {
    	    	final Class c = Class.forName(className);
    	    	// Mastered classes are used as given; an Iterated class is replaced by the class
    	    	// on the other side of its "master" role as reported by introspection; any other
    	    	// class throws WTRuntimeException, which the create methods catch as a generic
    	    	// exception for that pair.
    	    	if (!Mastered.class.isAssignableFrom(c)) {
    	    		if (Iterated.class.isAssignableFrom(c)) {
    		        	// Update "Role" class to the "other side" role for MasterReference check.
        	    		final ClassInfo info = WTIntrospector.getClassInfo(c);
        	    		final RoleInfo roleInfo = info.getOtherSideRole("master");
        	    		className = roleInfo.getValidClass().getName();	    			
    	    		} else {
                    	throw new WTRuntimeException(ConfigurableLinkHelper.getClassNotSupportedMessage(c));	    			
    	    		}
    	    	}
    	    } catch (final ClassNotFoundException e) {
    	        throw new WTException(e);
    	    }
    	    return className;
    	}

    	@Override
    	StatementSpec getStatementSpec() throws WTException {
    	    // Master lookups use only number and organization criteria; this spec does not set the
    	    // latest-iteration flag, so queryRoleObject runs it through
    	    // PersistenceHelper.manager.find.
    	    return getCommonAttributesQuerySpec(getRoleQueryClassname());
    	}    	     

    	@Override
    	QueryResult getLatestIterationQueryResult(final StatementSpec ss) {
    		// Masters have no latest iteration lookup.
    	    return null;
    	}
	}

    /**
     * Finds one iteration from number, organization, version, iteration and view values: either an
     * explicit version or iteration query is built, or, when both are absent, the latest iteration
     * is found through a LatestConfigSpec query.
     */
    static class IterationRoleObjectFinder extends RoleObjectFinder {
    	String iteration;
    	String version;
    	String view;
    	String variation1;
    	String variation2;
    	
	    IterationRoleObjectFinder(
	            final Hashtable valueTable, 
	            final Hashtable defaultValueTable, 
	            final boolean isRoleA, 
	            final String classname) throws WTException {
	    	super(valueTable, defaultValueTable, isRoleA, classname);
	    	// All five iteration values are optional; a blank value becomes null through getValue
	    	// and its condition is skipped.
	    	if (isRoleA) {
	    		iteration = getValue(ROLE_A_ITERATION, valueTable, defaultValueTable, false);
	    		version = getValue(ROLE_A_VERSION, valueTable, defaultValueTable, false);
	    		view = getValue(ROLE_A_VIEW, valueTable, defaultValueTable, false);
	    		variation1 = getValue(ROLE_A_VARIATION1, valueTable, defaultValueTable, false);
	    		variation2 = getValue(ROLE_A_VARIATION2, valueTable, defaultValueTable, false);
	    	} else {
	    		iteration = getValue(ROLE_B_ITERATION, valueTable, defaultValueTable, false);
	    		version = getValue(ROLE_B_VERSION, valueTable, defaultValueTable, false);
	    		view = getValue(ROLE_B_VIEW, valueTable, defaultValueTable, false);
	    		variation1 = getValue(ROLE_B_VARIATION1, valueTable, defaultValueTable, false);
	    		variation2 = getValue(ROLE_B_VARIATION2, valueTable, defaultValueTable, false);
	    	}
	    	// Called from the constructor, so the check uses a subclass's overriding getIteration;
	    	// for RevisionRoleObjectFinder that returns null and the check never fails.
	    	validateIterationSpecificationValues();
	    }
	    
	    String getIteration() { return iteration; }
	    String getVersion() { return version; }
	    String getView() { return view; }
	    String getVariation1() { return variation1; }
	    String getVariation2() { return variation2; }
	    
	    private void validateIterationSpecificationValues() throws WTException {
	    	// An iteration without a version is rejected. Example: number 0001 with iteration 3
	    	// and no version fails with key "19" carrying both values; adding version A makes the
	    	// row valid.
	    	if (getNumber() != null && getIteration() != null && getVersion() == null) {
	    		throw new WTException(
	    				WTMessage.getLocalizedMessage(
	    						RESOURCE, 
	    						"19", 
	    						new Object[] { getNumber(), getIteration() }));
	    	}
	    }
	    
	    @Override
	    StatementSpec getStatementSpec() throws WTException {
		    final QuerySpec qs = 
		    	getInitializedQuerySpec(getRoleQueryClassname());
		    // With neither version nor iteration the spec gets no criteria here and only carries
		    // the role class; getLatestIterationQueryResult later reads that class and builds its
		    // own query.
		    if (getVersion() == null && getIteration() == null) {
		    	setLatestIterationLookupNeeded(true);
		    } else {
		    	// Common criteria come first because appendIterationSpecificCriteria starts with
		    	// an AND that joins onto them.
		    	appendCommonCriteria(qs);
		    	appendIterationSpecificCriteria(qs);
		    }
		    return qs;
	    }
	    
	    void appendIterationSpecificCriteria(QuerySpec qs) throws WTException {
		    final Class roleClass = qs.getClassAt(0);
		    
		    // The leading AND is added only when at least one condition below will be appended; a
		    // view on a class that is not ViewManageable is ignored and adds nothing.
		    if (
	    		getIteration() != null || getVersion() != null || 
				(getView() != null && 
				ViewManageable.class.isAssignableFrom(roleClass))) {
				qs.appendAnd();
		    }
			    
			// Trace with version A and iteration 3: "versionId = A AND iterationId = 3". With
			// version A and no iteration: "versionId = A AND latest iteration", so the newest
			// iteration of A is chosen.
			if (getVersion() != null) {
				qs.appendWhere(
				    new SearchCondition(
				    	roleClass, 
				    	"versionInfo.identifier.versionId", 
				    	"=", 
				    	getVersion()), new int[] { 0 });
				
				qs.appendAnd();
				if (getIteration() == null) {
			        qs.appendWhere(
		    	    	VersionControlHelper.getSearchCondition(roleClass, true),
		    	    	new int [] { 0 });
				} else {
				    qs.appendWhere(
				   		new SearchCondition(
				   			roleClass, 
			    			"iterationInfo.identifier.iterationId", 
			    			"=", 
			    			getIteration()), new int[] { 0 });
				}
			}
	    
			// The view is matched by its persisted id; variations are applied only together with a
			// view, each through ViewHelper, whose returned spec takes the next condition.
			if (getView() != null && ViewManageable.class.isAssignableFrom(roleClass)) {
				
				if (getIteration() != null || getVersion() != null) {
					qs.appendAnd();
				}
	
				qs.appendWhere(
						new SearchCondition(
								roleClass, 
								"view.key.id", 
								new long [] { getViewId(getView()) }), new int[] { 0 });
				
				if (getVariation1() != null) {
					qs = ViewHelper.appendWhereVariation(qs, roleClass, new int [] { 0 }, Variation1.class, Variation1.toVariation1(getVariation1()), false);
				}
				
				if (getVariation2() != null) {
					qs = ViewHelper.appendWhereVariation(qs, roleClass, new int [] { 0 }, Variation2.class, Variation2.toVariation2(getVariation2()), false);
				}
				
				// With a view but no version or iteration, the latest-iteration condition is added
				// so only latest iterations in that view can match; more than one match still
				// fails in handleResult.
				if (getIteration() == null && getVersion() == null) {
					qs.appendAnd();
			        qs.appendWhere(
		    	    	VersionControlHelper.getSearchCondition(roleClass, true),
		    	    	new int [] { 0 });					
				}
			}
	    }
	    
	    long getViewId(final String viewName) throws WTException {		
			// The view is looked up by name through ViewHelper; its object identifier id is what
			// the view.key.id condition compares against.
			final View view = ViewHelper.service.getView(viewName);
			return PersistenceHelper.getObjectIdentifier(view).getId();
		}
	    
	    @Override
	    QueryResult getLatestIterationQueryResult(final StatementSpec ss) throws PersistenceException, QueryException, WTException {
	    	// Only the class is taken from the spec built by getStatementSpec; the criteria are
	    	// rebuilt inside the callback that queryIterations applies to its own QuerySpec.
	    	final Class roleClass = ((QuerySpec)ss).getClassAt(0);
            return ConfigHelper.service.queryIterations(
            	    new QuerySpec(roleClass), 
            	    new LatestConfigSpec(), 
            	    new QueryIterationsCallback() {
                        @Override
                        public void appendTo(final QuerySpec qs) throws WTException {
                        	// Common criteria are appended only when a number or organization
                        	// value exists, and the AND before them joins them to whatever the
                        	// spec holds when the callback runs.
                        	if (
	        	        		getNumber() != null || 
	        	        		getOrgId() != null || 
	        	        		getOrgName() != null) {
                        		qs.appendAnd();
                        		appendCommonCriteria(qs);
                        	}
                        	// Called even with no version, iteration or view; its guards then
                        	// append nothing and the LatestConfigSpec alone picks the latest
                        	// iteration.
                        	appendIterationSpecificCriteria(qs);
                            if (logger.isDebugEnabled()) logger.debug(qs);
                        }
                    });
	    }
	}
    
    /**
     * Finds a version rather than a given iteration: getIteration always returns null here, so any
     * iteration value is ignored and a given version resolves to its latest iteration.
     */
    static class RevisionRoleObjectFinder extends IterationRoleObjectFinder {
		
	    RevisionRoleObjectFinder(
	            final Hashtable valueTable, 
	            final Hashtable defaultValueTable, 
	            final boolean isRoleA, 
	            final String className) throws WTException {
	    	super(valueTable, defaultValueTable, isRoleA, className);

	    	// Rereads the version, view and variation values into the inherited fields; the
	    	// iteration value read by the superclass is not used, because getIteration is
	    	// overridden.
	    	if (isRoleA) {
	    		version = getValue(ROLE_A_VERSION, valueTable, defaultValueTable, false);
	    		view = getValue(ROLE_A_VIEW, valueTable, defaultValueTable, false);
	    		variation1 = getValue(ROLE_A_VARIATION1, valueTable, defaultValueTable, false);
	    		variation2 = getValue(ROLE_A_VARIATION2, valueTable, defaultValueTable, false);
	    	} else {
	    		version = getValue(ROLE_B_VERSION, valueTable, defaultValueTable, false);
	    		view = getValue(ROLE_B_VIEW, valueTable, defaultValueTable, false);
	    		variation1 = getValue(ROLE_B_VARIATION1, valueTable, defaultValueTable, false);
	    		variation2 = getValue(ROLE_B_VARIATION2, valueTable, defaultValueTable, false);
	    	}
	    }
	    
	    @Override
	    String getIteration() { return null; }
	    
	    @Override
	    void appendIterationSpecificCriteria(QuerySpec qs) throws WTException {
		    final Class roleClass = qs.getClassAt(0);
		    // Same AND structure as the parent method without the iteration branch. Example:
		    // version B and view Design give "versionId = B AND latest iteration AND view.key.id =
		    // <id>".
		    if (
	    		getVersion() != null || 
				(getView() != null && 
				ViewManageable.class.isAssignableFrom(roleClass))) {
				qs.appendAnd();
		    }
			    
			if (getVersion() != null) {
				qs.appendWhere(
				    new SearchCondition(
				    	roleClass, 
				    	"versionInfo.identifier.versionId", 
				    	"=", 
				    	getVersion()), new int[] { 0 });
				
				qs.appendAnd();
			    qs.appendWhere(
		   			VersionControlHelper.getSearchCondition(roleClass, true),
		   			new int [] { 0 });
			}	    
			
			if (getView() != null && ViewManageable.class.isAssignableFrom(roleClass)) {
				if (getVersion() != null) {
					qs.appendAnd();
				}
				qs.appendWhere(            
						new SearchCondition(
			        	roleClass, 
			        	"view.key.id", 
			        	new long [] { getViewId(getView()) }), new int [] { 0 });
				
				if (getVariation1() != null) {
					qs = ViewHelper.appendWhereVariation(qs, roleClass, new int [] { 0 }, Variation1.class, Variation1.toVariation1(getVariation1()), false);
				}
				
				if (getVariation2() != null) {
					qs = ViewHelper.appendWhereVariation(qs, roleClass, new int [] { 0 }, Variation2.class, Variation2.toVariation2(getVariation2()), false);
				}
				
				// Without a version, the latest-iteration condition is appended after the view and
				// variation conditions, as in the parent method.
				if (getVersion() == null) {
					qs.appendAnd();
			        qs.appendWhere(
		    	    	VersionControlHelper.getSearchCondition(roleClass, true),
		    	    	new int [] { 0 });					
				}
			}
	    }
    }

	/**
	 * Chooses a finder over part classes: with useMaster a MasterRoleObjectFinder for
	 * wt.part.WTPartMaster, otherwise an IterationRoleObjectFinder for wt.part.WTPart; the create
	 * methods below build their finders from constraint class names instead.
	 */
	protected RoleObjectFinder getRoleObjectFinder(
		final Hashtable valueTable, 
		final Hashtable defaultValueTable, 
		final boolean isRoleA,
		final boolean useMaster) throws WTException {
		final String roleClassname = (useMaster ? "wt.part.WTPartMaster" : "wt.part.WTPart");
		return (useMaster ? 
				new MasterRoleObjectFinder(valueTable, defaultValueTable, isRoleA, roleClassname) :
				new IterationRoleObjectFinder(valueTable, defaultValueTable, isRoleA, roleClassname));
	}
	
	/**
	 * Validates that the two role objects are allowed to take part in a link of the 
	 * link type given in the load values, according to the association constraints.
	 * 
	 * @param roleAObject - The role A object.
	 * @param valueTable
	 * @param defaultValueTable
	 * @param roleBObject - The role B object.
	 * @throws WTException
	 */
	protected static void validateAssociationConstraint(
			final Persistable roleAObject,
			final Hashtable valueTable, 
			final Hashtable defaultValueTable,
			final Persistable roleBObject) throws WTException {
		 // The type name must resolve to a TypeDefinitionReference; otherwise the row fails with
		 // key "5" and the name before the constraint service is asked.
		 final String typeName = getValue(LINK_TYPE, valueTable, defaultValueTable, true);
		 final TypeDefinitionReference tdr = TypedUtility.getTypeDefinitionReference(typeName);
		 if (tdr == null) {
			 throw new WTException(
                     WTMessage.getLocalizedMessage(
	                         RESOURCE, 
	                         "5", 
	                         new Object [] { typeName }));
		 }
		 
		final TypeIdentifier type = new WCTypeIdentifier(typeName);		 
		
		final boolean isValidAssociation = 
			AssociationConstraintHelper.service.isValidAssociation(roleAObject, type, roleBObject);
		// When the constraint service rejects the pair, the message names both role classes and
		// the link type's external form, using the text "null" for any missing piece.
		if (!isValidAssociation) {
			final String NULL_VALUE = "null";
			final String classA = (roleAObject != null ? roleAObject.getClass().getName() : NULL_VALUE);
			final String linkType = (type != null ? type.toExternalForm() : NULL_VALUE);
			final String classB = (roleBObject != null ? roleBObject.getClass().getName() : NULL_VALUE);
			throw new WTException(
				WTMessage.getLocalizedMessage(RESOURCE, "18", new Object [] { classA, linkType, classB }));
		}
     }
	
	 protected static TypeDefinitionReference getLinkTDR(
             final Hashtable valueTable, 
             final Hashtable defaultValueTable) throws WTException {
         // Same lookup and key "5" failure as in validateAssociationConstraint; the create methods
         // call this first so an unknown type fails before any role query.
         final String linkTypeValue = getValue(LINK_TYPE, valueTable, defaultValueTable, true);
         final TypeDefinitionReference tdr = TypedUtility.getTypeDefinitionReference(linkTypeValue);
         if (tdr == null) {
	         throw new WTException(
                 WTMessage.getLocalizedMessage(
	                     RESOURCE, 
	                     "5", 
	                     new Object [] { linkTypeValue }));
         }
         return tdr;
	 }

	 protected static void populateSuccessMessage(
             final String linkTypeValue, 
             final Persistable roleAObject,
             final Persistable roleBObject, 
             final Vector messages, 
             final String code) throws WTException {
        // Message arguments are ordered link type, role B identity, role A identity; the caller
        // picks the resource key, for example "0" for reference, "14" for masters and "15" for
        // describe links. The text is printed to the load log and added to messages.
        String message = WTMessage.getLocalizedMessage(
        		RESOURCE, code, 
                new Object[] {linkTypeValue, roleBObject.getIdentity(),
                        roleAObject.getIdentity()});
        LoadServerHelper.printMessage(message);
        messages.addElement(message);		 
	}

	protected static void populateLoggingMessage(
        final String linkTypeValue, 
        final Persistable roleAObject,
        final Persistable roleBObject, 
        final Vector messages) throws WTException {
	    // Used when the link already exists: key "20" with the same argument order as the success
	    // message, and the row still counts as a success.
	    String message = WTMessage.getLocalizedMessage(RESOURCE, "20", 
	            new Object[] {linkTypeValue, roleBObject.getIdentity(),
	                    roleAObject.getIdentity()});
	    LoadServerHelper.printMessage(message);
	    messages.addElement(message);
	}
	   
	/**
	 * Creates a configurable reference link between an iteration (role A) and a master (role B).
	 * 
	 * @param valueTable
	 *            A Hashtable containing attribute name/value pairs parsed from
	 *            the currently processing input stream.
	 * @param defaultValueTable
	 *            A Hashtable containing the original name/value pairs defined
	 *            in the input stream at atomic business object scope.
	 * @param messages
	 *            A Vector to store the success messages.
	 * 
	 * @return <code>boolean<code> true is success and false when an error occurs.
	 */
	public static boolean createConfigurableReferenceLink(
         final Hashtable valueTable, 
         final Hashtable defaultValueTable, 
         final Vector messages) {

	    // Errors from every attempted role class pair and from the setup steps are collected here
	    // and printed only if no pair produced or found a link.
	    final List<Exception> errors = new ArrayList<Exception>(10);
	    
	    try {
	    
            // The link type is resolved three ways: as a TypeDefinitionReference for creating the
            // link, as a TypeIdentifier for the duplicate check, and as the key for the constraint
            // items that list the allowed role class pairs.
            final TypeDefinitionReference linkTDR = getLinkTDR(valueTable, defaultValueTable);
            final TypeIdentifier ti = 
            	getTypeIdentifier(
            		getValue(LINK_TYPE, valueTable, defaultValueTable, true));
		    final List typeBaseData = 
		        getRoleBaseTypes(
		        	ti, getValue(LINK_TYPE, valueTable, defaultValueTable, true));
		    
		    // typeBaseData alternates role A and role B class names, so each step of two is one
		    // allowed pair. The first pair whose objects resolve and pass the checks ends the
		    // method with true, and earlier failures are then discarded.
		    for (int i = 0; i < typeBaseData.size(); i += 2) {
			    try {
			        final String roleAClassname = (String)typeBaseData.get(i);
			        final String roleBClassname = (String)typeBaseData.get(i + 1);
			        // Role A is an iteration and role B a master; a result of another type makes
			        // the cast throw ClassCastException, caught below as a generic failure of this
			        // pair.
			        final Iterated roleAObject = 
			        	(Iterated)(new IterationRoleObjectFinder(
			        		valueTable, defaultValueTable, true, roleAClassname)).queryRoleObject();
				    final Mastered roleBObject =  
				    	(Mastered)(new MasterRoleObjectFinder(
				    		valueTable, defaultValueTable, false, roleBClassname)).queryRoleObject();
		
				    // Check to see if "these two objects" are allowed to participate in "this" link based on the configuration
				    validateAssociationConstraint(
					    roleAObject, valueTable, defaultValueTable, roleBObject);
				    
				    // A link of the same class between the same two objects counts only when its
				    // type identifier equals ti, so a link of another subtype does not block
				    // creation.
				    final boolean isExistingLink = 
				    	isExistingLinks(
					    	roleAObject,
					    	roleBObject,
					    	ConfigLinkType.CONFIGURABLE_REFERENCE_LINK,
					    	ti);
				    if (isExistingLink) {
				        populateLoggingMessage(
				            getValue(LINK_TYPE, valueTable, defaultValueTable, true),
				            roleAObject, roleBObject, messages);
				        return true;
				    }
				    
				    ConfigurableReferenceLink link = 
                        ConfigurableReferenceLink.newConfigurableReferenceLink(
                            roleAObject, roleBObject, linkTDR);
				    // Containers are checked before the insert, so a disallowed container
				    // combination fails this pair without writing anything.
				    validateRoleContainers(link);
				    // Inserted through the server persistence manager; unlike
				    // createConfigurableMastersLink, no CREATE access check is made here.
				    PersistenceServerHelper.manager.insert(link);
				    populateSuccessMessage(
				        getValue(LINK_TYPE, valueTable, defaultValueTable, true),
				        roleAObject, roleBObject, messages, "0");
				    // At most one link is created per row, even when several role class pairs
				    // could resolve.
				    return true;
				    
			    } catch (final WTException e) {
			    	errors.add(e);
			    } catch (final Exception e) {
			    	errors.add(e);
			    }
		    }
	    } catch (final WTException e) {
	    	errors.add(e);
	    } catch (final Exception e) {
	    	errors.add(e);
	    }
	     
	    // Errors go only to the load log through handleErrorMessage; messages receives nothing on
	    // failure.
	    for (Exception t : errors) {
	        handleErrorMessage(t, valueTable, defaultValueTable, ConfigurableReferenceLink.class, messages);
	    }

	    return false;
    }
	
	/**
	 * Creates a configurable masters link between two masters.
	 * 
	 * @param valueTable
	 *            A Hashtable containing attribute name/value pairs parsed from
	 *            the currently processing input stream.
	 * @param defaultValueTable
	 *            A Hashtable containing the original name/value pairs defined
	 *            in the input stream at atomic business object scope.
	 * @param messages
	 *            A Vector to store the success messages.
	 * 
	 * @return <code>boolean<code> true is success and false when an error occurs.
	 */
	public static boolean createConfigurableMastersLink(
		final Hashtable valueTable, 
		final Hashtable defaultValueTable, 
		final Vector messages) {

		 // Same pair loop and error handling as createConfigurableReferenceLink, with both roles
		 // resolved as masters.
		 final List<Exception> errors = new ArrayList<Exception>(10);
		 
		 try {

	            final TypeDefinitionReference linkTDR = getLinkTDR(valueTable, defaultValueTable);
            	final TypeIdentifier ti = 
            		getTypeIdentifier(
            			getValue(LINK_TYPE, valueTable, defaultValueTable, true));			    
			    final List typeBaseData = 
			        getRoleBaseTypes(
			            ti, getValue(LINK_TYPE, valueTable, defaultValueTable, true));  
			    		    
			    for (int i = 0; i < typeBaseData.size(); i += 2) {
				    try {
				        final String roleAClassname = (String)typeBaseData.get(i);
				        final String roleBClassname = (String)typeBaseData.get(i + 1);
				        final Mastered roleAObject =  
				        	(Mastered)(new MasterRoleObjectFinder(
					    		valueTable, defaultValueTable, true, roleAClassname)).queryRoleObject();
				        final Mastered roleBObject =  
				        	(Mastered)(new MasterRoleObjectFinder(
					    		valueTable, defaultValueTable, false, roleBClassname)).queryRoleObject();
						    
					    // Check to see if "these two objects" are allowed to participate in "this" link based on the configuration
					    validateAssociationConstraint(
					    		roleAObject, valueTable, defaultValueTable, roleBObject);
					    
					    final boolean isExistingLink = 
					    	isExistingLinks(
						    	roleAObject,
						    	roleBObject,
						    	ConfigLinkType.CONFIGURABLE_MASTERS_LINK,
						    	ti);
					    if (isExistingLink) {
					        populateLoggingMessage(
					            getValue(LINK_TYPE, valueTable, defaultValueTable, true),
					            roleAObject, roleBObject, messages);
					        return true;
					    }
					    
					    ConfigurableMastersLink link = 
                            ConfigurableMastersLink.newConfigurableMastersLink(
                                roleAObject, roleBObject, linkTDR);
			    	    validateRoleContainers(link);
					    // Masters links also require CREATE permission on the new link before
					    // insert; a denial is collected as this pair's error.
					    AccessControlHelper.manager.checkAccess(link, AccessPermission.CREATE);
					    
					    PersistenceServerHelper.manager.insert(link);
					    populateSuccessMessage(
				        	getValue(LINK_TYPE, valueTable, defaultValueTable, true),
				        	roleAObject, roleBObject, messages, "14");
					    return true;
					    
				    } catch (final WTException e) {
				    	errors.add(e);
				    } catch (final Exception e) {
				    	errors.add(e);
				    }
			    }
		 } catch (final WTException e) {
			 errors.add(e);
		 } catch (final Exception e) {
			 errors.add(e);
		 }
		 
		 for (Exception t : errors) {
		     handleErrorMessage(t, valueTable, defaultValueTable, ConfigurableMastersLink.class, messages);
		 }
		                
	     return false;
    }
	
	/**
	 * Creates a configurable describe link between two iterations.
	 * 
	 * @param valueTable
	 *            A Hashtable containing attribute name/value pairs parsed from
	 *            the currently processing input stream.
	 * @param defaultValueTable
	 *            A Hashtable containing the original name/value pairs defined
	 *            in the input stream at atomic business object scope.
	 * @param messages
	 *            A Vector to store the success messages.
	 * 
	 * @return <code>boolean<code> true is success and false when an error occurs.
	 */
	public static boolean createConfigurableDescribeLink(
        final Hashtable valueTable, 
        final Hashtable defaultValueTable, 
        final Vector messages) {
		
	    // Same pair loop as the other create methods, with both roles resolved as iterations
	    // through IterationRoleObjectFinder.
	    final List<Exception> errors = new ArrayList<Exception>(10);
	     
		try {

            final TypeDefinitionReference linkTDR = getLinkTDR(valueTable, defaultValueTable);
            final TypeIdentifier ti = 
            	getTypeIdentifier(
            		getValue(LINK_TYPE, valueTable, defaultValueTable, true));			    
	        final List typeBaseData = 
	            getRoleBaseTypes(
                    ti, getValue(LINK_TYPE, valueTable, defaultValueTable, true));
	        
	        for (int i = 0; i < typeBaseData.size(); i += 2) {
			    try {
			        final String roleAClassname = (String)typeBaseData.get(i);
			        final String roleBClassname = (String)typeBaseData.get(i + 1);
			        final Iterated roleAObject =  
			        	(Iterated)(new IterationRoleObjectFinder(
				    		valueTable, defaultValueTable, true, roleAClassname)).queryRoleObject();
			        final Iterated roleBObject = 
					    (Iterated)(new IterationRoleObjectFinder(
						    		valueTable, defaultValueTable, false, roleBClassname)).queryRoleObject();
				    
				    // Check to see if "these two objects" are allowed to participate in "this" link based on the configuration
				    validateAssociationConstraint(
				    		roleAObject, valueTable, defaultValueTable, roleBObject);
				    
				    final boolean isExistingLink = 
				    	isExistingLinks(
					    	roleAObject,
					    	roleBObject,
					    	ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK,
					    	ti);
				    if (isExistingLink) {
				        populateLoggingMessage(
				            getValue(LINK_TYPE, valueTable, defaultValueTable, true),
				            roleAObject, roleBObject, messages);
				        return true;
				    }
				    
				    ConfigurableDescribeLink link = 
                        ConfigurableDescribeLink.newConfigurableDescribeLink(
                            roleAObject, roleBObject, linkTDR);
				    validateRoleContainers(link);
				    PersistenceServerHelper.manager.insert(link);
				    populateSuccessMessage(
					        getValue(LINK_TYPE, valueTable, defaultValueTable, true),
					        roleAObject, roleBObject, messages, "15");
				    return true;
				    
			    } catch (final WTException e) {
			    	errors.add(e);
			    } catch (final Exception e) {
			    	errors.add(e);
			    }
	        }
        } catch (final WTException e) {
        	errors.add(e);
        } catch (final Exception e) {
        	errors.add(e);
        }
        
        for (Exception t : errors) {
            handleErrorMessage(t, valueTable, defaultValueTable, ConfigurableDescribeLink.class, messages);
        }

        return false;
    }

    protected static String getValue(
	    final String name, 
	    final Hashtable valueTable, 
	    final Hashtable defaultValueTable, 
	    final boolean isMandatory) throws WTException {
	    
    	// isMandatory maps to 0 for required and 1 for optional in the LoadServerHelper call; the
    	// result is trimmed, and blank text becomes null.
    	return handleValue(
    	    LoadServerHelper.getValue(
    	        name, valueTable, defaultValueTable, isMandatory ? 0 : 1));
    }

    protected static String handleValue(final String value) {
        String val = value;
        // Example: "  0001 " becomes "0001", and "   " or "" becomes null, so a blank cell behaves
        // like an absent one in every finder.
        if (val != null) {
            val = val.trim();
            if (val.equals("")) {
                val = null;
            }
        }
        return val;
    }
    
    /**
     * Prints the error message together with the load values of the link.
     * @param t - The error
     * @param valueTable
     * @param defaultValueTable
     * @param linkClass - Distinguishes the "named" Link function when deriving the 
     * function header of the printed message.
     * @param messages
     */
    static void handleErrorMessage(
            final Exception t, 
            final Hashtable valueTable, 
            final Hashtable defaultValueTable,
            final Class linkClass,
            final Vector messages) {
    	
        // Builds one failure report per error: a header naming the create function, the row's
        // values, then the error text, printed to the load log as a single message.
        final StringBuilder sb = new StringBuilder();
        String function = null;
        if (ConfigurableReferenceLink.class.isAssignableFrom(linkClass)) {
            function = "\ncreateConfigurableReferenceLink: ";
        } else if (ConfigurableMastersLink.class.isAssignableFrom(linkClass)) {
            function = "\ncreateConfigurableMastersLink: ";
        } else if (ConfigurableDescribeLink.class.isAssignableFrom(linkClass)) {
            function = "\ncreateConfigurableDescribeLink: ";
        }
        sb.append("Failure! " + function);
        try {
            // Rereading the values can itself fail on a missing mandatory value; that error is
            // appended to the text, so the original error is still printed after it.
            appendNVPairs(valueTable, defaultValueTable, linkClass, sb);
        } catch (final WTException e) {
            // A missing mandatory value while building the failure text is noted in the text,
            // and error reporting for the row continues.
            sb.append("\n" + e.getLocalizedMessage());
        }
   	    
        // WTException messages are taken localized; other exceptions use getMessage, which may
        // return null and then appears as "null".
        final String msg = (t instanceof WTException) ? 
    	    ((WTException)t).getLocalizedMessage() : t.getMessage();
   	    sb.append("\n" + msg);
   	    LoadServerHelper.printMessage(sb.toString());
    }
    
    /**
     * Appends the link type and the role attribute values of the link to {@code sb}, 
     * grouped by role.
     * 
     * @param valueTable
     * @param defaultValueTable
     * @param linkClass - Determines whether each role is an Iterated or a Mastered role.
     * @param sb
     * @throws WTException
     */
    static void appendNVPairs(
            final Hashtable valueTable, 
            final Hashtable defaultValueTable, 
            final Class linkClass,
            final StringBuilder sb) throws WTException {
    	// Role kinds per link class: reference links get Iterated A and Mastered B, describe links
    	// Iterated on both sides, masters links Mastered on both sides; any other class, such as
    	// ConfigurableRevisionLink, gets Mastered for A and Iterated for B.
    	final Class roleAClass = 
    		linkClass.equals(ConfigurableReferenceLink.class) || 
    		linkClass.equals(ConfigurableDescribeLink.class) ? 
    				Iterated.class : Mastered.class;
   	    final Class roleBClass = 
   	    	linkClass.equals(ConfigurableReferenceLink.class) || 
   	    	linkClass.equals(ConfigurableMastersLink.class) ? 
   	    			Mastered.class : Iterated.class;
    	// The link type is read as mandatory, so a row missing it makes appendNVPairs throw, which
    	// handleErrorMessage turns into a line of text.
    	appendNV(LINK_TYPE, valueTable, defaultValueTable, true, sb);
    	appendNVPairs(roleAClass, true, valueTable, defaultValueTable, sb);
    	appendNVPairs(roleBClass, false, valueTable, defaultValueTable, sb);
    }
    
    static void appendNVPairs(
    		final Class roleClass,
    		final boolean isRoleA,
    		final Hashtable valueTable, 
            final Hashtable defaultValueTable, 
            final StringBuilder sb) throws WTException {
    	// Mastered roles echo only number and organization values; Iterated roles add version,
    	// iteration, view and variations. The number is mandatory in all four branches.
    	if (roleClass.equals(Mastered.class) && isRoleA) {
    		appendNV(ROLE_A_NUMBER, valueTable, defaultValueTable, true, sb);
        	appendNV(ROLE_A_ORGID, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_ORGNAME, valueTable, defaultValueTable, false, sb);
    	} else if (roleClass.equals(Mastered.class) && !isRoleA) {
    		appendNV(ROLE_B_NUMBER, valueTable, defaultValueTable, true, sb);
        	appendNV(ROLE_B_ORGID, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_ORGNAME, valueTable, defaultValueTable, false, sb);
    	} else if (roleClass.equals(Iterated.class) && isRoleA) {
    		appendNV(ROLE_A_NUMBER, valueTable, defaultValueTable, true, sb);
        	appendNV(ROLE_A_VERSION, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_ITERATION, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_VIEW, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_VARIATION1, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_VARIATION2, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_ORGID, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_A_ORGNAME, valueTable, defaultValueTable, false, sb);
    	} else if (roleClass.equals(Iterated.class) && !isRoleA) {
    		appendNV(ROLE_B_NUMBER, valueTable, defaultValueTable, true, sb);
        	appendNV(ROLE_B_VERSION, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_ITERATION, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_VIEW, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_VARIATION1, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_VARIATION2, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_ORGID, valueTable, defaultValueTable, false, sb);
        	appendNV(ROLE_B_ORGNAME, valueTable, defaultValueTable, false, sb);
    	} else {
           	// Only Mastered.class and Iterated.class are accepted, matched by equality, so passing
           	// a subclass or a concrete role class here throws.
           	throw new WTRuntimeException(
                    "roleClass = " + roleClass + " not supported.  "+
                    "Only support roleClass=Mastered.class or roleClass=Iterated.class");    		
    	}
    }
    
    static void appendNV(
        final String attr,
        final Hashtable valueTable, 
        final Hashtable defaultValueTable, 
        final boolean isMandatory,
        final StringBuilder sb) throws WTException {
        // Only non-null values are written, each as " name=value". Example: linkType X and
        // roleANumber 0001 give " linkType=X roleANumber=0001".
        final String value = getValue(attr, valueTable, defaultValueTable, isMandatory);
        if (value != null) {
            sb.append(" " + attr);
            sb.append("=");
            sb.append(value);
        }
    }
  	
	/**
	 * 1. Finds the association constraint items of the link type.
	 * <br>
	 * 2. Gets the roleA class names from the association constraint items.
	 * <br>
	 * 3. Gets the roleB class names from the association constraint items.
	 * <br> 
	 * @param ti - The link type identifier
	 * @param linkType - The link type name used in the error message
	 * @return Format: <roleA classname>, <roleB classname>, <roleA classname>, <roleB classname>...
	 * @throws WTException
	 */
	protected static List<String> getRoleBaseTypes(
        final TypeIdentifier ti, 
        final String linkType) throws WTException {
    	// Queries the association constraint items whose linkPersistedType equals the persisted
    	// form of ti; the class is added with a select flag, so each result row is a Persistable
    	// array.
    	final QuerySpec ss = 
    		new QuerySpec();
        final int q = ss.appendClassList(
        	DefaultAssociationConstraintItem.class, true);
        
        String type = null;
		try {
			// A RemoteException from the type lookup is wrapped so callers see a WTException.
			type = ClientTypedUtility.getPersistedType(ti);
		} catch (final RemoteException e) {
			throw new WTException(e);
		}
		
        final SearchCondition sc = 
        	new SearchCondition(
        		DefaultAssociationConstraintItem.class, 
            	"linkPersistedType", 
            	"=", 
            	type);
        ss.appendWhere(sc, q);
        
        QueryResult qr = PersistenceHelper.manager.find(ss);
        // A link type with no constraint items fails with key "8" and the link type name, since no
        // role class pair could be tried.
        if (qr.size() == 0) {
            throw new WTException(
        		WTMessage.getLocalizedMessage(
        			RESOURCE, "8", new String[] { linkType }));
        }
        // Two entries per item, role A class then role B class, so callers step through the list
        // two at a time. Example: two items give [A1, B1, A2, B2]. The initial capacity only sizes
        // the list.
        final List result = new ArrayList(qr.size() * 4);
        while (qr.hasMoreElements()) {
            DefaultAssociationConstraintItem aci = 
            	(DefaultAssociationConstraintItem) ((Persistable[])qr.nextElement())[0];
            // The persisted role types are turned into type identifiers and reduced to their Java
            // class names, which the finders pass to Class.forName.
            TypeIdentifier roleAType = new WCTypeIdentifier(aci.getRoleAPersistedType());
            result.add(roleAType.getClassnameFromTypename());
            TypeIdentifier roleBType = new WCTypeIdentifier(aci.getRoleBPersistedType());
            result.add(roleBType.getClassnameFromTypename());
        }
        return result;
    }
    
    @SuppressWarnings("unused")
    private static long getLatestTypeDefId(final TypeDefinitionReference tdr) throws WTException{
    	
    	// Finds the latest iteration on the type definition's branch and returns its object id, or
    	// 0 when no row matches.
    	final QuerySpec qsLatest = new QuerySpec(WTTypeDefinition.class);
        SearchCondition sc = new SearchCondition(WTTypeDefinition.class, "iterationInfo.branchId", new long[]{tdr.getKey().getBranchId()});
        qsLatest.appendWhere(sc, new int[]{0});
        qsLatest.appendAnd();
        sc = VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true);
        qsLatest.appendWhere(sc, new int[]	{0});
        final QueryResult result = PersistenceHelper.manager.find(qsLatest);
        
        final TypeDefinition td = result.hasMoreElements() ? (TypeDefinition)result.nextElement() : null;
    	return (td != null ? PersistenceHelper.getObjectIdentifier(td).getId() : 0);
    }
    
	protected static void validateRoleContainers(final BinaryLink link) throws WTException {
		// The container check works on collections, so the single link is wrapped in a one-element
		// set.
		final WTCollection set = new WTHashSet(WTHashSet.getInitialCapacity(1));
		set.add(link);
		StructServerHelper.validateRoleObjectContainers(set);
	}

	protected static TypeIdentifier getTypeIdentifier(final String linktype) throws IllegalFormatException {
		String value = linktype;
		// Example: "a|b" becomes "WCTYPE|a|b", while "WCTYPE|a|b" and a plain "a" are passed on
		// unchanged.
		if (value.indexOf("|") != -1 && !value.startsWith("WCTYPE|")) {
			value = "WCTYPE|" + value; 
		}
		return AssociationConstraintHelper.getTypeIdentifier(value);
	}

	/**
	 * Checks whether a Link of the given type already exists between the two 
	 * role objects.
	 *
	 * @param roleAObject
	 * @param roleBObject
	 * @param linkType -
	 *             One of the following:
	 *             <code>ConfigLinkType.CONFIGURABLE_REFERENCE_LINK
	 *             </code> <code>ConfigLinkType.CONFIGURABLE_MASTERS_LINK
	 *             </code> <code>ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK
	 *             </code>
	 * @param ti - The link type identifier
	 *
	 * @return boolean True is a Link exists, false otherwise.
	 * @throws WTException
	 */
	protected static boolean isExistingLinks(
		final Persistable roleAObject,
		final Persistable roleBObject,
		final ConfigLinkType linkType,
		final TypeIdentifier ti) throws WTException {
		// The link class to query follows from linkType; the search matches both role keys and
		// then compares each hit's type identifier with ti.
		final boolean exists = false;
		Class clazz = null;
		if (linkType == ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK) {
			clazz = ConfigurableDescribeLink.class;
		} else if (linkType == ConfigLinkType.CONFIGURABLE_REFERENCE_LINK) {
			clazz = ConfigurableReferenceLink.class;
		} else if (linkType == ConfigLinkType.CONFIGURABLE_MASTERS_LINK) {
			clazz = ConfigurableMastersLink.class;
		}    
		
		final QuerySpec qs = new QuerySpec(clazz);
		SearchCondition sc =
		    new SearchCondition(
				clazz,
				"roleAObjectRef.key",
				"=",
				PersistenceHelper.getObjectIdentifier(roleAObject));
		qs.appendWhere(sc, new int[] { 0 });
		qs.appendAnd();
		sc =
		    new SearchCondition(
				clazz,
				"roleBObjectRef.key",
				"=",
				PersistenceHelper.getObjectIdentifier(roleBObject));
		qs.appendWhere(sc, new int[] { 0 });
		final QueryResult qr = PersistenceHelper.manager.find(qs);
		// Rows are compared one by one and the first equal type identifier ends the search; if
		// none match, the method returns false.
		while (qr.hasMoreElements()) {
			if (ti.equals(
			    TypeIdentifierUtility.getTypeIdentifier(
				    (Persistable) qr.nextElement()))) {
				return true;
			}
		}
		return exists;
	}
	
    /**
     * Starts the loading of a configurable link. Only configurable revision links 
     * are supported.
     * @param valueTable - attribute name/value pairs
     * @param defaultValueTable - as parsed from the input stream
     * @param messages - container for communicating success message(s)
     * @return Boolean is success or failure
     */
    public static boolean beginCreateConfigurableLink(
        final Hashtable valueTable, 
        final Hashtable defaultValueTable, 
        final Vector messages) {
        
        // Clear attribute directive flags left over from a previous load.
        resetAttDirectiveFlags();

        // linkClazz picks the header and role layout for printed errors; it starts as the revision
        // link class, so failures before the switch are reported the same way.
        final List<Exception> errors = new ArrayList<Exception>(10);
        Class linkClazz = ConfigurableRevisionLink.class;
        try {
	    	final TypeIdentifier ti =
	    		getTypeIdentifier(
	    			getValue(LINK_TYPE, valueTable, defaultValueTable, true));
	        // Only revision link types are loaded through this begin/end pair; every other
	        // configurable link type is collected as an IllegalArgumentException with key "5" and
	        // the type name.
	        final ConfigLinkType linkType = 
	        	ConfigurableLinkHelper.getConfigLinkType(ti);
	        switch (linkType) {
	            case CONFIGURABLE_REVISION_LINK:
	            	
	            	linkClazz = ConfigurableRevisionLink.class;
	            	// On success the link is cached as the current IBA holder, so attribute rows
	            	// that follow apply to it until endCreateConfigurableLink.
	            	return createConfigurableRevisionLinkObject(
	            	    valueTable, defaultValueTable, messages);
	            default:
	            	
	            	errors.add(new IllegalArgumentException(
            			WTMessage.getLocalizedMessage(RESOURCE, "5", 
	                            new Object [] { ti.getTypename() })));
	            	// Leaving the switch here lets the error loop below print the unsupported-type
	            	// error collected here.
	            	break;
	        }            
        } catch (final WTException e) {
            errors.add(e);
        } catch (final Exception e) {
            errors.add(e);
        }
        
        for (Exception t : errors) {
            handleErrorMessage(t, valueTable, defaultValueTable, linkClazz, messages);
        }
        
        return false;
    }
        
    /**
     * Finishes the loading of the currently cached configurable link.
     * @param valueTable - attribute name/value pairs
     * @param defaultValueTable - as parsed from the input stream
     * @param messages - receives the finished link
     * @return Boolean is success or failure
     */
    public static boolean endCreateConfigurableLink(
        final Hashtable valueTable, 
        final Hashtable defaultValueTable, 
        final Vector messages)  {
        // End relies on the link that begin cached and does not resolve role objects itself.
        return updateConfigurableLinkObject(valueTable, defaultValueTable, messages); 
    }
    
    private static void resetAttDirectiveFlags() {
        // Removes the two flags that updateConfigurableLinkObject tests, so a directive seen for
        // one link does not carry over to the next; it runs at begin and in the finally block of
        // the update.
        MethodContext mc = MethodContext.getContext();
        mc.remove("csvLoadValue key");
        mc.remove("csvIBAValue load directive was used");     
    }
    
    /**
     * Creates the configurable revision link object, or reuses an existing link 
     * between the two role objects.
     * @param valueTable
     * @param defaultValueTable
     * @param messages
     */
    private static boolean createConfigurableRevisionLinkObject(
        final Hashtable valueTable, 
        final Hashtable defaultValueTable, 
        final Vector messages) {
        // Unlike the one-shot create methods, this one tries every role class pair before
        // deciding, gathering the found role objects into sets.
        final List<Exception> errors = new ArrayList<Exception>(10);
        
        try {
	        final TypeDefinitionReference linkTDR = getLinkTDR(valueTable, defaultValueTable);
	    	final TypeIdentifier ti =
	    		getTypeIdentifier(
	    			getValue(LINK_TYPE, valueTable, defaultValueTable, true));
		    final List typeBaseData = 
		        getRoleBaseTypes(
		            ti, getValue(LINK_TYPE, valueTable, defaultValueTable, true));
		    
		    // The sets hold distinct objects, so the same object found through several pairs
		    // counts once. Example: two pairs that both resolve role A to one version leave rolesA
		    // with size 1.
		    WTSet rolesA = new WTHashSet();
	        WTSet rolesB = new WTHashSet();
	        
		    for (int i = 0; i < typeBaseData.size(); i += 2) {
			    try {
			        final String roleAClassname = (String)typeBaseData.get(i);
			        final String roleBClassname = (String)typeBaseData.get(i + 1);
			        final Versioned roleAObject = 
			        	(Versioned)new RevisionRoleObjectFinder(
			        		valueTable, defaultValueTable, true, roleAClassname).queryRoleObject();
				    final Versioned roleBObject = 
				        (Versioned)new RevisionRoleObjectFinder(
				        	valueTable, defaultValueTable, false, roleBClassname).queryRoleObject();
	
				    rolesA.add(roleAObject);
				    rolesB.add(roleBObject);
			    } catch (final WTException e) {
			    	errors.add(e);
			    } catch (final Exception e) {
			    	errors.add(e);
			    }
		    }
		    
		    // A link is made only when each side resolved to exactly one object. When neither side
		    // has more than one but a side is empty, no branch runs and only the collected errors
		    // are printed.
		    if (rolesA.size() == 1 && rolesB.size() == 1) {
			    try {			    	
	    	        final Versioned roleAObject = (Versioned)rolesA.persistableIterator().next();
	    	        final Versioned roleBObject = (Versioned)rolesB.persistableIterator().next();

	    	        // Check to see if "these two objects" are allowed to participate in "this" link based on the configuration
	    	        validateAssociationConstraint(
	    			    roleAObject, valueTable, defaultValueTable, roleBObject);
	    	        
	    	        // Reuse an existing link between these two objects if there is one.
	    	        WTSet links = 
	    	        	ConfigurableLinkHelper.service.getConfigurableLinks(
	    	        		roleAObject, roleBObject, ti);
	    	        // An existing link of the type is reused: it is checked, cached for the
	    	        // following attribute rows, and reported with key "24", with no insert and no
	    	        // access check.
	    	        if (links.size() > 0) {
	    	        	final ConfigurableRevisionLink link = (ConfigurableRevisionLink)links.persistableIterator().next();
	    	        	validateRoleContainers(link);
	                    cacheLink(link);
	                    populateSuccessMessage(
	                			getValue(LINK_TYPE, valueTable, defaultValueTable, true),
	                			roleAObject, roleBObject, messages, "24");
	    	        } else {			    	        
		    	        final ConfigurableRevisionLink link = ConfigurableRevisionLink.newConfigurableRevisionLink(
		    	            roleAObject, roleBObject, linkTDR);
		    	        validateRoleContainers(link);
	    	        	// A new link is checked for containers and CREATE access before the
	    	        	// insert, and history is recorded only after the insert succeeds.
	    	        	AccessControlHelper.manager.checkAccess(link, AccessPermission.CREATE);
		    	        PersistenceServerHelper.manager.insert(link);
		    	        ConfigurableRevisionLinkHistoryHelper.addHistoryByAddOperation(
		                    CollectionsHelper.singletonWTList((ConfigurableRevisionLink) cacheLink(link)));
		                populateSuccessMessage(
		                    getValue(LINK_TYPE, valueTable, defaultValueTable, true),
		                    roleAObject, roleBObject, messages, "23");
	    	        }
	 			    return true;
			    } catch (final WTException e) {
			    	errors.add(e);
			    } catch (final Exception e) {
			    	errors.add(e);
			    }
		    } else if (rolesA.size() > 1 || rolesB.size() > 1 ) {
		        // Several distinct objects on a side get the same multiple-match keys as
		        // handleResult: "2" for role A and "7" for role B.
		        if (rolesA.size() > 1) errors.add(new WTException(WTMessage.getLocalizedMessage(RESOURCE, "2", new String[] {})));
		        if (rolesB.size() > 1) errors.add(new WTException(WTMessage.getLocalizedMessage(RESOURCE, "7", new String[] {})));		        
		    } 
		    
        } catch (final WTException e) {
        	errors.add(e);
        } catch (final Exception e) {
        	errors.add(e);
        }
        
        for (Exception t : errors) {
            handleErrorMessage(t, valueTable, defaultValueTable, ConfigurableRevisionLink.class, messages);
        }
 		return false;	        
    }
    
    /**
     * Caches the currently <em>manipulated</em> link in the load cache and makes it 
     * the current IBA holder and type managed object, or clears them when {@code null}.
     * @param iBAHolder - The currently operated on Configurable Link
     * @return The value that was cached
     * @throws WTException
     */
    private static IBAHolder cacheLink(final IBAHolder iBAHolder) throws WTException {     
        // A null holder clears each cache entry and the current IBA and type-managed holders; a
        // non-null holder is stored under the link cache key, the content holder key and the
        // current link key.
        if (iBAHolder == null) {
            LoadServerHelper.removeCacheValue(getLinkCacheKey(null));
            LoadServerHelper.removeCacheValue(CURRENT_CONTENT_HOLDER); 
            LoadValue.establishCurrentIBAHolder(null);
            LoadAttValues.establishCurrentTypeManaged(null);   
            LoadServerHelper.removeCacheValue(CURRENT_CONFIGURABLE_LINK);
        } else {
            LoadServerHelper.setCacheValue(getLinkCacheKey(null), iBAHolder); 
            LoadServerHelper.setCacheValue(CURRENT_CONTENT_HOLDER, iBAHolder); 
            LoadServerHelper.setCacheValue(CURRENT_CONFIGURABLE_LINK, iBAHolder);
        }

        // Runs in both branches, so a null call also leaves the current holders null;
        // beginIBAContainer then starts a fresh attribute container for the holder.
        LoadValue.establishCurrentIBAHolder(iBAHolder);
        LoadAttValues.establishCurrentTypeManaged((TypeManaged) iBAHolder);       
        
        LoadValue.beginIBAContainer();        

        return iBAHolder;
    }
    
	/**
	 * @return The configurable link cached under the link cache key.
	 */	
	protected static IBAHolder getCachedConfigurableLink() throws WTException {
		// The key equals getLinkCacheKey(null), the key cacheLink writes, so this returns the link
		// cached by the last begin or update.
		return (IBAHolder) LoadServerHelper.getCacheValue(CONFIGURABLE_LINK_CACHE_KEY);
	}
	
	/**
	 * Determines the cache key value under which the currently being processed
	 * Configurable Link is cached. 
	 * 
	 * @return String
	 * @throws WTException
	 */
	private static String getLinkCacheKey(final String cacheKeyAppendix) throws WTException {
	    // With a null appendix the key is just the prefix; a non-null appendix is added to its
	    // end.
	    final StringBuffer cacheKey = new StringBuffer(CONFIGURABLE_LINK_CACHE_KEY);
	    if (cacheKeyAppendix != null)
	        cacheKey.append(cacheKeyAppendix);
	    return cacheKey.toString();
	}
	
    private static boolean updateConfigurableLinkObject(
            final Hashtable valueTable, 
            final Hashtable defaultValueTable, 
            final Vector messages) {
        try {
            IBAHolder iBAHolder;
            // When the load-value flag is TRUE, the current type-managed object is saved with
            // modify and the returned object is used; otherwise the cached link is taken as is.
            if (Boolean.TRUE.equals(MethodContext.getContext().get("csvLoadValue key"))) {
                IBAHolder currentTypeManaged = 
                    (IBAHolder) LoadAttValues.getCurrentTypeManaged();
                iBAHolder = (IBAHolder) 
                    PersistenceHelper.manager.modify((Persistable)currentTypeManaged);
            } else {
                iBAHolder = getCachedConfigurableLink();
            }
            // Soft attribute values are applied only when that directive was used, and the result
            // replaces the holder before it is cached again.
            if (Boolean.TRUE.equals(MethodContext.getContext().get("csvIBAValue load directive was used"))) {
                iBAHolder = LoadValue.applySoftAttributes(iBAHolder);   
            }
            iBAHolder = cacheLink(iBAHolder);
            // On success messages receives the link object itself, not a text; default value
            // initialization for revision links follows.
            messages.addElement(iBAHolder);
            setDefaultValuesForIBAs((BinaryLink) iBAHolder);
            return true;
        } catch (final WTException e) {
            // Failures print the message and stack trace and return false; the cached link is left
            // in the cache.
            LoadServerHelper.printMessage("\nUpdate Configurable Link Failed: " + e.getLocalizedMessage() );
            e.printStackTrace();
            return false;
        } catch (final Exception e) {
            LoadServerHelper.printMessage("\nUpdate Configurable Link Failed: " + e.getMessage() );
            e.printStackTrace();
            return false;
        }
        finally {
            // The flags are cleared on success and on failure alike, so the next link starts
            // without them.
            resetAttDirectiveFlags();
        }
    }
    
    /**
     * Initializes default attribute values of a configurable revision link through 
     * the registered {@code ConfigurableLinkInitializeDelegate}, if any.
     */
    private static void setDefaultValuesForIBAs(final BinaryLink link) throws WTException {      
        // Only revision links are initialized; the delegate is looked up for the link's class and
        // skipped when none is registered, and this runs whether begin created the link or reused
        // it.
        if (link instanceof ConfigurableRevisionLink) {
            final WTCollection col = new WTArrayList();
            col.add(link);
            final ConfigurableLinkInitializeDelegate delegate =
                (ConfigurableLinkInitializeDelegate) DefaultServices.getService(link.getClass(),
                    ConfigurableLinkInitializeDelegate.class, null);
            if (delegate != null) {
                delegate.initializeLinks("linksOnCreationEvent", col);
        	}
        }
    }       
}

package wt.iba.definition.service;

import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;
import com.ptc.core.meta.server.impl.LogicalIdentifierMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.IBAException;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.AttributeHierarchyChild;
import wt.iba.definition.AttributeOrganizer;
import wt.iba.definition.IBADefinitionException;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefNodeView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.units.Unit;
import wt.units.dbService.UnitCache;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.MeasurementSystem;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.util.ClassCache;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Title: IBADefinitionDBService Description: This is the database service for IBA definition entities.
 */
public class IBADefinitionDBService {

	private static final String RESOURCE = "wt.iba.definition.service.serviceResource";

	private static final String CLASSNAME = IBADefinitionDBService.class.getName();

	private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

	/**
	 * event string for when a new IBAAttributeDefinition is successfully created
	 * @see TransactionListener
	 */
	public static final String CREATE_ATTRIBUTE_DEFINITION
			= "IBADefinitionDBService.CREATE_ATTRIBUTE_DEFINITION";

	/**
	 * event string for when a new IBAAttributeOrganizer is successfully created
	 * @see TransactionListener
	 */
	public static final String CREATE_ATTRIBUTE_ORGANIZER
			= "IBADefinitionDBService.CREATE_ATTRIBUTE_ORGANIZER";

	/**
	 * event string for when a IBAAttributeDefinition is successfully updated by moving to a
	 * different parent
	 * @see TransactionListener
	 */
	public static final String UPDATE_ATTRIBUTE_HIERARCHY
			= "IBADefinitionDBService.UPDATE_ATTRIBUTE_HIERARCHY";

	/**
	 * event string for when an IBAAttributeDefinition is successfully updated
	 * @see TransactionListener
	 */
	public static final String UPDATE_ATTRIBUTE_DEFINITION
			= "IBADefinitionDBService.UPDATE_ATTRIBUTE_DEFINITION";

	/**
	 * event string for an IBAAttributeDefinition or IBAAttributeOrganizer is successfully updated
	 * @see TransactionListener
	 */
	public static final String UPDATE_ATTRIBUTE_ORGANIZER
			= "IBADefinitionDBService.UPDATE_ATTRIBUTE_ORGANIZER";

	/**
	 * event string for when an IBAAttributeDefinition or IBAAttributeOrganizer is successfully
	 * deleted
	 * @see TransactionListener
	 */
	public static final String DELETE_ATTRIBUTE
			= "IBADefinitionDBService.DELETE_ATTRIBUTE";

	private static final boolean CACHE_VERBOSE;

	static {
		try {
			// The property defaults to false. When it is true, this class's logger is forced to
			// TRACE.
			CACHE_VERBOSE = WTProperties.getServerProperties().getProperty("wt.iba.definition.service.cacheVerbose", false);
			if (CACHE_VERBOSE) {
				LOGGER.setLevel(Level.TRACE);
			}
			// The mapping implementation is loaded by name. If it cannot be created, the class
			// fails to initialize and this service is unusable.
			IBA_DEF_MAPPING = (IBADefMappingInterface) Class.forName("com.ptc.core.lwc.server.IBADefMappingImplementation").newInstance();
		} catch (IOException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
			LOGGER.error("Error initializing " + CLASSNAME, ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	/*
	 * Listeners that should be added to Transaction.
	 */
	private static ArrayList providers = new ArrayList();

	/**
	 * One definition cache is shared by all instances. Every write path clears it so that later
	 * reads go back to the database.
	 */
	private static final IBADefinitionCache IBA_DEFINITION_CACHE = IBADefinitionCache.getIBADefinitionCache();

	private static final LogicalIdentifierFactory LOGICAL_IDENTIFIER_FACTORY
			= (LogicalIdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class, "logical");

	private static final AbstractAttributeDefinizerNodeView[] EMPTY_ATT_DEF_NODE_VIEW_ARRAY
			= new AbstractAttributeDefinizerNodeView[0];

	private static final AttributeOrgNodeView[] EMPTY_ATT_ORG_NODE_VIEW_ARRAY
			= new AttributeOrgNodeView[0];

	private UnitCache unitCache = null;

	private StandardIBADefinitionService service = null;

	private static final IBADefMappingInterface IBA_DEF_MAPPING;

	private IBADefinitionCacheUpdateListener ibaDefCacheUpdateListener;
	
	/**
	 * Create and save a new AttributeDefinition from the supplied View.
	 * 
	 * @param obj
	 *            View containing the AttributeDefinition to be created
	 *            
	 * @return the new attribute definition as a View
	 * 
	 * @exception IBADefinitionException
	 *                Check {@link IBADefinitionService#createAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView) createAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)}
	 *                
	 * @exception NotAuthorizedException
	 *                Check {@link IBADefinitionService#createAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)  createAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)}
	 *                
	 * @exception WTException
	 *                Check {@link IBADefinitionService#createAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)  createAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)}
	 * 
	 * @see AttributeDefDefaultView
	 * @see IBADefinitionService#createAttributeDefinition(
     * wt.iba.definition.litedefinition.AttributeDefDefaultView) 
	 */
	public AttributeDefDefaultView createAttributeDefinition(AttributeDefDefaultView obj)
			throws IBADefinitionException, NotAuthorizedException, WTException {
		// Ratio definitions are rejected before any cleaning, validation or storage takes place.
		if (obj instanceof RatioDefView) {
			Object[] errArgs = {obj.getName()};
			throw new IBADefinitionException(RESOURCE, serviceResource.RATIO_NOT_CREATABLE, errArgs);
		}
		if (LOGGER.isDebugEnabled() && obj != null) {
			LOGGER.debug("creating attribute: att name" + obj.getName() + ", att def class: "
					+ obj.getAttributeDefinitionClassName());
		}
		// remove invalid characters before proceeding.
		removeInvalidCharactersFromName(obj);

		// an attribute with the same name as the one being created must not
		// exist yet.
		String name = obj.getName().trim();
		// The check runs after cleaning, so a name made only of invalid characters is rejected
		// here as empty.
		if (name.isEmpty()) {
			throw new IBADefinitionException(RESOURCE, serviceResource.EMPTY_NAME, null);
		}
		// The duplicate lookup uses the cleaned and trimmed name, so names that differ only in
		// dropped characters count as duplicates.
		if (IBA_DEFINITION_CACHE.getAttributeDefinition(name) != null) {
			String domainName = IBADomainHelper.getDomainFromFullyQualifiedAttributeName(name);
			// A name without a domain part is reported against the exchange domain, which is where
			// such an attribute is created.
			if (domainName.equals("")) { // If there is not a domain from the
											// name, it gets created in the
											// exchange but still needs to be
											// check there.
				domainName = IBADomainHelper.getExchangeDomain();
			}
			Object[] errArgs = {name, domainName};
			throw new IBADefinitionException(RESOURCE, serviceResource.NAME_TAKEN_IN_DOMAIN, errArgs);
		}

		ObjectIdentifier parent = obj.getParentObjectID();
		if (parent == null) {
			throw new IBADefinitionException(RESOURCE, serviceResource.NO_PARENT_ORGANIZER, null);
		}

		// The parent must be an organizer already known to the cache. An id that is missing or
		// stale fails the same way as a null parent.
		if (IBA_DEFINITION_CACHE.getAttributeOrganizer(parent) == null) {
			// the parent organizer of the attribute being created must exist.
			throw new IBADefinitionException(RESOURCE, serviceResource.NO_PARENT_ORGANIZER, null);
		}

		AbstractAttributeDefinition att = IBADefinitionObjectsFactory.newAttributeDefinition(obj);

		Transaction txn = null;
        Object pm_sentinel = null;
		AttributeDefDefaultView view = null;
		try {
			txn = new Transaction();
			addListenersToTransaction(txn, CREATE_ATTRIBUTE_DEFINITION);

			txn.start();
			// The cache listener is registered only once the transaction has started, so a
			// rollback clears the definition cache.
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());
			AttributeHierarchyChild stored = (AttributeHierarchyChild) PersistenceHelper.manager.store(att);
			if (stored != null) {
				// The logical identifier is mapped inside the transaction, so it is only stored
				// together with the new definition.
				String idString = obj.getLogicalIdentifier();
				if (idString != null) {
					LogicalIdentifierMap.put("ATTRIBUTE_GROUP", idString, ObjectReference.newObjectReference((Persistable) stored));
				}
			}
			view = IBADefinitionObjectsFactory.newAttributeDefDefaultView(stored);
			txn.commit();
			// Setting txn to null marks a successful commit, so the finally block rolls back only
			// when an exception escaped before the commit.
			txn = null;
		} finally {
			if (txn != null) {
				txn.rollback();
			}
			// Here the cache is cleared on both success and failure. In createAttributeOrganizer
			// it is cleared only after a commit.
			clearIBADefinitionCache();
		}
		if (LOGGER.isDebugEnabled()) {
			if (obj == null) {
				LOGGER.debug("created att def is null");
			} else {
				LOGGER.debug("created att: name=" + obj.getName() + ", att def class= " + obj.getAttributeDefinitionClassName());
			}
		}
		return view;
	}
	/**
	 * Create and persist a new AttributeOrganizer from the supplied View. If the
	 * AttributeOrganizer's parent is not the root, the new AttributeOrganizer will be added to
	 * the parent organizer, automatically, in the database. If AttributeOrganizer is
	 * created and directly added under the root, the new AttributeOrganizer will not have
	 * a parent (null)
	 * @param obj
	 *            View containing the AttributeOrganizer to be created
	 * @return
	 *            the new attribute organizer as a View
	 * @exception IBADefinitionException
	 *            if the name of the AttributeOrganizer is empty, if the parent of the provided
	 *            view does not allow the AttributeOrganizer to be added as a child, or if an
	 *            organizer with the same name already exists at that place
	 * @exception NotAuthorizedException
	 *            if the user does not have authorization to create the organizer
	 * @exception WTException
	 *            if any other exception occurs
	 * @see AttributeOrgNodeView, AttributeOrgDefaultView
	 */
	public AttributeOrgDefaultView
			createAttributeOrganizer(AttributeOrgDefaultView obj)
			throws IBADefinitionException, NotAuthorizedException, WTException {
		// parent not required
		// validate name
		if (obj.getName().trim().isEmpty()) {
			throw new IBADefinitionException(RESOURCE, serviceResource.EMPTY_NAME, null);
		}
		AttributeOrganizer ao = IBADefinitionObjectsFactory.newAttributeOrganizer(obj);
		// set the parent
		ObjectIdentifier oid = obj.getParentObjectID();
		// check the parent on this view
		// a null parent means addition under the root org
		if (oid != null) {
			// retrieve the parent
			AttributeOrganizer parent = (AttributeOrganizer) PersistenceHelper.manager.refresh(oid);
			// valid child creation
			if (!parent.isValidChild(ao)) {
				Object[] errArgs = {obj.getName(), parent.getName()};
				throw new IBADefinitionException(RESOURCE, serviceResource.INVALID_CHILD, errArgs);
			}

			// there must not be an organizer with the same name as the object
			// being created under that parent.
			AttributeHierarchyChild[] children
					= IBA_DEFINITION_CACHE.getAttributeChildren(parent.getPersistInfo().getObjectIdentifier());
			// A null child list means the parent has no children yet, so there is nothing to clash
			// with.
			if (children != null && !hasValidName(obj.getName(), children)) {
				Object[] errArgs = {obj.getName(), parent.getName()};
				throw new IBADefinitionException(RESOURCE, serviceResource.NAME_TAKEN_IN_ORGANIZER, errArgs);
			}
		} else {
			// case for adding to the root, ensure that there is no identically
			// named root organizer
			AttributeOrgNodeView[] aNode = this.getAttributeOrganizerRoots();
			// The comparison is exact and case-sensitive against the current root organizers.
			if (aNode != null) {
				for (int i = 0; i < aNode.length; i++) {
					if (obj.getName().equals(aNode[i].getName())) {
						Object[] errArgs = {obj.getName()};
						throw new IBADefinitionException(RESOURCE, serviceResource.ROOT_NAME_TAKEN, errArgs);
					}
				}
			}
		}
		
        Object pm_sentinel = null;
		AttributeOrgDefaultView aoView = null;
		Transaction txn = null;
		try {
			txn = new Transaction();

			addListenersToTransaction(txn, CREATE_ATTRIBUTE_ORGANIZER);

			txn.start();
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());

			AttributeHierarchyChild v = (AttributeHierarchyChild) PersistenceHelper.manager.store(ao);
			// return view
			aoView = IBADefinitionObjectsFactory.newAttributeOrgDefaultView(v);
			txn.commit();
			txn = null;
			// The cache is cleared after commit, so the next read loads the new organizer.
			clearIBADefinitionCache();
		} finally {
			if (txn != null) {
				txn.rollback();
			}
		}
		return aoView;
	}

	/**
	 * Delete the persistent AttributeDefinition represented by the given View. The
	 * AttributeDefinition associated with this View will delete its reference from the
	 * parent organization.
	 * 
	 * @param obj
	 *            View to the AttributeDefinition that will be deleted
	 *            
	 * @exception IBADefinitionException
	 *                Check {@link IBADefinitionService#deleteAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)  deleteAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)}
	 *                
	 * @exception IBAException
	 *                if there are any problems with this delete. Usually in the context of this
	 *                function this relates to the object being referenced by a
	 *                AttributeContainer.
	 *                
	 * @exception WTException
	 *                if any other undetermined error occurs
	 * @see AttributeDefDefaultView
	 * @see IBADefinitionService#deleteAttributeDefinition(
	 * wt.iba.definition.litedefinition.AttributeDefDefaultView)
	 */
	public void deleteAttributeDefinition(AttributeDefDefaultView obj)
			throws IBADefinitionException, NotAuthorizedException, WTException {

		// the view from the client may not be up to date, so refresh it first
		delete(this.refreshAttributeDefDefaultView(obj));
	}

	/**
	 * Delete the persistent AttributeOrganizer represented by the given View. Any
	 * AttributeOrganizer or AttributeDefinition below it is deleted as well.
	 * 
	 * @param obj
	 *            View to the AttributeOrganizer that will be deleted
	 *            
	 * @exception IBADefinitionException
	 *                Check {@link IBADefinitionService#deleteAttributeOrganizer(
	 *                wt.iba.definition.litedefinition.AttributeOrgDefaultView)  deleteAttributeOrganizer(
	 *                wt.iba.definition.litedefinition.AttributeOrgDefaultView)}
	 *                
	 * @exception IBAException
	 *                if there are any problems with this delete. Usually in the context of this
	 *                function this relates to the object being referenced by a
	 *                AttributeContainer.
	 *                
	 * @exception WTException
	 *                if any other undetermined error occurs
	 * @see AttributeOrgDefaultView
	 * @see IBADefinitionService#deleteAttributeOrganizer(
	 * wt.iba.definition.litedefinition.AttributeOrgDefaultView)
	 */
	public void deleteAttributeOrganizer(AttributeOrgDefaultView obj)
			throws IBADefinitionException, NotAuthorizedException, WTException {
		// the view from the client may not be up to date, so refresh it first
		delete(this.refreshAttributeOrgDefaultView(obj));
	}

	/**
	 * Delete the persistent AttributeDefinition represented by the given View. The
	 * AttributeDefinition associated with this View will delete its reference from the
	 * parent organization.
	 * 
	 * @param obj
	 *            View to the AttributeDefinition that will be deleted
	 *            
	 * @exception IBADefinitionException
	 *                Check {@link IBADefinitionService#deleteAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)  deleteAttributeDefinition(
	 *                wt.iba.definition.litedefinition.AttributeDefDefaultView)}
	 *                
	 * @exception IBAException
	 *                if there are any problems with this delete. Usually in the context of this
	 *                function this relates to the object being referenced by a
	 *                AttributeContainer.
	 *                
	 * @exception WTException
	 *                if any other undetermined error occurs
	 * @see AttributeDefDefaultView
	 * @see IBADefinitionService#deleteAttributeDefinition(
	 * wt.iba.definition.litedefinition.AttributeDefNodeView)
	 */
	public void deleteAttributeDefinition(AttributeDefNodeView obj)
			throws IBADefinitionException, NotAuthorizedException, WTException {

		// the view from the client may not be up to date, so refresh it first
		delete(this.refreshAttributeDefNodeView(obj));
	}

	/**
	 * Delete the persistent AttributeOrganizer represented by the given View. Any
	 * AttributeOrganizer or AttributeDefinition below it is deleted as well.
	 * 
	 * @param obj
	 *            View to the AttributeOrganizer that will be deleted
	 *            
	 * @exception IBADefinitionException
	 *                Check {@link IBADefinitionService#deleteAttributeOrganizer(
	 *                wt.iba.definition.litedefinition.AttributeOrgNodeView)  deleteAttributeOrganizer(
	 *                wt.iba.definition.litedefinition.AttributeOrgNodeView)}
	 *                
	 * @exception IBAException
	 *                if there are any problems with this delete. Usually in the context of this
	 *                function this relates to the object being referenced by a
	 *                AttributeContainer.
	 *                
	 * @exception WTException
	 *                if any other undetermined error occurs
	 * @see AttributeOrgNodeView
	 * @see IBADefinitionService#deleteAttributeOrganizer(
	 * wt.iba.definition.litedefinition.AttributeOrgNodeView)
	 */
	public void deleteAttributeOrganizer(AttributeOrgNodeView obj)
			throws IBADefinitionException, NotAuthorizedException, WTException {

		// the view from the client may not be up to date, so refresh it first
		delete(this.refreshAttributeOrgNodeView(obj));
	}

	/**
	 * Retrieve an array of objects that can have an AttributeOrganizer or
	 * AttributeDefinition as a child. Such view objects represent organizers or
	 * attribute definitions under the given parent
	 * @param obj
	 *            the parent for which children are requested.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AbstractAttributeDefinizerNodeView
	 */
	public AbstractAttributeDefinizerNodeView[]
			getAttributeChildren(AbstractAttributeDefinizerNodeView obj)
			throws WTException {
		// A non-organizer gets null, while an organizer without children gets an empty array.
		// Callers must handle both cases.
		if (!(obj instanceof AttributeOrgNodeView)) {
			return null;
		}
		// get the cached value
		AttributeHierarchyChild[] children = IBA_DEFINITION_CACHE.getAttributeChildren(obj.getObjectID());
		if (children == null) {
			return EMPTY_ATT_DEF_NODE_VIEW_ARRAY;
		}
		AbstractAttributeDefinizerNodeView[] views
				= new AbstractAttributeDefinizerNodeView[children.length];
		for (int i = 0; i < views.length; i++) {
			// A child that is neither a definition nor an organizer leaves a null slot in the
			// returned array.
			if (children[i] instanceof AttributeDefinition) {
				views[i] = IBADefinitionObjectsFactory.newAttributeDefNodeView(children[i]);
			} else if (children[i] instanceof AttributeOrganizer) {
				views[i] = IBADefinitionObjectsFactory.newAttributeOrgNodeView(children[i]);
			}
		}
		return views;
	}

	/**
	 * Retrieve the specifically requested AttributeDefDefaultView identified by an
	 * AttributeDefNodeView. The attribute definition represented by the returned view is identified by
	 * the ObjectIdentifier embedded in the input view. This method is used to obtain a full
	 * instance of an AttributeDefDefaultView. This is useful when specific individual properties
	 * on the returned view are needed.
	 * @param obj
	 *            the AttributeDefNodeView object used to identify the persistent
	 *            AttributeDefinition that the returned view will represent.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeDefNodeView
	 * @see AttributeDefDefaultView
	 */
	public AttributeDefDefaultView getAttributeDefDefaultView(AttributeDefNodeView obj)
			throws WTException {
		// get the cached value
		return IBADefinitionObjectsFactory.newAttributeDefDefaultView(IBA_DEFINITION_CACHE.getAttributeDefinition(obj
				.getObjectID()));
	}

	/**
	 * Retrieve the specifically requested AttributeDefDefaultView identified by a path.
	 * 
	 * @param path
	 *            the string path of the attribute definition to be
	 *            retrieved
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * 
	 * @see AttributeDefDefaultView
	 */
	public AttributeDefDefaultView getAttributeDefDefaultViewByPath(String path)
			throws WTException {
		return IBADefinitionObjectsFactory.newAttributeDefDefaultView(IBA_DEFINITION_CACHE.getAttributeDefinition(path));
	}

	/**
	 * Retrieve an array of AttributeOrgNodeViews which exist directly under the root attribute
	 * organizer. All AttributeOrganizer objects in the system must contain a full definition path,
	 * ultimately rooting itself beneath a single organizer. This single root node, would represent
	 * the beginning of the organization hierarchy.
	 * 
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeOrgNodeView
	 */
	public AttributeOrgNodeView[] getAttributeOrganizerRoots() throws WTException {
		// get the cached value
		AttributeOrganizer[] roots = IBA_DEFINITION_CACHE.getAttributeOrganizerRoots();
		// When there are no roots, the shared empty array is returned instead of null.
		if (roots != null) {
			AttributeOrgNodeView[] aRoot = new AttributeOrgNodeView[roots.length];
			for (int i = 0; i < roots.length; i++) {
				aRoot[i] = IBADefinitionObjectsFactory.newAttributeOrgNodeView(roots[i]);
			}
			return aRoot;
		}
		return EMPTY_ATT_ORG_NODE_VIEW_ARRAY;
	}

	/**
	 * Retrieve the specifically requested AttributeOrganizer identified by an
	 * AttributeOrgNodeView. The attribute originizer represented by the returned view is identified
	 * by the ObjectIdentifier embedded in the input view. This method is used to obtain a full
	 * instance of an AttributeOrganizer. This is useful when specific individual properties on the
	 * returned view are needed.
	 * @param obj
	 *            the AttributeOrgNodeView object used to identify the persistent
	 *            AttributeOrganizer that the returned view will represent.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeOrgNodeView, AttributeOrgDefaultView
	 */
	public AttributeOrgDefaultView getAttributeOrgDefaultView(AttributeOrgNodeView obj)
			throws WTException {
		// get the cached value
		return IBADefinitionObjectsFactory.newAttributeOrgDefaultView(IBA_DEFINITION_CACHE.getAttributeOrganizer(obj
				.getObjectID()));
	}

	/**
	 * This function should be used in the place of the
	 * getAttritebOrgDefaultView() when an currently utilized instance of the
	 * AttributeOrganizer must be refreshed in order to view any changes. This function should also
	 * be used by the server, often called by the delete function.
	 * @param obj
	 *            the AttributeOrgDefaultView object used to identify the persistent
	 *            AttributeOrganizer that the returned view will represent.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeOrgDefaultView
	 * 
	 */
	public AttributeOrgDefaultView refreshAttributeOrgDefaultView(AttributeOrgDefaultView obj)
			throws WTException {
		// get the cached value
		return IBADefinitionObjectsFactory.newAttributeOrgDefaultView(IBA_DEFINITION_CACHE.getAttributeOrganizer(obj
				.getObjectID()));
	}

	/**
	 * This function should be used in the place of the
	 * getAttritebDefDefaultView() when an currently utilized instance of the
	 * AttributeDefinition must be refreshed in order to view any changes. This function should also
	 * be used by the server, often called by the delete function.
	 * @param obj
	 *            the AttributeDefDefaultView object used to identify the persistent
	 *            AttributeDefinition that the returned view will represent.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeDefDefaultView
	 * 
	 */
	public AttributeDefDefaultView refreshAttributeDefDefaultView(AttributeDefDefaultView obj)
			throws WTException {
		// get the cached value
		return IBADefinitionObjectsFactory.newAttributeDefDefaultView(IBA_DEFINITION_CACHE.getAttributeDefinition(obj
				.getObjectID()));
	}

	/**
	 * This function should be used in the place of the AttributeDefNodeView when
	 * an currently utilized instance of the AttributeDefinition must be refreshed in order to view
	 * any changes. This function should also be used by the server, often called by the delete
	 * function.
	 * @param v
	 *            the AttributeDefNodeView object used to identify the persistent
	 *            AttributeDefinition that the returned view will represent.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeDefNodeView
	 * 
	 */
	public AttributeDefNodeView refreshAttributeDefNodeView(AttributeDefNodeView v)
			throws WTException {
		// get the cached value
		return IBADefinitionObjectsFactory.newAttributeDefNodeView(IBA_DEFINITION_CACHE.getAttributeDefinition(v.getObjectID()));
	}

	/**
	 * This function should be used in the place of the AttributeOrgNodeView when
	 * an currently utilized instance of the AttributeOrganizer must be refreshed in order to view
	 * any changes. This function should also be used by the server, often called by the delete
	 * function.
	 * @param obj
	 *            the AttributeOrgNodeView object used to identify the persistent
	 *            AttributeOrganizer that the returned view will represent.
	 * @exception WTException
	 *            if there is an error looking up data in the database
	 * @see AttributeOrgNodeView
	 * 
	 */
	public AttributeOrgNodeView refreshAttributeOrgNodeView(AttributeOrgNodeView obj)
			throws WTException {
		// get the cached value
		return IBADefinitionObjectsFactory.newAttributeOrgNodeView(IBA_DEFINITION_CACHE.getAttributeOrganizer(obj
				.getObjectID()));
	}

	/**
	 * Modify the persistent state of the AttributeDefinition using the received view as
	 * input to identify the AttributeDefinition and the values for the modifiable properties of the
	 * AttributeDefinition.
	 * @param attInputDefView
	 *            The modified view to use for the update
	 * @exception IBADefinitionException
	 *            if the name is empty, if the AttributeDefDefaultView represents an object that
	 *            has changed in the database since it was refreshed, if the new name is already
	 *            used by another attribute, or if the attributes unit cannot be validated
	 * @exception NotAuthorizedException
	 *            thrown from persistence tools if the calling user does not have update
	 *            authorization permissions
	 * @exception WTException
	 *            if any other undetermined error occurs
	 * @return AttributeDefDefaultView
	 * @see AttributeDefDefaultView
	 */
	public AttributeDefDefaultView
			updateAttributeDefinition(AttributeDefDefaultView attInputDefView)
			throws IBADefinitionException, NotAuthorizedException, WTException {

		if (removeInvalidCharactersFromString(attInputDefView.getName()).trim().isEmpty()) {
			throw new IBADefinitionException(RESOURCE, serviceResource.EMPTY_NAME, null);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updating att def: name=" + attInputDefView.getName() + ", att class name= "
					+ attInputDefView.getAttributeDefinitionClassName());
		}

		// if user changes the name of the attribute, remove all the wrong
		// characters from the name.
		removeInvalidCharactersFromName(attInputDefView);
		AbstractAttributeDefinition ad
				= (AbstractAttributeDefinition) PersistenceHelper.manager.refresh(attInputDefView.getObjectID());
		String currentName = ad.getName();
		boolean isHierarchyIdChange = false;

		// the update fails if the object has been modified in the meantime.
		if (ad.getPersistInfo().getUpdateCount() != attInputDefView.getUpdateCount()) {
			Object[] arg = {attInputDefView.getName(), currentName};
			throw new IBADefinitionException(RESOURCE, serviceResource.STALE_UPDATE, arg);
		}

		// Duplicate names are checked only when the name actually changes. An unchanged name would
		// otherwise always find the definition itself in the cache.
		if (!currentName.equals(attInputDefView.getName())) {
			isHierarchyIdChange = true;

			if (IBA_DEFINITION_CACHE.getAttributeDefinition(attInputDefView.getName()) != null) {
				String domainName = IBADomainHelper.getDomainFromFullyQualifiedAttributeName(attInputDefView.getName());
				if (domainName.equals("")) { // If there is not a domain from
												// the name, it gets created
												// in the exchange but still
												// needs to be check there.
					domainName = IBADomainHelper.getExchangeDomain();
				}
				Object[] errArgs = {attInputDefView.getName(), domainName};
				throw new IBADefinitionException(RESOURCE, serviceResource.NAME_TAKEN_IN_DOMAIN, errArgs);
			}
		}

		// The view cache is cleared before the transaction, again after modify, and once more in
		// the finally block. That way no stale view of this definition survives on either path.
		clearAttributeDefDefaultViewCache();

		Transaction txn = null;
		AttributeDefDefaultView newAttDefView = null;
		try {
			txn = new Transaction();
			txn.start();
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());

			ad.setName(attInputDefView.getName());
			ad.setHierarchyDisplayName(attInputDefView.getHierarchyDisplayName());
			ad.setDescription(attInputDefView.getDescription());
			ad.setDisplayName(attInputDefView.getDisplayName());
			ad.setSiblingID(0);
			ad.setCounterpartID(attInputDefView.getCounterpartID());

			if (ad instanceof UnitDefinition) {
				UnitDefinition ud = (UnitDefinition) ad;
				UnitDefView unideView = (UnitDefView) attInputDefView;
				Enumeration displayUnitKeys = unideView.displayUnitsKeys();
				QuantityOfMeasureDefaultView qom = unideView.getQuantityOfMeasureDefaultView();
				String unit = null;
				// Only keys that resolve to a measurement system are applied. Other keys are
				// skipped silently.
				while (displayUnitKeys.hasMoreElements()) {
					unit = (String) displayUnitKeys.nextElement();
					MeasurementSystem system = getMeasurementSystem(unit);
					if (system != null) {
						unit = unideView.getDisplayUnitString(unit);
						DefaultUnitDisplayInfo di = null;
						// A null or blank display unit leaves the display info null, which clears
						// the display unit for that system instead of setting one.
						if ((unit != null) && (!unit.trim().equals(""))) {
							// validate the unit on QuantityOfMeasure
							Unit validator = new Unit(1.0, qom.getBaseUnit());
							// check if we can use this one
							if (!validator.compatible(unit)) { // if this
																// unit is
																// incompatible
																// throw an
																// error
																// message
								Object[] errArgs = {unit, qom.getName(), validator.getUnits()};
								throw new IBADefinitionException(RESOURCE, serviceResource.INCOMPATIBLE_UNIT, errArgs);
							}
							di = new DefaultUnitDisplayInfo(unit);
						}
						ud.setDisplayUnit(system, di);
					}
				}
			}

			ad = (AbstractAttributeDefinition) PersistenceHelper.manager.modify(ad);

			if (isHierarchyIdChange) {
				// The event is dispatched only after modify has stored the new name, so listeners
				// see the renamed definition. A veto surfaces as WTPropertyVetoException, is
				// wrapped below, and rolls the transaction back.
				getStandardIBADefinitionService().dispatchVetoableEvent("POST_HIERARCHYID_CHANGE", ad);
				// Listeners are added after the transaction has started and after modify, because
				// the event depends on whether the name changed. They are local to this
				// transaction.
				addListenersToTransaction(txn, UPDATE_ATTRIBUTE_HIERARCHY);
			} else {
				addListenersToTransaction(txn, UPDATE_ATTRIBUTE_DEFINITION);
			}

			if (ad != null) {
				clearAttributeDefDefaultViewCache();
				newAttDefView = IBADefinitionObjectsFactory.newAttributeDefDefaultView(ad);
				String idString = attInputDefView.getLogicalIdentifier();
				if (idString != null) {
					newAttDefView.setLogicalIdentifier(idString);
					LogicalIdentifierMap.put("ATTRIBUTE_GROUP", idString, ObjectReference.newObjectReference(ad));
				}
			}
			txn.commit();
			txn = null;
			// The LWC type cache and the logical identifier caches are refreshed only after a
			// successful commit. A rolled-back rename leaves them untouched.
			clearLwcTypeCache();
			LogicalIdentifierMap.setUpdateTime();
			// expire the logical identifier factory cache
			LOGICAL_IDENTIFIER_FACTORY.expireCache();
		} catch (WTPropertyVetoException wve) {
			throw new WTException(wve);
		} finally {
			if (txn != null) {
				txn.rollback();
			}
			clearIBADefinitionCache();
			clearAttributeDefDefaultViewCache();
		}
		if (LOGGER.isDebugEnabled()) {
			if (newAttDefView == null) {
				LOGGER.debug("updated attribute is null");
			} else {
				LOGGER.debug("updated attribute: name= " + newAttDefView.getName() + ", att def class= "
						+ newAttDefView.getAttributeDefinitionClassName());
			}
		}

		return newAttDefView;
	}

	/**
	 * Invalidates any cached LWC types.
	 */
	private void clearLwcTypeCache() {
		final Class lwcTypeManagerClass;
		final Method clearCache;
		try {
			lwcTypeManagerClass = ClassCache.getClass("com.ptc.core.lwc.server.cache.TypeDefinitionManager");
			clearCache = lwcTypeManagerClass.getMethod("clearCache");
			// The target is a static no-argument method, so there is no receiver and no arguments.
			// Failures are only logged, so the committed update still returns normally.
			clearCache.invoke(null, null);
		} catch (ClassNotFoundException | NoSuchMethodException
				| IllegalAccessException | InvocationTargetException ex) {
			LOGGER.error("Unable to flush the LWC type cache.", ex);
		}
	}

	/**
	 * Modify the persistent state of the AttributeOrganizer using the received view as
	 * input to identify the AttributeOrganizer and the values for the modifiable properties
	 * of the AttributeOrganizer.
	 * @param organizerInputView
	 *            The modified view to use for the update
	 * @exception IBADefinitionException
	 *            if the name is empty, if the AttributeOrganizer has been changed in the
	 *            database since it was retrieved, or if the new name is already in use at
	 *            that place
	 * @exception NotAuthorizedException
	 *            thrown from persistence tools if the calling user does not have update
	 *            authorization permissions
	 * @exception WTException
	 *            if any other undetermined error occurs
	 * @return AttributeOrgDefaultView of the updated organizer
	 * @see AttributeOrgDefaultView
	 */
	public AttributeOrgDefaultView updateAttributeOrganizer(AttributeOrgDefaultView organizerInputView)
			throws IBADefinitionException, NotAuthorizedException, WTException {
		// validate name
		if (organizerInputView.getName().trim().isEmpty()) {
			throw new IBADefinitionException(RESOURCE, serviceResource.EMPTY_NAME, null);
		}
		
		Object[] errArgs;
		AttributeOrganizer organizer = (AttributeOrganizer) PersistenceHelper.manager.refresh(organizerInputView.getObjectID());

		if (organizer.getPersistInfo().getUpdateCount() != organizerInputView.getUpdateCount()) {
			errArgs = new Object[]{organizerInputView.getName(), organizer.getName()};
			throw new IBADefinitionException(RESOURCE, serviceResource.STALE_UPDATE, errArgs);
		}
		ObjectIdentifier parentId = organizerInputView.getParentObjectID();
		AttributeOrganizer parentOrganizer = null;
		if (parentId != null) {
			parentOrganizer = (AttributeOrganizer) PersistenceHelper.manager.refresh(parentId);
			
			// Siblings are only checked when the name changes; otherwise an
			// unchanged name would clash with the organizer itself.
			if (!organizer.getName().equals(organizerInputView.getName())) {
				AttributeHierarchyChild[] children = IBA_DEFINITION_CACHE.getAttributeChildren(parentOrganizer.getPersistInfo()
						.getObjectIdentifier());
				if ((children != null) && (!hasValidName(organizerInputView.getName(), children))) {
					errArgs = new Object[]{organizerInputView.getName(), parentOrganizer.getName()};
					throw new IBADefinitionException(RESOURCE, serviceResource.NAME_TAKEN_IN_ORGANIZER, errArgs);
				}
			}
		} else {
			AttributeOrganizer[] roots = IBA_DEFINITION_CACHE.getAttributeOrganizerRoots();
			// A root organizer is checked against the other roots only when its name changes.
			if ((roots != null) && !organizer.getName().equals(organizerInputView.getName())
					&& !hasValidName(organizerInputView.getName(), roots)) {
				errArgs = new Object[]{organizerInputView.getName()};
				throw new IBADefinitionException(RESOURCE, serviceResource.ROOT_NAME_TAKEN, errArgs);
			}
		}
		try {
			organizer.setName(organizerInputView.getName());
			// if the client sends a null parent, it must be the root
			if (parentId != null) {
				organizer.setOrganizerParentReference(ObjectReference.newObjectReference(parentId));
			} else {
				organizer.setOrganizerParentReference(null);
			}
			organizer.setDescription(organizerInputView.getDescription());
			organizer.setHierarchyDisplayName(organizerInputView.getHierarchyDisplayName());
			organizer.setCounterpartID(organizerInputView.getCounterpartID());
		} catch (WTPropertyVetoException vx) {
			throw new WTException(vx);
		}
		AttributeHierarchyChild ptcNewOrg = null;
		Transaction txn = null;
		try {
			txn = new Transaction();
			addListenersToTransaction(txn, UPDATE_ATTRIBUTE_ORGANIZER);
			txn.start();
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());

			ptcNewOrg = (AttributeHierarchyChild) PersistenceHelper.manager.modify(organizer);
			txn.commit();
			txn = null;
			clearIBADefinitionCache();
			clearAttributeDefDefaultViewCache();
		} finally {
			if (txn != null) {
				txn.rollback();
			}
		}
		return IBADefinitionObjectsFactory.newAttributeOrgDefaultView(ptcNewOrg);
	}

	/**
	 * Modify the persistent state of the AttributeOrganizer using the received view as
	 * input to identify the AttributeOrganizer and the values for the modifiable properties
	 * of the AttributeOrganizer. A different parent will be moved accordingly.
	 * @param aoView
	 *            The modified view to use for the update
	 * @exception IBADefinitionException
	 *            if the AttributeOrganizer has been changed in the database since it was
	 *            retrieved, or if the new parent is invalid -- the new parent is a descendant
	 *            of the object being changed.
	 * @exception NotAuthorizedException
	 *            thrown from persistence tools if the calling user does not have update
	 *            authorization permissions
	 * @exception WTException
	 *            if any other undetermined error occurs
	 * @return AttributeOrgNodeView of the updated organizer
	 * @see AttributeOrgNodeView
	 */
	public AttributeOrgNodeView
			updateAttributeOrganizer(AttributeOrgNodeView aoView)
			throws IBADefinitionException, NotAuthorizedException, WTException {
		Object[] errArgs;
		
		AttributeOrganizer organizer = (AttributeOrganizer) PersistenceHelper.manager.refresh(aoView.getObjectID());

		if (organizer.getPersistInfo().getUpdateCount() != aoView.getUpdateCount()) {
			errArgs = new Object[]{aoView.getName(), organizer.getName()};
			throw new IBADefinitionException(RESOURCE, serviceResource.STALE_UPDATE, errArgs);
		}
		ObjectIdentifier parentId = aoView.getParentObjectID();
		AttributeOrganizer parentOrganizer = null;
		if (parentId != null) {
			try {
				parentOrganizer = (AttributeOrganizer) PersistenceHelper.manager.refresh(parentId);
			} catch (ClassCastException e) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(e.getLocalizedMessage(), e);
				}
				errArgs = new Object[] {aoView.getName(), "???"};
				throw new IBADefinitionException(RESOURCE, serviceResource.INVALID_CHILD, errArgs);
			}
		}

		// if the parent view and parent organizer are the same, then
		// there is no change to the parent.
		ObjectIdentifier oldRef = null;
		AttributeOrganizer parent = (AttributeOrganizer) organizer.getParent();

		if (parent != null) {
			oldRef = PersistenceHelper.getObjectIdentifier(parent);
		}

		// Allows hierarchical updates only.
		// if there is no change in the parent, not require to further execution, just return
		// same as the updated organizer.
		boolean toContinue = true;
		// Only a change of parent is persisted by this method. When the requested parent matches
		// the current one, including both being the root, the organizer is returned unchanged and
		// nothing is stored. The name and other fields from the view are not applied here.
		if (parentId == null) {
			if (oldRef == null) {
				toContinue = false;
			}
		} else {
			if (oldRef != null && parentId.equals(oldRef)) {
				toContinue = false;
			}
		}
		if (!toContinue) {
			return IBADefinitionObjectsFactory.newAttributeOrgNodeView(organizer);
		}

		AttributeHierarchyChild[] children;
		// Name clashes are checked among the siblings at the destination, which are the roots when
		// moving to the root.
		if (parentId == null) {
			children = IBA_DEFINITION_CACHE.getAttributeOrganizerRoots();
		} else {
			children = IBA_DEFINITION_CACHE.getAttributeChildren(parentOrganizer.getPersistInfo().getObjectIdentifier());
		}
		if ((children != null) && (!hasValidName(aoView.getName(), children))) {
			// Different message keys are used for a clash among roots and for a clash under a
			// named parent.
			if (parentOrganizer == null) {
				errArgs = new Object[]{aoView.getName()};
				throw new IBADefinitionException(RESOURCE, serviceResource.ROOT_NAME_TAKEN, errArgs);
			}
			errArgs = new Object[]{aoView.getName(), parentOrganizer.getName()};
			throw new IBADefinitionException(RESOURCE, serviceResource.NAME_TAKEN_IN_ORGANIZER, errArgs);
		}
		if (parentId != null) {
			ObjectIdentifier curId = aoView.getObjectID();
			// The equality test is needed because hasValidLineage looks only at the ancestors of
			// parentOrganizer, never at parentOrganizer itself, so it would not catch an organizer
			// being made its own parent.
			if (parentId.equals(curId) || !hasValidLineage(curId, parentOrganizer)) {
				errArgs = new Object[]{parentOrganizer.getName()};
				throw new IBADefinitionException(RESOURCE, serviceResource.INVALID_LINEAGE, errArgs);
			}
		}
		try {
			// if the client sends a null parent, it must be the root
			if (parentId != null) {
				organizer.setOrganizerParentReference(ObjectReference.newObjectReference(parentId));
			} else {
				organizer.setOrganizerParentReference(null);
			}
		} catch (WTPropertyVetoException vx) {
			throw new WTException(vx);
		}
		AttributeOrganizer ptcNewOrg = null;
		Transaction txn = null;
		try {
			txn = new Transaction();
			addListenersToTransaction(txn, UPDATE_ATTRIBUTE_ORGANIZER);
			txn.start();
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());

			ptcNewOrg = (AttributeOrganizer) PersistenceHelper.manager.modify(organizer);
			txn.commit();
			txn = null;
			clearIBADefinitionCache();
			clearAttributeDefDefaultViewCache();
		} finally {
			if (txn != null) {
				txn.rollback();
			}
		}
		return IBADefinitionObjectsFactory.newAttributeOrgNodeView(ptcNewOrg);
	}

	/**
	 * Modify the persistent state of the AttributeDefinition using the received view as
	 * input to identify the AttributeDefinition and the values for the modifiable properties of the
	 * AttributeDefinition.
	 * @param v
	 *            The modified view to use for the update
	 * @exception IBADefinitionException
	 *            if no parent is given, or if the AttributeDefNodeView represents an object
	 *            that has changed in the database since it was retrieved
	 * @exception NotAuthorizedException
	 *            thrown from persistence tools if the calling user does not have update
	 *            authorization permissions
	 * @exception WTException
	 *            if any other undetermined error occurs
	 * @return AttributeDefNodeView of the updated definition
	 * @see AttributeDefNodeView
	 */
	public AttributeDefNodeView
			updateAttributeDefinition(AttributeDefNodeView v)
			throws IBADefinitionException, NotAuthorizedException, WTException {
		if (LOGGER.isDebugEnabled()) {
			if (v != null) {
				LOGGER.debug("updating att definition: name= " + v.getName() + ", att def class= "
						+ v.getAttributeDefinitionClassName());
			}
		}
		// if user changes the name of the attribute, remove all the wrong
		// characters from the name.
		removeInvalidCharactersFromName(v);

		// make sure that the parent id is provided for the update service
		// invocation
		ObjectIdentifier parent = v.getParentObjectID();
		// Moving a definition always needs a target organizer. A definition cannot be placed at
		// the root.
		if (parent == null) {
			Object[] errArgs = {v.getName()};
			throw new IBADefinitionException(RESOURCE, serviceResource.NO_TARGET_ORGANIZER, errArgs);
		}

		AbstractAttributeDefinition ad
				= (AbstractAttributeDefinition) PersistenceHelper.manager.refresh(v.getObjectID());
		if (ad.getPersistInfo().getUpdateCount() != v.getUpdateCount()) {
			Object[] arg = {v.getName(), ad.getName()};
			throw new IBADefinitionException(RESOURCE, serviceResource.STALE_UPDATE, arg);
		}

		Transaction txn = null;
		AbstractAttributeDefinition newAttDef = null;
		try {
			txn = new Transaction();
			addListenersToTransaction(txn, UPDATE_ATTRIBUTE_DEFINITION);
			txn.start();
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());

			// Only the parent reference is changed. The name and other properties in the view are
			// ignored by this update.
			ad.setDefinitionParentReference(ObjectReference.newObjectReference(parent));
			newAttDef = (AbstractAttributeDefinition) PersistenceHelper.manager.modify(ad);
			txn.commit();
			txn = null;
			clearLwcTypeCache();
			LogicalIdentifierMap.setUpdateTime();
			// expire the logical identifier factory cache
			LOGICAL_IDENTIFIER_FACTORY.expireCache();
		} catch (WTPropertyVetoException wve) {
			throw new WTException(wve);
		} finally {
			if (txn != null) {
				txn.rollback();
			}
			clearIBADefinitionCache();
			clearAttributeDefDefaultViewCache();
		}
		if (LOGGER.isDebugEnabled()) {
			if (newAttDef == null) {
				LOGGER.debug("updated att def is null");
			} else {
				LOGGER.debug("updated att def: att name= " + newAttDef.getName() + ", att type= "
						+ newAttDef.getType());
			}
		}
		return IBADefinitionObjectsFactory.newAttributeDefNodeView(newAttDef);
	}

	/**
	 * Add a {@link TransactionListenerProvider} to the list of operations
	 * that are notified whenever the IBA Definition service 
	 * is modified: 
	 * <ul>
	 * <li> {@link IBADefinitionDBService#CREATE_ATTRIBUTE_DEFINITION CREATE_ATTRIBUTE_DEFINITION} 
	 * <li> {@link IBADefinitionDBService#CREATE_ATTRIBUTE_ORGANIZER CREATE_ATTRIBUTE_ORGANIZER} 
	 * <li> {@link IBADefinitionDBService#UPDATE_ATTRIBUTE_HIERARCHY UPDATE_ATTRIBUTE_HIERARCHY} 
	 * <li> {@link IBADefinitionDBService#UPDATE_ATTRIBUTE_DEFINITION UPDATE_ATTRIBUTE_DEFINITION} 
	 * <li> {@link IBADefinitionDBService#UPDATE_ATTRIBUTE_ORGANIZER UPDATE_ATTRIBUTE_ORGANIZER} 
	 * <li> {@link IBADefinitionDBService#DELETE_ATTRIBUTE DELETE_ATTRIBUTE}
	 * </ul>
	 * 
	 * @param listener
	 *            the {@link TransactionListenerProvider} to add
	 */
	public static void
			addTransactionListenerProvider(TransactionListenerProvider listener)
	{
		// The provider list is guarded by its own monitor, and null providers are ignored.
		// Removing a provider that was never added has no effect.
		synchronized (providers) {
			if (listener != null)
				providers.add(listener);
		}
	}

	/**
	 * Remove the specified {@link TransactionListenerProvider}
	 * from the list of operations that are notified whenever service is 
	 * modified.
	 * 
	 * @param listener
	 *            the {@link TransactionListenerProvider} to remove
	 * 
	 * @see IBADefinitionDBService#addTransactionListenerProvider
	 */
	public static void
			removeTransactionListenerProvider(TransactionListenerProvider listener)
	{
		synchronized (providers) {
			if (listener != null)
				providers.remove(listener);
		}
	}

	/**
	 * add listeners from the provider to the transaction.
	 * 
	 * @param txn
	 *            a transaction to be peformed
	 * @param event
	 *            an event which defines the action
	 * @see TransactionListener
	 */
	private void addListenersToTransaction(Transaction txn, String event) {
		// Providers are iterated under the same lock used for adding and removing them. If one
		// listener cannot be added, that is logged and the remaining providers are still
		// processed.
		synchronized (providers) {
			for (Iterator iter = providers.iterator(); iter.hasNext();) {
				TransactionListenerProvider provider = (TransactionListenerProvider) iter.next();
				// A provider may return null for events it does not handle, and that provider is
				// then skipped.
				TransactionListener tl = provider.getTransactionListener(event);
				if (tl != null) {
					try {
						txn.addLocalTransactionListener(tl);
					} catch (PersistenceException ex) {
						LOGGER.error(ex.getLocalizedMessage(), ex);
					}
				}
			}
		}
	}

	/**
	 * wrapper delete for the 4 methods that need it. Deletes the object represented by the
	 * given view, together with everything below it, in one transaction.
	 */
	private void delete(AbstractAttributeDefinizerView obj)
			throws IBADefinitionException, IBAException, WTException {
		if (LOGGER.isDebugEnabled()) {
			if (obj != null) {
				LOGGER.debug("delete( " + obj.getName() + " )");
			}
		}
		// The object is reloaded from the database, so the cascade works on current state rather
		// than on the client's view.
		AttributeHierarchyChild v
				= (AttributeHierarchyChild) PersistenceHelper.manager.refresh(obj.getObjectID());

		Transaction txn = null;
		try {
			txn = new Transaction();
			addListenersToTransaction(txn, DELETE_ATTRIBUTE);
			txn.start();
			Transaction.addTransactionListener(getIbaDefCacheUpdateListener());
			recursiveDelete(v);
			txn.commit();
			txn = null;
		} finally {
			if (txn != null) {
				txn.rollback();
			}
			// Both caches are cleared whether the delete commits or rolls back.
			clearIBADefinitionCache();
			clearAttributeDefDefaultViewCache();
		}
		if (LOGGER.isDebugEnabled()) {
			if (obj != null) {
				LOGGER.debug("deleted: " + obj.getName());
			}
		}
	}

	/*
	 * very simple recursive delete implementation.
	 */
	private void recursiveDelete(AttributeHierarchyChild v)
			throws IBADefinitionException, IBAException, WTException {
		if (v == null) {
			return;
		}

		if (v instanceof AttributeOrganizer) {
			AttributeHierarchyChild[] children
					= IBA_DEFINITION_CACHE.getAttributeChildren(((AttributeOrganizer) v).getPersistInfo()
							.getObjectIdentifier());

			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					recursiveDelete(children[i]);
				}
			}

			// Children are deleted before their organizer, so no stored child is ever left
			// pointing at a deleted parent. The child list is read from the cache before any
			// delete in this branch.
			PersistenceHelper.manager.delete((Persistable) v);
		} else {
			// a definition that is in use or referred to cannot be deleted
			AbstractAttributeDefinition attDef = (AbstractAttributeDefinition) v;
			// Deletion runs inside the single transaction opened by delete(). One definition that
			// is still in use or referred to anywhere in the subtree therefore fails the whole
			// call, and the finally block there rolls back every earlier delete.
			if (isInUse(attDef) || isReferred(attDef)) {
				Object[] errArgs = {attDef.getName()};
				throw new IBADefinitionException(RESOURCE, serviceResource.DEFINITION_IN_USE, errArgs);
			}

			try {
				// The pre-delete event is dispatched inside the open transaction. A veto aborts
				// the delete and the whole transaction is rolled back.
				getStandardIBADefinitionService().dispatchVetoableEvent("PRE_ATTRIBUTE_DEF_DELETED", attDef);
			} catch (WTPropertyVetoException wve) {
				throw new WTException(wve);
			}

			// The logical identifier entry is removed while the object id is still available,
			// before the definition itself is deleted.
			LogicalIdentifierMap.remove(ObjectReference.newObjectReference(attDef.getPersistInfo().getObjectIdentifier()));
			PersistenceHelper.manager.delete(attDef);
		}
	}

	/*
	 * true if the given id does not appear among the ancestors of the given organizer.
	 */
	private boolean hasValidLineage(ObjectIdentifier id, Persistable parent)
			throws WTException {
		// Walks up from the proposed parent one level per call until it reaches a root. For
		// example, if the id is A and the parent chain is C, then B, then A, the walk from C meets
		// A at the third step and returns false. That stops A being moved under its own descendant
		// C. Only the ancestors of the passed organizer are compared, not the organizer itself.
		// The recursion depth equals the depth of the hierarchy.
		Persistable pIdentifier = (Persistable) ((AttributeHierarchyChild) parent).getParent();

		if (pIdentifier == null) {
			return true;
		}
		if (!id.equals(PersistenceHelper.getObjectIdentifier(pIdentifier))) {
			return hasValidLineage(id, pIdentifier);
		}
		return false;
	}

	/*
	 * ensure that there is not identically name AttributeOrganizer elements in the
	 * given list if AttributeOrganizer elements.
	 */
	private boolean hasValidName(String name, AttributeHierarchyChild[] list) {
		for (int i = 0; i < list.length; i++) {
			// Only organizers count as clashes. A definition with the same name under the same
			// parent does not block an organizer name.
			if ((list[i] instanceof AttributeOrganizer) && name.equals(list[i].getName())) {
				return false;
			}
		}
		return true;
	}
	
	private MeasurementSystem getMeasurementSystem(final String unit)
			throws WTException {
		MeasurementSystem system = null;
		// The unit cache is fetched on first use and then kept on this instance. Only while it is
		// unavailable does the lookup fall back to a database query by system name, which returns
		// the first match or null.
		if (unitCache == null) {
			unitCache = UnitCache.getUnitCache();
		}
		if (unitCache != null) {
			system = unitCache.getMeasurementSystem(unit);
		} else {
			QuerySpec qspec = new QuerySpec(MeasurementSystem.class);
			qspec.appendSearchCondition(new SearchCondition(MeasurementSystem.class, "name", "=",
					unit));
			QueryResult qr = PersistenceHelper.manager.find(qspec);
			if (qr.hasMoreElements()) {
				system = (MeasurementSystem) qr.nextElement();
			}
		}
		return system;
	}
	
	/**
	 * Determines if the received AttributeDefinition is in use by some consumer.
	 * 
	 * @param attDef
	 *            the AttributeDefinition to test
	 * @return true if the Definition is in use.
	 */
	protected boolean isInUse(AbstractAttributeDefinition attDef)
			throws WTException, IBADefinitionException {
		// The query runs against the definition's own value class and matches values whose
		// definitionReference key equals this definition's id. A single match means the definition
		// is in use.
		QuerySpec qspec = new QuerySpec(attDef.getValueClassname());
		String refName = "definitionReference";
		// look for values whose definition reference points to this definition
		try {
			qspec.appendSearchCondition(new SearchCondition(
					ClassCache.getClass(attDef.getValueClassname()),
					refName + "." + "key", "=",
					attDef.getPersistInfo().getObjectIdentifier()
			));
		} catch (ClassNotFoundException ex) {
			// If the value class named by the definition cannot be loaded, the in-use test cannot
			// run, so the delete is refused rather than assumed safe to proceed.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(ex.getLocalizedMessage(), ex);
			}
			Object[] args = {attDef.getValueClassname(), " "};
			throw new IBADefinitionException(RESOURCE, serviceResource.VALUE_CLASS_NOT_FOUND, args);
		}
		QueryResult qr = PersistenceHelper.manager.find(qspec);
		if (qr.size() > 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * calls the server side of method for determine if the IBA is referred by some object
	 * @param attDef
	 *            the AttributeDefinition to test
	 * @return boolean true if the Definition is referred by some object.
	 */
	private boolean isReferred(AttributeDefinition attDef) throws WTException,
			IBADefinitionException {
			
		// The lookup is done by the numeric id of the definition's object identifier.
		return IBA_DEF_MAPPING.isIBAReferred(attDef.getPersistInfo().getObjectIdentifier().getId());
		
	}

	/**
	 * Used for dependency injection.
	 * @param service
	 *            the service to use
	 */
	public void setStandardIBADefinitionService(StandardIBADefinitionService service)
	{
		this.service = service;
	}

	/*
	 * Clear the IBADefinitionCache cache.
	 */
	private void clearIBADefinitionCache() {
		IBA_DEFINITION_CACHE.clear();
	}

	/*
	 * Clear the AttributeDefDefaultViewCache cache.
	 */
	private void clearAttributeDefDefaultViewCache() {
		try {
			// A RemoteException while clearing the view cache is only logged and does not fail the
			// calling operation.
			IBADefViewManager.clearCache();
		} catch (RemoteException ex) {
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Return AttributeDefinition by given ObjectIdentifier
	 * 
	 * @param objectId
	 *            the object identifier of the returned attRef.
	 */
	public AttributeDefinition getAttributeDefinitionByObjectId(ObjectIdentifier objectId)
			throws WTException {
		return IBA_DEFINITION_CACHE.getAttributeDefinition(objectId);
	}

	public AttributeOrganizer getAttributeOrganizerByObjectId(ObjectIdentifier objectId)
			throws WTException {
		return IBA_DEFINITION_CACHE.getAttributeOrganizer(objectId);
	}

	private StandardIBADefinitionService getStandardIBADefinitionService() {
		// The service is looked up on first use unless it was set in advance through the setter.
		if (service == null) {
			setStandardIBADefinitionService((StandardIBADefinitionService) ManagerServiceFactory.getDefault().getManager(
					IBADefinitionService.class));
		}
		return service;
	}

	/**
	 * Remove all the invalid characters except '_' and '.' from the name of the
	 * supplied attribute definition view.
	 */
	private AbstractAttributeDefinizerView removeInvalidCharactersFromName(AbstractAttributeDefinizerView nodeView)
			throws WTException {
		// Cleaning happens before any trimming or duplicate check, so all later checks work on the
		// cleaned name.
		String validName = removeInvalidCharactersFromString(nodeView.getName());
		try {
			// The cleaned name is written back into the caller's view, so the caller sees the
			// changed name after this call.
			nodeView.setName(validName);
			return nodeView;
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve);
		}
	}

	/**
	 * Cleans up a name so only valid characters are included.
	 * 
	 * @param name
	 *            The orginal name which may contain invalid characters
	 * @return A String that is a clean version of the name.
	 */
	private String removeInvalidCharactersFromString(String name) {
		// A null name is passed through unchanged. An input with no kept characters gives an empty
		// string, not null.
		if (name == null) {
			return name;
		}
		StringBuffer result = null;
		char[] nameArr = name.toCharArray();
		// Only letters, digits, '_' and '.' are kept, and Character.isLetterOrDigit also accepts
		// non-ASCII letters. For example, "part-no 1.a" becomes "partno1.a". A name made only of
		// dropped characters becomes "".
		for (int i = 0; i < nameArr.length; i++) {
			if (Character.isLetterOrDigit(nameArr[i]) || nameArr[i] == '_' || nameArr[i] == '.') {
				if (result == null) {
					result = new StringBuffer();
				}
				result.append(nameArr[i]);
			}
		}
		if (result == null) {
			return "";
		}
		return result.toString();
	}

	class IBADefinitionCacheUpdateListener implements TransactionListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void notifyRollback() {
			// A rollback can leave cache entries that were loaded during the failed transaction,
			// so the cache is dropped. A commit needs no action here because each write method
			// clears the cache itself.
			clearIBADefinitionCache();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void notifyCommit() {
		}
	}

	private IBADefinitionCacheUpdateListener getIbaDefCacheUpdateListener() {
		// The listener is created on first use and reused afterwards, so every transaction from
		// this instance registers the same object.
		if (ibaDefCacheUpdateListener == null) {
			ibaDefCacheUpdateListener = new IBADefinitionCacheUpdateListener();
		}

		return ibaDefCacheUpdateListener;
	}
}

/*
 * Reads and saves navigation filter templates, their designations and navigation criteria with
 * their filters. A designation is an attribute definition linked to a template; it can be placed
 * in a group and limited to a set of allowed values. Reads go through PersistenceHelper
 * QuerySpecs. Writes that touch several objects run in a Transaction, which the finally block
 * rolls back unless a successful commit has set the reference to null. Filtering is handed to
 * delegates from a factory built in the static initializer, and the delegates are chained so each
 * one's output feeds the next. Several calls are passed on to NavigationCriteriaHelper.service,
 * and an exclusion reference object is created on first use and cached in a static field under a
 * class-wide lock.
 */
package wt.filter;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DiscreteSet;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifierHelper;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.accessResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.iba.OptionExclusionReference;
import wt.generic.GenericHelper;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADefinitionService;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.LookupSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.introspection.LinkInfo;
import wt.introspection.ReflectionHelper;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.occurrence.IBAHelper;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.part.WTPartBaselineConfigSpec;
import wt.part.WTPartConfigSpec;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.NavigateSpec;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxConfigSpec;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.baseline.Baseline;
import wt.vc.config.ConfigHelper;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.config.PersistableConfigSpec;
import wt.viewmarkup.DerivedFromConfigSpecLink;
import wt.viewmarkup.RepresentableConfigSpecLink;

/**
 * The service keeps its state in static fields (the delegate factory and the cached exclusion
 * reference), so every instance shares that state.
 */
public class StandardNavigationFilterService extends StandardManager implements
		NavigationFilterService, Serializable {

	private static final String RESOURCE = "wt.filter.filterResource";

	private static final String CLASSNAME = StandardNavigationFilterService.class.getName();

	/**
	 * Assigned once in the static initializer; both filter overloads read it to get the delegates
	 * for a template.
	 */
	private static NavigationFilterDelegateFactory delegateFactory = null;

	/**
	 * Read and written only inside getOptionExclusionReference while that method holds the class
	 * lock. It stays null, and the lookup is tried again on the next call, if finding or creating
	 * the reference fails.
	 */
	private static OptionExclusionReference exclusionReference = null;

	/**
	 * Resource bundle used for the NOT_PERMITTED access message in throwNotAuthorizedException.
	 */
	private static final String ACCESS_RESOURCE = "wt.access.accessResource";

	private static final Logger log = LogR.getLogger(CLASSNAME);

	/**
	 * Captured when the class loads, so a later change to the logger level does not affect the
	 * isDebug and isTrace guards.
	 */
	private static final boolean isDebug = log.isDebugEnabled();

	private static final boolean isTrace = log.isTraceEnabled();

	/**
	 * Collator for the default locale at class load; SortByName uses it so that names compare by
	 * the rules of that locale.
	 */
	private static Collator collator = Collator.getInstance();

	/**
	 * Shared comparator instance with package visibility, used to order criteria by name.
	 */
	static final SortByName SORT_BY_NAME = new SortByName();

	/** Show... link role that points to NavigationCriteria object */
	static final String NAV_CRITERIA_REF_IN_SHOW_LINK;

	/** Show... link role that points to WTUser object */
	static final String USER_REF_IN_SHOW_LINK;

	static {
		// Works out which role of ShowNavCriteriaLink holds the criteria, because the show-link
		// queries must name the role column directly. If navCriteria is role A, the criteria
		// column is roleAObjectRef and the user column is roleBObjectRef; otherwise the two are
		// swapped.
		try {
			boolean doesNavCriteriaRefersToRoleA = ((LinkInfo) WTIntrospector
					.getClassInfo(ShowNavCriteriaLink.class))
					.isRoleA("navCriteria");

			NAV_CRITERIA_REF_IN_SHOW_LINK = doesNavCriteriaRefersToRoleA ? "roleAObjectRef"
					: "roleBObjectRef";
			USER_REF_IN_SHOW_LINK = !doesNavCriteriaRefersToRoleA ? "roleAObjectRef"
					: "roleBObjectRef";

			// Any failure in this block stops the class from loading, through the
			// ExceptionInInitializerError below.
			delegateFactory = new NavigationFilterDelegateFactory();

		} catch (Throwable ex) {
			System.err.println("Error reading WTProperties");
			ex.printStackTrace(System.err);
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public String getConceptualClassname() {
		return StandardNavigationFilterService.CLASSNAME;
	}

	@Override
	protected synchronized void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		try {
			addEventListeners();
		} catch (Exception ex) {
			new ManagerException(this, ex);
		}
	}

	/**
	 * Factory method for the service; it runs StandardManager's initialize before returning the
	 * instance.
	 */
	public static StandardNavigationFilterService newStandardNavigationFilterService()
			throws WTException {
		StandardNavigationFilterService instance = new StandardNavigationFilterService();
		instance.initialize();

		return instance;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.filter.NavigationFilterService#listFilterTemplates()
	 */
	@Override
	public WTList listFilterTemplates() throws WTException {
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("listFilterTemplates started");
		}
		// Query spec
		QuerySpec qs = new QuerySpec(NavigationFilterTemplate.class);
		// Keeps only latest iterations; the rows then pass through
		// OwnershipIndependentLatestConfigSpec, which picks latest iterations without regard to
		// ownership.
		qs.appendWhere(new SearchCondition(NavigationFilterTemplate.class,
				"iterationInfo.latest", "TRUE"),
				new int[] { 0 });

		WTList filterTemplates = new WTArrayList();

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		filterTemplates.addAll(new OwnershipIndependentLatestConfigSpec()
				.process(qr));
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("Templates = " + filterTemplates);
		}
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("listFilterTemplates finished");
		}
		return filterTemplates;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wt.filter.NavigationFilterService#findFilterTemplate(java.lang.String,
	 * wt.filter.NavigationFilterType, wt.inf.container.WTContainerRef)
	 */
	@Override
	public NavigationFilterTemplate findFilterTemplate(String name,
			NavigationFilterType type, WTContainerRef containerRef)
			throws WTException {
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("findFilterTemplate: name=" + name
					+ " type=" + type + " container=" + containerRef);
		}
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("type.toString() = " + type.toString()
					+ " type.getStringVlaue() = " + type.getStringValue());
		}
		// Query spec
		QuerySpec qs = new QuerySpec(NavigationFilterTemplate.class);
		// Matches the name, the type in its toString form (as stored in filterType) and the
		// container. If several rows match, only the first is returned; null is returned when none
		// match.
		qs.appendWhere(new SearchCondition(NavigationFilterTemplate.class,
				"name", SearchCondition.EQUAL, name), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(NavigationFilterTemplate.class,
				"filterType", SearchCondition.EQUAL, type.toString()),
				new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef),
				new int[] { 0 });

		// Perform find & build collection
		QueryResult filterTemplates = PersistenceHelper.manager
				.find((StatementSpec) qs);
		NavigationFilterTemplate filterTemplate = null;
		if (filterTemplates.hasMoreElements()) {
			filterTemplate = (NavigationFilterTemplate) filterTemplates
					.nextElement();
		}
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("findFilterTemplate: template="
					+ filterTemplate);
		}
		return filterTemplate;
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public Set<DesignationIdentifier> getDesignationDefsInfo(
			final NavigationFilterTemplate filterTemplate) throws WTException {
		// A TreeSet, so identifiers come back in DesignationIdentifier's natural order, and
		// identifiers that compare as equal collapse into one.
		Set<DesignationIdentifier> designationList = new TreeSet<DesignationIdentifier>();
		final QueryResult designationDefs = designationDefsInfoQuery(filterTemplate);
		List<?> objectList = null;
		while (designationDefs.hasMoreElements()) {
			Object designationDef = designationDefs.nextElement();

			// Rows from a query over several classes arrive as Persistable arrays, while a single
			// object is wrapped in a list, so the loop below handles both shapes.
			if (designationDef.getClass().isArray()) {

				objectList = Arrays.asList((Persistable[]) designationDef);

			} else {

				objectList = Collections
						.singletonList((Persistable) designationDef);

			}

			// One identifier is built per result row and is added to the set even when the row
			// holds no NavFilterDesignationLink.
			DesignationIdentifier single = DesignationIdentifier
					.newDesignationIdentifier();

			for (Iterator<?> i = objectList.iterator(); i.hasNext();) {

				Object o = i.next();

				if (o instanceof NavFilterDesignationLink) {

					NavFilterDesignationLink designationDefConstraintLink = (NavFilterDesignationLink) o;
					AbstractAttributeDefinition attrDef = designationDefConstraintLink
							.getDesignation();
					DesignationGroup configuratorAttrOrg = designationDefConstraintLink
							.getGroup();
					single.setName(attrDef.getName());
					single.setDisplayName(attrDef.getDisplayName());
					single.setAttributeType(attrDef.getDisplayType()
							.getLocalizedMessage(SessionHelper.getLocale()));
					// The id is the OID string of the attribute definition; updateDesignationDefs
					// and getNavFilterDesignationLinksForTemplate use the same string to match
					// existing links.
					single.setId(attrDef.getPersistInfo().getObjectIdentifier()
							.getStringValue());
					// A link with no group leaves the group name unset; the grouping query matches
					// such links by a zero group id.
					if (configuratorAttrOrg != null) {
						single.setAttrGroupName(configuratorAttrOrg.getName());
					}
					// Copies the allowed values and the constraint class name from the link onto
					// the identifier; see wrapAttrConstraints.
					wrapAttrConstraints(single, designationDefConstraintLink,
							attrDef);

				}
			}

			designationList.add(single);
		}
		return designationList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wt.filter.NavigationFilterService#populateNavigationFilters(wt.filter
	 * .NavigationCriteria)
	 */
	@Override
	public NavigationCriteria populateNavigationFilters(
			final NavigationCriteria criteria)
			throws WTPropertyVetoException, WTException {

		return NavigationCriteriaHelper.service
				.populateNavigationFilters(criteria);

	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public NavigationCriteria getNavigationCriteria(String searchCriteriaName)
			throws WTException {
		/* Query NavigationCriteria that match the name and user */
		QuerySpec qs = new QuerySpec(NavigationCriteria.class);
		// Finds only criteria owned by the session principal. The principal is cast to WTUser, so
		// a principal that is not a user raises ClassCastException. The first match is returned,
		// or null when there is none.
		qs.appendWhere(new SearchCondition(NavigationCriteria.class, "name",
				SearchCondition.EQUAL, searchCriteriaName), new int[] { 0 });
		qs
				.appendAnd();
		qs
				.appendWhere(
						new SearchCondition(
								NavigationCriteria.class,
								"ownerReference.key",
								SearchCondition.EQUAL, ((WTUser) SessionHelper.manager
										.getPrincipal()).getPersistInfo()
										.getObjectIdentifier()), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		if (qr.hasMoreElements()) {
			return (NavigationCriteria) qr.nextElement();
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.filter.NavigationFilterService#filter(wt.filter.FilterArguments,
	 * wt.filter.NavigationCriteria)
	 */
	@Override
	public FilterArguments filter(FilterArguments fArgs,
			final NavigationCriteria criteria) throws WTException {
		final Filterable objToFilter = fArgs.getFilterable();
		final Collection<NavigationFilter> filters = criteria
				.getFiltersByClass(NavigationFilter.class);

		// Nothing runs when there is no filterable object or the criteria has no NavigationFilter;
		// fArgs is then returned unchanged.
		if (objToFilter != null && filters != null) {

			try {
				for (final NavigationFilter filt : filters) {
					// Each delegate receives the previous delegate's result, and the loop stops
					// once a delegate returns null, which then becomes the return value. With
					// delegates A, B and C where B returns null, C is skipped, later filters are
					// skipped too, and null is returned.
					final NavigationFilterDelegate[] delegates = StandardNavigationFilterService.delegateFactory
							.getNavigationFilterDelegates(filt
									.getFilterTemplate());
					for (int i = 0; i < delegates.length && fArgs != null; i++) {
						fArgs = delegates[i].filter(fArgs, filt);
					}
				}
			} catch (final Exception ex) {
				// Any exception from a delegate, checked or unchecked, is wrapped in a
				// WTException.
				throw new WTException(ex);
			}

		}
		return fArgs;
	}

	@Override
	public List<FilterArguments> filter(List<FilterArguments> fArgsList,
			NavigationCriteria criteria) throws WTException {
		// Uses the same chaining as the single-argument filter, but it does not stop on a null
		// result and does not wrap exceptions; a null list is passed on to the next delegate.
		final Collection<NavigationFilter> filters = criteria
				.getFiltersByClass(NavigationFilter.class);

		if (filters != null) {
			for (final NavigationFilter filt : filters) {
				final NavigationFilterDelegate[] delegates = StandardNavigationFilterService.delegateFactory
						.getNavigationFilterDelegates(filt.getFilterTemplate());
				for (int i = 0; i < delegates.length; i++) {
					fArgsList = delegates[i].filter(fArgsList, filt);
				}
			}

		}

		return fArgsList;
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public Set<DesignationIdentifier> getDesignations(
			final List<IBAHolder> objectsList,
			final NavigationFilterTemplate theFilterTemplate)
			throws WTException {
		// Keyed by attribute name, so the template's designations and the usage counts taken from
		// the objects meet on that name.
		HashMap<String, DesignationIdentifier> designationMap = new HashMap<String, DesignationIdentifier>();
		try {
			if (theFilterTemplate != null) {
				final Set<DesignationIdentifier> designations = getDesignationDefsInfo(theFilterTemplate);
				for (final DesignationIdentifier attrId : designations) {
					designationMap.put(attrId.getName(), attrId);

				}
			}
			// Usage is computed only when objects are given; otherwise the identifiers carry just
			// the template's definitions and allowed values.
			if (objectsList != null && !objectsList.isEmpty()) {
				updateValueUsage(designationMap, objectsList);
			}

		} catch (RemoteException e) {
			throw new WTException(e);
		}

		// Returns a copy of the map values in DesignationIdentifier order.
		TreeSet<DesignationIdentifier> set = new TreeSet<DesignationIdentifier>();

		set.addAll(designationMap.values());

		return set;

	}

	@Override
	public void checkFilterTemplatesForDeletion(WTCollection filterTemplates)
			throws WTException {
		// check for Delete permissions here
		final Iterator<NavigationFilterTemplate> i = filterTemplates
				.persistableIterator(NavigationFilterTemplate.class, true);
		// Throws on the first template that the session principal may not delete, so the method
		// either passes every template or raises an exception.
		while (i.hasNext()) {
			final NavigationFilterTemplate filter = i.next();
			if (!AccessControlHelper.manager.hasAccess(SessionHelper
					.getPrincipal(), filter, AccessPermission.DELETE)) {
				throwNotAuthorizedException(SessionHelper.getPrincipal(),
						filter, AccessPermission.DELETE);
			}
		}

	}

	private void throwNotAuthorizedException(WTPrincipal principal,
			Object target, AccessPermission permission)
			throws WTException {
		// Get descriptive name of target
		DisplayIdentity targetDI = IdentityFactory.getDisplayIdentity(target);

		// The message arguments are the principal's name, the permission and the display identity
		// of the target.
		Object[] errArgs = { principal.getName(), permission, targetDI };
		WTMessage wtMsg = new WTMessage(ACCESS_RESOURCE, accessResource.NOT_PERMITTED, errArgs);
		throw new WTException(wtMsg);
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public List<DesignationGroup> getDesignationGroups(
			final NavigationFilterTemplate filterTemplate)
			throws WTException {
		// Returns null rather than an empty list, both for a null template and when the template
		// has no groups, so callers must check for null.
		if (filterTemplate == null) {
			if (StandardNavigationFilterService.isTrace) {
				StandardNavigationFilterService.log.trace("template is null, returning null...");
			}
			return null;
		}
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("template name = " + filterTemplate.getName());
		}
		final QuerySpec qs = new QuerySpec(DesignationGroup.class);

		// A group belongs to a template through filterTemplateReference; groups are matched here
		// by the template's numeric id and ordered by name.
		qs.appendWhere(new SearchCondition(DesignationGroup.class,
				"filterTemplateReference.key.id",
				SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(
						filterTemplate).getId()), new int[] { 0 });
		final OrderBy order = new OrderBy(new ClassAttribute(
				DesignationGroup.class, "name"), false);
		qs.appendOrderBy(order, new int[] { 0 });

		final QueryResult qr = PersistenceHelper.manager
				.find((StatementSpec) qs);
		if (!qr.hasMoreElements()) {
			if (StandardNavigationFilterService.isTrace) {
				StandardNavigationFilterService.log.trace("no groups found, returning null...");
			}
			return null;
		}
		final List<DesignationGroup> list = new ArrayList<DesignationGroup>(
				qr.size());
		while (qr.hasMoreElements()) {
			list.add((DesignationGroup) qr.nextElement());
		}
		return list;
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public List<AttributeTypeIdentifier> getDesignationsForGroup(
			final DesignationGroup group)
			throws WTException {
		if (group == null) {
			if (StandardNavigationFilterService.isTrace) {
				StandardNavigationFilterService.log.trace("group is null, returning null...");
			}
			return null;
		}
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("group: " + group.getName());
		}
		// Looks in the group's own template, so the result is the designations of this group
		// within that template.
		return getDesignationsForGroupInTemplate(group.getFilterTemplate(),
				group);
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public List<AttributeTypeIdentifier> getDesignationsForNonGroup(
			final NavigationFilterTemplate filterTemplate)
			throws WTException {
		if (filterTemplate == null) {
			if (StandardNavigationFilterService.isDebug) {
				StandardNavigationFilterService.log.debug("Navigation filter template is null, returning null...");
			}
			return null;
		}

		// A null group selects the designations of the template that belong to no group; see the
		// zero-id condition in getDesignationsForGroupInTemplate.
		return getDesignationsForGroupInTemplate(filterTemplate, null);

	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void hideNavCriteria(Collection<ObjectIdentifier> navCriteriaIds)
			throws WTException {

		NavigationCriteriaHelper.service.hideNavCriteria(navCriteriaIds);

	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void showNavCriteria(Collection<ObjectIdentifier> navCriteriaIds)
			throws WTException {

		NavigationCriteriaHelper.service.showNavCriteria(navCriteriaIds);

	}

	@Override
	public IBAReferenceable getOptionExclusionReference() throws WTException {
		// The whole lookup and creation runs under the class lock, so concurrent first calls do
		// not each create a reference. The order is: the cached value, then the first
		// OptionExclusionReference already stored, then a new one saved after the attribute
		// definitions are set up. If all three fail, an error is logged and null is returned.
		synchronized (StandardNavigationFilterService.class) {

		if (exclusionReference == null) {
			// Check whether OptionExclusionReference already exists
			QuerySpec theQS = new QuerySpec();
			theQS.appendClassList(OptionExclusionReference.class, true);
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) theQS);
			if (qr.hasMoreElements()) {
				// The query selects one class, so each row is a Persistable array whose first
				// element is the reference; only the first row is used.
				exclusionReference = (OptionExclusionReference) ((Persistable[]) qr.nextElement())[0];
			}

		}

		if (exclusionReference == null) {
			// Create the reference here since this is the first use
			InitATOAttr attr = new InitATOAttr();
			// The organizer and the attribute definition are set up before the reference is saved;
			// failures inside that call are logged, not thrown.
			attr.createATOInternalAttrDefinitions();
			exclusionReference = attr.createOptionExclusionReference();
		}

		if (exclusionReference == null) {
			log.error("Could not create or retrieve reference to Exclusion object");
		}

		return exclusionReference;
		}
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void populateNavigationFilters(final NavigationCriteria criteria,
			WTContainerRef containerRef) throws WTPropertyVetoException,
			WTException {

		// With an empty set of required templates, populateEmptyFilters adds nothing, so this call
		// only loads the stored filters.
		populateNavigationFilters(criteria, new HashSet<FilterTemplate>());
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public PersistableConfigSpec getDefaultExpansionCriteria(Iterated iterated,
			WTContainerRef containerRef, NavigationCriteria navigationCriteria)
			throws WTException, WTPropertyVetoException {

		WTPart part = null;
		// Only WTPart is accepted. The part's own container replaces the containerRef argument, so
		// either a part or a container must be supplied, or the else branch below throws.
		if (iterated != null) {
			if (iterated instanceof WTPart) {
				part = (WTPart) iterated;
				containerRef = part.getContainerReference();
			} else {
				throw new WTException(
						"getDefaultExpansionCriteria(): Not supported type: "
								+ iterated.getClass());
			}
		}

		// A new criteria with the localized default name; it is not saved here, and only its
		// config spec is returned.
		NavigationCriteria criteria = NavigationCriteria.newNavigationCriteria();
		criteria.setName(WTMessage.getLocalizedMessage(
				"wt.filter.filterResource", filterResource.DEFAULT_EXPANSION_CRITERIA_NAME, null, SessionHelper
						.getLocale()));

		if (containerRef != null) {
			populateEmptyFilters(criteria, null);
			// A given criteria takes precedence and its config spec reference is copied. Otherwise
			// the part's default config spec is used. With neither, no config spec is set here.
			if (navigationCriteria != null) {
				initialize(navigationCriteria, criteria);
			} else if (part != null) {
				criteria.setConfigSpec(getDefaultConfigSpec(part));
			}
		} else {
			throw new WTException("ContainerRef or Iterated's "
					+ "ContainerRef are required to resolve default "
					+ "Expansion Criteria!!");
		}

		return criteria.getConfigSpec();
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public NavigationCriteria updateNavigationCriteria(NavigationCriteria criteria,
			Map<WTReference, Map<String, String[]>> navFilterOptions,
			boolean doPersist) throws WTException, WTPropertyVetoException {

		// navFilterOptions maps a template reference to options, where each option key is an
		// attribute definition OID string and each value is an array of strings. Stored filters
		// are loaded first only when the criteria has none and doPersist is true.
		Collection<NavigationFilter2> filters = criteria.getFilters();

		if ((filters == null || filters.isEmpty()) && doPersist) {

			populateNavigationFilters(criteria);

			filters = criteria.getFilters();
		}

		if (filters == null) {
			filters = new ArrayList<NavigationFilter2>();
		}

		Collection<NavigationFilter> emptyFiltersToUpdate = new ArrayList<NavigationFilter>();
		Collection<NavigationFilter2> updatedFiltersList = new ArrayList<NavigationFilter2>();
		/* Track filters that have no options and are to be deleted */
		WTSet removedNavigationFilters = new WTHashSet();
		/* Create new filter optiosn for options that are not yet in the filters */
		Map<WTReference, Map<String, String[]>> newFilterOptions = (navFilterOptions == null) ? null
				: new HashMap<WTReference, Map<String, String[]>>(
						navFilterOptions);
		// loop thru filters and add options to filters
		for (final NavigationFilter2 filter : filters) {
			// NavigationFilter objects are private/company filters tied to a template; other kinds
			// of NavigationFilter2 are carried over unchanged.
			if (filter instanceof NavigationFilter) {

				// private/company filter only
				WTReference filterTemplateReference = ((NavigationFilter) filter)
						.getFilterTemplateReference();

				// A filter whose template appears in the options is rewritten with those options.
				// A filter whose template is absent, which is every filter when navFilterOptions
				// is null, is dropped from the criteria and deleted when persisting.
				if (navFilterOptions != null
						&& navFilterOptions.containsKey(filterTemplateReference)) {

					// update values within the filter
					emptyFiltersToUpdate.add(updateNavigationFilter(
							(NavigationFilter) filter,
							navFilterOptions.get(filterTemplateReference)));
					// remove template reference from options map to track new
					// added template options
					newFilterOptions.remove(filterTemplateReference);
				} else {
					removedNavigationFilters.add(filter);
				}

			} else {
				// otherwise keep only config and support spec
				updatedFiltersList.add(filter);
			}

		}

		// Whatever remains in newFilterOptions names templates that have no filter yet; a new
		// filter is built for each one with non-empty options.
		List<NavigationFilter> filtersToAdd = getNewNavigationFilters(false,
				newFilterOptions);
		if (filtersToAdd != null && !filtersToAdd.isEmpty()) {
			emptyFiltersToUpdate.addAll(filtersToAdd);
		}

		// updated is also a new one
		for (final NavigationFilter filter : emptyFiltersToUpdate) {

			// Only filters that end up with at least one attribute value are kept. For example,
			// options {tmplA: {attr1: null}} produce a filter with no values, and that filter is
			// left out of the criteria.
			if (filter.getAttributeContainer() != null) {
				final AbstractValueView[] vals = ((DefaultAttributeContainer) filter
						.getAttributeContainer()).getAttributeValues();

				if (vals != null && vals.length > 0) {
					updatedFiltersList.add(filter);
				}
			}
		}

		// The filter list is replaced as a whole, in this order: filters of other kinds, then
		// updated filters, then new filters.
		criteria.setFilters(updatedFiltersList);

		// Removed filters are deleted before the criteria is saved. When doPersist is false
		// nothing is written, and the updated criteria is only returned.
		if (doPersist) {
			if (!removedNavigationFilters.isEmpty()) {
				PersistenceHelper.manager.delete(removedNavigationFilters);
			}
			criteria = (NavigationCriteria) PersistenceHelper.manager
					.save(criteria);
		}
		return criteria;
	}

	@Override
	public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(
			final WTContainerRef containerRef, final WTUser user,
			final boolean excludeWVS, final boolean excludeHidden)
			throws WTException {

		// Passes on with no restriction on the applicable type.
		return listNavigationCriteriaWithVisibility(containerRef, user, null,
				excludeWVS, excludeHidden, null);
	}

	@Override
	public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(
			final WTContainerRef containerRef, final WTUser user,
			final boolean excludeWVS, final boolean excludeHidden,
			Set<FilterTemplate> registeredFilterTemplates)
			throws WTException {

		// Passes on with no restriction on the applicable type, but with a set of registered
		// templates.
		return listNavigationCriteriaWithVisibility(containerRef, user, null,
				excludeWVS, excludeHidden, registeredFilterTemplates);
	}

	@Override
	public QueryResult listFilterTemplates(WTContainerRef containerRef)
			throws WTException {
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("=> NavigationFilterTemplate  " + containerRef);
		}
		QuerySpec qs = new QuerySpec(NavigationFilterTemplate.class);
		qs.appendWhere(new SearchCondition(NavigationFilterTemplate.class,
				"iterationInfo.latest", "TRUE"),
				new int[] { 0 });
		qs.appendOrderBy(new OrderBy(new ClassAttribute(
				NavigationFilterTemplate.class, "name"), false), new int[] { 0 });

		// LookupSpec runs the query against containerRef through the container service.
		// First-match-only is turned off, so matches from every container searched are kept.
		LookupSpec lookupSpec = new LookupSpec(qs, containerRef);
		try {
			lookupSpec.setFirstMatchOnly(false);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		QueryResult qr = WTContainerHelper.service.lookup(lookupSpec);

		// Keeps the latest iterations of the looked-up rows without regard to ownership.
		return new OwnershipIndependentLatestConfigSpec().process(qr);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wt.filter.NavigationFilterService#updateDesignationDefs(wt.filter.NavigationFilterTemplate
	 * , java.util.List, java.util.List)
	 */
	@Override
	public void updateDesignationDefs(final NavigationFilterTemplate theNavigationFilterTemplate,
			final List<DesignationIdentifier> designationIds,
			final List<DesignationIdentifier> deletedDesignationIds)
			throws WTException {

		// Existing groups and links are read before the transaction starts. From link creation
		// through deletion, all changes then commit or roll back together.
		Transaction trx = new Transaction();
		try {
			// Read all existing groups of
			// this
			// Navigation filter template
			Map<String, DesignationGroup> designationGroups = getDesignationGroupsForTemplate(theNavigationFilterTemplate);

			// Read all the existing
			// Designations defs
			// associated
			// with the templates
			Map<String, NavFilterDesignationLink> currentNavFilterDesignationLinks = getNavFilterDesignationLinksForTemplate(theNavigationFilterTemplate);

			trx.start();

			String attrOid = null;

			for (final DesignationIdentifier designationId : designationIds) {

				// The id is the OID string of the attribute definition, which is the key of the
				// links map, so an existing link is found and reused instead of a second link
				// being created.
				attrOid = designationId.getId();

				if (StandardNavigationFilterService.isDebug) {
					StandardNavigationFilterService.log.debug("***** AttrOid ***** " + attrOid);
				}

				// Get all the existing
				// designion defs associated
				// with this navigation
				// template

				NavFilterDesignationLink currentNavFilterDesignationLink = currentNavFilterDesignationLinks
						.get(attrOid);

				if (currentNavFilterDesignationLink == null) {

					if (StandardNavigationFilterService.isDebug) {
						StandardNavigationFilterService.log.debug("*****  NavFilterDesignationLink "
								+ "DOESNOT EXISTS CREATING NEW *****");
					}
					// For a new link, the definition is loaded from the id string; an id that
					// cannot be resolved fails the whole update through the catch below.
					final ObjectIdentifier oid = ObjectIdentifier
							.newObjectIdentifier(attrOid);
					AbstractAttributeDefinition theAttrDef = (AbstractAttributeDefinition) PersistenceHelper.manager
							.refresh(oid);

					currentNavFilterDesignationLink = NavFilterDesignationLink
							.newNavFilterDesignationLink(theAttrDef,
									theNavigationFilterTemplate);
				}

				// Sets the link's group, creating and saving the group if needed, before the link
				// itself is saved.
				createDesignationGroup(theNavigationFilterTemplate,
						designationGroups, designationId,
						currentNavFilterDesignationLink);

				// Allowed values are kept only for string designations. An empty value list sets
				// the constraint to null, while designations of other types keep whatever
				// constraint they already had.
				if (currentNavFilterDesignationLink.getDesignation() instanceof StringDefinition) {
					// StringValue,Discrete

					NavFilterConstraint allowedValuesConstraint = null;

					if (designationId.getValues().size() > 0) {
						allowedValuesConstraint = createAllowedValuesConstraint(
								theNavigationFilterTemplate, designationId,
								currentNavFilterDesignationLink);
					}

					currentNavFilterDesignationLink
							.setAllowedValuesConstraint(allowedValuesConstraint);
				}

				final NavFilterDesignationLink analyzerDesignationDefConstraintLink = (NavFilterDesignationLink) PersistenceHelper.manager
						.save(currentNavFilterDesignationLink);

				if (StandardNavigationFilterService.isDebug) {
					StandardNavigationFilterService.log
							.debug(
									"***** PERSISTED ASSOCIATION FOR ATTRIBUTE *****"
											+ designationId.getName());
				}

			}

			// Removals run in the same transaction, after all additions and updates.
			deleteDesignationDefs(theNavigationFilterTemplate,
					deletedDesignationIds);

			trx.commit();
			// Setting trx to null marks success, so the finally block does not roll back a
			// committed transaction.
			trx = null;

		} catch (final Exception ex) {
			// Every failure, including a WTException, is wrapped in a new WTException; the
			// rollback still happens in the finally block.
			throw new WTException(ex);
		} finally {

			if (trx != null) {
				trx.rollback();
			}

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wt.filter.NavigationFilterService#getAllowedValueSet(wt.filter.NavigationFilterTemplate
	 * , com.ptc.core.meta.common.AttributeTypeIdentifier[])
	 */
	@Override
	public Map<AttributeTypeIdentifier, DiscreteSet> getAllowedValueSet(
			final NavigationFilterTemplate theNavigationFilterTemplate,
			final AttributeTypeIdentifier[] attrTypeIdenfiers) throws WTException {

		// Returns an empty map for a null template or no identifiers. Identifiers are indexed by
		// attribute name so that query rows, which carry only the definition, can be mapped back;
		// if two identifiers share a name, the last one wins.
		Map<AttributeTypeIdentifier, DiscreteSet> allowedValues = new HashMap<AttributeTypeIdentifier, DiscreteSet>();

		if (theNavigationFilterTemplate != null
				&& attrTypeIdenfiers != null
				&& attrTypeIdenfiers.length > 0) {

			Map<String, AttributeTypeIdentifier> filterAttrTypeIdentifiersByName = new HashMap<String, AttributeTypeIdentifier>(
					attrTypeIdenfiers.length);
			for (AttributeTypeIdentifier attrTypeIdenfier : attrTypeIdenfiers) {
				filterAttrTypeIdentifiersByName.put(attrTypeIdenfier
						.getAttributeName(), attrTypeIdenfier);
			}

			QueryResult allowedConstraintResult = null;

			allowedConstraintResult = getAllowedValuesMap(
					theNavigationFilterTemplate, filterAttrTypeIdentifiersByName
							.keySet());

			// Each row is [constraint, attribute definition], in the order the selected classes
			// were added. The join is inner, so designations with no allowed-values constraint are
			// missing from the map.
			while (allowedConstraintResult.hasMoreElements()) {
				Persistable[] row = (Persistable[]) allowedConstraintResult
						.nextElement();
				allowedValues
						.put(
								filterAttrTypeIdentifiersByName
										.get(((AbstractAttributeDefinition) row[1])
												.getName()),
								(DiscreteSet) ((NavFilterConstraint) row[0])
										.getEnforcementRuleData());
			}
		}
		return allowedValues;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * wt.filter.NavigationFilterService#getAllowedValueSet(wt.inf.container
	 * .WTContainerRef, com.ptc.core.meta.common.AttributeTypeIdentifier[],
	 * wt.filter.NavigationFilterType)
	 */
	@Override
	public Map<AttributeTypeIdentifier, DiscreteSet> getAllowedValueSet(
			final WTContainerRef theContainerRef,
			final AttributeTypeIdentifier[] attrTypeIdenfiers,
			final NavigationFilterType theNavigationFilterType)
			throws WTException {

		// The key string of the container reference is resolved back to a container by
		// getQualifiedFilterTemplateOfType. When no template is found, null is passed on and an
		// empty map results.
		return getAllowedValueSet(getQualifiedFilterTemplateOfType(theContainerRef
				.getKey().toString(), theNavigationFilterType),
				attrTypeIdenfiers);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see wt.filter.NavigationFilterService#getQualifiedFilterTemplateOfType
	 * (java.lang.String, wt.filter.NavigationFilterType)
	 */
	@Override
	public NavigationFilterTemplate getQualifiedFilterTemplateOfType(
			String containerRefStr, NavigationFilterType type)
			throws WTException {
		QuerySpec qs = new QuerySpec(NavigationFilterTemplate.class);
		// A null container string searches templates of this type in every container. The first
		// row is returned, or null when there is none.
		qs.appendWhere(new SearchCondition(NavigationFilterTemplate.class,
				"filterType",
				SearchCondition.EQUAL, type.toString()), new int[] { 0 });
		if (containerRefStr != null) {
			// The string must be one that ReferenceFactory can resolve, such as the key string
			// produced by the caller above.
			final ReferenceFactory rf = new ReferenceFactory();
			final WTContainerRef containerRefObj = (WTContainerRef) rf
					.getReference(containerRefStr);
			qs.appendAnd();
			qs.appendWhere(WTContainerHelper
					.getWhereContainerIs(containerRefObj), new int[] { 0 });
		}
		QueryResult filterTemplates = PersistenceHelper.manager
				.find((StatementSpec) qs);
		NavigationFilterTemplate filterTemplate = null;
		if (filterTemplates.hasMoreElements()) {
			filterTemplate = (NavigationFilterTemplate) filterTemplates
					.nextElement();
		}
		return filterTemplate;
	}

	@Override
	public void updateOptionsOnUsageLinks(
			final Set<DesignationIdentifier> designationId,
			final Collection<IBAHolder> objectsList) throws WTException {
	}

	@Override
	public void populateEmptyFilters(NavigationCriteria criteria,
			Set<FilterTemplate> requiredFilterTemplates)
			throws WTPropertyVetoException, WTException {
		// Does nothing for a null or empty required set. Otherwise each required template with no
		// NavigationFilter on the criteria gets a new empty filter linked to that template and to
		// the criteria.
		if (requiredFilterTemplates != null && !requiredFilterTemplates.isEmpty()) {
			Collection<NavigationFilter2> filters = criteria.getFilters();
			if (filters == null) {
				filters = new ArrayList<NavigationFilter2>(
						requiredFilterTemplates.size());
			}
			// Private/company filters are taken out of the full list here and appended again at
			// the end, which gives the order: other filters, then new empty filters, then the
			// existing private/company filters.
			Collection<NavigationFilter> pcFilters = criteria
					.getFiltersByClass(NavigationFilter.class);
			if (pcFilters == null) {
				pcFilters = new ArrayList<NavigationFilter>(
						requiredFilterTemplates.size());
			} else {
				// remove private/company filters from the collection of all
				// filters
				filters.removeAll(pcFilters);
			}
			// build a map of existing filters by template
			Map<QueryKey, NavigationFilter> filtersMap = buildTemplateRefFilterMap(pcFilters);
			// Existing filters are matched by template key, and the template's ObjectIdentifier is
			// the lookup key. A null map means there are no existing filters, so every required
			// template gets a new filter.
			for (FilterTemplate filterTemplate : requiredFilterTemplates) {
				if (filtersMap == null
						|| !filtersMap.containsKey(PersistenceHelper
								.getObjectIdentifier(filterTemplate))) {
					NavigationFilter filter = NavigationFilter.newNavigationFilter();
					filter.setFilterTemplate(filterTemplate);
					filter.setNavCriteria(criteria);
					filters.add(filter);
				}
			}
			filters.addAll(pcFilters);
			criteria.setFilters(filters);
		}
	}

	@Override
	public void populateNavigationFilters(NavigationCriteria criteria,
			Set<FilterTemplate> requiredTemplates) throws WTException {
		try {
			// Stored filters are loaded first, so populateEmptyFilters sees them and adds filters
			// only for templates that are still missing.
			populateNavigationFilters(criteria);
			populateEmptyFilters(criteria, requiredTemplates);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	@Override
	public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(
			final WTContainerRef containerRef, final WTUser user, final String applicableType,
			final boolean excludeWVS, final boolean excludeHidden,
			Set<FilterTemplate> registeredFilterTemplates) throws WTException {

		return listNavigationCriteriaWithVisibility(containerRef, user, applicableType, excludeWVS, excludeHidden,
				registeredFilterTemplates, true);
	}

	@Override
	public Map<NavigationCriteria, Boolean> listNavigationCriteriaWithVisibility(final WTContainerRef containerRef,
			final WTUser user, final String applicableType, final boolean excludeWVS, final boolean excludeHidden,
			Set<FilterTemplate> registeredFilterTemplates, final boolean isOwnedbyUser) throws WTException {

		// find NCOs that are owned or shared
		QueryResult qr = getOwnedAndSharedNCOs(user, excludeWVS, applicableType, isOwnedbyUser);

		// Templates are compared by numeric id. Any criteria with a filter on a template outside
		// this set is dropped below, so a null or empty set drops every criteria that has a
		// template filter.
		Set<Long> registeredNftIds = getIdsAsSet(registeredFilterTemplates);

		Collection<NavigationCriteria> nc = excludeNCOsFromUnknownTemplates(
				registeredNftIds, qr);

		// WVS criteria are dropped when excludeWVS is set; the excludeWVS flag is also passed on
		// to the query as the shared-criteria switch.
		if (excludeWVS) {
			nc = excludeWVSNCOs(nc);
		}
		// filter hidden
		Map navCriteria = buildNCOVisibilityMap(user, excludeHidden, nc);
		// initialize filters that user might have removed since last course
		if (navCriteria != null && !navCriteria.isEmpty()) {
			// Each remaining criteria gets empty filters for the registered templates it lacks and
			// has its config specs filled in before it is returned.
			for (Iterator it = navCriteria.keySet().iterator(); it.hasNext();) {
				NavigationCriteria crit = (NavigationCriteria) it.next();
				populateNavigationFilters(crit, registeredFilterTemplates);
				NavigationCriteriaHelper.service.populateConfigSpecs(crit);
			}
		}
		return navCriteria;
	}

	@Override
	public void registerFilterTemplate(WTContainer container,
			NavigationFilterTemplate template) throws WTException {
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("registerFilterTemplate started");
		}
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("Filter template = " + template + "Container = "
					+ container);
		}
		// check filter template and container
		validateContainerTypeForTemplateRegistration(template, container);

		Transaction trx = new Transaction();
		try {
			trx.start();
			// At most one link is kept per container and filter type: an existing link of the same
			// type is pointed at the new template instead of a second link being added.
			QueryResult qr = findContainerToNFTemplateLinks(container, template);
			RegisteredNFTLink link = null;
			if (qr.hasMoreElements()) {
				Object nextObj = qr.nextElement();
				// The navigate query may return a row as an array, in which case the link is its
				// first element.
				if (nextObj.getClass().isArray()) {
					link = (RegisteredNFTLink) Array.get(nextObj, 0);
				} else {
					link = (RegisteredNFTLink) nextObj;
				}
				if (StandardNavigationFilterService.isTrace) {
					StandardNavigationFilterService.log.trace("Container - NavigationFilterTemplate Link = "
							+ link);
				}
				// change existing link with new value
				link.setRoleBObject(template);
			} else {
				link = RegisteredNFTLink.newRegisteredNFTLink(container, template);
			}
			PersistenceHelper.manager.save(link);
			NavigationFilterUtility.setNFTInContext(template);
			trx.commit();
			// Setting trx to null tells the finally block that the commit succeeded; any exception
			// before this point rolls back the link change and propagates.
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("registerFilterTemplate finished");
		}
	}

	@Override
	public NavigationCriteria getNavigationCriteriaDeepCopy(
			NavigationCriteria criteria) throws WTException {
		return NavigationCriteriaHelper.service.getDeepCopy(criteria);
	}

	@Override
	public WTCollection getOwnedNavigationCriterias(NavigationCriteriaOwner owner) throws WTException {
		return NavigationCriteriaHelper.service.getOwnedNavigationCriterias(owner);
	}

	@Override
	public WTKeyedMap getOwnedNavigationCriterias(WTCollection navCriteriaOwners) throws WTException {
		return NavigationCriteriaHelper.service.getOwnedNavigationCriterias(navCriteriaOwners);
	}

	@Override
	public NavigationCriteria populateConfigSpecs(final NavigationCriteria criteria) throws WTException {
		return NavigationCriteriaHelper.service.populateConfigSpecs(criteria);
	}

	@Override
	public NavigationCriteria getDefaultExpansionCriteria(WTCollection owners, Map options) throws WTException {

		return NavigationCriteriaHelper.service.getDefaultNavigationCriteria(owners, null);

	}

	/**
	 * Collects the numeric OIDs; a template with no identifier is skipped, and null or empty input
	 * gives an empty set.
	 */
	private Set<Long> getIdsAsSet(Set<FilterTemplate> filterTemplates) {

		Set<Long> idSet = new HashSet<Long>();

		if (filterTemplates != null && !filterTemplates.isEmpty()) {

			for (Persistable obj : filterTemplates) {
				ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(obj);
				if (oid != null) {
					idSet.add(oid.getId());
				}
			}
		}

		return idSet;
	}

	/**
	 * Adds one value view per string to the given container, each bound to a definition view built
	 * from abstractDef. Boolean values go through Boolean.parseBoolean, so any text other than a
	 * case-insensitive "true" becomes false.
	 */
	private DefaultAttributeContainer setIBA(final DefaultAttributeContainer container,
			final AbstractAttributeDefinition abstractDef, final String[] vals)
			throws WTException, WTPropertyVetoException {

		for (final String val : vals) {
			if (abstractDef instanceof BooleanDefinition) {
				final BooleanValueDefaultView valueView = new BooleanValueDefaultView();
				final BooleanDefView defView = new BooleanDefView(0, abstractDef.getName(),
						abstractDef.getPersistInfo().getObjectIdentifier(), null, abstractDef.getDescription(),
						abstractDef.getDisplayName(), abstractDef.getConceptualClassname(), abstractDef.getHierarchyID());
				valueView.setValue(Boolean.parseBoolean(val.toString()));
				valueView.setState(3);
				valueView.setBooleanDefinition(defView);
				container.addAttributeValue(valueView);
			} else if (abstractDef instanceof StringDefinition) {
				final StringValueDefaultView valueView = new StringValueDefaultView();
				final StringDefView defView = new StringDefView(0, abstractDef.getName(),
						abstractDef.getPersistInfo().getObjectIdentifier(), null, abstractDef.getDescription(),
						abstractDef.getDisplayName(), abstractDef.getConceptualClassname(), abstractDef.getHierarchyID());
				valueView.setState(3);
				valueView.setValue(val.toString());
				valueView.setStringDefinition(defView);
				container.addAttributeValue(valueView);
			} else {
				// Thrown on the first value, so an unsupported type with an empty vals array never
				// reaches this check and adds nothing.
				throw new WTException("Designation type not supported");
			}
		}

		return container;
	}

	/**
	 * Picks the first config spec that applies: a sandbox spec for a part in a Project2 container,
	 * then a baseline spec built from the part's default baseline if the part is configurable, and
	 * otherwise the spec ConfigHelper gives for the part.
	 */
	private WTPartConfigSpec getDefaultConfigSpec(WTPart part) throws WTException {
		WTPartConfigSpec criteria = null;
		try {
			boolean sandboxOn = false;
			WTContainerRef containerRef = part.getContainerReference();
			if (containerRef != null) {
				Class<?> refClass = containerRef.getReferencedClass();
				if (Project2.class.isAssignableFrom(refClass)) {
					sandboxOn = true;
				}
			}
			if (sandboxOn) {
				criteria = WTPartConfigSpec.newWTPartConfigSpec(SandboxConfigSpec.newSandboxConfigSpec(part
						.getContainerReference(), true, true, null));
			} else if (GenericHelper.isConfigurable(part)) {
				Baseline baseline = GenericHelper.service.getDefaultBaseline(part);
				if (baseline != null) {
					criteria = WTPartConfigSpec.newWTPartConfigSpec(WTPartBaselineConfigSpec.newWTPartBaselineConfigSpec(baseline));
				}
			}
			if (criteria == null) {
				// Reached when no sandbox or baseline spec applies, including a configurable part
				// with no default baseline; the cast expects a WTPartConfigSpec.
				criteria = (WTPartConfigSpec) ConfigHelper.service.getConfigSpecFor(part);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return criteria;
	}

	/**
	 * Counts, over all given objects, how often each designation value occurs and how many objects
	 * carry an exclusion reference on each designation. It then turns the counts into levels: 1
	 * when seen on some but not all objects, and 2 when the count equals the number of objects.
	 * With 4 objects, a value counted 4 times gets usage 2, and a value counted 3 times gets usage
	 * 1.
	 */
	private void updateValueUsage(
			final HashMap<String, DesignationIdentifier> designationMap,
			final List<IBAHolder> objectsList) throws WTException,
			RemoteException {

		Map<String, Integer> displayValueUsage = new HashMap<String, Integer>();

		Map<String, Integer> displayValueExclusion = new HashMap<String, Integer>();

		for (IBAHolder anObject : objectsList) {
			// An object with no loaded attribute container is refreshed if it is persistent; a
			// non-persistent object without a container is skipped by the null check below.
			if (anObject.getAttributeContainer() == null
					&& PersistenceHelper.isPersistent(anObject)) {
				anObject = IBAValueHelper.service
						.refreshAttributeContainerWithoutConstraints(anObject);
			}
			final DefaultAttributeContainer ac = (DefaultAttributeContainer) anObject
					.getAttributeContainer();

			if (ac != null) {

				final List<AttributeDefDefaultView> attrDefViewList = Arrays
						.asList(ac.getAttributeDefinitions());

				for (final AttributeDefDefaultView attrDefView : attrDefViewList) {

					final List<AbstractValueView> attributeValueViewList = Arrays
							.asList(ac.getAttributeValues(attrDefView));
					final DesignationIdentifier designationIdentifier = designationMap
							.get(attrDefView.getName());
					// Attributes that are not designations of the template are ignored.
					if (designationIdentifier != null) {
						boolean isReferenceBased = false;

						for (AbstractValueView attributeValueView : attributeValueViewList) {
							final String attrValue = NavigationFilterUtility
									.getValueFromView(attributeValueView);

							// Counts are kept per value view under the key name:value, so an
							// object that holds the same value twice adds two to its count.
							String key = designationIdentifier.getName() + ":"
									+ attrValue;
							if (!displayValueUsage.containsKey(key)) {
								displayValueUsage.put(key, new Integer(1));
							} else {

								int keyVal = displayValueUsage.remove(key);
								displayValueUsage.put(key, new Integer(++keyVal));
							}
							// Once one value of this attribute on this object has an exclusion
							// reference, the check is not repeated; the object then counts once
							// for the designation.
							if (!isReferenceBased) {
								isReferenceBased = NavigationFilterUtility
										.hasExclusionReference(attributeValueView);
							}

						}

						if (isReferenceBased) {

							if (!displayValueExclusion
									.containsKey(designationIdentifier.getName())) {
								displayValueExclusion.put(designationIdentifier
										.getName(), new Integer(1));
							} else {
								int occurances = displayValueExclusion.remove(designationIdentifier
										.getName());
								displayValueExclusion.put(designationIdentifier
										.getName(), new Integer(++occurances));
							}
						}
					}

				}
			}
		}
		// With 3 objects, an exclusion seen on 1 object gives inclusion 1, and one seen on all 3
		// gives inclusion 2.
		Set<String> keys = displayValueExclusion.keySet();

		for (String key : keys) {
			int occurance = displayValueExclusion.get(key);

			if (occurance > 0 && occurance < objectsList.size()) {
				occurance = 1;
			}
			if (occurance == objectsList.size()) {
				occurance = 2;
			}

			designationMap.get(key).setInclusion(occurance);
		}
		keys = displayValueUsage.keySet();
		for (String key : keys) {
			// A count above the number of objects, which is possible when an object repeats a
			// value, is passed on unchanged.
			int usageOccurances = displayValueUsage.get(key);
			if (usageOccurances == 0) {
				usageOccurances = 0;
			}

			// for non zero but below the
			// total
			// objects provided

			if (usageOccurances > 0
					&& usageOccurances < objectsList.size()) {

				usageOccurances = 1;

			}
			// for that are found in all
			// objects provided

			if (usageOccurances == objectsList.size()) {

				usageOccurances = 2;

			}

			// The key was built as name + ":" + value, so it is split at the first colon only and a
			// value containing ':' is kept whole; a name that itself contains ':' is still split
			// wrongly.
			String[] attrNameAndValue = key.split(":", 2);
			final DesignationIdentifier id = designationMap
					.get(attrNameAndValue[0]);
			// Usage is set on the identifier's existing value object; for a value the identifier
			// does not list, a new DesignationValue is built and given the usage.
			DesignationValue val = id.getValue(attrNameAndValue[1]);
			if (val == null) {
				val = DesignationValue.newDesignationValue(attrNameAndValue[1],
						2);
			}
			val.setUsage(usageOccurances);
		}

	}

	/**
	 * Sets up, on first use, the attribute organizer, the reference attribute definition and the
	 * saved OptionExclusionReference that getOptionExclusionReference caches.
	 */
	class InitATOAttr {

		/**
		 * The organizer name and the attribute definition name that this class looks up and
		 * creates.
		 */
		static final String orgName = "PTC_SYSTEM_ATTRIBUTES";
		static final String name = "EXCLUSION";

		public InitATOAttr() {
			super();
		}

		private void createATOInternalAttrDefinitions() {

			// Runs as administrator in a fresh session context, and the previous context is
			// restored in the finally block. Any exception is logged and swallowed, so the caller
			// still goes on to create the reference.
			SessionContext oldCtx = SessionContext.newContext();
			try {
				SessionHelper.manager.setAdministrator();

				if (StandardNavigationFilterService.log.isTraceEnabled()) {
					StandardNavigationFilterService.log.trace("createATOInternalAttrDefinitions: Entering ..");
				}

				// look up the organizer reflectively through DefinitionLoader
				AbstractAttributeDefinizerView aao = (AbstractAttributeDefinizerView) ReflectionHelper
						.dynamicInvoke("wt.iba.definition.DefinitionLoader", "getAttributeDefinizer",
								new Class[] { String.class },
								new Object[] { InitATOAttr.orgName });

				// An organizer is created only when none is found; the definition is then looked
				// up by name and created only if missing, so repeated calls do not create a second
				// one.
				if (aao == null) {
					if (StandardNavigationFilterService.log.isTraceEnabled()) {
						StandardNavigationFilterService.log
								.trace("Creating ATO Internal Organizer");
					}
					aao = createATOInternalOrganizer();
				}

				if (aao != null) {
					AttributeDefDefaultView attrDef = IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(InitATOAttr.name);
					if (attrDef == null) {
						if (StandardNavigationFilterService.log.isTraceEnabled()) {
							StandardNavigationFilterService.log
									.trace("Creating Exclusion Reference Attribute Definition");
						}
						createExclusionAttrDefinition(aao);
					}
				} else {
					return;
				}
			} catch (Exception ex) {
				StandardNavigationFilterService.log.error(ex);
			} finally {
				SessionContext.setContext(oldCtx);
			}
		}

		private OptionExclusionReference createOptionExclusionReference()
				throws WTException {
			// A failed save of any kind returns null rather than throwing; the caller logs that
			// case.
			OptionExclusionReference optionExclusionReference = OptionExclusionReference
					.newOptionExclusionReference();
			try {
				optionExclusionReference = (OptionExclusionReference) PersistenceHelper.manager
						.save(optionExclusionReference);
			} catch (Exception ep) {
				optionExclusionReference = null;
			}

			return optionExclusionReference;
		}

		/**
		 * Creates the organizer under its fixed name and description; any failure from the
		 * definition service is logged and rethrown as a WTException.
		 */
		private AbstractAttributeDefinizerView createATOInternalOrganizer() throws WTException {

			IBADefinitionService ibaDefService = IBADefinitionHelper.service;

			if (StandardNavigationFilterService.log.isDebugEnabled()) {
				StandardNavigationFilterService.log.debug("Create " + InitATOAttr.orgName
						+ "Attribute Organizer...");
			}

			AttributeOrgDefaultView attributeOrg = new AttributeOrgDefaultView(InitATOAttr.orgName,
					InitATOAttr.orgName, null);

			if (attributeOrg == null) {
				StandardNavigationFilterService.log
						.error("Cannot create Attribute Organizer Default View for "
								+ InitATOAttr.orgName + " !");
			}

			try {
				return ibaDefService.createAttributeOrganizer(attributeOrg);
			} catch (Throwable t) {
				StandardNavigationFilterService.log
						.error("Cannot create Attribute Organizer Default View for "
								+ InitATOAttr.orgName + " !");
				throw new WTException(t);
			}
		}

		/**
		 * Defines a reference attribute for wt.filter.iba.OptionExclusionReference under the given
		 * organizer, passing InitATOAttr.name as the first three arguments.
		 */
		private void createExclusionAttrDefinition(
				AbstractAttributeDefinizerView aao) throws WTException {

			ReferenceDefView att = new ReferenceDefView(InitATOAttr.name,
					InitATOAttr.name, InitATOAttr.name, aao,
					"wt.filter.iba.OptionExclusionReference");

			AttributeDefDefaultView attrDefDefaultView = null;
			try {
				attrDefDefaultView = IBADefinitionHelper.service
						.createAttributeDefinition(att);
			} catch (Exception e) {

				StandardNavigationFilterService.log
						.error("Cannot create Reference Attribute Definition for ATO");
				throw new WTException(e);
			}
			// A null result is only logged; the method still returns normally.
			if (attrDefDefaultView == null) {

				StandardNavigationFilterService.log
						.error("Could not create Exclusion Attribute Definition");
			}
		}

	}

	private void addEventListeners() {
	}

	/**
	 * Raw Comparator that orders criteria, or references to criteria, by name through the shared
	 * collator. Any other object compares as an empty name, and an ObjectReference must point at a
	 * NavigationCriteria or the cast fails.
	 */
	static class SortByName implements Comparator {

		/**
		 * {@inheritDoc}
		 * */
		@Override
		public int compare(Object o1, Object o2) {
			return collator.compare(getName(o1), getName(o2));
		}

		private String getName(Object obj) {
			String name = "";
			if (obj instanceof ObjectReference) {
				name = ((NavigationCriteria) ((ObjectReference) obj)
						.getObject()).getName();
			} else if (obj instanceof NavigationCriteria) {
				name = ((NavigationCriteria) obj).getName();
			}

			return name;
		}

	}

	/**
	 * Selects the attribute definitions linked to the template through NavFilterDesignationLink,
	 * ordered by definition name, and turns each one into an AttributeTypeIdentifier against the
	 * IBAHolder type. Returns null rather than an empty list when nothing matches.
	 */
	private List<AttributeTypeIdentifier> getDesignationsForGroupInTemplate(
			final NavigationFilterTemplate filterTemplate,
			final DesignationGroup group) throws WTException {
		if (filterTemplate == null) {
			if (StandardNavigationFilterService.isDebug) {
				StandardNavigationFilterService.log.debug("NFT is null, returning null...");
			}
			return null;
		}
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("group: "
					+ (group == null ? "null" : group.getName()));
		}
		final QuerySpec qs = new QuerySpec();
		final int attrDefIndex = qs.appendClassList(
				AbstractAttributeDefinition.class, true);
		final int linkIndex = qs.appendClassList(
				NavFilterDesignationLink.class, false);

		// designations without a group are matched by a zero group id
		qs.appendWhere(new SearchCondition(NavFilterDesignationLink.class,
				"groupReference.key.id", SearchCondition.EQUAL,
				group == null ? 0L : PersistenceHelper.getObjectIdentifier(
						group).getId()), new int[] { linkIndex });
		qs.appendAnd();
		// Role B of the link is the template and role A is the attribute definition; the condition
		// after this one joins role A to the definition's id.
		qs.appendWhere(new SearchCondition(NavFilterDesignationLink.class,
				"roleBObjectRef.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(filterTemplate).getId()),
				new int[] { linkIndex });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(NavFilterDesignationLink.class,
				"roleAObjectRef.key.id", AbstractAttributeDefinition.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				linkIndex, attrDefIndex });
		qs.appendOrderBy(new OrderBy(new ClassAttribute(
				AbstractAttributeDefinition.class, "name"), false),
				new int[] { attrDefIndex });

		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("qs=" + qs);
		}

		final WTArrayList attrDefs = (WTArrayList) PersistenceHelper.manager
				.find(qs, new WTArrayList());
		if (attrDefs != null && !attrDefs.isEmpty()) {
			final TypeIdentifier ibaHolderType = TypeIdentifierHelper
					.getTypeIdentifier(IBAHolder.class.getName());
			final List<AttributeTypeIdentifier> attrTypeIds = new ArrayList<AttributeTypeIdentifier>(
					attrDefs.size());
			final ListIterator<?> i = attrDefs.persistableListIterator();
			while (i.hasNext()) {
				final AbstractAttributeDefinition attrDef = (AbstractAttributeDefinition) i
						.next();
				if (StandardNavigationFilterService.isTrace) {
					StandardNavigationFilterService.log.trace("attr name="
							+ attrDef.getName() + " type="
							+ attrDef.getValueClassname());
				}
				attrTypeIds.add(NavigationFilterHelper
						.getAttributeTypeIdentifier(attrDef, ibaHolderType));
			}
			return attrTypeIds;
		}
		if (StandardNavigationFilterService.isDebug) {
			StandardNavigationFilterService.log.debug("no attributes found for the group, returning null...");
		}
		return null;
	}

	/**
	 * Each row is [NavigationCriteria, filter template id]. The outer join gives one row per
	 * filter, so a criteria with several filters appears several times, and a criteria with no
	 * filters appears once with a null id.
	 */
	private QueryResult getOwnedAndSharedNCOs(final WTUser user,
			final boolean includeShared, final String applicableType,
			final boolean isOwnedbyUser) throws QueryException, WTException {

		final QuerySpec qs = new QuerySpec();
		final int filterIndex = qs.appendClassList(NavigationFilter.class, false);
		final int ncoIndex = qs.appendClassList(NavigationCriteria.class, true);
		qs.appendSelect(new ClassAttribute(NavigationFilter.class,
				"filterTemplateReference.key.id"), new int[] { filterIndex },
				false);

		// outer join so that NCOs without filters are found as well
		final SearchCondition joinCondition = new SearchCondition(
				NavigationFilter.class, "navCriteriaReference.key.id",
				NavigationCriteria.class,
				"thePersistInfo.theObjectIdentifier.id");
		try {
			joinCondition.setOuterJoin(1);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		qs.appendWhere(joinCondition, new int[] { filterIndex, ncoIndex });

		if (applicableType != null && !applicableType.isEmpty()) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(NavigationCriteria.class,
					"applicableType", SearchCondition.EQUAL, applicableType),
					new int[] { ncoIndex });
		}
		qs.appendAnd();
		// Criteria whose names start with SpecEditorNavigationCriteria are excluded from every
		// call.
		qs.appendWhere(new SearchCondition(NavigationCriteria.class, "name",
				"NOT LIKE", "SpecEditorNavigationCriteria%"),
				new int[] { ncoIndex });
		qs.appendAnd();

		// With both flags set, the condition is (owned by the user OR (shared to all AND owned by
		// some WTUser)); with only includeShared it is the shared part alone, and with only
		// isOwnedbyUser it is the owner test alone.
		if (includeShared) {
			qs.appendOpenParen();
		}
		if (isOwnedbyUser) {
			qs.appendWhere(new SearchCondition(NavigationCriteria.class,
					"ownerReference.key", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(user)),
					new int[] { ncoIndex });
		}
		if (includeShared) {
			if (isOwnedbyUser) {
				qs.appendOr();
			}
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(NavigationCriteria.class,
					"sharedToAll", "TRUE"), new int[] { ncoIndex });
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(NavigationCriteria.class,
					"ownerReference.key.classname", SearchCondition.EQUAL,
					WTUser.class.getName()), new int[] { ncoIndex });
			qs.appendCloseParen();
			qs.appendCloseParen();
		}

		log.debug("QUERY:" + qs);

		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	/**
	 * Returns the subset of the given criteria that have a show link for this user, ordered by
	 * name.
	 */
	private WTArrayList getShownNCOsList(final WTUser user,
			final Collection<NavigationCriteria> ncoCollection)
			throws QueryException, WTException {

		final long[] ncoIds = getNCOIds(ncoCollection);

		final QuerySpec qs = new QuerySpec();
		final int ncoIndex = qs.appendClassList(NavigationCriteria.class, true);
		appendShownJoinCondition(user, qs, qs.appendClassList(
				ShowNavCriteriaLink.class, false), ncoIndex, ncoIds);

		qs.appendOrderBy(new OrderBy(new ClassAttribute(
				NavigationCriteria.class, "name"), false),
				new int[] { ncoIndex });

		final WTArrayList shownNCOs = new WTArrayList();
		PersistenceHelper.manager.find(qs, shownNCOs);
		return shownNCOs;
	}

	private long[] getNCOIds(final Collection<NavigationCriteria> ncoCollection)
			throws WTException {
		// The array is sized to the collection; a criteria with no identifier is skipped, which
		// leaves a trailing slot at 0.
		final long[] ncoIds = new long[ncoCollection.size()];
		int n = 0;
		for (final NavigationCriteria nco : ncoCollection) {
			final ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(nco);
			if (oid != null) {
				ncoIds[n++] = oid.getId();
			}
		}
		return ncoIds;
	}

	private void appendShownJoinCondition(final WTUser user,
			final QuerySpec qs, final int linkIndex, final int ncoIndex,
			final long[] ncoIds) throws QueryException {

		// The three conditions are: the link's criteria id is in ncoIds, the link's criteria role
		// joins to the selected NavigationCriteria, and the link's user role is this user. The
		// role column names come from the static initializer.
		qs.appendWhere(new SearchCondition(ShowNavCriteriaLink.class,
				NAV_CRITERIA_REF_IN_SHOW_LINK + ".key.id", ncoIds),
				new int[] { linkIndex });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ShowNavCriteriaLink.class,
				NAV_CRITERIA_REF_IN_SHOW_LINK + ".key.id",
				NavigationCriteria.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				linkIndex, ncoIndex });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ShowNavCriteriaLink.class,
				USER_REF_IN_SHOW_LINK + ".key", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(user)),
				new int[] { linkIndex });
	}

	private Collection<NavigationCriteria> excludeNCOsFromUnknownTemplates(
			final Set<Long> registeredNftIds, final QueryResult qr) {

		// Makes two passes over the same result. The first collects each criteria once by id; the
		// second, after reset, drops any criteria with a filter whose template id is not
		// registered. For criteria 7 with filters on templates 10 and 11 and registered ids {10},
		// the row for 11 removes criteria 7, while rows with a null or zero id keep it.
		final Map<Long, NavigationCriteria> ncoMap = new HashMap<Long, NavigationCriteria>(
				qr.size());
		while (qr.hasMoreElements()) {
			final NavigationCriteria nco = (NavigationCriteria) ((Object[]) qr
					.nextElement())[0];
			ncoMap.put(PersistenceHelper.getObjectIdentifier(nco).getId(), nco);
		}
		qr.reset();

		// drop NCOs that have filters of templates outside the given set
		while (qr.hasMoreElements()) {
			final Object[] row = (Object[]) qr.nextElement();
			final NavigationCriteria nco = (NavigationCriteria) row[0];
			if (row.length > 1 && row[1] != null) {
				// The selected id column arrives as a BigDecimal and is converted to long to match
				// the set of Long ids.
				final long templateId = ((BigDecimal) row[1]).longValue();
				if (templateId > 0L && !registeredNftIds.contains(templateId)) {
					ncoMap.remove(Long.valueOf(PersistenceHelper
							.getObjectIdentifier(nco).getId()));
				}
			}
		}
		return ncoMap.values();
	}

	/**
	 * Maps each filter's template key to the filter. Returns null rather than an empty map for
	 * null or empty input, and a later filter on the same template replaces an earlier one.
	 */
	private Map<QueryKey, NavigationFilter> buildTemplateRefFilterMap(
			final Collection<NavigationFilter> filters) {
		Map<QueryKey, NavigationFilter> filtersMap = null;
		if (filters != null && !filters.isEmpty()) {
			filtersMap = new HashMap<QueryKey, NavigationFilter>(filters.size());
			for (final NavigationFilter filter : filters) {
				filtersMap.put(filter.getFilterTemplateReference().getKey(),
						filter);
			}
		}
		return filtersMap;
	}

	private void debugNavFilterOptions(final NavigationFilter filter,
			final Map<String, String[]> options) {
		// Builds and logs the option dump only when debug logging was enabled at class load.
		if (StandardNavigationFilterService.isDebug) {
			final StringBuilder sb = new StringBuilder();
			sb.append("\nNavigationFilter=").append(filter.toString())
					.append("\n");
			sb.append(" **** Atttribute map ****\n");
			for (final Map.Entry<String, String[]> entry : options.entrySet()) {
				sb.append(entry.getKey()).append(" = [");
				for (final String value : entry.getValue()) {
					sb.append("[").append(value).append("]");
				}
				sb.append("]\n");
			}
			StandardNavigationFilterService.log.debug(sb.toString());
		}
	}

	private void initialize(final NavigationCriteria sourceCriteria,
			final NavigationCriteria targetCriteria)
			throws WTPropertyVetoException, WTException {

		// Copies the source config spec reference into the target. Then, if the target has
		// private/company filters, each one is filled from the source filter on the same template.
		if (sourceCriteria.getConfigSpecReference() != null) {
			targetCriteria.setConfigSpecReference(sourceCriteria
					.getConfigSpecReference());
		}

		if (!targetCriteria.getFiltersByClass(NavigationFilter.class).isEmpty()) {
			// A source with no filter list is loaded from storage first, so that its filters can
			// be matched.
			if (sourceCriteria.getFilters() == null) {
				populateNavigationFilters(sourceCriteria);
			}
			if (!sourceCriteria.getFiltersByClass(NavigationFilter.class).isEmpty()) {
				final Collection<NavigationFilter> targetFilters = targetCriteria
						.getFiltersByClass(NavigationFilter.class);
				// Target filters are taken out and added back, so they end up after the other
				// filters; a target filter with no matching source filter is kept with its own
				// values.
				targetCriteria.getFilters().removeAll(targetFilters);

				final Map<QueryKey, NavigationFilter> sourceFiltersMap = buildTemplateRefFilterMap(sourceCriteria
						.getFiltersByClass(NavigationFilter.class));
				final Collection<NavigationFilter> initializedFilters = new ArrayList<NavigationFilter>(
						targetFilters.size());
				for (final NavigationFilter filter : targetFilters) {
					if (sourceFiltersMap.containsKey(filter
							.getFilterTemplateReference().getKey())) {
						copyFilterOptions(filter, sourceFiltersMap.get(filter
								.getFilterTemplateReference().getKey()));
					}
					initializedFilters.add(filter);
				}
				targetCriteria.getFilters().addAll(initializedFilters);
			}
		}
	}

	private void copyFilterOptions(final NavigationFilter targetFilter,
			final NavigationFilter sourceFilter) throws WTException {
		IBAHelper.copyIBAValues(sourceFilter, targetFilter);
	}

	private List<NavigationFilter> getNewNavigationFilters(
			final boolean doPersist,
			final Map<WTReference, Map<String, String[]>> navFilterOptions)
			throws WTException, WTPropertyVetoException {

		// Builds a new filter for each template with a non-empty option map, loading the template
		// from its reference. Entries with null or empty options are skipped, and null is returned
		// for null or empty input.
		List<NavigationFilter> newFilters = null;
		if (navFilterOptions != null && !navFilterOptions.isEmpty()) {
			newFilters = new ArrayList<NavigationFilter>(navFilterOptions.size());
			for (final Map.Entry<WTReference, Map<String, String[]>> entry : navFilterOptions
					.entrySet()) {
				final WTReference templateRef = entry.getKey();
				final Map<String, String[]> options = entry.getValue();
				if (options != null && !options.isEmpty()) {
					final NavigationFilter filter = NavigationFilter
							.newNavigationFilter();
					filter.setFilterTemplate((NavigationFilterTemplate) templateRef
							.getObject());
					newFilters.add(updateNavigationFilter(filter, options));
				}
			}
		}
		return newFilters;
	}

	private NavigationFilter updateNavigationFilter(NavigationFilter filter,
			final Map<String, String[]> options) throws WTException {

		// Replaces all of the filter's attribute values with the given options. The returned
		// filter may be a refreshed object rather than the one passed in.
		debugNavFilterOptions(filter, options);

		try {
			if (filter.getAttributeContainer() == null) {
				filter = (NavigationFilter) IBAValueHelper.service
						.refreshAttributeContainerWithoutConstraints(filter);
			}
		} catch (RemoteException e) {
			throw new WTException(e);
		}

		final DefaultAttributeContainer container = (DefaultAttributeContainer) filter
				.getAttributeContainer();
		// replace all existing values with the given options
		final AbstractValueView[] oldValues = container.getAttributeValues();
		// Every existing value is removed first, so attributes missing from options end with no
		// value.
		for (final AbstractValueView valueView : oldValues) {
			container.deleteAttributeValue(valueView);
		}

		for (final Map.Entry<String, String[]> entry : options.entrySet()) {
			// Each key is parsed as an attribute definition OID and the definition is loaded; a
			// key that cannot be parsed or resolved fails the update.
			final ObjectIdentifier oid = ObjectIdentifier
					.newObjectIdentifier(entry.getKey());
			final AbstractAttributeDefinition attrDef = (AbstractAttributeDefinition) PersistenceHelper.manager
					.refresh(oid);
			final String[] values = entry.getValue();
			try {
				// An attribute with null values gets no value; a property veto is printed and
				// stops the update with an exception.
				if (values != null) {
					setIBA(container, attrDef, values);
				}
			} catch (WTPropertyVetoException e) {
				e.printStackTrace();
				throw new WTException(e);
			}
		}
		return filter;
	}

	private Map<NavigationCriteria, Boolean> buildNCOVisibilityMap(
			final WTUser user, final boolean includeHidden,
			final Collection<NavigationCriteria> ncoCollection)
			throws WTException {

		// Criteria with a show link for the user map to TRUE. When includeHidden is true, those
		// criteria are removed from ncoCollection and the rest are added as FALSE, so the
		// collection must support remove; when it is false, criteria without a show link are
		// absent from the map.
		final Map<NavigationCriteria, Boolean> visibilityMap = new HashMap<NavigationCriteria, Boolean>(
				ncoCollection.size());
		if (!ncoCollection.isEmpty()) {
			final Iterator<?> i = getShownNCOsList(user, ncoCollection)
					.persistableIterator();
			while (i.hasNext()) {
				final NavigationCriteria nco = (NavigationCriteria) i.next();
				visibilityMap.put(nco, Boolean.TRUE);
				if (includeHidden) {
					ncoCollection.remove(nco);
				}
			}
			// the NCOs left over are the hidden ones
			if (includeHidden && !ncoCollection.isEmpty()) {
				for (final NavigationCriteria nco : ncoCollection) {
					visibilityMap.put(nco, Boolean.FALSE);
				}
			}
		}
		return visibilityMap;
	}

	private QueryResult designationDefsInfoQuery(
			final NavigationFilterTemplate filterTemplate) throws WTException {

		QueryResult queryResult = new QueryResult();

		// Only the link class is selected, and the attribute definition is joined for the
		// condition; a null template gives an empty QueryResult rather than null.
		if (filterTemplate != null) {

			final QuerySpec qs = new QuerySpec();

			final int m0 = qs.appendClassList(AbstractAttributeDefinition.class, false);

			final int m1 = qs.appendClassList(NavFilterDesignationLink.class, true);

			QuerySpec query = appendDesignationDefsSC(qs, new int[] { m1, m0 }, filterTemplate, null
			/* attributeDefinition */
			);

			log.debug(query);

			queryResult = PersistenceHelper.manager
					.find((StatementSpec) query);

		}

		return queryResult;
	}

	private void wrapAttrConstraints(final DesignationIdentifier single,
			final NavFilterDesignationLink designationDefConstraintLink,
			final AbstractAttributeDefinition attrDef) {

		TreeSet<DesignationValue> valuesCollection = new TreeSet<DesignationValue>();
		String enforcementRuleClassname = null;

		// Boolean designations always offer true and false with usage 0 and no constraint class
		// name.
		if (attrDef instanceof BooleanDefinition) {

			valuesCollection.add(DesignationValue.newDesignationValue(Boolean.TRUE
					.toString(), 0,
					Boolean.TRUE.toString()));

			valuesCollection.add(DesignationValue.newDesignationValue(Boolean.FALSE
					.toString(), 0,
					Boolean.FALSE.toString()));

		} else {

			final NavFilterConstraint allowedValuesConstraint = designationDefConstraintLink
					.getAllowedValuesConstraint();

			// Other designation types take the values of the link's DiscreteSet constraint, whose
			// elements must be DesignationValue objects. With no constraint, the value set is
			// empty and a null class name is passed to addConstraint.
			if (allowedValuesConstraint != null) {

				enforcementRuleClassname = allowedValuesConstraint
						.getEnforcementRuleClassName();

				final Object[] elements = ((DiscreteSet) allowedValuesConstraint
						.getEnforcementRuleData()).getElements();

				for (int k = 0; k < elements.length; k++) {
					valuesCollection.add((DesignationValue) elements[k]);

				}

			}

		}

		single.addConstraint(enforcementRuleClassname);

		single.setValues(valuesCollection);

	}

	protected Map<String, DesignationGroup> getDesignationGroupsForTemplate(
			final NavigationFilterTemplate navFilterTemplate)
			throws WTException {

		// Keyed by group name, which createDesignationGroup uses to reuse groups; of two groups
		// with the same name, only the last one read is kept.
		HashMap<String, DesignationGroup> designationGroups = new HashMap<String, DesignationGroup>();

		QuerySpec groupQuerySpec = new QuerySpec(DesignationGroup.class);

		groupQuerySpec.appendWhere(new SearchCondition(
				DesignationGroup.class,
				"filterTemplateReference.key.id",
				SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(
						navFilterTemplate).getId()), new int[] { 0 });

		QueryResult queryResults = (QueryResult) PersistenceHelper.manager
				.find((StatementSpec) groupQuerySpec);

		while (queryResults.hasMoreElements()) {

			DesignationGroup group = (DesignationGroup) queryResults.nextElement();
			designationGroups.put(group.getName(), group);

		}

		return designationGroups;
	}

	protected Map<String, NavFilterDesignationLink> getNavFilterDesignationLinksForTemplate(
			final NavigationFilterTemplate theNavigationFilterTemplate)
			throws WTException {

		// Keyed by the OID string of the designation, which matches DesignationIdentifier.getId as
		// set in getDesignationDefsInfo.
		HashMap<String, NavFilterDesignationLink> currentNavFilterDesignationLinks = new HashMap<String, NavFilterDesignationLink>();

		QuerySpec navfilterDesignationQS = new QuerySpec(NavFilterDesignationLink.class);

		navfilterDesignationQS.appendWhere(new SearchCondition(
				NavFilterDesignationLink.class,
				"roleBObjectRef.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(theNavigationFilterTemplate).getId()), new int[] { 0 });

		QueryResult currentTemplateDesignationLinks = (QueryResult) PersistenceHelper.manager
				.find((StatementSpec) navfilterDesignationQS);

		while (currentTemplateDesignationLinks.hasMoreElements()) {

			NavFilterDesignationLink link = (NavFilterDesignationLink) currentTemplateDesignationLinks
					.nextElement();

			currentNavFilterDesignationLinks.put(PersistenceHelper
					.getObjectIdentifier(link.getDesignation())
					.getStringValue(), link);

		}

		return currentNavFilterDesignationLinks;

	}

	private void createDesignationGroup(
			final NavigationFilterTemplate theNavigationFilterTemplate,
			final Map<String, DesignationGroup> designationGroups,
			final DesignationIdentifier designationId,
			final NavFilterDesignationLink currentNavFilterDesignationLink)
			throws WTException, WTPropertyVetoException {
		// A null or blank group name leaves the link with no group. A new name creates and saves a
		// group at once and adds it to the map, so later designations in the same update with that
		// name share the group.
		DesignationGroup group = null;
		final String attrGroupName = designationId.getAttrGroupName();
		if (attrGroupName != null && attrGroupName.trim().length() > 0) {
			group = (DesignationGroup) designationGroups
					.get(attrGroupName);
			if (group == null) {
				final DesignationGroup tmpGroup = DesignationGroup
						.newDesignationGroup();

				tmpGroup.setName(designationId.getAttrGroupName());
				tmpGroup.setFilterTemplate(theNavigationFilterTemplate);
				group = (DesignationGroup) PersistenceHelper.manager
						.save(tmpGroup);
				designationGroups.put(attrGroupName, group);

				if (StandardNavigationFilterService.isDebug) {
					StandardNavigationFilterService.log.debug("***** GROUP DOES NOT EXISTS "
							+ " CREATING NEW *****");
				}
			}
		}
		currentNavFilterDesignationLink.setGroup(group);
	}

	private NavFilterConstraint createAllowedValuesConstraint(
			final NavigationFilterTemplate theNavigationFilterTemplate,
			final DesignationIdentifier designationId,
			final NavFilterDesignationLink currentNavFilterDesignationLink)
			throws WTException, WTPropertyVetoException {

		// Reuses the link's constraint if there is one, and otherwise creates a new constraint
		// tied to the template. Its data is then replaced and saved; values {A, B} give a
		// DiscreteSet [A, B] with the DiscreteSet class name.
		NavFilterConstraint allowedValuesConstraint = currentNavFilterDesignationLink
				.getAllowedValuesConstraint();

		if (allowedValuesConstraint == null) {
			if (StandardNavigationFilterService.isDebug) {
				StandardNavigationFilterService.log.debug("***** NavFilterConstraint DOES NOT EXISTS "
						+ " CREATING NEW *****");
			}

			allowedValuesConstraint = NavFilterConstraint.newNavFilterConstraint();
			allowedValuesConstraint
					.setFilterTemplate(theNavigationFilterTemplate);
		} else {
			if (StandardNavigationFilterService.isDebug) {
				StandardNavigationFilterService.log.debug("***** NavFilterConstraint ALREADY EXISTS "
						+ " REUSING OLD *****");
			}
		}
		// The array copies the identifier's values in iteration order.
		DesignationValue[] values = new DesignationValue[designationId
				.getValues().size()];
		int i = 0;
		for (DesignationValue value : designationId.getValues()) {
			values[i++] = value;
		}

		allowedValuesConstraint.setEnforcementRuleData(new DiscreteSet(values));
		allowedValuesConstraint
				.setEnforcementRuleClassName(DiscreteSet.class.getName());
		allowedValuesConstraint = (NavFilterConstraint) PersistenceHelper.manager
				.save(allowedValuesConstraint);
		return allowedValuesConstraint;
	}

	private void deleteDesignationDefs(
			final NavigationFilterTemplate theNavigationFilterTemplate,
			final List<DesignationIdentifier> designationIds)
			throws WTException {

		// For each identifier, finds the template's link to that definition and marks both the
		// link and its allowed-values constraint for deletion. Identifiers with no link are
		// skipped, and everything is deleted in one call; a null template or list does nothing.
		if (theNavigationFilterTemplate != null && designationIds != null) {

			WTHashSet designationsLinksToDelete = new WTHashSet();
			String attrOid = null;

			for (final DesignationIdentifier designationId : designationIds) {

				attrOid = designationId.getId();

				log.debug("***** AttrOid ***** " + attrOid);

				final ObjectIdentifier oid = ObjectIdentifier
						.newObjectIdentifier(attrOid);
				AbstractAttributeDefinition theAttrDef = (AbstractAttributeDefinition) PersistenceHelper.manager
						.refresh(oid);

				final NavFilterDesignationLink currentNavFilterDesignationLink = getNavFilterDesignationLink(
						theNavigationFilterTemplate, theAttrDef);

				if (currentNavFilterDesignationLink != null) {
					log.debug("*****  NavFilterDesignationLink DOESNOT EXISTS "
							+ "CREATING NEW *****");

					designationsLinksToDelete
							.add(currentNavFilterDesignationLink);

					NavFilterConstraint tmpConstraint = currentNavFilterDesignationLink
							.getAllowedValuesConstraint();

					if (tmpConstraint != null) {
						log.debug("***** NavFilterConstraint DOES NOT EXISTS"
								+ "  CREATING NEW *****");
						designationsLinksToDelete.add(tmpConstraint);
					}
				}
			}

			PersistenceHelper.manager.delete(designationsLinksToDelete);
		}
	}

	private QueryResult getAllowedValuesMap(
			final NavigationFilterTemplate theNavigationFilterTemplate,
			final Set<String> attrNames) throws WTException {

		// Rows contain the constraint and the definition, while the link is only joined;
		// definitions are matched by name with an IN list. Returns null when the template is null
		// or no names are given.
		if (theNavigationFilterTemplate != null && attrNames != null
				&& attrNames.size() > 0) {

			final QuerySpec jtkQuerySpec = new QuerySpec();

			int navfilterDesignationIndex = jtkQuerySpec.appendClassList(
					NavFilterDesignationLink.class, false);

			int navFilterConstraintIndex = jtkQuerySpec.appendClassList(
					NavFilterConstraint.class, true);

			int attrDefIndex = jtkQuerySpec.appendClassList(
					AbstractAttributeDefinition.class, true);

			jtkQuerySpec
					.appendWhere(new SearchCondition(
							NavFilterDesignationLink.class,
							"allowedValuesConstraintReference.key.id",
							NavFilterConstraint.class,
							"thePersistInfo.theObjectIdentifier.id"),
							new int[] { navfilterDesignationIndex,
									navFilterConstraintIndex });

			jtkQuerySpec.appendAnd();
			jtkQuerySpec
					.appendWhere(new SearchCondition(
							NavFilterDesignationLink.class,
							"roleBObjectRef.key.id",
							SearchCondition.EQUAL, PersistenceHelper
									.getObjectIdentifier(
											theNavigationFilterTemplate)
									.getId()),
							new int[] { navfilterDesignationIndex });

			jtkQuerySpec.appendAnd();
			jtkQuerySpec
					.appendWhere(new SearchCondition(
							NavFilterDesignationLink.class,
							"roleAObjectRef.key.id",
							AbstractAttributeDefinition.class,
							"thePersistInfo.theObjectIdentifier.id"),
							new int[] { navfilterDesignationIndex,
									attrDefIndex });

			jtkQuerySpec
					.appendAnd();
			jtkQuerySpec.appendWhere(new SearchCondition(
					new ClassAttribute(AbstractAttributeDefinition.class,
							"name"),
					"IN", new ArrayExpression(attrNames
							.toArray())), new int[] { attrDefIndex });

			log.debug("Query in getAllowedValueMap:" + jtkQuerySpec);

			return PersistenceHelper.manager.find((StatementSpec) jtkQuerySpec);

		} else {
			return null;
		}

	}

	private QuerySpec appendDesignationDefsSC(final QuerySpec qs, final int[] t,
			final NavigationFilterTemplate filterTemplate,
			final AbstractAttributeDefinition abtractDesignationDef)
			throws WTException {

		// t[0] is the class index of the link and t[1] that of the definition. When a definition
		// is given, only t[0] is used and the link is matched to that definition's id instead of
		// joined. The same QuerySpec is returned.
		qs.appendWhere(new SearchCondition(NavFilterDesignationLink.class,
				"roleBObjectRef.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(filterTemplate).getId()),
				new int[] { t[0] });
		qs.appendAnd();

		if (abtractDesignationDef == null) {

			qs.appendWhere(new SearchCondition(NavFilterDesignationLink.class,
					"roleAObjectRef.key.id", AbstractAttributeDefinition.class,
					"thePersistInfo.theObjectIdentifier.id"), new int[] { t[0],
					t[1] });

		} else {

			qs.appendWhere(new SearchCondition(NavFilterDesignationLink.class,
					"roleAObjectRef.key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(
							abtractDesignationDef).getId()), new int[] { t[0] });

		}

		return qs;

	}

	private NavFilterDesignationLink getNavFilterDesignationLink(
			final NavigationFilterTemplate templateForUsage,
			final AbstractAttributeDefinition AbstractAttributeDefinition)
			throws WTException {

		NavFilterDesignationLink link = null;

		// A single-class query, so rows are the links themselves; only the first is returned, or
		// null when there is none.
		QuerySpec designQS = new QuerySpec(NavFilterDesignationLink.class);

		designQS = appendDesignationDefsSC(designQS, new int[] { 0 },
				templateForUsage, AbstractAttributeDefinition);

		QueryResult designations = PersistenceHelper.manager.find((StatementSpec) designQS);

		if (designations.hasMoreElements()) {
			link = (NavFilterDesignationLink) designations.nextElement();
		}

		return link;

	}

	private Collection<NavigationCriteria> excludeWVSNCOs(
			Collection<NavigationCriteria> ncoCollection) throws WTException {

		// Removes criteria that appear as role A of a RepresentableConfigSpecLink or a
		// DerivedFromConfigSpecLink. The map is keyed by BigDecimal because the selected id column
		// comes back as BigDecimal, so each row can remove its entry directly.
		if (ncoCollection.isEmpty()) {
			return ncoCollection;
		}

		long ncoArray[] = new long[ncoCollection.size()];
		int n = 0;
		Map<BigDecimal, NavigationCriteria> ncoMap = new HashMap<BigDecimal, NavigationCriteria>();
		for (Iterator<NavigationCriteria> i = ncoCollection.iterator(); i
				.hasNext();) {
			NavigationCriteria nco = i.next();
			long id = PersistenceHelper.getObjectIdentifier(nco).getId();
			ncoMap.put(BigDecimal.valueOf(id), nco);
			ncoArray[n++] = id;
		}
		QuerySpec qs = new QuerySpec();
		int i0 = qs.appendClassList(RepresentableConfigSpecLink.class, false);
		qs.appendSelect(new ClassAttribute(RepresentableConfigSpecLink.class,
				"roleAObjectRef.key.id"), new int[] { i0 }, false);
		qs.appendWhere(new SearchCondition(RepresentableConfigSpecLink.class,
				"roleAObjectRef.key.id", ncoArray), new int[] { i0 });
		QueryResult qr1 = PersistenceHelper.manager.find((StatementSpec) qs);

		qs = new QuerySpec();
		i0 = qs.appendClassList(DerivedFromConfigSpecLink.class, false);
		qs.appendSelect(new ClassAttribute(DerivedFromConfigSpecLink.class,
				"roleAObjectRef.key.id"), new int[] { i0 }, false);
		qs.appendWhere(new SearchCondition(DerivedFromConfigSpecLink.class,
				"roleAObjectRef.key.id", ncoArray), new int[] { i0 });
		QueryResult qr2 = PersistenceHelper.manager.find((StatementSpec) qs);

		// Merges the two results, so one loop handles rows from both link types.
		qr2.append(qr1.getObjectVectorIfc());

		while (qr2.hasMoreElements()) {
			Object[] ncoRefObj = (Object[]) qr2.nextElement();
			ncoMap.remove(ncoRefObj[0]);
		}
		// Returns the values view of the map, which supports remove; buildNCOVisibilityMap relies
		// on that.
		return (Collection<NavigationCriteria>) ncoMap.values();
	}

	private void validateContainerTypeForTemplateRegistration(
			NavigationFilterTemplate template, WTContainer container)
			throws WTException {

		// Only OPTIONS templates are checked; templates of other types may be registered in any
		// container. The error carries the template identifier, the display form of the type and
		// the container class name.
		NavigationFilterType templateType = template.getFilterType();

		// OPTIONS filters can only be registered to libraries, products,
		// exchanges and organizations

		if (NavigationFilterType.OPTIONS.equals(templateType)) {
			if (!((container instanceof WTLibrary)
					|| (container instanceof PDMLinkProduct)
					|| (container instanceof ExchangeContainer) || (container instanceof OrgContainer)))

			{

				throw new WTException(
						"wt.filter.filterResource",
						filterResource.TEMPLATE_CONTAINER_NOT_ALLOWED,
						new String[] { template.getDisplayIdentifier()
								.toString(), templateType.getDisplay(),
								container.getClass().getName() });
			}

		}

	}

	private QueryResult findContainerToNFTemplateLinks(WTContainer container,
			NavigationFilterTemplate template) throws WTException,
			IllegalArgumentException, QueryException,
			ArrayIndexOutOfBoundsException {

		// Navigates from the container through RegisteredNFTLink to templates of the same filter
		// type as the given template.
		NavigateSpec navSpec = PersistenceHelper.buildNavigateSpec(container,
				"roleBObject", RegisteredNFTLink.class, false);
		navSpec.appendWhere(new SearchCondition(NavigationFilterTemplate.class,
				"filterType", "=", template
						.getFilterType().toString()), new int[] { 0 });
		navSpec.setSelect(0, false);
		QueryResult qr = PersistenceServerHelper.manager.query(navSpec);
		if (StandardNavigationFilterService.isTrace) {
			StandardNavigationFilterService.log.trace("findContainerToNFTemplateLinks: QueryResult = " + qr);
		}
		// More than one match is only logged; registerFilterTemplate uses the first row.
		if (qr.size() > 1) {
			StandardNavigationFilterService.log.warn("Found " + qr.size() + "links. Expected not more then one.");
		}

		return qr;
	}

}

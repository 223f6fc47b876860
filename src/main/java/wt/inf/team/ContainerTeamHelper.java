package wt.inf.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.ContainerSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.project.Role;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeQuerySpec;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.team.WTRoleHolder2;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;

/**
 * This class provides the static methods needed for handling containers and containers' teams.
 */

public class ContainerTeamHelper {

    private static final String RESOURCE = "wt.inf.team.teamResource";

    private static final String CLASSNAME = ContainerTeamHelper.class.getName();

    protected static final String ORG_GROUP_SUFFIX = "_ORG";

    /**
     * The following strings denote that a property corresponds to a special group
     * created for a container.
     */
    public static final String ACCESS_GROUPS = "accessGroups";
    public static final String MEMBERSHIP_GROUPS = "membershipGroups";
    public static final String ROLE_GROUPS = "roleGroups";
    public static final String ORG_GROUPS = "orgs";

    public static final String OTHER_GROUPS = "otherGroups";

    public static final String GUEST = "GUEST";
    public static final String INVITED = "INVITED";
    public static final String DEFAULT_ROLE;

    public static final String TEAM_MEMBERS = "teamMembers";
    public static final String PENDING_USERS = "pendingUsers";

    public static final ContainerTeamService service = (ContainerTeamService)ServiceFactory.getService(ContainerTeamService.class);

    private static final boolean DEBUG =
        DebugProperties.isDebugOn(CLASSNAME);

    private static final DebugWriter LOG =
        (!DEBUG) ? null : DebugProperties.getWriter(CLASSNAME);

    /** Log4j Logger object for this class
     */
    private static Logger logger = LogR.getLogger(ContainerTeamHelper.class.getName());

    /**
     * Stays null when the property is unset. In that case validateRoleName uses its built-in
     * pattern.
     */
    private static String INVALID_CHARACTERS_FOR_ROLE_NAME = "";

    static {
        try {
            WTProperties properties = WTProperties.getLocalProperties();

            VERBOSE = properties.getProperty("wt.inf.team.verbose", false);

	    INVALID_CHARACTERS_FOR_ROLE_NAME = properties.getProperty("wt.inf.team.charactersNotAllowedInRoleName");

            // Falls back to "MEMBERS" when the property is unset.
            DEFAULT_ROLE = properties.getProperty("wt.inf.team.defaultRoleName", "MEMBERS");

            USE_ORG_GROUPS = true;
        } catch (Throwable exc) {
            System.err.println("ContainerTeamHelper: Error reading wt.inf.team.* properties");
            exc.printStackTrace(System.err);
            // Any failure while reading the properties aborts class loading, so the class cannot
            // be used at all.
            throw new ExceptionInInitializerError(exc);
        }
    }

    /**
     * Indicates whether organization groups are used for organizations in a container.
     */
    private static final boolean USE_ORG_GROUPS;

    public static final String ALL = "ALL";

    /**
     * Unused in the code shown here.
     */
    private static final int[] ZERO = { 0 };

    // Set in the static initializer above; no initializer here so that value is kept.
    private static boolean VERBOSE;

    /**
     * Get the membership query spec for the given container.
     *
     * @return A query spec targeted at the container's ContainerTeam object.
     */
    public static QuerySpec getMembershipQuery(ContainerSpec spec) throws WTException {

           QuerySpec theQuerySpec = getMembershipQuerySpec(spec, TEAM_MEMBERS);
           return theQuerySpec;

    }

    /**
     * Associates an unpersisted container and an unpersisted team so that when the
     * container gets persisted the team will get persisted also.
     **/
    public static ContainerTeamManaged setContainerTeam(ContainerTeamManaged container, ContainerTeam team) throws WTException, WTPropertyVetoException {

        // Only unpersisted containers may have their team changed here; a persisted container
        // raises a message that includes its display identity.
        if (PersistenceHelper.isPersistent(container)) {
            Object[] values = new Object[1];
            values[0] = IdentityFactory.getDisplayIdentity(container);
            throw new WTException(RESOURCE, teamResource.CANT_SET_CT_WHEN_PERSISTENT, values);
        } else {
            try {
                ContainerTeamReference teamReference = null;
                if (team != null) {
                    teamReference = ContainerTeamReference.newContainerTeamReference(team);
                }
                return (ContainerTeamManaged) setContainerTeam(container, teamReference);
            } catch (WTException e) {
                throw new WTException(e);
            }
        }
    }

    /**
     * Associates an unpersisted container and an unpersisted team so that when the
     * container gets persisted the team will get persisted also.
     **/
    public static ContainerTeamManaged setContainerTeam(ContainerTeamManaged container, ContainerTeamReference teamReference) throws WTException, WTPropertyVetoException {
        if (PersistenceHelper.isPersistent(container)) {
            Object[] values = new Object[1];
            values[0] = IdentityFactory.getDisplayIdentity(container);
            throw new WTException(RESOURCE, teamResource.CANT_SET_CT_WHEN_PERSISTENT, values);
        }

        try {
            ContainerTeamManagedInfo containerTeamManagedInfo = container.getContainerTeamManagedInfo();
            if (containerTeamManagedInfo == null) {
                containerTeamManagedInfo = ContainerTeamManagedInfo.newContainerTeamManagedInfo();
            }

            // A shared team is assigned through the "sharedTeamId" field; any other team
            // is set as the container's own team through the "containerTeamId" field.
            if (teamReference != null && ((ContainerTeam) teamReference.getObject()).isShared()) {
                assignSharedTeamToContainer(container, teamReference, false);
            } else {
                containerTeamManagedInfo.setContainerTeamId(teamReference);
            }

            container.setContainerTeamManagedInfo(containerTeamManagedInfo);

        } catch(WTException e) {
            throw new WTException(e);
        }

        if (VERBOSE){
            if (teamReference == null) {
                System.out.println("*** ContainerTeamHelper.setContainerTeam(ContainerTeamManaged,ContainerTeamManagedReference): Null ContainerTeamManagedReference");
            } else {
                System.out.println("*** ContainerTeamHelper.setContainerTeam(ContainerTeamManaged,ContainerTeamManagedReference): ContainerTeam Identity: " + teamReference.getName());
            }
        }
        return container;
    }

    /**
     * Get the display name of the specified group.
     * @param group the group whose display name is to be retrieved
     */
    public static String getDisplayName(WTGroup group) {

        Locale locale = null;
        try {
            locale = SessionHelper.getLocale();
        } catch (WTException e) {
            return group.getName();
        }

        return getDisplayName(group, locale);
    }

    /**
     * Get the display name of the specified group.
     * @param group the group whose display name is to be retrieved
     * @param locale the locale in which to get the name.
     */
    public static String getDisplayName(WTGroup group, Locale locale) {

        String result = group.getName();

        try {

            // The access check comes first, so a user without read access sees only the
            // access-denied text and never the real group or organization name.
            String accessException = checkAccessToObject(group, locale);
            if (accessException != null) {
                return accessException;
            }

            // Organization groups are named by the organization's numeric object id followed by
            // "_ORG"; for example "12345_ORG" gives oid 12345. The organization's name is shown
            // instead of the group name.
            if (result.endsWith(ORG_GROUP_SUFFIX)) {
                WTOrganization org = null;

                try {
                    // Get the id of the organization from the group name.
                    result = result.substring(0,result.length() - ORG_GROUP_SUFFIX.length());
                    long oid = Long.parseLong(result);

                    ObjectIdentifier identifier = ObjectIdentifier.newObjectIdentifier(WTOrganization.class,oid);
                    org = (WTOrganization)OrganizationServicesHelper.manager.getPrincipal(identifier);
                } catch (WTException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // A missing organization, or a name prefix that is not a number, leaves org as
                // null. The "deleted" text from the access resource is then returned rather than
                // the raw group name.
                boolean deleted = (org == null) ? true : false;


                if (org != null) {

                    String orgAccessException = checkAccessToObject(org, locale);
                    if (orgAccessException != null) {
                        return orgAccessException;
                    }

                    return org.getName();
                } else {
                    ResourceBundle resources= ResourceBundle.getBundle("wt.access.accessResource", locale);
                    return resources.getString("18");
                }
            }
            else if (result.equals(TEAM_MEMBERS) ||
                     result.equals(GUEST) ||
                     result.equals(INVITED)) {
                ResourceBundle messageBundle = ResourceBundle.getBundle(RESOURCE,locale);
                result = messageBundle.getString(result);
            } else {
                // A role group name with the "_ROLE" suffix is trimmed by its 5 characters before
                // lookup; for example "REVIEWER_ROLE" becomes "REVIEWER". That value is then shown
                // as the role's localized display text.
                if (result.endsWith("_ROLE")) {
                    result = result.substring(0,result.length() - 5);
                }
                result = Role.toRole(result).getDisplay(locale);
            }
        } catch(WTException wte) {
            wte.printStackTrace();
        } catch(WTInvalidParameterException wipe) {
            result = group.getName();
        }
        return result;
    }

    /**
     * Validate a role name by looking for invalid characters.
     * @param roleName
     * @throws WTException
     */
    public static void validateRoleName(String roleName) throws WTException {

	logger.debug(">>>ContainerTeamHelper.validateRoleName - IN");
	//  Default pattern rejects control characters and all punctuation EXCEPT % , - : ? [ ] _ ` { } ~
	Pattern invalid_chars = Pattern.compile ("[[\\p{Cntrl}]||[\\p{Punct}]&&[^\\%\\,\\-\\:\\?\\[\\]_\\`\\{\\}~]]");

	//  Description of the rejected characters used in the error message ("~~" is checked by the tilde rule)
	String invalid_chars_descr = new String("! \" # $ & ' ( ) * + . / ; < = > @ \\ | ^  ~~");

	//tilde rule:  Reject if it contains more than one consecutive tilde
	Pattern two_tilde = Pattern.compile("~{2}");

	// A configured property replaces both the default pattern and the text shown in the error
	// message. The two-tilde rule still applies either way.
	if (INVALID_CHARACTERS_FOR_ROLE_NAME != null) {
		invalid_chars = Pattern.compile (INVALID_CHARACTERS_FOR_ROLE_NAME);
		invalid_chars_descr = INVALID_CHARACTERS_FOR_ROLE_NAME;
		logger.debug(">>>   redefining invalid_chars pattern to: [" + invalid_chars.toString() + "]");
	}

	boolean invalid_chars_matched = false;
	boolean two_tilde_matched = false;

	// A null role name passes without any check.
	if (roleName != null) {
		invalid_chars.matcher(roleName).reset();
		two_tilde.matcher(roleName).reset();
		//  if find() matches it finds a hit in the sequence
		invalid_chars_matched = invalid_chars.matcher(roleName).find();
		two_tilde_matched = two_tilde.matcher(roleName).find();

		logger.debug(">>>   roleName: [" + roleName + "]");
		logger.debug(">>>   invalid_chars: " + invalid_chars.toString());
		logger.debug(">>>   invalid_chars matched: " + invalid_chars_matched);
		logger.debug(">>>   two_tilde matched: " + two_tilde_matched);

		if (invalid_chars_matched || two_tilde_matched) {
		    Object[] arguments = new Object[2];
		    arguments[0]= WTStringUtilities.insertEscapeChars(roleName);
		    arguments[1]= invalid_chars_descr;

		    throw new WTException(RESOURCE, teamResource.INVALID_CHARACTERS_IN_ROLE_NAME, arguments);
		}
	}
	logger.debug(">>>ContainerTeamHelper.validateRoleName - OUT");
    }

    /**
     * Create a <code>WhereExpression</code> to do a state search on a <code>QuerySpec</code>.
     * @param state the state to search for
     * @return the search condition
     * @throws WTException
     */
    public static WhereExpression getWhereStateIs(ContainerTeamManagedState state) throws WTException {

        WhereExpression we = new SearchCondition(ContainerTeamManaged.class, "containerTeamManagedInfo.state", "=", state);

            return we;
    }

    /**
     * Determine whether or not the specified session user is an "Administrator" of the
     * specified "ContainerTeam".
     **/
    public static boolean isTeamAdministrator(WTRoleHolder2 teamOrContainerTeam) {

        boolean result = false;
        try {
            // MODIFY access on the object is enough to count as an administrator. Group membership
            // is checked only when that access is missing.
            result = AccessControlHelper.manager.checkAccess(teamOrContainerTeam, AccessPermission.MODIFY);
            if (!result) {
                if (teamOrContainerTeam instanceof ContainerTeam) {
                    ContainerTeam team = (ContainerTeam) teamOrContainerTeam;

                    if (team.isShared()) {
                        OrgContainer container = (OrgContainer) team.getContainer();
                        WTGroup group = service.findSharedTeamCreatorGroup(container);
                        result = group.isMember(SessionHelper.getPrincipal());
                    } else {
                        // For a team that is not shared, the admin role is taken from the first
                        // container that uses the team. This throws if no container is found.
                        // WTException is caught here, so any failure makes the method return
                        // false.
                        ContainerTeamManaged aContainer = (ContainerTeamManaged) service.findContainersForTeam(team).get(0);
                        String roleName = WTContainerHelper.getAdminRole(aContainer.getClass()).toString();

                        WTGroup group = service.findContainerTeamGroup(team, ROLE_GROUPS, roleName);
                        result = group.isMember(SessionHelper.getPrincipal());
                    }

                }
            }
        } catch (WTException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set the "Send Invitations" textBox of "ContainerTeamProperties".
     **/
    public static ContainerTeamManaged setSendInvitations(ContainerTeamManaged newContainer, boolean sendInvitations) throws WTException, WTPropertyVetoException {

        if (VERBOSE) System.out.println("=> setSendInvitations: " + newContainer.getName() + ", to " + sendInvitations);

        if (PersistenceHelper.isPersistent(newContainer)) {
            Object[] values = new Object[1];
            values[0] = IdentityFactory.getDisplayIdentity(newContainer);
            throw new WTException(RESOURCE, teamResource.CANT_SET_SEND_INVITE_WHEN_PERSISTENT, values);
        }
        try {
            ContainerTeamManagedInfo containerManagedInfo = newContainer.getContainerTeamManagedInfo();
            if (containerManagedInfo == null) {
                containerManagedInfo = ContainerTeamManagedInfo.newContainerTeamManagedInfo();
            }
            containerManagedInfo.setSendInvitations(sendInvitations);

            newContainer.setContainerTeamManagedInfo(containerManagedInfo);
            return newContainer;
        } catch (WTException e) {
            throw new WTException(e);
        }
    }

    /**
     * Set the "Allow Users Configure Access" checkBox of "ContainerTeamProperties".
     **/
    public static ContainerTeamManaged setAllowUserToConfigureAccess(ContainerTeamManaged newContainer, boolean allowConfigureAccess) throws WTException, WTPropertyVetoException {

        if (VERBOSE) System.out.println("=> setAllowUserToConfigureAccess: " + newContainer.getName() + ", to " + allowConfigureAccess);

        if (PersistenceHelper.isPersistent(newContainer)) {
            Object[] values = new Object[1];
            values[0] = IdentityFactory.getDisplayIdentity(newContainer);
            throw new WTException(RESOURCE, teamResource.CANT_SET_CONFIG_ACCESS_WHEN_PERSISTENT, values);
        }
        try {
            ContainerTeamManagedInfo containerManagedInfo = newContainer.getContainerTeamManagedInfo();
            if (containerManagedInfo == null) {
                containerManagedInfo = ContainerTeamManagedInfo.newContainerTeamManagedInfo();
            }
            containerManagedInfo.setAllowUserToConfigureAccess(allowConfigureAccess);

            newContainer.setContainerTeamManagedInfo(containerManagedInfo);
            return newContainer;
        } catch (WTException e) {
            throw new WTException(e);
        }
    }

    /**
     * Returns the default team role as specified by property wt.inf.team.defaultRoleName
     * in wt.properties
     *
     * @return Role
     **/
    public static Role getDefaultRole(){
        return Role.toRole(DEFAULT_ROLE);
    }

    /*
     * Builds the membership statement for the given container spec.
     */
    public static StatementSpec getMembershipQueries(ContainerSpec spec, int selectState) throws WTException {

        ArrayList qspecs = getComponentQuerySpecs(spec);

        // State 2 wraps each component in a CompositeQuerySpec. Any other state is combined with
        // UNION ALL, so rows that appear in several components are not removed. With a single
        // component the union simply holds that one query.
        if (selectState == 2) {
            CompositeQuerySpec cspec = new CompositeQuerySpec();
            Iterator iterator = qspecs.iterator();
            while (iterator.hasNext()) {
                cspec.addComponent((QuerySpec) iterator.next());
            }

            return cspec;

        } else {
            CompoundQuerySpec uspec = null;
            try {
            uspec = new CompoundQuerySpec();
            Iterator iterator = qspecs.iterator();
            while (iterator.hasNext()) {
                uspec.addComponent((QuerySpec) iterator.next());
                // The set operator is set again on every pass; this does not change anything
                // because every component uses UNION_ALL.
                uspec.setSetOperator(SetOperator.UNION_ALL);
            }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            return uspec;
        }
    }

    /**
     * Assigns a shared Team to a container
     **/
    public static ContainerTeamManaged assignSharedTeamToContainer(ContainerTeamManaged container, ContainerTeamReference teamReference, boolean createTeamGroups) throws WTException, WTPropertyVetoException {

        try {
            ContainerTeamManagedInfo containerTeamManagedInfo = container.getContainerTeamManagedInfo();
            if (containerTeamManagedInfo == null) {
                containerTeamManagedInfo = ContainerTeamManagedInfo.newContainerTeamManagedInfo();
            }

            ContainerTeam sharedTeam = (ContainerTeam) teamReference.getObject();
            // A team that is not shared, or not enabled, is silently ignored. The info is still
            // written back to the container.
            if (sharedTeam.isShared() && sharedTeam.isEnabled()) {
                containerTeamManagedInfo.setSharedTeamId(teamReference);
                // When no container uses the shared team yet, the invite is sent with true;
                // otherwise it is sent with false. No invite is sent unless createTeamGroups is
                // set.
                if ((service.findContainersForTeam(sharedTeam).size() == 0) && createTeamGroups) {

                    WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
                    service.sendSharedTeamInvite(ref, teamReference, true);
                } else if (createTeamGroups) {
                    WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
                    service.sendSharedTeamInvite(ref, teamReference, false);
                }
            }

            container.setContainerTeamManagedInfo(containerTeamManagedInfo);
        } catch(WTException e) {
            throw new WTException(e);
        }

        if (VERBOSE) {
            if (teamReference == null) {
                System.out.println("*** ContainerTeamHelper.assignSharedTeamToContainer(ContainerTeamManaged,ContainerTeamManagedReference): Null ContainerTeamManagedReference");
            } else {
                System.out.println("*** ContainerTeamHelper.assignSharedTeamToContainer(ContainerTeamManaged,ContainerTeamManagedReference): ContainerTeam Identity: " + teamReference.getName());
            }
        }
        return container;
    }



    /**
     * Static cache, built once, that maps WTContainer and each of its descendants to the names of
     * valid ContainerTeamManaged subclasses under it. An error while building it surfaces as a
     * WTRuntimeException when the class is first used.
     */
    private static final class MembershipClasses {

	private static final Map cache;
	static {
	    try {
		cache= new HashMap();
 		Vector infos= DatabaseInfoUtilities.getValidSubClassInfos(ContainerTeamManaged.class);
		cache.put(WTContainer.class, getValidClasses(WTContainer.class, infos));
		ClassInfo[] dinfos= WTIntrospector.getClassInfo(WTContainer.class).getDescendentInfos();
		for (int i= 0; i < dinfos.length; i++) {
		    Class clzz= dinfos[i].getBusinessClass();
		    cache.put(clzz, getValidClasses(clzz, infos));
		}
	    } catch (WTException e) {
		throw new WTRuntimeException(e);
	    }
	}

	/**
	 * An unknown class gives an empty immutable set, never null.
	 */
	private static final Set get(Class clzz) {
	    Set set= (Set)cache.get(clzz);
	    if (set == null) {
		return Collections.EMPTY_SET;
	    }
	    return set;
	}


	private static final Set getValidClasses(Class clzz, List infos) throws WTException {
 	    List list= DatabaseInfoUtilities.getValidSubClassInfos(clzz);
 	    // Only subclasses that are also ContainerTeamManaged subclasses are kept.
 	    list.retainAll(infos);
	    if (list.isEmpty()) {
		return Collections.EMPTY_SET;
	    }
	    Set set= new HashSet(list.size());
	    Iterator iter= list.iterator();
	    while (iter.hasNext()) set.add(((ClassInfo)iter.next()).getBusinessClass().getName());
	    return Collections.unmodifiableSet(set);
	}

    }


    /**
     * Get the ArrayList of query specs to be used to execute the membership query.
     *
     * @return The list of query specs targeted at the container's ContainerTeam object.
     */
    private static ArrayList<QuerySpec> getComponentQuerySpecs(ContainerSpec spec) throws WTException {
    	ArrayList<QuerySpec> specs = new ArrayList<QuerySpec>();
        specs.add(getMembershipQuerySpec(spec, ContainerTeamHelper.TEAM_MEMBERS));

        return specs;
    }

    /**
     * Get the membership query spec for the given container.
     *
     * @return A query spec targeted at the container's ContainerTeam object.
     */
    public static QuerySpec getMembershipQuerySpec(ContainerSpec spec, String role) throws WTException {

	Long[] parent_group_ids = null;

	if (spec.getUser() != null) {
	    parent_group_ids = getUsersParentGroupMap(spec, role);
	}

    // The order of this array is fixed: 0 and 1 are the container's own and shared team key ids, 2
    // is the role holder key id on RolePrincipalMap, and 3 is the principal key id. The conditions
    // below pick entries by these positions.
    String[] constants= getConstantsForQuerySpec();

    QuerySpec qs = new QuerySpec();

    try {
    	 int state= spec.getSelectState();
	 // The search class has to be appended first. The excluded-descendants step below reads
	 // from-clause position 0 and casts it to the table or view type chosen here for the same
	 // state.
	 int search_index= applySearchClassTable(qs, ContainerTeamManaged.class, state);
	 // The "A" prefix is set after the first from entry and before the RolePrincipalMap view is
	 // added.
	 qs.getFromClause().setAliasPrefix("A");
	 applySelectState(qs, search_index, state);

	 int map_index= qs.appendFrom(new ClassViewExpression(RolePrincipalMap.class));


	    Collection resultClasses= spec.getResultClasses();
	    Iterator itr = resultClasses.iterator();
	    boolean changeQuerySpecView = false;
	    while (itr.hasNext())
	    {
	        Class c = (Class) itr.next();
	        if (ContainerTeamManaged.class.isAssignableFrom(c))
	        {
	            changeQuerySpecView = true;
	            break;
	        }
	    }

	    // Exclusion applies only when some requested result class is a ContainerTeamManaged type.
	    // Concrete persistable descendants that were not requested are then left out of the
	    // search.
	    if (changeQuerySpecView)
		{
	        // State 2 adds the search class through appendClassList, so position 0 is a
	        // ClassTableExpression. States 1 and 4 add a ClassViewExpression, and the cast must
	        // match.
	        if (state == 2)
	        {
	            ClassTableExpression te = (ClassTableExpression)qs.getFromClause().getTableExpressionAt(0);
	            List excludedList = getExcludedList(resultClasses);
	            te.setExcludedDescendants(excludedList);
	        }
	        else
	        {
	            ClassViewExpression vw = (ClassViewExpression)qs.getFromClause().getTableExpressionAt(0);
	            List excludedList = getExcludedList(resultClasses);
	            vw.setExcludedDescendants(excludedList);
	        }
	    }

	    TableExpression[] tableExs = { qs.getFromClause().getTableExpressionAt(map_index),
	    		qs.getFromClause().getTableExpressionAt(search_index) };
	    String[] tableAliases = { qs.getFromClause().getAliasAt(map_index),
	    		qs.getFromClause().getAliasAt(search_index) };

	    if (spec.getUser() != null) {
	    qs.appendWhere(
	        new SearchCondition(
	            new ClassAttribute(RolePrincipalMap.class, constants[3]),  //principal ref key id
	            "IN",
	            new ArrayExpression(parent_group_ids) ),
	        tableExs, tableAliases);

	    qs.appendAnd();
	    qs.appendWhere(
	        new SearchCondition(RolePrincipalMap.class, "role",
	            "=", role, true),
	        tableExs, tableAliases );

	    qs.appendAnd();
	    // The parentheses keep the OR between the own team and the shared team together, so it is
	    // ANDed as one term with the principal and role conditions. Without them, AND would bind
	    // first and the shared-team branch would skip the principal and role filters.
	    qs.appendOpenParen();
	    qs.appendWhere(
           new SearchCondition(
               new ClassAttribute(RolePrincipalMap.class,
                   constants[2]),  //role holder ref key id
               "=",
               new ClassAttribute(ContainerTeamManaged.class, constants[0]) ),
           tableExs, tableAliases);
   	    qs.appendOr();
   	    qs.appendWhere(
           new SearchCondition(
               new ClassAttribute(RolePrincipalMap.class,
                   constants[2]),  //role holder ref key id
               "=",
               new ClassAttribute(ContainerTeamManaged.class, constants[1]) ),
           tableExs, tableAliases);
       qs.appendCloseParen();
       } else {
    	    // With no user, only the join between the role map and the container's own or shared
    	    // team is applied. Every principal in every role is then matched, and the role
    	    // argument is not used.
    	    qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(new ClassAttribute(
			        RolePrincipalMap.class, constants[2]),
			        "=", new ClassAttribute(
			                ContainerTeamManaged.class, constants[0])), tableExs,
			        tableAliases);
			qs.appendOr();
			qs.appendWhere(new SearchCondition(new ClassAttribute(
			        RolePrincipalMap.class, constants[2]),
			        "=", new ClassAttribute(
			                ContainerTeamManaged.class, constants[1])), tableExs,
			        tableAliases);
			qs.appendCloseParen();
       }

   	    // Advanced query mode is enabled here, where the query mixes a view, joins and nested
   	    // conditions.
   	    qs.setAdvancedQueryEnabled(true);

    	} catch (WTPropertyVetoException e) {
    	throw new WTException(e);
    	}

    	return qs;
    }

    private static Long[] getUsersParentGroupMap(ContainerSpec spec, String role) throws WTException {

	WTPrincipal principal = (WTPrincipal)spec.getUser().getPrincipal();
	Map grandparents = null;
	List parents = new ArrayList();
	// Access enforcement is switched off so the parent group map can be read whatever the session
	// user may see. The finally block restores the previous flag even when the lookup throws, so
	// later calls in the session keep their enforcement.
	boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
	try {
	    // The map's keys are ObjectIdentifiers of groups and its values are WTPrincipalReferences.
	    // Only groups whose referenced name equals the role string exactly, case included, are
	    // kept.
	    grandparents = OrganizationServicesHelper.manager.parentGroupMap(principal);
		Object[] groupeIds= grandparents.keySet().toArray();
	    for (int ii = 0; ii < groupeIds.length; ii++) {
		if (((WTPrincipalReference)
		    grandparents.get(groupeIds[ii])).getName().equals(role)) {
		    parents.add(new Long(((ObjectIdentifier)groupeIds[ii]).getId()));
		}
	    }
	} finally {
	    SessionServerHelper.manager.setAccessEnforced(enforce);
	}
	// The array is sized one past the matching groups so the principal's own id can go in the last
	// slot; with two matching groups, ids has length 3 and ids[2] is the principal's id. The IN
	// list therefore never comes out empty, even when no parent group carries the role.
	Long[] ids= (Long[])parents.toArray(new Long[parents.size() + 1]);  //one extra slot
	ids[parents.size()]= new Long(   //last slot holds the principal itself
	    PersistenceHelper.getObjectIdentifier(principal).getId());

	return ids;
    }

    /**
     * Construct the array of attribute names used by the membership query.
     * @return Array of string objects
     */
    private static String[] getConstantsForQuerySpec( )
    throws WTException
       {
        int index = 0;
        String[] cons = new String[4];
        // Keep this order in step with the index uses in getMembershipQuerySpec; moving an entry
        // would join on the wrong column without any error.
        cons[index++]= "containerTeamManagedInfo.containerTeamId.key.id";
    cons[index++]= "containerTeamManagedInfo" +
            ".sharedTeamId.key.id";
    cons[index++]= "theWTRoleHolder2Reference.key.id";
    cons[index++]= "principalParticipant.key.id";
    return cons;
    }

    /**
     * The list starts with every concrete persistable ContainerTeamManaged descendant, and the
     * requested result classes are then removed from it. What is left is the set of types to
     * exclude from the search.
     */
    private static List getExcludedList(Collection resultClasses) throws WTException
    {
        List excludedList = new ArrayList(4);
    //Get all possible subclasses of ContainerTeamManaged
        Class containerClass = ContainerTeamManaged.class;
    ClassInfo baseCI = WTIntrospector.getClassInfo(containerClass);
        ClassInfo[] possibleSubClasses = baseCI.getDescendentInfos();
    for (int i = 0; i < possibleSubClasses.length; i++)
    {
        ClassInfo info = possibleSubClasses[i];
        if (info.isConcrete() && info.isPersistable())
        {
        excludedList.add(info.getConcreteClass());
        }
    }

        Iterator itr = resultClasses.iterator();
    while (itr.hasNext())
    {
        Class c = (Class)itr.next();
        if (ContainerTeamManaged.class.isAssignableFrom(c))
        {
        excludedList.remove(c);
        }
    }
    return excludedList;
    }

    private static String checkAccessToObject(AccessControlled ao, Locale locale) throws WTException {

        String result = null;

        boolean canSeeObject= AccessControlHelper.manager.hasAccess(ao, AccessPermission.READ);

        if (!canSeeObject) {
            ResourceBundle resources= ResourceBundle.getBundle("wt.access.accessResource", locale);
            result = resources.getString("18");
        }
        return result;

    }

    /**
     * Add select attributes to query spec based on Object selection state.
     * @param spec The query spec.
     * @param alias The query alias.
     * @param state The object selection state.
     * @exception WTException Thrown if an error occures.
     */
    private static final void applySelectState(QuerySpec spec, int alias, int state)
        throws WTException
    {
    switch (state)
    {
        // State 4 selects the class name and then falls through to state 1, which also selects the
        // id. State 1 selects the id alone, and state 2 keeps the default full-object select. Any
        // other state throws.
        case 4:
        spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", alias, false);
        // falls through

        case 1:
        // The default select at position 0 is turned off so that only the appended attributes come
        // back.
        spec.setSelect(0, false);
            spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", alias, false);
            break;

        case 2:
            break;

        default:
        throw new WTContainerException("Bad select state: "+state);
    }
    }


    /**
     * Add search class to query spec based on search state.
     * @param spec The query spec.
     * @param searchclazz The search class.
     * @param state The object selection state.
     * @return The from-clause index of the search class.
     * @exception WTException Thrown if an error occures.
     */
    private static final int applySearchClassTable(QuerySpec spec, Class searchclazz, int state)
        throws WTException
    {
    switch (state)
    {
        // States 1 and 4 search through a view, and state 2 uses the class list with descendants.
        // These must stay in step with the cases in applySelectState, because both methods reject
        // any other state.
        case 1:
        case 4:
        {
        return spec.appendFrom(
            new ClassViewExpression(searchclazz) );
        }

        case 2:
        {
        return spec.appendClassList(searchclazz, true);
        }

        default:
        throw new WTContainerException("Bad select state: "+state);
    }
    }

    /**
     * <code>true</code> iff <code>group</code> is not a <code>WTOrganization</code>,
     * its container is not a <code>WTRoleHolder2</code>, and <code>group</code> is
     * among the <code>roleGroups</code> of that <code>ContainerTeamManaged</code>
     * container, else <code>false</code>.
     *
     * @param group group to test
     * @return <code>true</code> iff <code>group</code> is a role group of its container
     * @throws WTException if an unrecoverable error is encountered
     */
    public static boolean isRoleGroup(WTGroup group) throws WTException {
	// True only when the group is not an organization and its container is not a WTRoleHolder2. In
	// that case the container must also be a ContainerTeamManaged, and
	// the group must be among its role groups.
	if (!(group instanceof WTOrganization)) {
	    WTContainer container= group.getContainer();
	    if (!(container instanceof WTRoleHolder2) && container instanceof ContainerTeamManaged &&
		Collections.list(service.findContainerTeamGroups((ContainerTeamManaged)container,ROLE_GROUPS)).contains(group)) {
		return true;
	    }
	}
	return false;
    }


    /**
     * Returns <code>true</code>
     */
    public static boolean useOrgGroups() {
	return USE_ORG_GROUPS;
    }

}

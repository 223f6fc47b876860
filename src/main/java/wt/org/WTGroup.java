/*
 * Models a group principal whose members and directory data are handled by the organization
 * service manager. A group is either internal, tied to a container, or backed by a directory entry
 * found by DN and repository (service name). The factory methods resolve a name, DN and service
 * into a new group. Lazy getters and setters call _inflate when the group is not yet inflated, and
 * mapAttributes fills the group from directory attribute values and then marks it inflated.
 * getAttributeMap caches, per service, which directory attribute backs each group field, and the
 * display and identifier methods build labels from the group's container type.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.introspectionResource;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.type.ConstraintFilterable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * <BR>
 * Groups represent a collection of members. A group is either internal (identified by its container) or
 * backed by a directory service entry (identified by its DN).
 * <p/>
 *
 */

@GenAsPersistable(superClass = WTPrincipal.class, interfaces = {AdHocControlled.class, WTContained.class, ConstraintFilterable.class},
        versions = {8929811468740089592L, 1254554970577068071L}, properties = {
        @GeneratedProperty(name = "description", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000), accessors = {@PropertyAccessors(getAccess = GetAccess.PRIVATE)}),
        @GeneratedProperty(name = "replicate", type = boolean.class, initialValue = "false")}, iconProperties = {
        @IconProperties(standardIcon = "netmarkets/images/group.gif", openIcon = "netmarkets/images/group.gif")})
public class WTGroup extends _WTGroup {

    final static long serialVersionUID = 1;
    private static final Logger logger = LogR.getLogger(WTGroup.class.getName());
    private static final String INTROSPECTION_RESOURCE = "wt.introspection.introspectionResource";
    // Stream version that readOldVersion handles by reading the superclass state and then only the
    // description, so the container reference, ACL entries and flags stay unset.
    protected static final long VERSION_50_UID = 1982862555841947010L;

    private static final String accessRESOURCE = "wt.access.accessResource";

    public static final String DESCRIPTION = "description";
    // ATTRIBUTE_NAMES, DIR_ATTRIBUTE_KEYS and DEFAULT_DIR_ATTRIBUTE_NAMES are parallel arrays:
    // entry i of each names the same attribute, and getAttributeMap pairs them by index, so they
    // must grow together and in the same order.
    private static final String[] ATTRIBUTE_NAMES = {DESCRIPTION};
    private static final String[] DIR_ATTRIBUTE_KEYS = {"group.description"};
    private static final String[] DEFAULT_DIR_ATTRIBUTE_NAMES = {"description"};
    public static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes";
    // Service name read once at class load and used whenever a factory or initialize call supplies
    // no service name.
    private static String defaultAdapter;
    // Cache from service name to the attribute map built by getAttributeMap; entries are only ever
    // added, so a mapping is fixed after its first lookup.
    private static Hashtable serviceMaps = new Hashtable(2);

    // Turns on the console trace in getUniqueDisplayIdentifier; it is false unless the property
    // sets it.
    private static boolean VERBOSE;

    // Set form of ATTRIBUTE_NAMES that getFieldValueMap uses to skip holder attributes it has
    // already written.
    private static HashSet<String> attributeSet = new HashSet<>(ATTRIBUTE_NAMES.length);

    static {
        for (int i = 0; i < ATTRIBUTE_NAMES.length; ++i) {
            attributeSet.add(ATTRIBUTE_NAMES[i]);
        }
        // Any failure here aborts class loading with ExceptionInInitializerError, so the class
        // cannot be used at all without readable local properties.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            defaultAdapter = localProperties.getProperty("wt.federation.org.defaultAdapter");

            VERBOSE = localProperties.getProperty("wt.org.verbose", false);

        } catch (Throwable t) {
            logger.error("", t);
            throw new ExceptionInInitializerError(t);
        }
    }

    // Picks how to read a stream whose version is not the current one. VERSION_50_UID reads the
    // old layout directly. A non-leaf call hands the version to the superclass reader and, when
    // that succeeds at the outer level and the version is not 8929811468740089592L, reads one more
    // version long and dispatches it as a leaf. A leaf with an unknown version fails with
    // InvalidClassException. The result is false only when the superclass reader returns false.
    boolean readOldVersion(ObjectInput input, long version, boolean inner, boolean leaf)
            throws IOException, ClassNotFoundException {

        boolean lValue = true;
        if (version == VERSION_50_UID) {
            super_readExternal_WTGroup(input);
            description = (String) input.readObject();
        } else if (!leaf) {
            lValue = super_readVersion_WTGroup(this, input, version, false, false);
            if (lValue && !inner && version != 8929811468740089592L) {
                readVersion(this, input, input.readLong(), false, true);
            }
        } else {
            throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: stream classdesc " +
                    "externalizationVersionUID=" + version + " local class " +
                    "externalizationVersionUID=" + 8929811468740089592L);

        }
        return lValue;
    }

    /**
     * Static constructor for WTGroup objects.
     *
     * @param groupName user-provided, user-unique name
     * @return a new group with the given name
     */
    public static WTGroup newWTGroup(String groupName)
            throws WTException {
        WTGroup g = new WTGroup();
        g.initialize(groupName);
        return g;
    }

    // With no DN and no service, the three-argument initialize derives the DN from the name
    // through the default adapter.
    protected void initialize(String groupName)
            throws WTException {
        initialize(groupName, null, null);
    }


    public static WTGroup newWTGroup(String groupName, String dn, String serviceName)
            throws WTException {
        WTGroup g = new WTGroup();
        g.initialize(groupName, dn, serviceName);
        return g;
    }

    // Resolves service and DN before setting any field. A null service becomes defaultAdapter. A
    // null DN needs a name and is looked up from that name. A given DN overrides the service with
    // the DN's own directory when the manager knows it. The name is set only when given, so a
    // group built from a DN alone keeps a null name, which mapAttributes later fills.
    protected void initialize(String groupName, String dn, String serviceName)
            throws WTException {
        try {
            if (serviceName == null) {
                serviceName = defaultAdapter;
            }
            if (dn == null) {
                if (groupName == null) {
                    throw new OrganizationServicesException(null, INTROSPECTION_RESOURCE, introspectionResource.REQUIRED_ATTRIBUTE,
                            new Object[]{"name"});
                }
                dn = OrganizationServicesHelper.manager.getDnForName(groupName, this.getClass(), serviceName);
            } else {
                String dnServiceName = OrganizationServicesHelper.manager.getDirectoryServiceOfDn(dn);
                if (dnServiceName != null) {
                    serviceName = dnServiceName;
                }
            }
            super.initialize(serviceName);
            if (groupName != null)
                setName(groupName);
            setDn(dn);
            setRepository(serviceName);
            setAttributes(OrganizationServicesHelper.manager.createAttributeHolder());
        } catch (Exception ee) {
            // WTException passes through unchanged; any other exception, including runtime ones,
            // is wrapped, so callers only see WTException.
            if (ee instanceof WTException) {
                throw (WTException) ee;
            } else {
                throw new WTException(ee);
            }
        }
    }

    public static WTGroup newWTGroup(String name,
                                     DirectoryContextProvider creationProvider)
            throws WTException {
        WTGroup group = new WTGroup();
        group.initialize(name, creationProvider);
        return group;
    }

    // Builds the DN as "<unique id attribute>=<escaped name>,<creation base>". For example, with
    // the default "cn" attribute, name "Eng" and base "ou=groups" it yields "cn=Eng,ou=groups",
    // which then goes through the three-argument initialize and may have its service replaced by
    // the DN's directory.
    protected void initialize(String name,
                              DirectoryContextProvider creationProvider)
            throws WTException {
        // The name is checked before the provider is used, so a missing name fails with the
        // required-attribute error.
        if (name == null)
            throw new OrganizationServicesException(null,
                    INTROSPECTION_RESOURCE,
                    introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[]{"name"});
        String serviceName = creationProvider.getPrimaryService();
        if (serviceName == null) {
            serviceName = defaultAdapter;
        }
        String[] parts = OrganizationServicesHelper.manager.translateAttributeNames(serviceName, new String[]{"group.uniqueIdAttribute"}, new String[]{"cn"});
        // The creation base is fetched for the resolved service, which may be defaultAdapter when
        // the provider has no primary service.
        String dn = parts[0] + '=' + FederationUtilities.escapeDn(name) + ',' + creationProvider.getCreationBase(serviceName);
        initialize(name, dn, serviceName);
    }

    // Returns the text after the last dot of the conceptual classname, e.g. "wt.org.WTGroup" gives
    // "WTGroup"; a name without a dot is returned whole, since lastIndexOf gives -1 and the
    // substring starts at 0.
    public String getBusinessType() {
        String name = getConceptualClassname();
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /**
     * Returns the description for this WTGroup
     *
     * @return the group's description
     */
    public String getDescription()
            throws WTException {
        // Loads only when the description is null and the group is not inflated; an inflated group
        // with no description returns null without another load.
        if (this.description == null && !isInflated())
            _inflate();
        return description;
    }

    /**
     * Sets the description for this WTGroup.
     *
     * @param description the new description for this WTGroup
     * @throws wt.util.WTException
     * @throws wt.util.WTPropertyVetoException
     */
    public void setDescription(String description)
            throws WTException, WTPropertyVetoException {
        // Only a persistent, uninflated group is loaded before the write; a new in-memory group is
        // written directly.
        if (!isInflated() && PersistenceHelper.isPersistent(this))
            _inflate();
        this.description = description;
    }

    protected String getAdditionalAttributesKey()
            throws WTException {
        // Same mapping key that getAttributeMap reads for the additionalAttributes entry.
        return "group.attributes";
    }

    /**
     * Does nothing if the disabled state is unchanged.
     *
     * @param disabled
     * @throws wt.util.WTException
     * @throws wt.util.WTPropertyVetoException
     */
    public void setDisabled(boolean disabled)
            throws WTException, WTPropertyVetoException {
        // Returns before the superclass call when the state is unchanged, so the superclass setter
        // runs only on a real change.
        if (disabled == isDisabled())
            return;
        super.setDisabled(disabled);
    }

    /**
     * Add a member to this group
     *
     * @param principal the principal to add to this group.
     * @return the result of the organization service's addMember call
     * @throws wt.util.WTException Thrown if a principal cannot be added to the group.
     */
    public boolean addMember(WTPrincipal principal)
            throws WTException {
        // The membership methods pass this group to the organization service manager and return
        // its result as is; this class's code holds no member list of its own.
        return OrganizationServicesHelper.manager.addMember(this, principal);
    }

    /**
     * Add multiple members to the group in one call.
     *
     * @param principals the principals to add to this group.
     * @return the principals returned by the organization service's addMembers call
     * @throws wt.util.WTException Thrown if a principal cannot be added to the group.
     */
    public WTPrincipal[] addMembers(WTPrincipal[] principals)
            throws WTException {
        return OrganizationServicesHelper.manager.addMembers(this, principals);
    }

    /**
     * Remove a member from this group
     *
     * @param principal the principal to be removed from this group.
     * @return the result of the organization service's removeMember call
     * @throws wt.util.WTException Thrown if a principal cannot be removed from the group.
     */
    public boolean removeMember(WTPrincipal principal)
            throws WTException {
        return OrganizationServicesHelper.manager.removeMember(this, principal);
    }

    /**
     * Determine if a principal is a member of this group.
     *
     * @param principal the principal to check membership status.
     * @return <B>true</B> if the principal was a member, <B>false</B> otherwise
     * @throws wt.util.WTException Thrown in case of unexpected results.
     */
    public boolean isMember(WTPrincipal principal) throws WTException {
        return OrganizationServicesHelper.manager.isMember(this, principal);
    }

    /**
     * Get the members of this group.
     *
     * @return Enumeration of the members of this group.
     * @throws WTException Thrown in case of unexpected results.
     */
    public Enumeration members() throws WTException {
        return OrganizationServicesHelper.manager.members(this);
    }

    /**
     * Get the parents of this group.
     *
     * @return Enumeration of the parent(s) of this group.
     * @throws WTException Thrown when an error occurs retrieving the parent(s).
     */
    public Enumeration parentGroups()
            throws WTException {
        return OrganizationServicesHelper.manager.parentGroups(this);
    }

    /**
     * Get the parents of this group.
     *
     * @return Enumeration of the parent(s) of this group.
     * @throws WTException Thrown when an error occurs retrieving the parent(s).
     */
    public Enumeration parentGroups(boolean direct)
            throws WTException {
        // Passes the direct flag through to the manager, which decides how far up the parent chain
        // to go.
        return OrganizationServicesHelper.manager.parentGroups(this, direct);
    }

    // Builds, once per service, a map from group field names to that service's directory attribute
    // names. "description" maps to the translation of "group.description" (default "description"),
    // "name" maps to the unique id attribute (default "cn"), and additionalAttributes holds the
    // raw "group.attributes" mapping when one exists.
    public HashMap getAttributeMap(String serviceName)
            throws WTException {
        HashMap serviceMap = (HashMap) serviceMaps.get(serviceName);
        if (serviceMap == null) {
            String[] parts =
                    OrganizationServicesHelper.manager.translateAttributeNames(serviceName, new String[]{"group.uniqueIdAttribute"}, new String[]{"cn"});
            String[] values = OrganizationServicesHelper.manager.translateAttributeNames(serviceName, DIR_ATTRIBUTE_KEYS, DEFAULT_DIR_ATTRIBUTE_NAMES);

            serviceMap = new HashMap(ATTRIBUTE_NAMES.length);
            // values has the same length and order as ATTRIBUTE_NAMES because it was translated
            // from the parallel DIR_ATTRIBUTE_KEYS array.
            for (int i = 0; i < ATTRIBUTE_NAMES.length; ++i) {
                serviceMap.put(ATTRIBUTE_NAMES[i], values[i]);
            }
            serviceMap.put("name", parts[0]);
            // A failure reading the additional mapping is swallowed, and the map is still cached
            // without that entry, so later calls for this service do not retry it.
            try {
                String result = DirContext.getMapping(serviceName, "group.attributes", null);
                if (result != null) {
                    serviceMap.put(ADDITIONAL_ATTRIBUTES, result);
                }
            } catch (Exception e) {
                if (logger.isInfoEnabled()) {
                    e.printStackTrace();
                }
            }
            serviceMaps.put(serviceName, serviceMap);
        }
        return serviceMap;
    }

    // Returns field values keyed by name, each as a String array. "name" and "description" come
    // from the getters, and description may trigger an inflate. Getter values win over holder
    // values for the same key.
    public HashMap getFieldValueMap()
            throws WTException {
        HashMap valueMap = new HashMap(16);

        AttributeHolder attributeHolder = getAttributes();

        valueMap.put("name", new String[]{getName()});
        valueMap.put(DESCRIPTION, new String[]{getDescription()});

        for (int i = 0; i < ATTRIBUTE_NAMES.length; ++i) {
            String key = ATTRIBUTE_NAMES[i];
            // The holder is queried for each key even when the key is already filled, but its
            // values are used only when the key is still absent.
            Enumeration values = attributeHolder.getValues(key);
            if (!valueMap.containsKey(key)) {
                if (!values.hasMoreElements()) {
                    // A listed attribute with no values is stored as a one-element array holding
                    // null, not as an empty array.
                    valueMap.put(key, new String[]{null});
                } else {
                    ArrayList arr = new ArrayList(1);
                    while (values.hasMoreElements()) {
                        arr.add(values.nextElement());
                    }
                    valueMap.put(key, arr.toArray(new String[arr.size()]));

                }
            }
        }

        // Now go through each of the holder's attributes and see if it was included in the set
        // If not, then add it to the attributes

        Enumeration enumeration = attributeHolder.getAttrNames();
        // Copies every other holder attribute. Unlike the loop above, a key with no values gets an
        // empty array. Because "name" is not in attributeSet, a holder attribute literally named
        // "name" replaces the getter's name.
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (attributeSet.contains(key)) {
                continue;
            }
            Enumeration values = attributeHolder.getValues(key);
            ArrayList arr = new ArrayList(1);
            while (values.hasMoreElements()) {
                arr.add(values.nextElement());
            }
            valueMap.put(key, arr.toArray(new String[arr.size()]));

        }

        return valueMap;
    }

    /**
     * map a table of attribute key/value pairs into this WTGroup.
     *
     * @param attrMap the map of attribute key/value pairs describing this group in the directory service
     */
    public void mapAttributes(HashMap attrMap)
            throws WTException, WTPropertyVetoException {

        HashMap attributeMap = getAttributeMap(getRepository(false));

        // The holder is created here when missing, so the copy loop below always has one to write
        // to.
        if (attributes == null) {
            attributes = OrganizationServicesHelper.manager.createAttributeHolder();
        }

        HashMap thisAttr = new HashMap(16);
        HashMap lowerCaseMap = new HashMap(attrMap.size());

        for (Object o : attrMap.keySet()) {
            String s = (String) o;
            String lower = s.toLowerCase();

            lowerCaseMap.put(s.toLowerCase(), attrMap.get(s));
            thisAttr.put(lower, s);
        }

        String key = (String) attributeMap.get("name");
        Object[] values = (Object[]) lowerCaseMap.get(key.toLowerCase());
        // The name is filled only when the group has none, so a name given at creation is never
        // replaced.
        if (values != null && values.length > 0 && getName() == null) { // prefer given name.

            String dn = getDn(false);
            if (dn == null) {
                setName((String) values[0]);
            } else {
                String emptyString = (String) values[0];
                // With several name values, the value in the DN's first component is preferred
                // when that component's attribute matches the name attribute. For example, dn
                // "cn=Eng,ou=g" with values {"Engineering","Eng"} and key "cn" gives "Eng"; with
                // one value, or a non-matching attribute, values[0] is used.
                if (values.length > 1) { // make sure to use given name property if available.
                    int index = dn.indexOf("=");
                    if (index != -1) {
                        if (dn.substring(0, index).equalsIgnoreCase(key)) {
                            int commaIndex = dn.indexOf(",", index);
                            if (commaIndex == -1) {
                                emptyString = dn.substring(index + 1).trim();
                            } else {
                                emptyString = dn.substring(index + 1, commaIndex).trim();
                            }
                        }

                    }
                }

                setName(emptyString);
            }
        }

        // Only the first description value is kept; any others reach the holder through the copy
        // loop.
        key = (String) attributeMap.get(DESCRIPTION);
        values = (Object[]) lowerCaseMap.get(key.toLowerCase());
        if (values != null && values.length > 0)
            setDescription((String) values[0]);

        mapAdditionalAttributes(attributeMap, thisAttr, lowerCaseMap);

        // Every incoming attribute with at least one value, including the name and description
        // attributes, replaces the holder's values under its original-case key. An attribute named
        // "object" in any case is skipped.
        for (Object o : thisAttr.values()) {
            key = (String) o;
            values = (Object[]) attrMap.get(key);
            if (!key.equalsIgnoreCase("object") && values != null && values.length > 0) {
                attributes.removeAttribute(key);
                _updateAttributeHolder(key, values);
            }
        }
        // Marking the group inflated keeps the lazy getters from loading again and overwriting the
        // values just mapped.
        setInflated(true);
    }

    /**
     * copy fields from this WTGroup to another WTGroup
     *
     * @param p destination object for copy
     */
    protected void copyAttributes(WTPrincipal p)
            throws WTException, WTPropertyVetoException {

        // The holder is copied by reference, so both groups share one attribute holder and a
        // change through either is seen by both.
        p.setInflated(isInflated());
        ((WTGroup) p).description = description;
        ((WTGroup) p).attributes = attributes;

    }

    // The fields are read in the fixed stream order for this version; when inner is true the
    // superclass state is not read here.
    boolean readVersion8929811468740089592L(ObjectInput input,
                                            long version,
                                            boolean inner)
            throws IOException, ClassNotFoundException {
        if (!inner)
            super_readExternal_WTGroup(input);
        containerReference = (WTContainerRef) input.readObject();
        description = (String) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        replicate = input.readBoolean();
        return true;
    }

    // Same as the older layout, plus the internal flag read between the ACL entries and replicate;
    // changing this order would misread every later field.
    boolean readVersion1254554970577068071L(ObjectInput input,
                                            long version,
                                            boolean inner)
            throws IOException, ClassNotFoundException {
        if (!inner)
            super_readExternal_WTGroup(input);
        containerReference = (WTContainerRef) input.readObject();
        description = (String) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        internal = input.readBoolean();
        replicate = input.readBoolean();
        return true;
    }

    // equals and hashCode both defer to the superclass, so they stay consistent with each other.
    public boolean equals(Object object) {
        return super.equals(object);
    }


    public int hashCode() {
        return super.hashCode();
    }


    // Collects the members of this group's member groups, not the groups themselves. A member
    // group counts only when its domain's container is team managed and not marked for delete
    // (markForDelete of 0). Members that are not groups are ignored, and each collected principal
    // is added once, checked by a linear contains on the vector.
    public Enumeration validParticipantsInOrganization() throws WTException {

        ObjectVector validParticipants = new ObjectVector();

        Enumeration principals = OrganizationServicesHelper.manager.members(this, false);
        while (principals.hasMoreElements()) {

            WTPrincipal principal = (WTPrincipal) principals.nextElement();
            if (principal instanceof WTGroup) {
                AdministrativeDomain organization = (AdministrativeDomain) principal.getDomainRef().getObject();
                WTContainer container = organization.getContainer();

                if (container instanceof ContainerTeamManaged) {
                    if (container.getPersistInfo().getMarkForDelete() == 0) {
                        Enumeration groupMembers = OrganizationServicesHelper.manager.members((WTGroup) principal);
                        while (groupMembers.hasMoreElements()) {
                            WTPrincipal groupMember = (WTPrincipal) groupMembers.nextElement();
                            if (!validParticipants.contains(groupMember)) {
                                validParticipants.addElement(groupMember);
                            }
                        }
                    }
                }
            }
        }

        return validParticipants.elements();
    }


    // The fields after "inflated" are printed only for an inflated group, so these lazy getters
    // never start a load from toString. An exception stops the inner block where it occurs, but
    // repairNeeded is still appended.
    public String toString() {

        StringBuffer buf = new StringBuffer();
        buf.append("Group\n");
        buf.append("\tname = " + getName() + "\n");
        buf.append("\tinflated = " + isInflated() + "\n");

        if (isInflated()) {
            try {
                buf.append("\tdisabled = " + isDisabled() + "\n");
                buf.append("\trepository = " + getRepository() + "\n");
                buf.append("\tdescription = " + getDescription() + "\n");
                buf.append("\tinternal = " + isInternal() + "\n");
                if (isInternal() && getPersistInfo().getObjectIdentifier() != null) {
                    buf.append("\tidentifier = " + getPersistInfo().getObjectIdentifier().toString() + "\n");
                } else {
                    buf.append("\tidentifier = null \n");
                }
            } catch (Exception e) {

            }
        }
        buf.append("\trepairNeeded = " + (isRepairNeeded() ? "true\n" : "false\n"));
        return buf.toString();
    }

    // An internal group always reports no DN, whatever is stored; otherwise it loads only when no
    // DN is set and the group is not inflated.
    public String getDn() {
        if (isInternal())
            return null;

        if ((getDn(false) == null) && !isInflated())
            _inflate();
        return super.getDn();
    }

    // setDn and setRepository load a persistent, uninflated group before writing, like
    // setDescription.
    public void setDn(String newDn) {
        if (!isInflated() && PersistenceHelper.isPersistent(this))
            _inflate();
        super.setDn(newDn);
    }

    // An internal group always reports no repository; otherwise it loads only when no repository
    // is set and the group is not inflated.
    public String getRepository() {
        if (isInternal())
            return null;

        if ((getRepository(false) == null) && !isInflated())
            _inflate();

        return super.getRepository();
    }

    public void setRepository(String serviceName) {
        if (!isInflated() && PersistenceHelper.isPersistent(this))
            _inflate();

        super.setRepository(serviceName);
    }

    // Turns any checked failure from inflate into WTRuntimeException, which lets getDn and
    // getRepository, which declare no checked exceptions, call it; an existing WTRuntimeException
    // is rethrown unwrapped.
    private void _inflate() {
        try {
            WTGroup group = (WTGroup) super.inflate();
        } catch (Exception e) {
            if (e instanceof WTRuntimeException) {
                throw (WTRuntimeException) e;
            } else {
                throw new WTRuntimeException(e);
            }
        }
    }

    public WTPrincipal cloneNonPersistableLDAP(WTPrincipal temp, WTPrincipal copy)
            throws WTException {
        // After the superclass copy, the method returns copy cast to WTGroup; the casts throw
        // ClassCastException when temp or copy is not a group.
        super.cloneNonPersistableLDAP(temp, copy);
        WTGroup tempGroup = (WTGroup) temp;
        WTGroup copyGroup = (WTGroup) copy;
        if (tempGroup.isInflated()) {
        }
        return copyGroup;
    }

    public void setAllOtherPersistInfo(WTPrincipal clone) {
        // make sure the cloned is an instance of WTGroup
        if (clone == null || !(clone instanceof WTGroup))
            return;
        // Null or non-group clones are ignored before the superclass runs; after it, this group's
        // ACL entries are taken from the clone only when it has none.
        super.setAllOtherPersistInfo(clone);

        WTGroup cloneGroup = (WTGroup) clone;
        if (entrySet == null)
            entrySet = cloneGroup.entrySet;
        if ((Boolean) internal == null)
            internal = cloneGroup.internal;
        if ((Boolean) replicate == null)
            replicate = cloneGroup.replicate;
    }

    public String getContainerPath()
            throws WTException {
        return (WTContainerHelper.getPath(containerReference));
    }


    // Organizations use the superclass identifier. Internal groups use "name/Site" for an exchange
    // container, "name/<organization name>" for an organization container, and "name/<team
    // name>/<container path>" for a team-managed container; other container types give null.
    // Directory groups use their DN. For example, a group "Reviewers" in organization container
    // "Org1" gives "Reviewers/Org1".
    public String getPrincipalIdentifier()
            throws WTException {


        if (this instanceof WTOrganization) {
            return super.getPrincipalIdentifier();
        }


        String object = null;

        if (internal) {
            WTContainerRef containerRef = null;
            WTContainer containerObj = null;
            containerRef = getContainerReference();

            containerObj = (WTContainer) containerRef.getObject();
            if (containerObj instanceof ExchangeContainer) {
                StringBuffer id = new StringBuffer();
                id.append(getName()).append("/").append("Site");
                object = id.toString();
            } else if (containerObj instanceof OrgContainer) {
                String orgName = (((OrgContainer) containerObj).getOrganizationName());
                StringBuffer id = new StringBuffer();
                id.append(getName()).append("/").append(orgName);
                object = id.toString();
            } else if (containerObj instanceof ContainerTeamManaged) {
                String contTeamName = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) containerObj).getName();
                StringBuffer id = new StringBuffer();
                id.append(getName()).append("/").append(contTeamName).append("/").append(getContainerPath());
                object = id.toString();
            }
        } else {
            object = getDn();
        }

        return object;
    }


    /**
     * get a unique display identifier for this principal.
     */

    public String
    getUniqueDisplayIdentifier()
            throws WTException {
        // Without read access on the group, only the localized secured-information text is
        // returned. Otherwise the label is the group name plus a container part whose form depends
        // on whether the group is internal and whether its container can be read.
        String dentureContainerName = null;
        String returnString = null;

        if (!AccessControlHelper.manager.hasAccess(this, AccessPermission.READ)) {
            returnString = WTMessage.getMessages(accessRESOURCE, accessResource.SECURED_INFORMATION, new Object[0])[0].getLocalizedMessage();
        } else {

            String container = null;
            WTContainerRef containerRef = null;
            WTContainer containerObj = null;
            boolean canReadContainer = false;

            containerRef = getContainerReference();

            // containerObj stays null when the reference is null, even when access is granted; an
            // unreadable container sets container to the secured text instead.
            if (AccessControlHelper.manager.hasAccess(containerRef, AccessPermission.READ)) {
                canReadContainer = true;
                if (containerRef != null) {
                    containerObj = (WTContainer) containerRef.getObject();
                }

            } else {
                container = WTMessage.getMessages(accessRESOURCE, accessResource.SECURED_INFORMATION, new Object[0])[0].getLocalizedMessage();
            }
            if (internal) {
                boolean noContainerAccess = false;
                String groupName = null;
                Locale l = null;
                // If the session locale cannot be found, the plain name is used; otherwise the
                // localized team display name is used.
                try {
                    l = SessionHelper.getLocale();
                } catch (WTException wte) {
                    //If you can't get the Locale, just return name
                    l = null;
                    groupName = getName();
                }
                if (l != null) {
                    groupName = ContainerTeamHelper.getDisplayName(this, l);
                }

                if (canReadContainer) {
                    if (containerObj instanceof ExchangeContainer) {
                        container = "Site";
                    } else if (containerObj instanceof OrgContainer) {
                        try {
                            // A shared team found for the group in the organization container is
                            // shown by its identity; otherwise the organization name is shown.
                            ContainerTeam sharedContTeam = ContainerTeamHelper.service.findSharedContainerTeamForGroup(this, (OrgContainer) containerObj);
                            if (sharedContTeam != null) {
                                container = sharedContTeam.getIdentity();
                            } else {
                                container = ((OrgContainer) containerObj).getOrganizationName();
                            }

                        } catch (WTRuntimeException wre) {
                            // When the shared-team lookup is refused for lack of authorization,
                            // the secured text replaces the container and the label is later built
                            // without parentheses; other runtime failures caught here leave
                            // container unchanged.
                            if (wre.getNestedThrowable() instanceof NotAuthorizedException) {
                                container = WTMessage.getMessages(accessRESOURCE, accessResource.SECURED_INFORMATION, new Object[0])[0].getLocalizedMessage();
                                noContainerAccess = true;
                            }
                        }
                    } else if (containerObj instanceof ContainerTeamManaged) {
                        ContainerTeam contTeam = ContainerTeamHelper.service.getContainerTeam((ContainerTeamManaged) containerObj);
                        if (contTeam != null) {
                            container = contTeam.getName();
                        } else {
                            container = ((ContainerTeamManaged) containerObj).getContainerName();
                            if (VERBOSE) {
                                System.out.println("WTGroup.getUniqueDisplayIdentifier() tried to retrieve the ContainerTeam from " + container + " but it was null.");
                            }
                        }
                    }
                }
                // For example, "Reviewers" in a readable organization container "Org1" with no
                // shared team gives "Reviewers (Org1)".
                if (noContainerAccess) {
                    returnString = groupName + " " + container;
                } else {
                    returnString = groupName + " " + "(" + container + ")";
                }

            } else if (this instanceof WTOrganization) {
                returnString = ((WTOrganization) this).getUniqueDisplayIdentifier();
            } else {
                String groupName = getName();
                // A non-null container here can only be the secured text from an unreadable
                // container, so it is appended without parentheses.
                if (container != null) {
                    returnString = groupName + " " + container;
                } else if (containerObj != null) {
                    String orgName = null;
                    // A readable container that is not an organization container is labelled with
                    // the localized site name, in parentheses.
                    if (containerObj instanceof OrgContainer) {
                        orgName = (((OrgContainer) containerObj).getOrganizationName());
                        returnString = groupName + " " + "(" + orgName + ")";
                    } else {
                        WTMessage[] wm = WTMessage.getMessages("wt.org.orgResource", orgResource.SITE, new Object[0]);
                        orgName = wm[0].getLocalizedMessage();
                        returnString = groupName + " " + "(" + orgName + ")";
                    }
                }
                else {
                    //No container: fall back to the group's organization.
                    WTOrganization org = OrganizationServicesHelper.manager.getOrganization(this);
                    // With no container reference, the group's organization name is shown, or the
                    // localized site name when the group has no organization.
                    if (org == null) {
                        WTMessage[] wm = WTMessage.getMessages("wt.org.orgResource", orgResource.SITE, new Object[0]);
                        dentureContainerName = wm[0].getLocalizedMessage();
                        returnString = groupName + " " + "(" + dentureContainerName + ")";
                    } else {
                        returnString = groupName + " " + "(" + org.getName() + ")";
                    }
                }
            }
        }
        return returnString;
    }


}

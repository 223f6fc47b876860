/*
 * Classifies association types into the four configurable link kinds and maps each kind to its
 * base link class. It also decides which role classes and role types configurable links may use.
 * The allowed list is the required types from ConfigurableLinkSupportedTypes joined with the
 * CONFIGURABLE_LINK_ROLE_CLASSES local property. That list is turned into two lazily built static
 * caches: the parallel iteration and master class arrays built by setUpQueryClasses, and
 * validSuperTypesMap built by getConfigurableLinkRoleTypeIdentifiers. Both are filled on first
 * call through synchronized getters, and nothing here resets them, so later property changes are
 * not picked up. Externalization carries only a version number, and a stream with a different
 * number is rejected.
 */
package wt.configurablelink;

import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.LogicalAttributeFormatException;
import com.ptc.core.meta.common.impl.TypeIdentifierKeyedTreeMap;
import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstraintHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.services.ServiceFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * This is a helper class for the <Code>ConfigurableLink</code> infrastructure
 */
public final class ConfigurableLinkHelper implements Externalizable {
    /**
     * Message key "5" is used when a type or kind is not one of the configurable link kinds, and
     * key "16" is used when a role class or type is not supported.
     */
    private static final String RESOURCE = "wt.configurablelink.configurablelinkResource";
    private static final String CLASSNAME = ConfigurableLinkHelper.class.getName();
    /**
     * Looked up once when the class loads; the check-in handler queries links through it.
     */
    public static final ConfigurableLinkService service = ServiceFactory.getService(ConfigurableLinkService.class);

    static final long serialVersionUID = 1L;
    /**
     * writeExternal writes this value first and readExternal compares against it, so changing it
     * makes previously written streams unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Null until setUpQueryClasses runs. After that, MASTER_QUERY_CLASSES[i] is the master class
     * paired with ITERATION_QUERY_CLASSES[i], for example WTPart with WTPartMaster in the default
     * branch.
     */
    static Class[] ITERATION_QUERY_CLASSES = null;
    static Class[] MASTER_QUERY_CLASSES = null;

    /**
     * Filled by getConfigurableLinkRoleTypeIdentifiers; a key maps to true only if it is an
     * accepted role type.
     */
    public static TypeIdentifierKeyedTreeMap<TypeIdentifier, Boolean> validSuperTypesMap = null;

    public enum ConfigLinkType { CONFIGURABLE_DESCRIBE_LINK, CONFIGURABLE_REFERENCE_LINK, CONFIGURABLE_REVISION_LINK, CONFIGURABLE_MASTERS_LINK};

    /**
     * Set to the combined class list when validSuperTypesMap is built.
     */
    static String configurableLinkRoleClasses = null;

    private static final IdentifierFactory IDENTIFIER_FACTORY =
            (IdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class, "logical");

    /**
     * These four base types are tested with isDescendedFrom in getConfigLinkType.
     */
    private static TypeIdentifier configurableDescribeLinkType =
            IDENTIFIER_FACTORY.newWCTypeIdentifier(ConfigurableDescribeLink.class.getName());

    private static TypeIdentifier configurableReferenceLinkType =
            IDENTIFIER_FACTORY.newWCTypeIdentifier(ConfigurableReferenceLink.class.getName());

    private static TypeIdentifier configurableMastersLinkType =
            IDENTIFIER_FACTORY.newWCTypeIdentifier(ConfigurableMastersLink.class.getName());

    private static TypeIdentifier configurableRevisionLinkType =
            IDENTIFIER_FACTORY.newWCTypeIdentifier(ConfigurableRevisionLink.class.getName());

    /**
     * The <code>writeExternal</code> method adds a serial version UID to the object output stream
     *
     * @param output the object output stream
     *
     * @exception java.io.IOException The IOException
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The class has no instance fields, so the version number is the whole serialized form.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * The <code>readExternal</code> method reads the externalization version UID
     * from the object input stream and compare it with the UID available with
     * the reading process.
     *
     * @param input the object input stream
     *
     * @exception java.lang.ClassNotFoundException
     * @exception java.io.IOException
     */
    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        long inputVersionUID = input.readLong();

        // A matching version is accepted with nothing else to read; any other value raises
        // InvalidClassException naming both versions.
        if (inputVersionUID == EXTERNALIZATION_VERSION_UID) {
        } else {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("Local class not compatible: ");
            sbuf.append("stream classdesc externalizationVersionUID=").append(inputVersionUID);
            sbuf.append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID);

            throw new InvalidClassException(CLASSNAME, sbuf.toString());
        }
    }

    /**
     * Get configurable link type installed in the system.
     * Map TypeIdentifier to a definite configurable link type the system supports.
     */
    public static ConfigLinkType getConfigLinkType (TypeIdentifier associationTypeID)
    {
        // A null identifier is rejected with "NULL" substituted into message key "5".
        if (associationTypeID == null) {
            throw new IllegalArgumentException(WTMessage.getLocalizedMessage(RESOURCE, "5", new Object[] {"NULL"}));
        }

        // The checks run in a fixed order and the first ancestor found wins. A subtype of
        // ConfigurableRevisionLink fails the describe and reference checks and returns
        // CONFIGURABLE_REVISION_LINK.
        if(associationTypeID.isDescendedFrom(configurableDescribeLinkType)){
            return ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK;
        }
        else if(associationTypeID.isDescendedFrom(configurableReferenceLinkType)){
            return ConfigLinkType.CONFIGURABLE_REFERENCE_LINK;
        }
        else if(associationTypeID.isDescendedFrom(configurableRevisionLinkType)){
            return ConfigLinkType.CONFIGURABLE_REVISION_LINK;
        }
        else if(associationTypeID.isDescendedFrom(configurableMastersLinkType)){
            return ConfigLinkType.CONFIGURABLE_MASTERS_LINK;
        } else {
            // Types that descend from none of the four base types are rejected, and the message
            // names their typename.
            throw new IllegalArgumentException(WTMessage.getLocalizedMessage(RESOURCE, "5", new Object[] {associationTypeID.getTypename()}));
        }
    }

    /**
     * Map a configurable link type to its base link class.
     */
    public static Class getConfigLinkBaseClass (ConfigLinkType associationType)
    {
        if (associationType == null) {
            throw new IllegalArgumentException(WTMessage.getLocalizedMessage(RESOURCE, "5", new Object[] {"NULL"}));
        }

        // All four enum constants have a branch, so the final null is returned only for a constant
        // added later without a branch of its own.
        if(associationType == ConfigLinkType.CONFIGURABLE_DESCRIBE_LINK){
            return ConfigurableDescribeLink.class;
        }
        else if(associationType == ConfigLinkType.CONFIGURABLE_MASTERS_LINK){
            return ConfigurableMastersLink.class;
        }
        else if(associationType == ConfigLinkType.CONFIGURABLE_REFERENCE_LINK){
            return ConfigurableReferenceLink.class;
        }
        else if (associationType == ConfigLinkType.CONFIGURABLE_REVISION_LINK) {
            return ConfigurableRevisionLink.class;
        }
        return null;
    }

    /**
     * Returns true if the supplied TypeDefinitionReference is valid.
     *
     * A TypeDefinitionReference is valid in this context if it is has
     * a key with a branchId greater than zero.
     */
    protected static final boolean isValid(TypeDefinitionReference tdRef) {
        // A null reference, a null key, or a branchId of zero or less all count as invalid; for
        // example, branchId 0 gives false.
        return tdRef != null && tdRef.getKey() != null
                && tdRef.getKey().getBranchId() > 0;
    }

    /**
     * Returns true if the supplied iterated object is typed and has a valid
     * TypeDefinitionReference.
     *
     * @param it the Iterated object to evaluate.
     *
     * @see #isValid(TypeDefinitionReference)
     */
    protected static final boolean hasValidTDR(Iterated it) {
        // Objects that do not implement Typed are treated as having no valid reference.
        return it instanceof Typed
                && isValid(((Typed)it).getTypeDefinitionReference());
    }

    /**
     * Checks is supplied <code>TypeIdentifier</code> is one of the specified<code>TypeIdentifier</code>s.
     * @param type TypeIdentifier of a<code>WTObject</code>
     * @param specifiedClass specified<code>TypeIdentifier</code>s
     * @return True if TypeIdentifier is of one of the specified<code>TypeIdentifier</code>
     */
    public static boolean isOneOfSpecifiedTypes(TypeIdentifier type, Collection<TypeIdentifier> specifiedClass) {
        // A null type, a null collection or an empty collection all return false.
        if (type == null || specifiedClass == null) {
            return false;
        }

        for ( TypeIdentifier tid : specifiedClass)
        {
            // Matching is by descent, so a subtype of any listed identifier is accepted and the
            // first hit ends the loop.
            if (type.isDescendedFrom(tid)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Validates whether given role class is supported or not
     * @param roleClass ROLE Class to be validated
     * @throws WTException
     */
    public static void validateSupportedRoleClass(Class roleClass)
            throws WTException {
        // A null class is rejected before the interface checks, and its message shows "null".
        if ( roleClass == null) {
            throw new WTException(getClassNotSupportedMessage(roleClass));
        }
        // Iterated is tested before Mastered, so a class implementing both is checked only against
        // the iteration list. A class implementing neither is always rejected.
        if (Iterated.class.isAssignableFrom(roleClass)) {

            validateSupportedClass(roleClass, getIterationQueryClasses());

        } else if (Mastered.class.isAssignableFrom(roleClass)) {

            validateSupportedClass(roleClass, getMasterQueryClasses());

        } else {

            throw new WTException(getClassNotSupportedMessage(roleClass));
        }
    }


    private static void validateSupportedClass(Class roleClass, Class[] queryClasses) throws WTException {
        // Classes are compared with equals, not assignability, so a subclass of WTPart is rejected
        // unless it is itself listed.
        for (int i = 0; i < queryClasses.length; i++) {
            if (roleClass.equals(queryClasses[i])) {
                return;
            }
        }

        throw new WTException(getClassNotSupportedMessage(roleClass));
    }

    protected static String getClassNotSupportedMessage(Class roleClass) {
        String clsName;
        if (roleClass != null) {
            clsName = roleClass.getName();
        } else {
            clsName = "null";
        }
        return WTMessage.getLocalizedMessage(RESOURCE, "16",
                new Object[] {clsName});
    }

    protected static String trimLeadingText(String delimString, String delimString2) {
        // Returns the text after the first match of delimString2, skipping only one character of
        // it. For example, ("a.b.c", ".") gives "b.c". If the delimiter is absent, indexOf returns
        // -1, the start index becomes 0, and the whole string is returned.
        return delimString.substring(delimString.indexOf(delimString2) + 1, delimString.length());
    }


    /**
     * Returns list of classes used as role classes for ConfigurableLink Query query
     * @return Classes used as role classes for ConfigurableLink Query
     * @throws WTException
     */
    protected static synchronized Class[] getIterationQueryClasses() throws WTException {
        // Either getter fills both arrays through setUpQueryClasses. Synchronization keeps
        // concurrent first calls from interleaving the build.
        if (ITERATION_QUERY_CLASSES == null ) {
            setUpQueryClasses();
        }
        return ITERATION_QUERY_CLASSES;
    }

    /**
     * Returns list of classes used as role classes for ConfigurableLink Query query
     * @return Classes used as role classes for ConfigurableLink Query
     * @throws WTException
     */
    protected static synchronized Class[] getMasterQueryClasses() throws WTException {
        if (MASTER_QUERY_CLASSES == null ) {
            setUpQueryClasses();
        }
        return MASTER_QUERY_CLASSES;
    }

    /**
     * Calculates ITERATION_QUERY_CLASSES and MASTER_QUERY_CLASSES
     * @throws WTException
     */
    protected static void setUpQueryClasses() throws WTException {
        // The combined list always starts with the required types string, so the default branch is
        // taken only when that string and the property are both empty.
        String className = getConfigurableLinkRoleClasses();

        if(className == null || className.length() == 0) {
            ITERATION_QUERY_CLASSES = new Class[2];
            ITERATION_QUERY_CLASSES[0] = WTPart.class;
            ITERATION_QUERY_CLASSES[1] = WTDocument.class;

            MASTER_QUERY_CLASSES = new Class[2];
            MASTER_QUERY_CLASSES[0] = WTPartMaster.class;
            MASTER_QUERY_CLASSES[1] = WTDocumentMaster.class;
        }
        else{
            List classesList = new ArrayList();
            // Tokens are not trimmed, so in "a, b" the second token " b" goes to Class.forName
            // with a leading space.
            StringTokenizer st = new StringTokenizer(className, ",");

            while (st.hasMoreTokens()) {
                String iterationClass = st.nextToken();
                try {
                    Class cls = Class.forName(iterationClass);
                    // Classes that cannot be loaded, or that are not Iterated, are reported on
                    // standard output and left out of both arrays.
                    if(Iterated.class.isAssignableFrom(cls)) {
                        classesList.add(cls);
                    } else {
                        System.out.println("Iteration class not found in 'CONFIGURABLE_LINK_ROLE_CLASSES'"
                                + " preference for:" + iterationClass);
                    }
                } catch (ClassNotFoundException e) {
                    System.out.println("Iteration class not found in 'CONFIGURABLE_LINK_ROLE_CLASSES'"
                            + " preference for:" + iterationClass);
                }
            }

            // WTPart and WTDocument are appended at the end if absent, so both are accepted in
            // every configuration.
            if (!classesList.contains(WTPart.class)) {
                classesList.add(WTPart.class);
            }

            if (!classesList.contains(WTDocument.class)) {
                classesList.add(WTDocument.class);
            }

            int index = 0;
            // Both arrays have the list's length, and a single index fills them together to keep
            // the pairs aligned.
            ITERATION_QUERY_CLASSES = new Class[classesList.size()];
            MASTER_QUERY_CLASSES = new Class[classesList.size()];

            for ( Iterator iterator = classesList.iterator(); iterator.hasNext();) {
                Class cls = (Class)iterator.next();
                ITERATION_QUERY_CLASSES[index] = cls;
                ClassInfo classInfo = WTIntrospector.getClassInfo(cls);
                // The master class is taken from the introspected "master" role of the iteration
                // class rather than from the configuration.
                MASTER_QUERY_CLASSES[index] = classInfo.getOtherSideRole("master").getValidClass();
                index++;
            }

        }
    }

    /**
     * check whether given typeIdentifier  is supported or not
     * @param typeIdentifier
     * @throws WTException
     */
    public static void validateSupportedRoleClass(TypeIdentifier typeIdentifier)	throws WTException
    {
        // Only an entry that equals Boolean.TRUE passes. A missing key returns null and the null
        // key maps to false, so both are rejected.
        final Boolean isSupportedTypeIdentifier = getConfigurableLinkRoleTypeIdentifiers().get(typeIdentifier);
        if ( !Boolean.TRUE.equals(isSupportedTypeIdentifier) )
            throw new WTException(getClassNotSupportedMessage(typeIdentifier));
    }

    /**
     * Returns comma separated list of class names which will be used as role classes for
     * establishing configurable revision link associations
     * @return comma separated list of role class names
     */
    static String getConfigurableLinkRoleClasses() {

        // The required types come first. Property tokens are then appended, each preceded by a
        // comma, unless the text so far already contains them.
        StringBuilder sb = new StringBuilder();
        String configurableLinkRoleClassesSelected = null;

        try {
            configurableLinkRoleClassesSelected = WTProperties.getLocalProperties()
                    .getProperty("CONFIGURABLE_LINK_ROLE_CLASSES");
        } catch (IOException e) {
            // If reading fails, the property is treated as absent and only the required types are
            // returned.
            System.err.println("Unable to read property 'CONFIGURABLE_LINK_ROLE_CLASSES'");
        }

        /* Add list of classes that ConfigurableLink APIs expect at least as callers */
        sb.append(ConfigurableLinkSupportedTypes.getRequiredConfigurableLinkTypesString());

        if (configurableLinkRoleClassesSelected != null && configurableLinkRoleClassesSelected.length() != 0) {
            StringTokenizer st = new StringTokenizer(configurableLinkRoleClassesSelected, ",");

            while (st.hasMoreTokens()) {
                String className = st.nextToken();
                // The test is a substring test on the whole text. For example, if "x.AB" is
                // already present, the token "x.A" is not appended.
                if (!sb.toString().contains(className)) {
                    sb.append(",");
                    sb.append(className);
                }
            }
        }

        return sb.toString();
    }


    static synchronized TypeIdentifierKeyedTreeMap<TypeIdentifier, Boolean> getConfigurableLinkRoleTypeIdentifiers()
            throws WTException
    {
        // Built once under the class lock; later calls return the same map.
        if(validSuperTypesMap == null)
        {
            //The null key maps to false; WTPart and WTDocument are always supported
            validSuperTypesMap = new TypeIdentifierKeyedTreeMap<>();
            // Mapping the null key to false makes a lookup with a null identifier fail validation
            // instead of passing.
            validSuperTypesMap.put(null, false);
            validSuperTypesMap.put(AssociationConstraintHelper.getTypeIdentifier(WTPart.class.getName()), true);
            validSuperTypesMap.put(AssociationConstraintHelper.getTypeIdentifier(WTDocument.class.getName()), true);
            // The same combined list as the class arrays is used here, so the type map and the
            // class arrays read one list.
            configurableLinkRoleClasses = getConfigurableLinkRoleClasses();
            final String prefCRL = configurableLinkRoleClasses;
            if(prefCRL != null && prefCRL.length() > 0)
            {
                final StringTokenizer st = new StringTokenizer(prefCRL, ",");
                while(st.hasMoreTokens())
                {
                    final String tStrg = st.nextToken();
                    try {
                        // A name without a resolvable TypeIdentifier, returned as null or raising
                        // LogicalAttributeFormatException, is reported on standard error and
                        // skipped.
                        final TypeIdentifier tk = AssociationConstraintHelper.getTypeIdentifier(tStrg);
                        if(tk != null) {
                            try {
                                // A name must also load as a Java class that implements Iterated.
                                // A name with a TypeIdentifier but no loadable class is skipped.
                                if (Iterated.class.isAssignableFrom(Class.forName(tStrg)))
                                {
                                    validSuperTypesMap.put(tk, true);
                                }
                                else
                                {
                                    System.err.println("No Iterated TypeIdentifier found for " + tStrg + " in the CONFIGURABLE_LINK_ROLE_CLASSES preference");
                                }
                            }
                            catch(ClassNotFoundException cnfe)
                            {
                                System.err.println("No Class found for " + tStrg + " in the CONFIGURABLE_LINK_ROLE_CLASSES preference");
                            }
                        } else {
                            System.err.println("No TypeIdentifier found for " + tStrg + " in the CONFIGURABLE_LINK_ROLE_CLASSES preference");
                        }
                    } catch (LogicalAttributeFormatException e) {
                        System.err.println("No TypeIdentifier found for " + tStrg + " in the CONFIGURABLE_LINK_ROLE_CLASSES preference");
                    }
                }
            }
        }
        return validSuperTypesMap;
    }

    /**
     * The TypeIdentifier form of the message uses the typename in place of the Java class name.
     */
    protected static String getClassNotSupportedMessage(TypeIdentifier roleClassIdentifier) {
        String clsName;
        if (roleClassIdentifier != null) {
            clsName = roleClassIdentifier.getTypename();
        } else {
            clsName = "null";
        }
        return WTMessage.getLocalizedMessage(RESOURCE, "16",
                new Object[] {clsName});
    }
}

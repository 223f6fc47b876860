package wt.enterprise;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.build.BuildReference;
import wt.epm.EPMDocument;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.epm.build.EPMBuildRule;
import wt.epm.structure.EPMDescribeLink;
import wt.events.summary.CopySummaryEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.StandardPersistenceManager;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.DefaultAttributeContainerHelper;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.ContainerIterator;
import wt.inf.container.LookupSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.ReflectionHelper;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartSubstituteLink;
import wt.part.WTPartUsageLink;
import wt.part.build.DeletedBuildReference;
import wt.part.build.StandardWTPartBuildService;
import wt.part.build.WTPartBuildHelper;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.OrderBy;
import wt.query.QueryCollationKeyFactory;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.ServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Provides basic enterprise services.
 */

public class StandardEnterpriseService
        extends StandardManager
        implements EnterpriseService, Serializable {
    private static final String WT_ENTERPRISE_COPY_SERVICE_RULES =
            "wt.enterprise.copyServiceRules";
    private static final String RESOURCE =
            "wt.enterprise.enterpriseResource";
    private static final String CLASSNAME = StandardEnterpriseService.class.getName();
    private static final Logger LOG = LogR.getLogger(StandardEnterpriseService.class.getName());

    /**
     * Default copy rules
     */
    private static CopyRules ALLRULES;

    /**
     * Multiple Copy rules
     */
    private static final CopyMultiRules MULTIRULES;

    /**
     * Link classes the service copies
     */
    private static Vector SERVICERULES;

    /**
     * Constraint Parameters
     */
    private static Vector constraintParameter;

    /**
     * The list of allowed merge classes
     */
    private static java.util.Set<Class<?>> ALLOWMERGES;

    /**
     * <code>onDemand</code> is the Indicators if this is a on demand system
     */
    private static boolean ON_DEMAND;

    /*
     * Key of the set of parts with owner CAD documents copied, located in the Transaction GlobalMap
     */
    static final String PARTS_WITH_OWNER_CAD_DOCS_COPIED_SET = "PARTS_WITH_OWNER_CAD_DOCS_COPIED_SET";

    /*
     * Key of the map located in the Transaction GlobalMap:
     * key is the original part, value is the set of its copied EPM documents
     */
    static final String BOTH_SIDES_COPIED_OBJECT_MAP = "BOTH_SIDES_COPIED_OBJECT_MAP";

    /*
     * Key of the EPM_BUILD_RULES_SET Set located in the Transaction GlobalMap
     */
    static final String EPM_BUILD_RULES_SET = "EPM_BUILD_RULES_SET";
    /*
     * Constants used for Save As or Save Copy As for creating WTPartDeletedBuildRefrence copies
     */
    static final String WTPART_DBR_MAP = "WTPART_DBR_SET";

    /*
     * Constants used for multi object copy to pass in copied links to the event listeners.
     */
    static final String ORIGINAL_TO_COPY_LINK_MAP = "ORIGINAL_TO_COPY_LINK_MAP";
    static final String IS_MULTIOWNER_SET = "IS_MULTIOWNER_SET";

    /**
     * Use for identifing a SaveAs Transaction
     */
    public static final String SAVE_AS_TRANSACTION = "SAVE_AS_TRANSACTION";

    // Batch size for collection processing

    private static final int CHUNK_SIZE;

    // constant for defining a map of key link class and role
    private static final String EXPANDED_LINKS_MAP_KEY = "EXPANDED_LINKS_MAP_KEY";

    /**
     * The name of the resources file bundle.
     */
    private static final String ACTION_RESOURCE = enterpriseResource.class.getName();


    /******
     * Calculate the copy rules once for all copies.
     * Calculate the constraint parameter once for all copies.
     */
    static {
        // The copy rules and settings are read once, when the class loads. Any failure becomes an
        // ExceptionInInitializerError, so the service cannot be used with broken properties.
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            ALLRULES = new CopyRules();
            MULTIRULES = new CopyMultiRules();
            ALLOWMERGES = getAllowMergeClasses(ALLRULES);
            SERVICERULES = getServiceRules(wtproperties.getProperty(
                    "wt.enterprise.copyServiceRules", ""));
            constraintParameter = new Vector();
            // These two parameters are attached to every attribute container built by
            // copyIBAValues.
            constraintParameter.add("CSM");
            constraintParameter.add(new EPMIBAConstraintFactory.EditFileBasedAttributes());
            ON_DEMAND  = wtproperties.getProperty("wt.inf.container.onDemand", false);
            // CHUNK_SIZE sets the batch size for saves and link copies; it is 1000 unless the
            // property sets another value. A value of zero or less would mean the exact-size
            // checks never match, so nothing would be flushed until the end.
            CHUNK_SIZE = wtproperties.getProperty("wt.enterprise.collections.chunckSize", 1000);
        } catch (Throwable throwable) {
            System.err.println(
                    "wt.enterprise.StandardEnterpriseService: Error reading wt.enterprise.* properties");
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    // helper class to compare names of items
    private class NameComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {

            // Two iterations of the same master count as different here, so both stay in the
            // results.
            if ((obj1 instanceof Iterated) &&
                    ((Iterated) obj1).getMasterReference().equals(
                            ((Iterated) obj2).getMasterReference())) {
                return (-1);
            }

            try {
                PropertyDescriptor pd =
                        ((Persistable) obj1).getClassInfo().getPropertyDescriptor(
                                "name");
                Method m = pd.getReadMethod();

                // same name or else different
                return (m.invoke(obj1, null).equals(m.invoke(obj2, null))) ? 0 : 1;
            } catch (Exception e) {
                return (1);
            }
        }

        @Override
        public boolean equals(Object o) {
            return (this == o);
        }
    } // end of comparison helper class


    private ReferenceFactory referenceFactory = new ReferenceFactory();
    private Object fdn_wt_container_service = null;

    /**
     * Returns the name of this class.
     *
     * @return The conceptual class name of this class as a <code>String</code>.
     */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }


    /**
     * Do start-up initialization tasks.
     */
    @Override
    protected void performStartupProcess()
            throws ManagerException {
        // Register events
        ManagerService manager = getManagerService();
        // Inflate the creator references of the query results
        manager.addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()) {

                    @Override
                    public void notifyVetoableEvent(Object obj)
                            throws WTException {
                        PersistenceManagerEvent event =
                                (PersistenceManagerEvent) obj;
                        QueryResult qr = event.getQueryResult();
                        // Creator references are inflated only when the query asked for display
                        // attributes of this package. Afterwards the result is reset so later
                        // readers start from the first element.
                        if (StandardPersistenceManager.requiresInflate("wt.enterprise", event.getDisplayAttributes())) {
                            while (qr.hasMoreElements()) {
                                Object resultObject = qr.nextElement();
                                if (resultObject instanceof Managed) {
                                    WTPrincipalReference owner = ((Managed) resultObject).getCreator();
                                    if (owner != null) {
                                        owner.inflate();
                                    }
                                }
                                if (resultObject instanceof FolderResident) {
                                    WTPrincipalReference owner =
                                            ((FolderResident) resultObject).getCreator();
                                    if (owner != null) {
                                        owner.inflate();
                                    }
                                }

                            }
                            qr.reset();
                        }
                    }
                }
                , PersistenceManagerEvent.generateEventKey(
                        PersistenceManagerEvent.INFLATE_RESULT));

        manager.addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()) {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object obj)
                            throws WTException {
                        WorkInProgressServiceEvent event =
                                (WorkInProgressServiceEvent) obj;
                        WTValuedMap targetMap = event.getTargetMap();
                        // Working copies of templates are disabled right after checkout, so a
                        // template that is being edited cannot be used.
                        if (targetMap.wtValues().containsInstance(Templateable.class)) {
                            TemplatesUtility.disableWorkingCopiesofTemplateables(
                                    targetMap.wtValues().subCollection(Templateable.class));
                        }
                    }

                }, WorkInProgressServiceEvent.generateEventKey(
                        WorkInProgressServiceEvent.POST_CHECKOUT));
    }

    /**
     * Dispatches vetoable multiple object copy events.
     */
    protected void dispatchVetoableEvent(String eventType,
                                         CopyObjectInfo[] copyObjectInfo,
                                         CopyMultiRules rules)
            throws WTException {
        EnterpriseServiceEvent event = new EnterpriseServiceEvent(
                eventType, copyObjectInfo, rules);

        getManagerService().dispatchVetoableEvent(event,
                event.getEventKey());
    }

    /**
     * Dispatches vetoable single object copy events.
     */
    protected void dispatchVetoableEvent(String eventType,
                                         RevisionControlled original,
                                         RevisionControlled copy,
                                         CopyRules rules)
            throws WTException {
        EnterpriseServiceEvent event = new EnterpriseServiceEvent(
                eventType, original, copy, rules);

        getManagerService().dispatchVetoableEvent(event,
                event.getEventKey());
    }

    /**
     * Dispatches vetoable copy events.
     */
    protected void dispatchVetoableEvent(String eventType,
                                         WTKeyedMap copies,
                                         Map rules)
            throws WTException {
        EnterpriseServiceEvent event = new EnterpriseServiceEvent(
                eventType, copies, rules);

        getManagerService().dispatchVetoableMultiObjectEvent(
                event, event.getEventKey());
    }

    /**
     * Registers events generated by this service.
     */
    @Override
    public void registerEvents(ManagerService manager) {
        // register the copy events
        manager.addEventBranch(EnterpriseServiceEvent.generateEventKey(EnterpriseServiceEvent.PRE_COPY),
                EnterpriseServiceEvent.class.getName(),
                EnterpriseServiceEvent.PRE_COPY);

        manager.addEventBranch(EnterpriseServiceEvent.generateEventKey(EnterpriseServiceEvent.POST_COPY),
                EnterpriseServiceEvent.class.getName(),
                EnterpriseServiceEvent.POST_COPY);

        manager.addEventBranch(
                EnterpriseServiceEvent.generateEventKey(EnterpriseServiceEvent.DUPLICATE_LINK),
                EnterpriseServiceEvent.class.getName(),
                EnterpriseServiceEvent.DUPLICATE_LINK);
    }

    protected void dispatchVetoableEvent(String eventType,
                                         BinaryLink originalLink,
                                         BinaryLink copiedLink,
                                         CopyRules rules)
            throws WTException {
        EnterpriseServiceEvent event = new EnterpriseServiceEvent(
                eventType, originalLink, copiedLink, rules);

        getManagerService().dispatchVetoableEvent(event,
                event.getEventKey());
    }



    /**
     * Creates a new instance of this class, and initializes that instance.
     *
     * @return The new instance.
     */
    public static StandardEnterpriseService newStandardEnterpriseService()
            throws WTException {
        StandardEnterpriseService instance =
                new StandardEnterpriseService();
        instance.initialize();

        return instance;
    }


    /**
     * Creates and returns a copy of a specified <code>RevisionControlled</code> object.
     *
     * @param original The original <code>RevisionControlled</code> object.
     * @return the <code>RevisionControlled</code> object copy.
     * @see #saveCopy(RevisionControlled, RevisionControlled)
     */
    @Override
    public RevisionControlled newCopy(RevisionControlled original)
            throws WTException {
        RevisionControlled copy = CopyFactory.newCopy(original);
        CopySummaryEvent.getSummaryEvent().contribute(original, copy);
        return copy;
    }


    /**
     * Saves a copy of an original object using the default copy rules.
     *
     * @param original The original <code>RevisionControlled</code> object.
     * @param copy     The copy of the <code>RevisionControlled</code> object.
     * @return The saved copy.
     * @see #newCopy(RevisionControlled)
     */
    @Override
    public RevisionControlled saveCopy(
            RevisionControlled original,
            RevisionControlled copy)
            throws WTException {
        return saveCopy(ALLRULES, original, copy);
    }


    /**
     * Saves a copy of an original <code>RevisionControlled</code> object.
     *
     * @param rules    The rules that specify the actions taken during the copy.
     * @param original The original.
     * @param copy     The copy of the <code>RevisionControlled</code> object.
     * @return The saved copy.
     * @see CopyRules
     * @see #newCopy(RevisionControlled)
     */
    @Override
    public RevisionControlled saveCopy(CopyRules rules,
                                       RevisionControlled original,
                                       RevisionControlled copy)
            throws WTException {

        Transaction transaction = new Transaction();
        int checkedoutCopyToCheckin = 0;

        // A null rules object is reported here and replaced with the default rules.
        if (rules == null) {
            System.err.println("Copy Rules either in wt.properties or dynamic were not found, using defaults.");
            rules = ALLRULES;
        }

        if (original == null || copy == null) {
            throw new WTException(RESOURCE, "127", null);
        }

        CopyRules tempRules = adjustRelationshipCopyRules(rules, original, copy);

        // When the copy is a stored working copy, this is a check-in of changes rather than a new
        // object. The original and the copy must then be of the same class, and that class must
        // allow merging.
        if (PersistenceHelper.isPersistent(copy) &&
                WorkInProgressHelper.isWorkingCopy(copy)) {
            if ((copy.getClass() != original.getClass()) ||
                    (!ALLOWMERGES.contains(copy.getClass()))) {
                throw new WTException(RESOURCE, "414", null);
            }
            checkedoutCopyToCheckin = 1;
        }

        // The pre-copy event fires before the attribute values are copied or the transaction
        // starts, so a listener that vetoes stops the copy before anything is written.
        dispatchVetoableEvent(EnterpriseServiceEvent.PRE_COPY,
                original, copy,
                tempRules);

        // Save copied IBA values
        WTKeyedMap copiedObjectMap = new WTKeyedHashMap(2);
        // A merge carries the original's values forward onto the working copy. A normal copy
        // rebuilds the values, and does so for the master as well when the master holds
        // attributes.
        if (checkedoutCopyToCheckin != 0) {
            // Forward copy - don't copy, but merge values
            copiedObjectMap.put(original, copy);
            CopyFactory.copyForwardIBAValues(copiedObjectMap);
        } else {
            // saveAs or normal checkout - normal copy
            WTKeyedMap copiedIBAHolderMap = new WTKeyedHashMap(2);
            if (original instanceof IBAHolder) {
                copiedIBAHolderMap.put(original, copy);
            }
            if (original.getMaster() instanceof IBAHolder) {
                copiedIBAHolderMap.put(original.getMaster(), copy.getMaster());
            }
            copyIBAValues(copiedIBAHolderMap);
        }

        try {
            transaction.start();

            WTKeyedMap originalToCopyHashMap = new WTKeyedHashMap(1);

            // put the original and copy into a hash table for
            // other objects to use
            originalToCopyHashMap.put(original, copy);

            // save the copy with its made-from link
            Map copyRulesMap = new HashMap(1);
            copyRulesMap.put(ObjectReference.newObjectReference(original), tempRules);
            persistCopyObjects( copyRulesMap, originalToCopyHashMap);

            // The organization check runs after the copy is saved but inside the transaction, so a
            // refusal rolls the save back.
            validateOrgBoundaries(original, copy);

            // copy relationships for the original and master
            handleSingleRelationships(tempRules, original, copy);

            dispatchVetoableEvent(EnterpriseServiceEvent.POST_COPY,
                    original, copy,
                    tempRules);

            transaction.commit();
            // The transaction is set to null after commit, so the finally block rolls back only
            // when commit was not reached.
            transaction = null;

        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
        return copy;

    }


    /**
     * Finds the object from which a <code>RevisionControlled</code> object was copied,
     * via traversing a "madeFrom" link of its last iteration.
     *
     * @param obj The <code>RevisionControlled</code> object.
     * @return The object it was made from, or <code>null</code> if there is none.
     * @see #navigateMadeInto(RevisionControlled)
     * @see wt.enterprise.Templateable
     */
    @Override
    public RevisionControlled navigateMadeFrom(RevisionControlled obj)
            throws WTException {

        if (obj == null) {
            throw new WTException(RESOURCE, "131", null);
        }

        RevisionControlled target = null;

        // if the object is a workingCopy, get the "original"
        if (WorkInProgressHelper.isWorkingCopy(obj)) {
            // For a working copy, the made-from link is looked up on the checked-out original.
            target = (RevisionControlled)
                    WorkInProgressHelper.service.originalCopyOf(obj);
        } else {
            target = obj;
        }

        // get the last iteration
        QueryResult qr = VersionControlHelper.service.iterationsOf(target);
        RevisionControlled lastIteration = null;
        // The last element of the iterations list is taken as the newest iteration, which assumes
        // the list is ordered oldest to newest.
        while (qr.hasMoreElements()) {
            lastIteration = (RevisionControlled) qr.nextElement();
        }
        QueryResult qrMadeFrom = PersistenceHelper.manager.navigate(
                lastIteration, "original", MadeFromLink.class);
        int n = qrMadeFrom.size();

        // No link means the object was not copied from anything. More than one link is an error,
        // since an object can have only one source.
        if (n == 0) {
            return null;
        } else if (n == 1) {
            return (RevisionControlled) qrMadeFrom.nextElement();
        } else {
            Object[] args = {MadeFromLink.class.getName(), obj.getConceptualClassname()};
            throw new WTException(RESOURCE, "132", args);
        }
    }


    /**
     * Finds the objects that were copied from a <code>RevisionControlled</code> object,
     * via traversing a "madeInto" link.
     * <P>
     * Produces a new query that includes all the objects that were made from a given <code>RevisionControlled</code> object.
     *
     * @param obj The <code>RevisionControlled</code> object.
     * @return The <code>QueryResult</code> of objects made into link.
     * @see wt.enterprise.Templateable
     * @see wt.fc.QueryResult
     */
    @Override
    public QueryResult navigateMadeInto(RevisionControlled obj)
            throws WTException {
        if (obj == null) {
            throw new WTException(RESOURCE, "131", null);
        }
        RevisionControlled target = null;
        QueryResult qrTotal = new QueryResult();

        // get all the iterations of the object
        QueryResult qrIterations =
                VersionControlHelper.service.iterationsOf(obj);
        while (qrIterations.hasMoreElements()) {
            target = (RevisionControlled) qrIterations.nextElement();

            QueryResult qrMadeInto = PersistenceHelper.manager.navigate(
                    target, "copy", MadeFromLink.class);
            // Links from every iteration are gathered. An empty result gives null, not an empty
            // QueryResult.
            if (qrMadeInto.size() > 0) {
                qrTotal.append(qrMadeInto.getObjectVectorIfc());
            }
        }
        if (qrTotal.size() == 0) {
            return null;
        } else {
            return qrTotal;
        }
    }


    /**
     * Finds the objects that were copied from a <code>RevisionControlled</code> object,
     * via traversing a "madeInto" link, and returns a sorted object.
     * <P>
     * Produces a new query that includes all the objects that were made from a given <code>RevisionControlled</code> object.
     * The method then collates the resulting query based on the locale.
     *
     * @param obj         The <code>RevisionControlled</code> object.
     * @param collateList The attribute names on which to collate the results.
     * @param srcLC       The attribute to collate on; if <code>null</code>, the first of the collate list.
     * @param locale      The locale to collate.
     * @return The collated list.
     * @see wt.enterprise.Templateable
     */
    @Override
    public SortedEnumeration presentMadeInto(RevisionControlled obj,
                                             Vector collateList, String srcLC,
                                             Locale locale)
            throws WTException {

        QueryResult madeIntoList = navigateMadeInto(obj);
        // navigateMadeInto gives null when nothing was copied from the object, and that null is
        // passed on.
        if (madeIntoList == null){
            return null;
        }
        // create the vector which includes type and definedAs
        Vector definedAsCollateList = new Vector();
        ClassInfo info = WTIntrospector.getClassInfo(obj.getClass());
        for (int i = 0; i < collateList.size(); i++) {
            PropertyDescriptor pd = info.getPropertyDescriptor(
                    (String) collateList.elementAt(i));
            String attributeDataType = pd.getPropertyType().toString();
            String value = (String) pd.getValue("DefinedAs");
            // Each entry is the attribute's type followed by its DefinedAs name, which is the form
            // the inflate call expects.
            definedAsCollateList.addElement(attributeDataType + ", " + value);
        }

        PersistenceHelper.manager.inflate(madeIntoList, definedAsCollateList);
        QueryCollationKeyFactory qcKeyFactory;
        // Results are sorted by srcLC when it is given, otherwise by the first attribute in the
        // collate list, which then must not be empty.
        if (srcLC != null) {
            qcKeyFactory = new QueryCollationKeyFactory(locale, srcLC);
        } else {
            qcKeyFactory = new QueryCollationKeyFactory(locale,
                                                        (String) collateList.
                    firstElement());
        }
        return new SortedEnumeration(madeIntoList.getEnumeration(),
                                     qcKeyFactory);
    }


    /**
     * Creates and returns copies of a series of <code>RevisionControlled</code> objects.
     *
     * @param original The <code>RevisionControlled</code> objects.
     * @return The copy of the <code>RevisionControlled</code> objects.
     * @see #saveMultiObjectCopy(CopyObjectInfo[])
     */
    @Override
    public CopyObjectInfo[] newMultiObjectCopy(RevisionControlled[] original)
            throws WTException {
        int sz = (original == null) ? 0 : original.length;
        // An empty or null input gives null, not an empty array.
        CopyObjectInfo[] copyInfo = (sz == 0) ? null : new CopyObjectInfo[sz];

        if (original != null) {

            // If attempting to copy multiple versions of the same Master
            // throw an exception since there is no way to handle multiple
            // master assignment
            Vector copiedMasters = new Vector();
            for (int i = 0; i < sz; i++) {
                String masterRef = referenceFactory.getReferenceString(original[i].getMaster());
                // Two versions of the same master cannot be copied in one call, since each copy
                // needs its own new master and the master map keeps only one copy per master.
                if (copiedMasters.contains(masterRef)) {
                    throw new WTException(RESOURCE, "213", null);
                }
                copiedMasters.addElement(masterRef);
            }

            for (int i = 0; i < sz; i++) {

                RevisionControlled copy = newCopy(original[i]);
                copyInfo[i] = new CopyObjectInfo(original[i], copy, null);
            }
        }
        return copyInfo;
    }


    /**
     * Saves a group of <code>RevisionControlled</code> object copies.
     *
     * @param originals The array of <code>RevisionControlled</code> objects.
     * @return The array of saved <code>RevisionControlled</code> object copies.
     * @see #newMultiObjectCopy(RevisionControlled[])
     * @see wt.enterprise.CopyObjectInfo
     */
    @Override
    public CopyObjectInfo[] saveMultiObjectCopy(CopyObjectInfo[] originals)
            throws WTException {
        return saveMultiObjectCopy(originals, null);
    }

    /**
     * Saves a group of <code>RevisionControlled</code> object copies.
     *
     * @param originals    The array of <code>RevisionControlled</code> objects.
     * @param pruneObjects The part masters whose usage links are left out of the copy.
     * @return The array of saved <code>RevisionControlled</code> object copies.
     * @see #newMultiObjectCopy(RevisionControlled[])
     * @see wt.enterprise.CopyObjectInfo
     */
    @Override
    public CopyObjectInfo[] saveMultiObjectCopy(CopyObjectInfo[] originals,
            WTCollection pruneObjects)
            throws WTException {
        // Set up expand links map
        Map mapOfExpandedLinks = new HashMap();

        // Pruning runs only when prune objects are given. It checks and filters the usage links
        // first and stores them in the transaction map, where doCopyRelationships reads them
        // instead of expanding the links again.
        if (pruneObjects != null) {

            WTHashSet originalsSet = new WTHashSet();
            // A null originals array fails here when prune objects are given.
            int sz = originals.length;
            if (sz > 0) {
                for (int i = 0; i < sz; i++) {
                    originalsSet.add(originals[i].getOriginal());
                }
            }

            // execute validation prune code
            try {
                mapOfExpandedLinks = validateUsageLink(originalsSet, pruneObjects, originals);
                Transaction.getGlobalMap().put(EXPANDED_LINKS_MAP_KEY, mapOfExpandedLinks);
            } catch (PruneErrorException pe) {
                throw pe;
            }
        }
        return saveMultiObjectCopy(MULTIRULES, originals);
    }


    /**
     * Saves a group of <code>RevisionControlled</code> object copies.
     *
     * @param rules     The rules that specify the actions taken during the copy.
     * @param originals The array of <code>RevisionControlled</code> objects.
     * @return The array of saved <code>RevisionControlled</code> object copies.
     * @see #newMultiObjectCopy(RevisionControlled[])
     * @see CopyMultiRules
     * @see wt.enterprise.CopyObjectInfo
     */
    @Override
    public CopyObjectInfo[] saveMultiObjectCopy(CopyMultiRules rules,
                                                CopyObjectInfo[] originals)
            throws WTException {
        Transaction transaction = new Transaction();

        if (rules == null) {
            System.err.println("Copy Multi Rules either in wt.properties or dynamic were not found, using defaults.");
            rules = MULTIRULES;
        }

        if (originals == null) {
            throw new WTException(RESOURCE, "127", null);
        }

        // Project-boundary rules are worked out from the first entry only, and the result applies
        // to the whole batch.
        CopyMultiRules tempRules = adjustRelationshipCopyMultiRules(rules, originals[0].getOriginal(), originals[0].getCopy());

        // Identify IBA copy_forward for SaveAs transactions.
        Transaction.getGlobalMap().put(SAVE_AS_TRANSACTION, "true");

        // dispatch the multiobject pre-copy event
        dispatchVetoableEvent(EnterpriseServiceEvent.PRE_MULTI_COPY,
                originals, tempRules);

        // Save copied IBA values
        WTKeyedMap organizedObjectToMergeMap = new WTKeyedHashMap(originals.length);
        WTKeyedMap organizedObjectToCopyMap = new WTKeyedHashMap(originals.length);
        for (int i = 0; i < originals.length; i++) {
            RevisionControlled copy = originals[i].getCopy();
            RevisionControlled original = originals[i].getOriginal();

            // Each entry is sorted into merges, for working copies, or normal copies. Entries
            // whose copy holds no attributes go into neither list.
            if (copy != null && PersistenceHelper.isPersistent(copy) && WorkInProgressHelper.isWorkingCopy(copy)) {
                // Forward copy - don't copy, but merge values
                if ((copy.getClass() != original.getClass()) ||
                        (!ALLOWMERGES.contains(copy.getClass()))) {
                    throw new WTException(RESOURCE, "414", null);
                }
                organizedObjectToMergeMap.put(original, copy);
            } else if (copy instanceof IBAHolder){
                // saveAs or normal checkout - normal copy
                if (original instanceof IBAHolder) {
                    organizedObjectToCopyMap.put(original, copy);
                }
                if (original.getMaster() instanceof IBAHolder) {
                    organizedObjectToCopyMap.put(original.getMaster(), copy.getMaster());
                }
            }
        }

        try {
            transaction.start();
            // Copy forward if we found at least one copy
            if (organizedObjectToMergeMap.size() > 0){
                handleMergeIBAvalues(organizedObjectToMergeMap);
            }

            // Copy normal if we found at least one copy
            if (organizedObjectToCopyMap.size() > 0){
                copyIBAValues(organizedObjectToCopyMap);
            }

            // Map of each original to its copy
            WTKeyedMap copyObjectMap = new WTKeyedHashMap(originals.length);
            // Rules of each original, used when saving and copying relationships
            Map rulesMap = new HashMap(originals.length);

            // loop through the original objects and copy each one
            for (int i = 0; i < originals.length; i++) {

                // put the original and copy into a hash table for
                // other objects to use
                copyObjectMap.put(
                        originals[i].getOriginal(),
                        originals[i].getCopy());
                // Each original gets its own rules, or the default rules adjusted for its
                // containers. Those rules decide whether a made-from link is created and which
                // links are copied.
                rulesMap.put(
                        ObjectReference.newObjectReference(originals[i].getOriginal()),
                        originals[i].getRules() != null ?
                        originals[i].getRules() :
                        adjustRelationshipCopyRules(
                                ALLRULES,
                                originals[i].getOriginal(),
                                originals[i].getCopy()));

            }
            // dispatch the pre-copy event
            dispatchVetoableEvent(
                    EnterpriseServiceEvent.PRE_COPY,
                    copyObjectMap,
                    rulesMap);

            // save the copies with their made-from links
            persistCopyObjects( rulesMap, copyObjectMap);

            // The organization check runs after saving and before relationships are copied, inside
            // the transaction, so a refusal rolls back all the copies.
            validateOrgBoundaries(originals);

            // copy the relationships of the originals and their masters
            handleMultiRelationships(tempRules, originals, rulesMap);

            // dispatch the post-copy event
            dispatchVetoableEvent(EnterpriseServiceEvent.POST_COPY,
                    copyObjectMap,
                    rulesMap);


            // dispatch the multi-object post-copy event
            dispatchVetoableEvent(EnterpriseServiceEvent.POST_MULTI_COPY,
                    originals,
                    tempRules);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
        return originals;
    }


    /**
     * Retrieves a collection (<code>QueryResult</code>) of the templates
     * for objects of the specified class within the specified container.
     *
     * @param container       The container.
     * @param queryspec       The query spec that specifies the class for which the templates are to be retrieved.
     * @param orderby         The order in which the query should be performed; can be <code>null</code> if not needed.
     * @param enableOnly      Retrieve templates that are enabled only.
     * @param considerHierach Consider the container hierarchy.
     * @param overridePriors  Return only the latest iteration of "org" instances that are filtered
     *                        on the server.
     * @return The <code>QueryResult</code> of templates for objects of the specified class.
     * @see #saveFromTemplateObject(RevisionControlled, RevisionControlled)
     */
    @Override
    public QueryResult getTemplates(WTContainer container,
                                    QuerySpec queryspec,
                                    OrderBy[] orderby,
                                    boolean enableOnly,
                                    boolean considerHierach,
                                    boolean overridePriors)
            throws WTException {
        return getTemplates(container, queryspec, orderby, enableOnly, considerHierach, overridePriors, false);
    }


    /**
     * Retrieves a collection (<code>QueryResult</code>) of the templates for objects of the specified class within the
     * specified container and overrides the visibility filtering of the resulting objects.
     *
     * @param container             The container.
     * @param queryspec             The query spec that specifies the class for which the templates are to be retrieved.
     * @param orderby               The order in which the query should be performed; can be <code>null</code> if not needed.
     * @param enableOnly            Retrieve templates that are enabled only.
     * @param considerHierach       Consider the container hierarchy.
     * @param overridePriors        Return only the latest iteration of "org" instances that are filtered
     *                              on the server.
     * @param overrideVisibilityfilter Override visibility filtering of the resulting objects.

     * @return The <code>QueryResult</code> of templates for objects of the specified class.
     * @see #saveFromTemplateObject(RevisionControlled, RevisionControlled)
     */
    @Override
    public QueryResult getTemplates(WTContainer container,
                                    QuerySpec queryspec,
                                    OrderBy[] orderby,
                                    boolean enableOnly,
                                    boolean considerHierach,
                                    boolean overridePriors,
                                    boolean overrideVisibilityfilter)
            throws WTException {
        return getTemplates(container, queryspec, orderby, enableOnly, considerHierach, overridePriors, overrideVisibilityfilter, false);
    }


    /**
     * Retrieves a collection (<code>QueryResult</code>) of the templates for objects of the specified class within the
     * specified container and overrides the visibility filtering of the resulting objects.  Optionally, can specify whether WTPrincipal creator
     * has create permission on the templates.
     *
     * @param container             The container.
     * @param queryspec             The query spec that specifies the class for which the templates are to be retrieved.
     * @param orderby               The order in which the query should be performed; can be <code>null</code> if not needed.
     * @param enableOnly            Retrieve templates that are enabled only.
     * @param considerHierach       Consider the container hierarchy.
     * @param overridePriors        Return only the latest iteration of "org" instances that are filtered
     *                              on the server.
     * @param overrideVisibilityfilter Override visibility filtering of the resulting objects.
     * @param applyCreatePermission Filter out objects if the WTPrincipal creator has no create permission.
     * @return The <code>QueryResult</code> of templates for objects of the specified class.
     * @see #saveFromTemplateObject(RevisionControlled, RevisionControlled)
     */
    @Override
    public QueryResult getTemplates(WTContainer container,
                                    QuerySpec queryspec,
                                    OrderBy[] orderby,
                                    boolean enableOnly,
                                    boolean considerHierach,
                                    boolean overridePriors,
                                    boolean overrideVisibilityfilter,
                                    boolean applyCreatePermission)
            throws WTException {
        return getTemplates(container, queryspec, orderby, enableOnly, considerHierach, overridePriors, overrideVisibilityfilter, applyCreatePermission, null);
    }


    /**
     * Retrieves a collection (<code>QueryResult</code>) of the templates for objects of the specified class within the
     * specified container and overrides the visibility filtering of the resulting objects.  Optionally, can specify whether WTPrincipal creator
     * has create permission on the templates.
     *
     * @param container             The container.
     * @param queryspec             The query spec that specifies the class for which the templates are to be retrieved.
     * @param orderby               The order in which the query should be performed; can be <code>null</code> if not needed.
     * @param enableOnly            Retrieve templates that are enabled only.
     * @param considerHierach       Consider the container hierarchy.
     * @param overridePriors        Return only the latest iteration of "org" instances that are filtered
     *                              on the server.
     * @param overrideVisibilityfilter Override visibility filtering of the resulting objects.
     * @param applyCreatePermission Filter out objects if the WTPrincipal creator has no create permission.
     * @param domainRef             The context AdminDomainRef.
     * @return The <code>QueryResult</code> of templates for objects of the specified class.
     * @see #saveFromTemplateObject(RevisionControlled, RevisionControlled)
     */
    @Override
    public QueryResult getTemplates(WTContainer container,
                                    QuerySpec queryspec,
                                    OrderBy[] orderby,
                                    boolean enableOnly,
                                    boolean considerHierach,
                                    boolean overridePriors,
                                    boolean overrideVisibilityfilter,
                                    boolean applyCreatePermission,
                                    AdminDomainRef domainRef)
            throws WTException {

        if (queryspec == null) {
            throw new WTException("The query spec must not be null.");
        }
        Class primaryClass = queryspec.getPrimaryClass();
        // Whether the query selects whole objects decides later steps: ordering, priority
        // overrides and filtering to the latest iteration all apply only when it does.
        boolean select = queryspec.getSelect(0);
        if (primaryClass == null || !WTIntrospector.getClassInfo(primaryClass).isConcrete()) {
            throw new WTException("The query spec must specify a concrete class.");
        }

        // build an array of the context container and it's ancestors
        List longList = new ArrayList();
        // Without the hierarchy only the given container is searched. With it, its ancestors are
        // searched too, through the ancestor iterator.
        if (!considerHierach) {
            longList.add(container.getPersistInfo().getObjectIdentifier().getId());
        } else {
            ContainerIterator containerIterator = WTContainerHelper.getAncestors(
                    WTContainerRef.newWTContainerRef(container));
            while (containerIterator.hasNext()) {
                longList.add(containerIterator.nextContainerRef().getKey().getId());
            }
        }
        long[] ids = new long[longList.size()];
        for (int i = 0; i < longList.size(); i++) {
            ids[i] = ((Long) longList.get(i)).longValue();
        }

        // query the class to return a distinct list of ids, filter by containers
        QuerySpec qs1 = new QuerySpec();

        try {
            int templatedClassIdx = qs1.addClassList(primaryClass, false);
            // For iterated classes, templates are found by master, so every iteration of a
            // templated master is included.
            if (Iterated.class.isAssignableFrom(primaryClass)) {
                qs1.appendSelectAttribute("masterReference.key.id", templatedClassIdx, false);
            } else {
                qs1.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", templatedClassIdx, false);
            }
            qs1.setDistinct(true);
            qs1.appendWhere(new SearchCondition(new ClassAttribute(primaryClass,
                                                                   "containerReference.key.id"), "IN",
                                   new ArrayExpression(ids)), new int[] {templatedClassIdx});

            // filter by the template flag
            qs1.appendAnd();
            qs1.appendWhere(new SearchCondition(primaryClass, "template.templated", "TRUE"), new int[] {templatedClassIdx});
        } catch (WTPropertyVetoException wte) {
            throw new WTException(wte);
        }

        QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec) qs1);
        long[] ids1 = new long[qr.size()];
        int i = 0;
        while (qr.hasMoreElements()) {
            // Ids come back from the query as BigDecimal values in the first column of each row.
            ids1[i++] = ((BigDecimal) ((Object[]) qr.nextElement())[0]).longValue();
        }

        // When there are no templates, an empty result is returned and the query given by the
        // caller is left unchanged.
        if (ids1.length == 0) {
            return new QueryResult(new wt.fc.ObjectVector());
        }

        // as a subquery, get all candidate objects that match the given
        //  enable flag, or else the latest iterations
        QuerySpec qs2 = new QuerySpec();
        int candidateClassIdx = qs2.addClassList(primaryClass, false);
        qs2.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", candidateClassIdx, false);
        if (Iterated.class.isAssignableFrom(primaryClass)) {
            qs2.appendWhere(new SearchCondition(new ClassAttribute(primaryClass, "masterReference.key.id"),
                                       "IN", new ArrayExpression(ids1)), new int[] {candidateClassIdx});
        } else {
            qs2.appendWhere(new SearchCondition(new ClassAttribute(primaryClass,
                                                                   "thePersistInfo.theObjectIdentifier.id"),
                                       "IN", new ArrayExpression(ids1)), new int[] {candidateClassIdx});
        }
        // With enableOnly, only enabled template rows are kept. Otherwise iterated classes keep
        // only their latest iterations.
        if (enableOnly) {
            qs2.appendAnd();
            qs2.appendWhere(new SearchCondition(primaryClass, "template.enabled", "TRUE"), new int[] {candidateClassIdx});
        } else {
            if (Iterated.class.isAssignableFrom(primaryClass)) {
                qs2.appendAnd();
                qs2.appendWhere(VersionControlHelper.getSearchCondition(primaryClass, true), new int[] {candidateClassIdx});
            }
        }

        qr = PersistenceServerHelper.manager.query((StatementSpec) qs2);
        long[] ids2 = new long[qr.size()];
        int ids2Count = 0;
        while (qr.hasMoreElements()) {
            ids2[ids2Count++] = ((BigDecimal) ((Object[]) qr.nextElement())[0]).longValue();
        }

        if (ids2.length == 0) {
            return new QueryResult(new wt.fc.ObjectVector());
        }

        // now finish it up
        if (queryspec.getConditionCount() > 0) {
            queryspec.appendAnd();
        }

        queryspec.appendWhere(new SearchCondition(new ClassAttribute(primaryClass,
                                                                     "thePersistInfo.theObjectIdentifier.id"),
                                     "IN", new ArrayExpression(ids2)), new int[] {0});

        LookupSpec ls = new LookupSpec(queryspec, WTContainerRef.newWTContainerRef(container));
        if (!considerHierach) {
            try {
                ls.setEndPoint(WTContainerRef.newWTContainerRef(container));
            } catch (WTPropertyVetoException wtprop) {
                throw new WTException(wtprop);
            }

        }

        if (overridePriors && select) {
            try {
                ls.setFilterOverrides(true);
                ls.setOverrideComparator(new NameComparator());
            } catch (WTPropertyVetoException wtprop) {
                throw new WTException(wtprop);
            }
        }

        try{
            ls.setOverrideFilterableVisibility(overrideVisibilityfilter);
        } catch (WTPropertyVetoException wtprop) {
            throw new WTException(wtprop);
        }

        // When the query does not select whole objects, sorting by container is turned off. A veto
        // of that setting is ignored.
        if (!select) {
            try {
                ls.setOrderByContainer(false);
            } catch (WTPropertyVetoException wtprop) {
            }
        } else {
            if (orderby != null) {
                try {
                    ls.setOrderByContainerFirst(false);
                    for (i = 0; i < orderby.length; i++) {
                        // Only plain column orderings are supported. Each one is added to the
                        // select list with an alias, so the lookup can sort by it.
                        if (!(orderby[i].getExpression() instanceof ColumnExpression)) {
                            throw new WTException("Not handled...");
                        }
                        ColumnExpression ce = orderby[i].
                                getExpression();
                        if (ce.getColumnAlias() == null) {
                            ce.setColumnAlias("order" + String.valueOf(i));
                        }
                        queryspec.appendSelect(ce, new int[] {0}, true);
                    }
                    ls.addOrderBys(orderby);
                } catch (WTPropertyVetoException wtprop) {
                }
            }
        }

        qr = WTContainerHelper.service.lookup(ls);

        // if a query for latest iterations is requested,
        //   do it now
        if (Iterated.class.isAssignableFrom(primaryClass)) {
            if (select) {
                // The lookup results are kept in their first order, and then reduced to the latest
                // iterations, so the order from the lookup is kept in the filtered list.
                QueryResult qroriginal = new QueryResult(qr.getObjectVectorIfc());
                qr = new OwnershipIndependentLatestConfigSpec().process(qr);

                // index the latest iterations by object identifier
                Map latestMap = new HashMap(qr.size());
                while (qr.hasMoreElements()) {
                    Iterated latestIteration = (Iterated) qr.nextElement();
                    latestMap.put(PersistenceHelper.getObjectIdentifier(latestIteration), latestIteration);
                }

                Vector v = new Vector(qr.size());
                Map canCreateByType = new HashMap();
                while (qroriginal.hasMoreElements()) {
                    Iterated foundIteration = (Iterated) qroriginal.nextElement();
                    if (latestMap.containsKey(PersistenceHelper.getObjectIdentifier(foundIteration))) {
                        if (applyCreatePermission) {
                            TypeIdentifier typeId = TypeIdentifierUtility.getTypeIdentifier(foundIteration);
                            // The create check is done once per type and cached in canCreateByType, so a type
                            // with many templates costs one check.
                            Boolean canCreate = (Boolean) canCreateByType.get(typeId);
                            if (canCreate == null) {
                                canCreate = validateCreatePermissionOnTemplates(typeId, container, domainRef);
                                canCreateByType.put(typeId, canCreate);
                            }
                            if (!canCreate.booleanValue()) {
                                continue;
                            }
                        }
                        v.addElement(foundIteration);
                    }
                }
                qr = new QueryResult(new ObjectVector(v));
            }
        }

        return qr;
    }


    /**
     * Determines whether there are any templates associated with the specified class and within
     * the specified container.
     *
     * @param container        The container.
     * @param persistableClass The class for which the templates are to be retrieved.
     * @param enableOnly       Retrieve templates that are enabled only.
     * @param considerHierach  Consider the container hierarchy.
     * @return <code>true</code> if any templates associated with the specified class and in the
     * specified container exist.
     * @see wt.enterprise.Templateable
     */
    @Override
    public boolean templatesExist(WTContainer container,
                                  Class persistableClass,
                                  boolean enableOnly,
                                  boolean considerHierach)
            throws WTException {
        QuerySpec queryspec = new QuerySpec();
        queryspec.appendClassList(persistableClass, false);
        queryspec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", 0, false);
        QueryResult qr = getTemplates(container, queryspec, null, enableOnly, considerHierach, false);
        // Templates exist when the lookup returns at least one id.
        return (qr.size() > 0) ? true : false;
    }


    /**
     * Finds the objects associated with a <code>RevisionControlled</code> object copy.
     *
     * @param obj The <code>RevisionControlled</code> object.
     * @return The <code>QueryResult</code> of objects associated with the <code>RevisionControlled</code> object.
     * @see #saveFromTemplateObject(RevisionControlled, RevisionControlled)
     */
    @Override
    public QueryResult saveAsHistory(RevisionControlled obj)
            throws WTException {

        if (obj == null) {
            throw new WTException(RESOURCE, "131", null);
        }
        RevisionControlled target = null;
        QueryResult qrTotal = new QueryResult();

        // if the object is a workingCopy, get the "original"
        if (WorkInProgressHelper.isWorkingCopy(obj)) {
            target = (RevisionControlled)
                    WorkInProgressHelper.service.originalCopyOf(obj);
        } else {
            target = obj;
        }

        QueryResult qrIterations =
                VersionControlHelper.service.iterationsOf(target);

        // Made-into links are gathered from every iteration, but made-from links only from the
        // last one.
        RevisionControlled lastIteration = null;
        while (qrIterations.hasMoreElements()) {
            target = (RevisionControlled) qrIterations.nextElement();

            // get the MadeFromLink for the current iteration of the object
            QueryResult qrMadeInto = PersistenceHelper.manager.navigate(
                    target, "copy", MadeFromLink.class, false);

            if (qrMadeInto.size() > 0) {
                while (qrMadeInto.hasMoreElements()) {
                    MadeFromLink link =
                            (MadeFromLink) qrMadeInto.nextElement();
                    // print out the name
                    System.out.println("Copy object name: " +
                                               link.getCopy().getName());
                }
                qrTotal.append(qrMadeInto.getObjectVectorIfc());
            }
            lastIteration = target;
        }

        // get the MadeFromLink of the last iteration
        QueryResult qrMadeInto = PersistenceHelper.manager.navigate(
                lastIteration, "original", MadeFromLink.class, false);
        if (qrMadeInto.size() > 0) {
            while (qrMadeInto.hasMoreElements()) {
                MadeFromLink link =
                        (MadeFromLink) qrMadeInto.nextElement();
                // print out the name
                System.out.println("Original object name: " +
                                           link.getOriginal().getName());
            }
            qrTotal.append(qrMadeInto.getObjectVectorIfc());
        }
        if (qrTotal.size() == 0) {
            return null;
        } else {
            return qrTotal;
        }
    }


    /**
     * Saves a copy of a <code>RevisionControlled</code> template object.
     *
     * @param templateObj The template object.
     * @param newObj      The <code>RevisionControlled</code> object.
     * @return The saved <code>RevisionControlled</code> object.
     * @see #saveAsHistory(RevisionControlled)
     * @see #getTemplates(WTContainer, QuerySpec, OrderBy[], boolean, boolean, boolean)
     * @see #newCopy(RevisionControlled)
     */
    @Override
    public RevisionControlled saveFromTemplateObject(
            RevisionControlled templateObj,
            RevisionControlled newObj)
            throws WTException {

        Transaction transaction = new Transaction();

        if (templateObj == null) {
            throw new WTException(RESOURCE, "127", null);
        }

        // The events here pass null rules, unlike saveCopy.
        dispatchVetoableEvent(EnterpriseServiceEvent.PRE_COPY,
                templateObj, newObj,
                null);

        try {
            transaction.start();

            WTKeyedMap originalToCopyHashMap = new WTKeyedHashMap(1);

            // put the original and copy into a hash table for
            // other objects to use
            originalToCopyHashMap.put(templateObj, newObj);

            // Templates always use the default rules, with no adjustment for projects, and the
            // same rules decide both the made-from link and the copied links.
            CopyRules copyRules = ALLRULES;

            Map copyRulesMap = new HashMap(1);
            copyRulesMap.put(ObjectReference.newObjectReference(templateObj), copyRules);

            persistCopyObjects( copyRulesMap, originalToCopyHashMap);

            handleSingleRelationships(copyRules,
                    templateObj, newObj);

            CopySummaryEvent.getSummaryEvent().contribute(templateObj, newObj);

            dispatchVetoableEvent(EnterpriseServiceEvent.POST_COPY,
                    templateObj, newObj,
                    null);

            transaction.commit();
            transaction = null;

        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
        return newObj;
    }


    /***
     * Copies the relationships of the object to its copy as allowed by the
     * rules and the service rules.
     */
    private void copyRelationships(CopyRules rules,
                                   WTObject object,
                                   WTObject copy)
            throws WTException {

        doCopyRelationships(rules,
                object,
                copy,
                new Hashtable());
    }

    /***
     * Copies the relationships of the object to its copy as allowed by the
     * rules and the service rules.  Where the other side of a link was copied
     * too (found in copyObjectHashTable), the link is made to point to that copy.
     */

    private void doCopyRelationships(CopyRules rules,
                                     WTObject object,
                                     WTObject copy,
                                     Hashtable copyObjectHashTable)
            throws WTException {


        Vector allowedCopyRelationships =
                rules.getRelationships(object.getClass());

        if (LOG.isDebugEnabled())
            LOG.debug("*** Copying Relationships for:    " + object.toString());

        QueryResult allRelationship;
        // Check for WTPart owner exception
        boolean isMultiOwnerEnabled = false;
        // For parts, the organization's multi-owner setting decides whether build rule and
        // describe links are copied below.
        if (object instanceof WTPart) {
            OrgContainer orgContainer =
                    WTContainerHelper.service.getOrgContainer((WTContained) object);
            isMultiOwnerEnabled = EnterpriseHelper.isMultiOwnerEnabled(orgContainer);
        }

        if (allowedCopyRelationships != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Relationships to Test for copy=" +
                                  allowedCopyRelationships.size());
            }
            for (int j = 0; j < allowedCopyRelationships.size(); j++) {

                Class aClass = (Class) allowedCopyRelationships.elementAt(j);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Testing relationships: " +
                                      aClass.toString());
                }
                if (serviceDoCopy(aClass)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Relationship " + j +
                                          " meets rules: " +
                                          aClass.toString());
                    }

                    allRelationship =
                            PersistenceServerHelper.manager.expand(
                                    object, "ALL", aClass, false);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("**    Found " + allRelationship.size() +
                                          " of this type to test for copy");
                    }
                    Vector objectRoles = rules.getRelationshipRoles(object.
                            getClass(), aClass);
                    while (allRelationship.hasMoreElements()) {
                        BinaryLink link =
                                (BinaryLink) allRelationship.nextElement();
                        for (int i = 0; i < objectRoles.size(); i++) {
                            String linkRole = (String) objectRoles.elementAt(i);

                            BinaryLink copiedBinaryLink = null;

                            // check on the copyObjectHashTable
                            if (copyObjectHashTable.isEmpty()) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Copied from Original Map is Empty: " +
                                                      object);
                                }

                                if ((link instanceof EPMBuildRule) ||
                                        (link instanceof
                                                EPMDescribeLink)) {
                                    if (isMultiOwnerEnabled) {
                                        WTObject other_side_object = (WTObject) link.getRoleObject(linkRole);
                                        copiedBinaryLink = CopyFactory.copyRelationship(other_side_object,
                                                                                        other_side_object, copy, link, linkRole);
                                    }
                                } else {
                                    copiedBinaryLink =
                                            CopyFactory.copyRelationship(
                                                    object, copy, link,
                                                    linkRole);
                                }
                                if (copiedBinaryLink != null) {
                                    dispatchVetoableEvent(
                                            EnterpriseServiceEvent.DUPLICATE_LINK,
                                            link,
                                            copiedBinaryLink,
                                            rules);
                                }
                            } else {

                                WTObject other_side = (WTObject) link.getRoleObject(linkRole);

                                String otherSideRefStr = referenceFactory.getReferenceString(other_side);

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Other side object : " +
                                                      other_side);
                                }

                                if (copyObjectHashTable.containsKey(otherSideRefStr)) {

                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Found in copyObjectMap : " +
                                                          copyObjectHashTable.get(otherSideRefStr));
                                    }

                                    copiedBinaryLink =
                                            CopyFactory.copyRelationship(
                                                    object, copy,
                                                    (WTObject) copyObjectHashTable.get(otherSideRefStr),
                                                    link, linkRole);

                                    if (copiedBinaryLink != null) {
                                        dispatchVetoableEvent(
                                                EnterpriseServiceEvent.DUPLICATE_LINK,
                                                link,
                                                copiedBinaryLink,
                                                rules);
                                    }
                                } else {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Copied from Orginal as not found in copyObjectMap:  " +
                                                          object);
                                    }

                                    copiedBinaryLink = CopyFactory.copyRelationship(
                                            object, copy, link, linkRole);

                                    if (copiedBinaryLink != null) {
                                        dispatchVetoableEvent(
                                                EnterpriseServiceEvent.DUPLICATE_LINK,
                                                link,
                                                copiedBinaryLink,
                                                rules);
                                    }
                                }
                            }
                            // <----------------------------Start copy substitute links-------
                            if (link instanceof WTPartUsageLink) {
                                if (serviceDoCopy(
                                        new WTPartSubstituteLink().
                                                getClass())) {
                                    doCopySubstitutes(link,
                                                      (WTPartUsageLink)
                                                              copiedBinaryLink);
                                }
                            }
                            // <----------------------------End copy substitute links-------
                        }
                    }
                }
            }
        }
    } //end copyRelationship Method

    /*** This method is used to copy relationships for multiple objects simultaneously.
     * It uses collections to reduce the number of peristence calls to the database.
     */
    private void doCopyRelationships(CopyObjectInfo[] copyObjectInfos,
                                     Map copyObjectHashTable,
                                     Map copyRulesMap)
            throws WTException {


        HashMap batchMap = new HashMap();
        Map copyEntryMap = new HashMap();

        createCollectionsForCopy(copyObjectInfos, copyEntryMap, batchMap, copyRulesMap );

        long t1 = System.currentTimeMillis();

        // Build and describe links, collected over all relationships and copied at the end
        WTList originalLinks = new WTArrayList();
        WTList originalObjects = new WTArrayList();
        WTList otherSideLinks = new WTArrayList();
        WTList otherSideObjects = new WTArrayList();
        WTList otherSideCopies = new WTArrayList();

        List roleNames = new ArrayList();
        List otherSideroleNames = new ArrayList();

        for (Iterator relnIter = copyEntryMap.values().iterator();relnIter.hasNext();) {
            LinkRoleObjectRelationships reln = (LinkRoleObjectRelationships)relnIter.next();

            // Batches of links whose other side was copied
            WTList localOriginalLinks = new WTArrayList(CHUNK_SIZE);
            WTList localOriginalObjects = new WTArrayList(CHUNK_SIZE);
            // Batches of links whose other side was not copied
            WTList localOtherSideObjectReferences = new WTArrayList(CHUNK_SIZE);
            WTList localOtherSideObjects = new WTArrayList(CHUNK_SIZE);
            List localOriginalRoleNames = new ArrayList(CHUNK_SIZE);
            List localOtherSideroleNames = new ArrayList(CHUNK_SIZE);
            WTList copyOtherSideObjects = new WTArrayList(CHUNK_SIZE);



            Class linkClass = reln.getLinkClass();
            // Build rule and describe links between parts and CAD documents are held back from the
            // per-relationship batches and collected across all groups, so they can be copied
            // together in one call after every other link class is done.
            boolean isEPMdocOwnerCopy = (linkClass.equals(EPMBuildRule.class) ||
                    linkClass.equals(EPMDescribeLink.class))?true:false;
            String role = reln.getRole();
            WTCollection originals = reln.getOriginals();
            if (LOG.isDebugEnabled()) {
                LOG.debug("===> doCopyRelationships: relationship=" + linkClass + ", role=" + role + ", numberObjects = " + originals.size());
            }

            Map mapOfLinks = null;

            // A map stored under EXPANDED_LINKS_MAP_KEY means the pruning step has already
            // expanded and filtered the links, so those results are used instead of querying
            // again; an absent or empty map means no pruning took place in this transaction.
            Map mapOfExpandedLinks = (Map) Transaction.getGlobalMap().get(EXPANDED_LINKS_MAP_KEY);

            if (mapOfExpandedLinks == null || mapOfExpandedLinks.keySet().size() == 0) {
                // Traverses each side looking for copyable links, returning a Map of links Key=originals
                mapOfLinks = PersistenceServerHelper.expand(originals, role, linkClass, false);
            } else {
                // The RoleAndLinkClass lookup relies on that class's equals and hashCode, which
                // compare role text and link class, so the key made here matches the one stored
                // during pruning.
                mapOfLinks = (Map) mapOfExpandedLinks.get(new RoleAndLinkClass(role, linkClass));
            }

            // No links were found for this link class and role, either from the expansion or among
            // the pruned results, so nothing is copied for this group.
            if (mapOfLinks == null) {
                continue;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("===> doCopyRelationships: found " + mapOfLinks.size() + " links to copy");
            }
            // For each originalObject returned, iterate through the links and copy if necessary
            for (Iterator mapIter = mapOfLinks.keySet().iterator();
                 mapIter.hasNext(); ) {

                Object origEntry = mapIter.next();
                WTArrayList links = (WTArrayList) mapOfLinks.get(origEntry);
                String origRef = referenceFactory.getReferenceString(((WTReference) origEntry).getObject());
                Object copyOrigObj = copyObjectHashTable.get(origRef);
                // Iterate through the links (orig1 line-- otherSide)
                String linkRole = null;
                for (Iterator linksIter = links.persistableCollection().iterator( ); linksIter.hasNext(); ) {

                    BinaryLink link = (BinaryLink) linksIter.next();
                    // The role name of the original's side is the same for every link in this
                    // group, so it is worked out once from the first link and reused.
                    if (linkRole == null) {
                        linkRole = link.getLinkInfo().getRole(role).getOtherRole().getName();

                    }
                    WTObject other_side = null;

                    // Access enforcement is switched off only while the other side is read, so a
                    // link is still copied when the current user cannot read the object on the far
                    // end; the finally block restores the previous setting even if the read fails.
                    boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                    try {
                        other_side = (WTObject) link.getRoleObject(role);
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
                    }

                    // Now see if the otherside object is in the list of copies
                    WTObject copyOtherSideObject =
                            (WTObject) copyObjectHashTable.get(referenceFactory.getReferenceString(other_side));
                    // If the far-end object is also being copied, the new link joins the two
                    // copies; otherwise the copy is linked to the original far-end object.
                    if (copyOtherSideObject != null) {
                        if (!isEPMdocOwnerCopy) {
                            localOriginalLinks.add(link);
                            localOriginalObjects.add(copyOrigObj);
                            localOriginalRoleNames.add(linkRole);
                            copyOtherSideObjects.add(copyOtherSideObject);
                            processBatch(localOriginalLinks, localOriginalObjects, localOriginalRoleNames,
                                    copyOtherSideObjects, linkClass, batchMap);
                        } else {
                            originalLinks.add(link);
                            originalObjects.add(copyOrigObj);
                            roleNames.add(linkRole);
                            otherSideCopies.add(copyOtherSideObject);
                        }
                    } else {
                        if (!isEPMdocOwnerCopy) {
                            // Neither side was copied build the relationship
                            localOtherSideObjectReferences.add(link);
                            localOtherSideObjects.add(copyOrigObj);
                            localOtherSideroleNames.add(linkRole);
                            processBatch(localOtherSideObjectReferences, localOtherSideObjects, localOtherSideroleNames,
                                    null, linkClass, batchMap);
                        } else {
                            otherSideLinks.add(link);
                            otherSideObjects.add(copyOrigObj);
                            otherSideroleNames.add(linkRole);
                        }
                    }
                }
            }
            // Process the relationship for the localBatches
            if (!isEPMdocOwnerCopy) {
                // Whatever is left in the batches after the loop, fewer than CHUNK_SIZE links, is
                // written here; processRelationships does nothing when a batch is empty.
                processRelationships(localOriginalLinks, localOriginalObjects, localOriginalRoleNames,
                        copyOtherSideObjects, linkClass, batchMap);
                processRelationships(localOtherSideObjectReferences, localOtherSideObjects, localOtherSideroleNames,
                        null, linkClass, batchMap);
            }
        }
        // Create copied links if we still have objects
        if (originalLinks.size() > 0 || otherSideLinks.size() > 0 ) {
            originalLinks.addAll(otherSideLinks);
            originalObjects.addAll(otherSideObjects);
            roleNames.addAll(otherSideroleNames);
            processRelationships(originalLinks, originalObjects, roleNames, otherSideCopies, null, batchMap);
        }

        long t2 = System.currentTimeMillis();
        long t = t2 - t1;

        if (LOG.isDebugEnabled()) {
            LOG.debug("===> doCopyRelationships: copyRelationships took " + t + " milliseconds");
        }
    } // end doCopyRelationships

    private void processBatch(WTList originalLinks, WTList originalObjects, List roleNames, WTList otherSideObjects, Class linkClass, Map copyRulesMap) throws WTException {
        // If we are filling collection up to the chunk size create the
        // links.
        if (originalLinks.size() == CHUNK_SIZE) {
            // The batch is flushed only when it reaches exactly CHUNK_SIZE, so callers must run
            // this after every single add; adding two entries before calling would step past the
            // threshold and the batch would grow until the final flush.
            processRelationships(originalLinks, originalObjects, roleNames, otherSideObjects, linkClass, copyRulesMap);
            // The four lists are cleared in place rather than replaced, because the caller keeps
            // the same list objects and goes on filling them after the flush.
            originalLinks.clear();
            originalObjects.clear();
            roleNames.clear();
            // Links whose other side was not copied pass null here, so there is no list of
            // other-side copies to clear.
            if (otherSideObjects != null)
                otherSideObjects.clear();
        }
    }

    private void processRelationships(WTList originalLinks, WTList originalObjects, List roleNames, WTList otherSideObjects, Class linkClass, Map<String, CopyRules> copyRulesMap) throws WTException {
        if (originalLinks.size() > 0) {

            // Every link in a batch is copied in one persistence call. The four lists are
            // parallel: entry n of each belongs to the same link.
            WTKeyedMap copiedLinkMap = CopyFactory.copyRelationships(originalLinks, originalObjects, roleNames, otherSideObjects);

            // Copy the substitutes of copied usage links
            if (linkClass != null && linkClass == WTPartUsageLink.class) {
                if (serviceDoCopy(new WTPartSubstituteLink().getClass())){
                    doCopySubstitutes(copiedLinkMap);
                }
            }

            // Dispatch the DUPLICATE Link event for the copied links
            if (otherSideObjects != null) {
                if(copiedLinkMap instanceof WTValuedHashMap){
                   dispatchVetoableMultiObjectEvent(EnterpriseServiceEvent.DUPLICATE_LINK, (WTValuedHashMap) copiedLinkMap, copyRulesMap);
                } else {
                   // When the copied-link map is not a WTValuedHashMap it is also put in the
                   // transaction map, so listeners can read the original-to-copy pairs from there.
                   Transaction.getGlobalMap().put(ORIGINAL_TO_COPY_LINK_MAP, copiedLinkMap);
                   dispatchVetoableMultiObjectEvent(EnterpriseServiceEvent.DUPLICATE_LINK, copiedLinkMap, copyRulesMap);
                }
            }
        } // end if linkCount > 0
    }

    private void dispatchVetoableMultiObjectEvent(String eventType,
                                                  WTKeyedMap copies, Map<String, CopyRules> map)
            throws WTException {
        EnterpriseServiceEvent event = new EnterpriseServiceEvent(
                eventType, copies, map);

        getManagerService().dispatchVetoableMultiObjectEvent(
                event, event.getEventKey());
    }

    // This method builds a map keyed by link class and role whose values hold the originals
    // having such links, and a map of the rules by reference string of each original and its master
    private void createCollectionsForCopy(CopyObjectInfo[] copyObjectInfos, Map copyEntryMap, Map batchMap, Map copyRulesMap) throws WTException {
        long t1 = System.currentTimeMillis();
        // Each original and its master get the same rules in batchMap, keyed by reference string,
        // and both are added to the groups by link class and role.
        for (int k = 0; k < copyObjectInfos.length; k++) {
            CopyObjectInfo copyInfo = copyObjectInfos[k];
            RevisionControlled original = copyInfo.getOriginal();
            String originalRefStr = referenceFactory.getReferenceString(original);
            Mastered originalMaster = original.getMaster();
            String originalMasterRefStr = referenceFactory.getReferenceString(originalMaster);
            CopyRules copyRules = copyInfo.getRules();
            if (copyRules == null) {
                copyRules = (CopyRules)copyRulesMap.get(ObjectReference.newObjectReference(original));
            }
            addToCopyRulesMap(original, copyRules, copyEntryMap);
            addToCopyRulesMap(originalMaster, copyRules, copyEntryMap);
            // Put master in the map
            batchMap.put(originalRefStr, copyRules);
            batchMap.put(originalMasterRefStr, copyRules);
        }
        long t2 = System.currentTimeMillis();
        long t = t2 - t1;
        if (LOG.isDebugEnabled()) {
            LOG.debug("===> createCollectionsForCopy: building maps took " + t + " milliseconds");
        }
    }

    private void addToCopyRulesMap(Persistable obj, CopyRules copyRules, Map copyEntryMap) throws WTException {
        Vector allowedCopyRelationships = copyRules.getRelationships(obj.getClass());
        if (allowedCopyRelationships == null) {
            return;
        }
        for (Iterator aClassIter = allowedCopyRelationships.iterator(); aClassIter.hasNext(); ) {
            Class aClass = (Class) aClassIter.next();
            if (serviceDoCopy(aClass)) {
                Vector objectRoles = copyRules.getRelationshipRoles(obj.getClass(), aClass);
                if (objectRoles == null) {
                    continue;
                }
                for (Iterator objectRoleIter = objectRoles.iterator(); objectRoleIter.hasNext(); ) {
                    String originalRole = (String) objectRoleIter.next();
                    LinkClassRoleKey lcr = new LinkClassRoleKey(aClass, originalRole);
                    LinkRoleObjectRelationships relns = (LinkRoleObjectRelationships)copyEntryMap.get(lcr);
                    if (relns == null) {
                        copyEntryMap.put(lcr, new LinkRoleObjectRelationships(aClass, originalRole, obj));
                    } else {
                        relns.addOriginal(obj);
                    }
                }
            }
        }

    }

    private void addToMultiCopyRulesMap(Persistable obj, CopyMultiRules copyRules, Map copyEntryMap) throws WTException {
        Vector allowedCopyRelationships = copyRules.getRelationships(obj.getClass());
        if (allowedCopyRelationships == null) {
            return;
        }
        for (Iterator aClassIter = allowedCopyRelationships.iterator(); aClassIter.hasNext(); ) {
            Class aClass = (Class) aClassIter.next();
            if (serviceDoCopy(aClass)) {
                Vector objectRoles = copyRules.getRelationshipRoles(obj.getClass(), aClass);
                if (objectRoles == null) {
                    continue;
                }
                for (Iterator objectRoleIter = objectRoles.iterator(); objectRoleIter.hasNext(); ) {
                    String originalRole = (String) objectRoleIter.next();
                    LinkClassRoleKey lcr = new LinkClassRoleKey(aClass, originalRole);
                    LinkRoleObjectRelationships relns = (LinkRoleObjectRelationships)copyEntryMap.get(lcr);
                    if (relns == null) {
                        copyEntryMap.put(lcr, new LinkRoleObjectRelationships(aClass, originalRole, obj));
                    } else {
                        relns.addOriginal(obj);
                    }
                }
            }
        }

    }

    private void createCollectionsForMultiCopy(CopyMultiRules rules, CopyObjectInfo[] copyObjectInfos, Map copyEntryMap, Map batchMap) throws WTException {
        // Builds the map of link class and role to the originals having such links,
        // and the map of rules by reference string of each original and its master
        long t1 = System.currentTimeMillis();
        for (int k = 0; k < copyObjectInfos.length; k++) {
            CopyObjectInfo copyInfo = copyObjectInfos[k];
            RevisionControlled original = copyInfo.getOriginal();
            String originalRefStr = referenceFactory.getReferenceString(original);
            Mastered originalMaster = original.getMaster();
            String originalMasterRefStr = referenceFactory.getReferenceString(originalMaster);
            CopyRules aRule = copyInfo.getRules();
            // In a multi-copy the default rules are used when an entry has none, while the link
            // groups come from the multi rules.
            if (aRule == null)
                aRule = ALLRULES;
            batchMap.put(originalRefStr, aRule);
            batchMap.put(originalMasterRefStr, aRule);
            addToMultiCopyRulesMap(original, rules, copyEntryMap);
            addToMultiCopyRulesMap(originalMaster, rules, copyEntryMap);
        }
        long t2 = System.currentTimeMillis();
        long t = t2 - t1;
        if (LOG.isDebugEnabled()) {
            LOG.debug("===> createCollectionsForMultiCopy: building maps took " + t + " milliseconds");
        }
    }

    /**
     * Copies the substitute links of the original usage link to the
     * copied usage link.
     */
    private void doCopySubstitutes(BinaryLink original,
                                   WTPartUsageLink copiedUsageLink)
            throws WTException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("*** Checking for Subsitute Links to Copy: " +
                              original);
        }

        WTPartSubstituteLink subLink = new WTPartSubstituteLink();
        QueryResult allSubLinks = PersistenceServerHelper.manager.expand(
                original, "ALL", subLink.getClass(), false);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Found " + allSubLinks.size() +
                              " substitutes to copy");
        }
        while (allSubLinks.hasMoreElements()) {
            WTPartSubstituteLink existingSub = (WTPartSubstituteLink)
                    allSubLinks.nextElement();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Duplicating substitute link:  " + existingSub);
            }
            WTPartSubstituteLink newSubLink = (WTPartSubstituteLink)
                    existingSub.duplicate();

            newSubLink.setRoleAObject(copiedUsageLink);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Copied subLinks RoleA:  " +
                                  newSubLink.getRoleAObject());
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Copied subLinks RoleB:  " +
                                  newSubLink.getRoleBObject());
            }

            AccessControlHelper.manager.checkAccess(newSubLink,
                                                    AccessPermission.CREATE);
            PersistenceServerHelper.manager.insert(newSubLink);
        }
    } // end doCopySubstitutes

    private void doCopySubstitutes(WTKeyedMap subsititutedFor) throws WTException {
        // Check if map from batchcopy is a WTValuedMap
        if (!(subsititutedFor instanceof WTValuedHashMap)){
            return;
        }
        WTValuedHashMap subsititutedForValuedMap = (WTValuedHashMap) subsititutedFor;

        WTList newSubstitutes = new WTArrayList();
        WTList newOwnerRefs = new WTArrayList();
        List newSubstituteRoles = new ArrayList();

        // Expand Substitutes
        WTPartSubstituteLink subLink = new WTPartSubstituteLink();
        Map mapOfSubs = PersistenceServerHelper.expand(subsititutedForValuedMap.wtKeySet( ), "substitutes", subLink.getClass(), false);
        String sizeStr = (mapOfSubs == null) ? "0" : String.valueOf(mapOfSubs.size());
        printDebug("===> doCopySubstitutes: found " + sizeStr + " substitutes to copy");

        if (mapOfSubs != null) {
            // for each original WTPartUsageLink
            for (Iterator origSet = mapOfSubs.keySet().iterator(); origSet.hasNext(); ) {
                Object owner = origSet.next();
                WTArrayList aset = (WTArrayList) mapOfSubs.get(owner);
                for (Iterator assteamBLKObj   = aset.persistableCollection().iterator(); assteamBLKObj.hasNext();) {
                    WTPartSubstituteLink existingSub = (WTPartSubstituteLink) assteamBLKObj.next();
                    // the copy of the substitute link points to the copied usage link
                    newSubstitutes.add(existingSub);
                    // The new substitute link is attached to the copy of its usage link, which is
                    // found by the reference of the original usage link.
                    newOwnerRefs.add(subsititutedForValuedMap.getPersistable((ObjectReference) owner));
                    newSubstituteRoles.add("substituteFor");
               }
            }

            WTValuedHashMap copySubLinkMap = PersistenceServerHelper.buildCopyLinkMap(newSubstitutes,newOwnerRefs,newSubstituteRoles, null);

            // Need to check access
            AccessControlHelper.manager.checkAccess(copySubLinkMap.wtValues(),AccessPermission.CREATE);
            // Now create the copies
            PersistenceServerHelper.manager.copyLink(copySubLinkMap);

        }
        // else no processing required
    } // end doCopySubstitutes

    /*** Copies the links of the object whose other side was copied as well,
     * pointing them to the copies of both sides.  Self references are skipped.
     */
    private void doMultiCopyRelationships(CopyMultiRules rules,
                                          WTObject object,
                                          WTObject copy,
                                          Hashtable copyObjectHashTable)
            throws WTException {
        if (copyObjectHashTable.isEmpty())
            return;

        Vector allowedCopyRelationships =
                rules.getRelationships(object.getClass());

        if (allowedCopyRelationships != null) {
            for (int j = 0; j < allowedCopyRelationships.size(); j++) {

                Class aClass = (Class) allowedCopyRelationships.elementAt(j);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Testing relationships: " +
                                      aClass.toString());
                }
                if (serviceDoCopy(aClass)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Relationship meets rules: " +
                                          aClass.toString());
                    }

                    QueryResult allRelationship =
                            PersistenceServerHelper.manager.expand(
                                    object, "ALL", aClass, false);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Found " + allRelationship.size() +
                                          " of this type to test for copy");
                    }
                    Vector objectRoles = rules.getRelationshipRoles(object.
                            getClass(), aClass);
                    while (allRelationship.hasMoreElements()) {
                        BinaryLink link =
                                (BinaryLink) allRelationship.nextElement();
                        for (int i = 0; i < objectRoles.size(); i++) {
                            String linkRole = (String) objectRoles.elementAt(i);

                            WTObject other_side = null;
                            boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                            try {
                                other_side = (WTObject) link.getRoleObject(linkRole);
                            } finally {
                                SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
                            }

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("original other_side = " + other_side);
                            }

                            String otherSideRefStr = referenceFactory.getReferenceString(other_side);
                            // Reflexive links, where the far end is the object itself, are
                            // skipped, and so are links whose far end was not copied. Only links
                            // between two copied objects are recreated here.
                            if (!otherSideRefStr.equals(referenceFactory.getReferenceString(object))
                                    && copyObjectHashTable.containsKey(otherSideRefStr)) {

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Found in copyObjectMap : " +
                                                      copyObjectHashTable.get(otherSideRefStr));
                                }

                                CopyFactory.copyRelationship(
                                        object, copy,
                                        (WTObject) copyObjectHashTable.get(otherSideRefStr),
                                        link, linkRole);
                            }
                        }
                    }
                }
            }
        }
    }

    /*** This method is used to copy relationships for multiple objects simultaneously.
     * It uses collections to reduce the number of peristence calls to the database.
     */
    private void doMultiCopyRelationships(CopyMultiRules rules,
                                          CopyObjectInfo[] copyObjectInfos,
                                          Map copyObjectHashTable)
            throws WTException {

        HashMap batchMap = new HashMap(CHUNK_SIZE);
        Map copyEntryMap = new HashMap(CHUNK_SIZE);
        createCollectionsForMultiCopy(rules, copyObjectInfos, copyEntryMap, batchMap);

        long t1 = System.currentTimeMillis();

        for (Iterator relnIter = copyEntryMap.values().iterator(); relnIter.hasNext();) {
            LinkRoleObjectRelationships reln = (LinkRoleObjectRelationships)relnIter.next();

            WTList localOriginalLinks = new WTArrayList(CHUNK_SIZE);
            WTList localOriginalObjects = new WTArrayList(CHUNK_SIZE);
            WTList localOtherSideObjects = new WTArrayList();
            List localOriginalRoleNames = new ArrayList(CHUNK_SIZE);

            Class linkClass = reln.getLinkClass();
            String role = reln.getRole();
            WTCollection originals = reln.getOriginals();
            printDebug("===> doMultiCopyRelationships: relationship=" + linkClass + ", role=" + role + ", numberObjects = " + originals.size());

            // Traverses each side looking for copyable links, returning a Map of links Key=originals
            Map mapOfLinks = PersistenceServerHelper.expand(originals, role, linkClass, true);

            if (mapOfLinks != null) {
                printDebug("===> doMultiCopyRelationships: found " + mapOfLinks.size() + " links to copy");
                // Refresh the links before they are copied
                refreshLinks(mapOfLinks);

                // For each originalObject returned, iterate through the links and copy if necessary
                for (Iterator mapIter = mapOfLinks.keySet().iterator();
                     mapIter.hasNext(); ) {

                    Object origEntry = mapIter.next();
                    WTArrayList links = (WTArrayList) mapOfLinks.get(origEntry);
                    // Lookup the copy for the original object
                    String origRef = referenceFactory.getReferenceString(((WTReference)origEntry).getObject());
                    Object copyOrigObj = copyObjectHashTable.get(origRef);
                    // Iterate through the links (orig1 line-- otherSide)
                    String linkRole = null;
                    for (Iterator linksIter = links.persistableCollection().iterator( );
                         linksIter.hasNext(); ) {

                        BinaryLink link = (BinaryLink) linksIter.next();

                        if (linkRole == null) {
                            linkRole = link.getLinkInfo().getRole(role).getOtherRole().getName();
                        }
                        WTObject other_side = null;

                        boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                        try {
                            other_side = (WTObject) link.getRoleObject(role);
                        } finally {
                            SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
                        }

                        String otherSideRef = referenceFactory.getReferenceString(other_side);
                        // Need to check to see if the Object was a self reference
                        String origRef2 = referenceFactory.getReferenceString(((WTReference)origEntry));
                        // Only copy if not a reflexive link
                        if (!otherSideRef.equals(origRef2)) {
                            // Now see if the otherside object is in the list of copies
                            WTObject copyOtherSideObject = (WTObject) copyObjectHashTable.get(otherSideRef);
                            if (copyOtherSideObject != null) {
                                localOriginalLinks.add(link);
                                localOriginalObjects.add(copyOrigObj);
                                localOriginalRoleNames.add(linkRole);
                                localOtherSideObjects.add(copyOtherSideObject);

                                // Unlike processBatch, a full batch here is written out and then
                                // replaced with new lists, because processRelationships may still
                                // hold the old ones.
                                if (localOriginalLinks.size() == CHUNK_SIZE) {
                                    processRelationships(localOriginalLinks, localOriginalObjects, localOriginalRoleNames, localOtherSideObjects, linkClass, batchMap);
                                    localOriginalLinks = new WTArrayList(CHUNK_SIZE);
                                    localOriginalObjects = new WTArrayList(CHUNK_SIZE);
                                    localOriginalRoleNames = new ArrayList(CHUNK_SIZE);
                                    localOtherSideObjects = new WTArrayList(CHUNK_SIZE);

                                }
                            }
                        }
                    }
                }
            }
            // Process the relationship for the localBatches
            processRelationships(localOriginalLinks, localOriginalObjects, localOriginalRoleNames, localOtherSideObjects, linkClass, batchMap);

            long t2 = System.currentTimeMillis();
            long t = t2 - t1;
            printDebug("===> doMultiCopyRelationships: copy relationships took " + t + " milliseconds");
        }
    } // end doMultiCopyRelationships

    private void handleSingleRelationships(CopyRules rules,
                                           WTObject original,
                                           WTObject copy)
            throws WTException {
        // The version's links are copied first and then the master's, each with an empty copy map,
        // so every link points to the original far ends.
        doCopyRelationships(rules, original, copy, new Hashtable());

        // copy the relationships of the masters as well
        doCopyRelationships(rules, (WTObject) ((RevisionControlled) original).
                            getMaster(),
                            (WTObject) ((RevisionControlled) copy).getMaster(),
                            new Hashtable());
    }

    private void handleMultiRelationships(CopyMultiRules rules,
                                          CopyObjectInfo[] copyObjectInfos,
                                          Map map)
            throws WTException {

        // The sets and maps below live in the transaction's global map, so they are shared by
        // every multi-copy within one transaction, and listeners reading the same keys see the
        // results. They are created only the first time.
        Map local = Transaction.getGlobalMap();
        Set epmDocsAssociatedWithBuildRule =
                (Set) local.get(PARTS_WITH_OWNER_CAD_DOCS_COPIED_SET);
        Map bothSidesCopiedObjectMap =
                (Map) local.get(BOTH_SIDES_COPIED_OBJECT_MAP);
        Set buildRulesSet = (Set) local.get(EPM_BUILD_RULES_SET);

        OrgContainer orgContainer = null;


        if (null == buildRulesSet) {
            buildRulesSet = new WTHashSet();
            local.put(EPM_BUILD_RULES_SET, buildRulesSet);
        }

        if (null == epmDocsAssociatedWithBuildRule) {
            epmDocsAssociatedWithBuildRule = new WTHashSet();
            local.put(PARTS_WITH_OWNER_CAD_DOCS_COPIED_SET,
                      epmDocsAssociatedWithBuildRule);
        }
        if (null == bothSidesCopiedObjectMap) {
            bothSidesCopiedObjectMap = new WTKeyedHashMap();
            local.put(BOTH_SIDES_COPIED_OBJECT_MAP, bothSidesCopiedObjectMap);
        }

        WTHashSet partSet = new WTHashSet();
        WTHashSet epmDocSet = new WTHashSet();

        for (int k = 0; k < copyObjectInfos.length; k++) {
            //get WTPart toward EPMDocument relationship
            WTObject originalObj = (WTObject) copyObjectInfos[k].getOriginal();

            if ((originalObj instanceof WTPart) ||
                    (originalObj instanceof EPMDocument)) {

                if (originalObj instanceof EPMDocument) {
                    EPMDocument epmDoc = (EPMDocument) originalObj;
                    if (null == orgContainer) {
                        orgContainer = WTContainerHelper.service.getOrgContainer(epmDoc);
                    }
                    epmDocSet.add(epmDoc);
                }

                if (originalObj instanceof WTPart) {
                    WTPart part = (WTPart) originalObj;
                    if (null == orgContainer) {
                        orgContainer = WTContainerHelper.service.getOrgContainer(part);
                    }
                    partSet.add(part);
                }
            }

        }
        // Record whether multi-owner is enabled in the transaction map
        local.put(IS_MULTIOWNER_SET, Boolean.valueOf(EnterpriseHelper.isMultiOwnerEnabled(orgContainer)));

        if (!epmDocSet.isEmpty()) {
            // For each CAD document being copied, this collects the build rules where the document
            // is the build target, so later steps can tell which of its build rules to copy.
            Map mapOfTargets = PersistenceServerHelper.expand(epmDocSet, "buildTarget", EPMBuildRule.class, false);
            if (mapOfTargets != null) {
                Iterator epmDocKeySet = mapOfTargets.keySet().iterator();
                while (epmDocKeySet.hasNext()) {
                    Object epmDoc = epmDocKeySet.next();
                    buildRulesSet.addAll(((WTCollection) mapOfTargets.get(epmDoc)).persistableCollection());
                }
            }
        }
        if (!partSet.isEmpty()) {
            Map mapOfSources = PersistenceServerHelper.expand(partSet, "buildSource", EPMBuildRule.class, false);
            if (mapOfSources != null) {
                Iterator partSourceKeySet = mapOfSources.keySet().iterator();
                while (partSourceKeySet.hasNext()) {
                    Object partRef = partSourceKeySet.next();
                    WTPart part = (WTPart) (((WTReference) partRef).getObject());
                    WTSet epmDocSet1 = new WTHashSet();
                    WTCollection collection = (WTCollection) mapOfSources.get(partRef);
                    if (collection == null) {
                        continue;
                    }
                    // Build rules are read with access enforcement off, so that rules on documents
                    // the user cannot see are still counted; the previous setting is restored in
                    // the finally block.
                    boolean pushAccess = SessionServerHelper.manager.setAccessEnforced(false);
                    try {
                        Iterator co = collection.persistableIterator();
                        while (co.hasNext()) {
                            EPMBuildRule buildRule = (EPMBuildRule) co.next();
                            EPMDocument epmDoc = (EPMDocument) buildRule.getRoleAObject();
                            // Only documents that are themselves in this copy batch count. A part
                            // is recorded as having a copied owner document only for
                            // build-structure rules, while both build-structure and
                            // CAD-representation rules put the document in the part's both-sides
                            // set.
                            if (epmDocSet.contains(epmDoc)) {
                                if (buildRule.isBuildStructureRole() || buildRule.isCadRepresentationRole()) {
                                    epmDocSet1.add(epmDoc);
                                }
                                if (buildRule.isBuildStructureRole()) {
                                    epmDocsAssociatedWithBuildRule.add(part);
                                }
                            }
                        }
                    } finally {
                        SessionServerHelper.manager.setAccessEnforced(pushAccess);
                    }
                    bothSidesCopiedObjectMap.put(part, epmDocSet1);
                }

            }
        }
        // Deleted build references of the parts are stored before links are copied, so that later
        // steps in the same transaction can find them under WTPART_DBR_MAP.
        local.put(WTPART_DBR_MAP, WTPartBuildHelper.service.getDeletedBuildReferences2(partSet));

        // Order matters: first the relationships allowed by each object's own rules are copied,
        // then links between two copied objects under the multi-copy rules, and finally the
        // deleted build references are copied onto the new parts.
        Map copyObjectHashTable = createMapOfOriginalsToCopies(copyObjectInfos);
        doCopyRelationships(copyObjectInfos, copyObjectHashTable, map);
        doMultiCopyRelationships(rules, copyObjectInfos, copyObjectHashTable);

        copyDBRs(copyObjectInfos);
    }

    private Map<String, Object> createMapOfOriginalsToCopies(CopyObjectInfo[] copyObjectInfos) throws WTException {
        // Keys are reference strings, not objects, so an original and its master can be looked up
        // directly from the reference string of a link's far end.
        Map copyObjectHashTable = new HashMap(WTHashSet.getInitialCapacity(copyObjectInfos.length));
        for (int k = 0; k < copyObjectInfos.length; k++) {

            CopyObjectInfo copyInfo = copyObjectInfos[k];
            RevisionControlled original = copyInfo.getOriginal();
            Mastered originalMaster = original.getMaster();

            String originalRefStr = referenceFactory.getReferenceString(original);
            copyObjectHashTable.put(originalRefStr, copyInfo.getCopy());

            if (originalMaster != null) {
                String originalMasterRefStr = referenceFactory.getReferenceString(originalMaster);
                // A master maps to the copy's master. When two originals share a master, the later
                // one overwrites the earlier; newMultiObjectCopy rejects that case.
                copyObjectHashTable.put(originalMasterRefStr, copyInfo.getCopy().getMaster());
            }
        }

        return copyObjectHashTable;
    }

    /***
     * This method handles the saving of copied objects.
     */
    private void persistCopyObjects(Map copyRulesMap,
                                    WTKeyedMap originalToCopyHashMap)
            throws WTException {

        // iterate over the set of copied objects, on a copy by copy
        // basis.  Now save the copy while adding a MadeFromLink
        // for objects where the flag is set in the rules
        // for that object.
        Iterator iter = originalToCopyHashMap.wtKeySet().
                persistableIterator();

        // Now attempt to create these objects in the database
        WTList saveObjects = new WTArrayList(CHUNK_SIZE);
        WTList newMadeFroms = new WTArrayList(CHUNK_SIZE);

        while (iter.hasNext()) {
            RevisionControlled original =
                    (RevisionControlled) iter.next();

            RevisionControlled copy = (RevisionControlled)
                    originalToCopyHashMap.get(original);

            // by default, all objects of this type are saved,
            saveObjects.add(copy);
            // Copies are saved in chunks of CHUNK_SIZE to keep each persistence call bounded.
            // Example: with CHUNK_SIZE 1000 and 2500 copies, two full saves happen in the loop and
            // the last 500 are saved after it.
            if (saveObjects.size() == CHUNK_SIZE){
                PersistenceHelper.manager.save(saveObjects);
                saveObjects = new WTArrayList(CHUNK_SIZE);
            }

            // Every original must have an entry in copyRulesMap, keyed by an ObjectReference. A
            // missing entry makes copyRules null and the next line fails.
            CopyRules copyRules = (CopyRules)copyRulesMap.get(ObjectReference.newObjectReference(original));

            // if the rules ask for it, create the made-from link.
            if (copyRules.getMadeFrom(original.getClass())) {
                MadeFromLink mfl = MadeFromLink.newMadeFromLink(copy, original);
                newMadeFroms.add(mfl);
                if (newMadeFroms.size() == CHUNK_SIZE){
                    PersistenceHelper.manager.save(newMadeFroms);
                    newMadeFroms = new WTArrayList(CHUNK_SIZE);
                }
            }
        }
        if (saveObjects.size() > 0){
            PersistenceHelper.manager.save(saveObjects);
        }
        if (newMadeFroms.size() > 0){
            PersistenceHelper.manager.save(newMadeFroms);
        }
    }

    private static Vector getServiceRules(String serviceRulesString)
            throws ClassNotFoundException {
        Vector returnArray = null;
        // An empty or missing property leaves SERVICERULES null, and serviceDoCopy then answers
        // false for every link class, so no relationships are copied at all.
        if ((serviceRulesString == null) || (serviceRulesString.equals(""))) {
            return returnArray;
        }
        returnArray = new Vector(25);
        StringTokenizer service_rule = new StringTokenizer(serviceRulesString, ",");
        while (service_rule.hasMoreElements()) {
            String aRule = service_rule.nextToken();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Service will copy relationship: " + aRule);
            }
            // A class name in the list that cannot be loaded throws here. When this is reached
            // from the static initializer, the class fails to load.
            Class aClass = Class.forName(aRule);
            returnArray.addElement(aClass);
        }
        return returnArray;
    }

    private boolean serviceDoCopy(Class aClass) {
        // Only link classes listed in wt.enterprise.copyServiceRules are copied. This applies on
        // top of the per-object copy rules.
        if (SERVICERULES == null) {
            return false;
        }
        int i = SERVICERULES.indexOf(aClass);
        if (i == -1) {
            return false;
        } else {
            return true;
        }

    }

    private void validateOrgBoundaries(CopyObjectInfo[] copyObjectInfos)
            throws WTException {

        // Organization boundaries are checked only on an on-demand system. Otherwise copies may
        // cross organizations freely.
        if (!ON_DEMAND) {
            return;
        }

        for (int k = 0; k < copyObjectInfos.length; k++) {
            validateOrgBoundaries(copyObjectInfos[k].getOriginal(),
                    copyObjectInfos[k].getCopy());
        }
    }

    private void validateOrgBoundaries(RevisionControlled originalObj, RevisionControlled copiedObj) throws WTException {

        if (!ON_DEMAND) {
            return;
        }

        if (!(originalObj instanceof WTContained) || !(copiedObj instanceof WTContained)) {
            return;
        }

        OrgContainer o1 = WTContainerHelper.service.getOrgContainer((WTContained) originalObj);
        OrgContainer o2 = WTContainerHelper.service.getOrgContainer((WTContained) copiedObj);
        // A copy in a different organization than its original is refused. When either
        // organization is unknown, the check passes.
        if (o2 != null && o1 != null && !o1.equals(o2)) {
            throw new WTException(RESOURCE, "290", null);
        }
    }


    /***
     * Drops the relationship rules when the original and the copy are
     * in different projects.
     */
    private CopyRules adjustRelationshipCopyRules(CopyRules rules,
                                          RevisionControlled original,
                                          RevisionControlled copy)
            throws WTException {

        // The shared rules object is returned unchanged unless relationships must be dropped. In
        // that case a clone is changed, so the static ALLRULES is never modified.
        CopyRules newRules = rules;// save allocation if we don't modify rules

        if (original instanceof WTContained) {

            // Containers are read with access enforcement off, so the project check works even
            // when the user cannot read the container; the previous setting is restored in the
            // finally block.
            boolean pushAccess = SessionServerHelper.manager.setAccessEnforced(
                    false);
            try {
                WTContainer oc = ((WTContained) original).getContainer();
                // This cast assumes that the copy is WTContained whenever the original is.
                WTContainer cc = ((WTContained) copy).getContainer();
                if (areContainersInvalidForCopyingRelationships(oc,cc)) {

                    try {
                        // The clone keeps the rest of the rules and only empties the
                        // relationships, so no links are copied between objects in two different
                        // projects.
                        newRules = rules.clone();
                    } catch (CloneNotSupportedException cnse) {
                        throw new WTException(cnse);
                    }
                    newRules.removeRelationships();
                }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(pushAccess);
            }
        }
        return newRules;
    }

    /***
     * Drops the relationship rules when the original and the copy are
     * in different projects.
     */
    private CopyMultiRules adjustRelationshipCopyMultiRules(CopyMultiRules rules, RevisionControlled original, RevisionControlled copy) throws WTException {
        CopyMultiRules newRules = rules;// save allocation if we don't modify rules

        if (original instanceof WTContained) {

            boolean pushAccess =
                    SessionServerHelper.manager.setAccessEnforced(false);
            try {
                WTContainer oc = ((WTContained) original).getContainer();
                WTContainer cc = ((WTContained) copy).getContainer();
                if (areContainersInvalidForCopyingRelationships(oc, cc)) {

                    try {
                        newRules = rules.clone();
                    } catch (CloneNotSupportedException cnse) {
                        throw new WTException(cnse);
                    }
                    newRules.removeRelationships();
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(pushAccess);
            }
        }

        return newRules;
    }

    protected boolean areContainersInvalidForCopyingRelationships(
            WTContainer oc,
            WTContainer cc) {
        // Relationships are dropped only when both containers are projects and they differ. Copies
        // within one project, or to or from a non-project container, keep their links.
        return ((cc instanceof Project2) && (oc instanceof Project2)) &&
                (!oc.equals(cc));
    }

    private Object getFdnWTContainerService() throws ClassNotFoundException {
        // The service is looked up by class name and cached in this field on first use, so later
        // calls skip the lookup.
        if (fdn_wt_container_service == null) {
            Class fdn_wt_containerService_class = Class.forName("com.ptc.core.foundation.container.common." +
                                                                        "FdnWTContainerService");
            fdn_wt_container_service =
                    ServiceFactory.getService(fdn_wt_containerService_class);
        }
        return fdn_wt_container_service;
    }

    /**
     * Validates create permission on the templates.
     * @param typeIdentifier The type identifier.
     * @param container The container.
     * @param adminDomainRef The context AdminDomainRef.
     * @return <code>true</code> if the WTPrincipal's create access to the templates is granted.
     * @exception WTException when there is a problem.
     */
    private boolean validateCreatePermissionOnTemplates(TypeIdentifier typeIdentifier, WTContainer container, AdminDomainRef adminDomainRef) throws WTException {
        try {
            Object service = getFdnWTContainerService();
            Class argTypes[] = {
                WTContainer.class, TypeIdentifier.class, AdminDomainRef.class
            };
            Object args[] = {
                container, typeIdentifier, adminDomainRef
            };
            // The permission check is called by reflection because the service class is known here
            // only by name.
            Boolean canCreate =
                    (Boolean) ReflectionHelper.dynamicInvoke(service, "isCreatableTypeForWTContainer", argTypes, args);
            return canCreate.booleanValue();
        } catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        }
    }

    private void printDebug(String message){
        if (LOG.isDebugEnabled()){
            LOG.debug(message);
        }
    }

    protected void dispatchVetoableMultiObjectEvent(String eventType,
                                                    WTValuedHashMap copies, Map<String, CopyRules> map)
            throws WTException {
        EnterpriseServiceEvent event = new EnterpriseServiceEvent(
                eventType, copies, map);

        getManagerService().dispatchVetoableMultiObjectEvent(
                event, event.getEventKey());
    }

    private static Set<Class<?>> getAllowMergeClasses(CopyRules rules) throws WTException {
        return rules.getAllowMergeClasses();
    }

    // Originals grouped by link class and role
    private class LinkRoleObjectRelationships {
        private Class<?> linkClass;
        private String role;
        private WTCollection originals;

        LinkRoleObjectRelationships(Class<?> aLinkClass, String aRole, Persistable aOriginal) throws WTException {
            this.originals = new WTHashSet();
            this.linkClass = aLinkClass;
            this.role = aRole;
            if (aOriginal != null) {
                this.originals.add(aOriginal);
            }
        }

        public void addOriginal(Persistable aOriginal) {
            this.originals.add(aOriginal);
        }

        public void addOriginals(WTCollection aOriginals) {
            this.originals.addAll(aOriginals);
        }

        public Class<?> getLinkClass() {
            return this.linkClass;
        }


        public String getRole(){
            return this.role;
        }

        public WTCollection getOriginals(){
            return this.originals;
        }
    }

    // Key of link class and role
    private class LinkClassRoleKey {
        Class<?> linkClass;
        String role;
        LinkClassRoleKey(Class<?> linClass, String role) {
            this.linkClass = linClass;
            this.role = role;
        }

        public String getRole() {
            return this.role;
        }
        public Class<?> getLinkClass() {
            return this.linkClass;
        }

        @Override
        public boolean equals(Object o) {
            LinkClassRoleKey lcr = (LinkClassRoleKey)o;
            // Link classes are compared by identity, which works because each class is loaded only
            // once.
            return (this.role.equals(lcr.getRole()) && this.linkClass == lcr.getLinkClass());
        }

        @Override
        public int hashCode() {
            // The hash is built only from the lengths of the role and the class name, which keeps
            // it consistent with equals.
            return this.role.length() ^ linkClass.toString().length();
        }
    }
    /*--------------------------------------------------
    Copies forward the IBA values of the originals to
    their working copies, per mergeable class.
    --------------------------------------------------*/
    private void handleMergeIBAvalues(WTKeyedMap copiedObjectMap)
                throws WTException {

        // Values are merged one mergeable class at a time. The flag passed to persistableIterator
        // controls whether subclasses are included, so each class gets its own sub-map passed to
        // copyForwardIBAValues.
        for (Class aclass : ALLOWMERGES) {
            Iterator iterav = copiedObjectMap.wtKeySet().
                              persistableIterator(aclass, true);
            WTKeyedMap copiedObjectMap2 = new WTKeyedHashMap();

            while (iterav.hasNext()) {
                RevisionControlled origObj = (RevisionControlled) iterav.next();
                RevisionControlled workingCopy =(RevisionControlled) copiedObjectMap.get(origObj);
                copiedObjectMap2.put(origObj, workingCopy);
            }
            if (copiedObjectMap2.size() > 0)
                CopyFactory.copyForwardIBAValues(copiedObjectMap2);
        }
    }

    private void refreshLinks(Map mapOfLinks) throws WTException {
        WTArrayList workingCopyList = new WTArrayList();
        RefreshSpec refreshSpec = new RefreshSpec();
        try {
            refreshSpec.setDeleteAction(1);
        } catch (WTPropertyVetoException wte) {
            throw new WTException(wte);
        }
        Object iterate = null;
        for (Iterator iter = mapOfLinks.keySet().iterator();
             iter.hasNext(); ) {
            iterate = iter.next();
            WTArrayList links = (WTArrayList)
                                mapOfLinks.get(iterate);
            workingCopyList.connectAll(links);
        }
        CollectionsHelper.manager.refresh(workingCopyList,
                refreshSpec);

    }

    /*-------------------------------------------------------
    copyIBAValues - Copies IBA values from original to copy.
    --------------------------------------------------------*/
    private void copyIBAValues(WTKeyedMap copiedIBAHolderMap) throws WTException {
        try {
            WTCollection unpopulatedObjs = new WTArrayList();

            WTCollection origObjs = copiedIBAHolderMap.wtKeySet();

            Iterator iter = origObjs.persistableIterator();
            while (iter.hasNext()) {
                IBAHolder nextObj = (IBAHolder) iter.next();
                // Originals whose attribute containers are not loaded yet are gathered and loaded
                // in one call before any values are read from them.
                if (nextObj.getAttributeContainer() == null) {
                    unpopulatedObjs.connect((Persistable) nextObj, origObjs);
                }
            }

            // Populate if necessary
            if (unpopulatedObjs.size() != 0) {
                IBAValueHelper.service.refreshAttributeContainer(
                        unpopulatedObjs);
            }

            // Iterate over original objects and copy to copies
            iter = origObjs.persistableIterator();
            while (iter.hasNext()) {
                // Retrieving the original IBAHolder avoids hard cast to RevisionControlled.
                IBAHolder origObj = (IBAHolder) iter.next();
                IBAHolder copyObj = (IBAHolder)
                                    copiedIBAHolderMap.get((Persistable) origObj);
                DefaultAttributeContainer origAC =
                        (DefaultAttributeContainer) origObj.getAttributeContainer();
                DefaultAttributeContainer copyAC =
                        (DefaultAttributeContainer) copyObj.getAttributeContainer();
                DefaultAttributeContainer tmpAC =
                        new DefaultAttributeContainer(origAC.getConstraintGroups());

                // Take the values of the copy, or those of the original
                // if the copy has none.
                AbstractValueView[] allValues =
                        DefaultAttributeContainerHelper.
                        getUnclonedAttributeValues(containerIsEmpty(copyAC)
                                                   ? origAC : copyAC);
                // Reference definitions need to be added to the container
                // for the values to be assigned.
                Map<String, ReferenceValueDefaultView> rMap =
                        new HashMap<String, ReferenceValueDefaultView>(57);

                // Reference values go into the new container first, because the other values point
                // to them. rMap ties the old reference key to the new reference view so those
                // links can be set again in the second pass.
                for (int i = 0; (allValues != null) && (i < allValues.length);
                     i++) {
                    if (allValues[i] instanceof ReferenceValueDefaultView) {
                        ReferenceValueDefaultView rVal =
                                new ReferenceValueDefaultView(
                                        (ReferenceDefView)
                                        allValues[i].getDefinition());
                        rVal.setLiteIBAReferenceable(((ReferenceValueDefaultView) allValues[i]).
                                getLiteIBAReferenceable());
                        // Every new value is given state 3 before it is added to the container,
                        // and the same is done for the other values in the second pass.
                        rVal.setState(3);
                        try {
                            tmpAC.addAttributeValue(rVal);
                        } catch (IBAConstraintException ibae) {
                            // constraint violations are ignored
                        }
                        rMap.put(String.valueOf(allValues[i].getKey()), rVal);
                    }
                }

                for (int i = 0; (allValues != null) && (i < allValues.length);
                     i++) {
                    AbstractContextualValueDefaultView abstractContextualVal = null;
                    if (allValues[i] instanceof BooleanValueDefaultView) {
                        abstractContextualVal =
                                new BooleanValueDefaultView((BooleanDefView)
                                                                    allValues[i].getDefinition(),
                                                            ((BooleanValueDefaultView) allValues[i]).isValue());
                    } else if (allValues[i] instanceof FloatValueDefaultView) {
                        abstractContextualVal =
                                new FloatValueDefaultView((FloatDefView)
                                                                  allValues[i].getDefinition(),
                                                          ((FloatValueDefaultView) allValues[i]).getValue(),
                                                          ((FloatValueDefaultView) allValues[i]).getPrecision());
                    } else if (allValues[i] instanceof IntegerValueDefaultView) {
                        abstractContextualVal =
                                new IntegerValueDefaultView((IntegerDefView)
                                                                    allValues[i].getDefinition(),
                                                            ((IntegerValueDefaultView) allValues[i]).getValue());
                    } else if (allValues[i] instanceof RatioValueDefaultView) {
                        abstractContextualVal =
                                new RatioValueDefaultView((RatioDefView)
                                                                  allValues[i].getDefinition(),
                                                          ((RatioValueDefaultView) allValues[i]).getValue(),
                                                          ((RatioValueDefaultView) allValues[i]).getDenominator());
                    } else if (allValues[i] instanceof StringValueDefaultView) {
                        abstractContextualVal =
                                new StringValueDefaultView((StringDefView)
                                                                   allValues[i].getDefinition(),
                                                           ((StringValueDefaultView) allValues[i]).getValue());
                    } else if (allValues[i] instanceof
                            TimestampValueDefaultView) {
                        abstractContextualVal =
                                new TimestampValueDefaultView((TimestampDefView)
                                        allValues[i].getDefinition(),
                                                              ((TimestampValueDefaultView) allValues[i]).getValue());
                    } else if ( allValues[i] instanceof URLValueDefaultView) {
                        abstractContextualVal = new URLValueDefaultView(
                                (URLDefView)allValues[i].getDefinition(),
                                ((URLValueDefaultView)
                                        allValues[i]).getValue(),
                                ((URLValueDefaultView)
                                        allValues[i]).getDescription());
                    } else if (allValues[i] instanceof UnitValueDefaultView) {
                        abstractContextualVal =
                                new UnitValueDefaultView((UnitDefView)
                                                                 allValues[i].getDefinition(),
                                                         ((UnitValueDefaultView) allValues[i]).getValue(),
                                                         ((UnitValueDefaultView) allValues[i]).getPrecision());
                    }
                    // A contextual value that points to a reference is tied to the new reference
                    // view built in the first pass. If that reference was never added, the lookup
                    // gives null.
                    if (allValues[i] instanceof AbstractContextualValueDefaultView) {
                        ReferenceValueDefaultView refView =
                                ((AbstractContextualValueDefaultView) allValues[i]).
                                getReferenceValueDefaultView();
                        if ( refView != null ){
                            ReferenceValueDefaultView rVal =
                                    rMap.get(String.valueOf(refView.getKey()));
                            abstractContextualVal.setReferenceValueDefaultView(rVal);
                        }
                    }
                    // Value types not listed above produce no new value and are left out of the
                    // copy.
                    if (abstractContextualVal != null) {
                        abstractContextualVal.setState(3);
                        try {
                            tmpAC.addAttributeValue(abstractContextualVal);
                        } catch (IBAConstraintException ibae) {
                            // constraint violations are ignored
                        }
                    }
                }
                // The new container replaces the copy's container completely, so any value not
                // rebuilt above is dropped.
                copyObj.setAttributeContainer(tmpAC);
                tmpAC.setConstraintParameter(constraintParameter);
            }
        } catch (RemoteException rme) {
            throw new WTException(rme);
        }catch (WTPropertyVetoException ve) {
            throw new WTException(ve);
        }

    }

    private boolean containerIsEmpty(DefaultAttributeContainer ac) {
        return (ac == null) || (ac.getAttributeValues().length == 0);
    }

    /*-------------------------------------------------------------
      resetCopyRules -- reloads the copy rules from the properties
    -------------------------------------------------------------*/
    static void resetCopyRules() throws WTException {
        // This rebuilds ALLRULES, the mergeable classes and the service rules from the properties.
        // MULTIRULES, the on-demand flag and the chunk size keep the values they got when the
        // class was loaded.
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            ALLRULES = new CopyRules();
            ALLOWMERGES = getAllowMergeClasses(ALLRULES);
            SERVICERULES = getServiceRules(wtproperties.getProperty(
                    "wt.enterprise.copyServiceRules", ""));

        } catch (Throwable throwable) {
            System.err.println(
                    "wt.enterprise.StandardEnterpriseService: Error reading wt.enterprise.* properties");
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    } // end resetCopyRules


    private void copyDBRs(CopyObjectInfo[] copyObjectInfos)
            throws WTException {

        WTCollection fromParts = new WTArrayList();
        if (LOG.isDebugEnabled()) {
            LOG.debug("*** copyDBRs:    copyObjectInfo size: " +  copyObjectInfos.length);
        }
        Map originalObjectMap = new HashMap();
        // A null array would already have failed at the debug line above when debug logging is on.
        if (( null != copyObjectInfos) && (copyObjectInfos.length > 0)) {
            for (int i=0;i<copyObjectInfos.length;i++) {
                if (copyObjectInfos[i].getOriginal() instanceof WTPart) {
                    fromParts.add((WTPart) copyObjectInfos[i].getOriginal());
                    originalObjectMap.put((WTPart) copyObjectInfos[i].getOriginal(),(WTPart) copyObjectInfos[i].getCopy());
                }
            }
        }

        if (fromParts.size() > 0) {
            DeletedBuildReference newDbr = null;
            WTSet dbrsToCopy = new WTHashSet();
            WTKeyedHashMap dbrCreateStamps = new WTKeyedHashMap();

            if (LOG.isDebugEnabled()){
                LOG.debug("*** copyDBRs:   Gettig DBRs to copy forward ");
            }

            WTKeyedMap partKeyedDeletedBuildRefs =
                    (WTKeyedMap)Transaction.getGlobalMap().get(WTPART_DBR_MAP);

            if (partKeyedDeletedBuildRefs != null &&
                    partKeyedDeletedBuildRefs.size() > 0) {
                if (LOG.isDebugEnabled()){
                    LOG.debug("*** copyDBRs:   Found DBR(s): # " + partKeyedDeletedBuildRefs.size());
                }
                Iterator entryIter = partKeyedDeletedBuildRefs.entrySet().iterator();
                while(entryIter.hasNext()) {
                    WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) entryIter.next();
                    // Copying  DeletedBuildReferences to the copied parts.
                    WTPart originalPart = (WTPart) entry.getKeyAsPersistable();
                    WTCollection deletedBuildReferences =
                            (WTCollection) entry.getValue();
                    if (deletedBuildReferences == null ||
                            deletedBuildReferences.size() == 0) {
                        continue;
                    }
                    Iterator dbrs = deletedBuildReferences.persistableIterator();
                    while( dbrs.hasNext() ){
                        DeletedBuildReference oldDbr =
                                (DeletedBuildReference)dbrs.next();
                        newDbr = DeletedBuildReference.newDeletedBuildReference();
                        try {
                            newDbr.setSourceIdentification(oldDbr.
                                    getSourceIdentification());
                            newDbr.setChildPartMasterReference(oldDbr.
                                    getChildPartMasterReference());
                            // The new reference hangs under the copy of the part; only parts in
                            // this batch have an entry in originalObjectMap.
                            newDbr.setParentAssembly((WTPart)originalObjectMap.get(originalPart));
                            newDbr.setCadSynchronized(oldDbr.getCadSynchronized());
                            if (LOG.isDebugEnabled()){
                                 LOG.debug("*** copyDBRs:   NewDBR: " + newDbr.getSourceIdentification().toString());
                            }

                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                        dbrsToCopy.add(newDbr);
                        Object createStamp = PersistenceHelper.getCreateStamp(oldDbr);
                        // The old reference's create stamp is kept for the new one, so the copy
                        // keeps the original creation time.
                        dbrCreateStamps.put(newDbr, createStamp);
                    }
                }
                if (!dbrsToCopy.isEmpty()) {
                    if (LOG.isDebugEnabled()){
                        LOG.debug("*** copyDBRs:   Storing  " + dbrsToCopy.size() + " DBR(s)");
                    }
                    PersistenceServerHelper.store(dbrsToCopy, dbrCreateStamps, null);
                }
            }
        }
    }

    /**
     * This method is used to validate and prune links for multiple objects simultaneously.
     */
    private Map<RoleAndLinkClass, Map<Object, WTArrayList>> validateUsageLink(WTCollection origins,
                            WTCollection pruneObjs, CopyObjectInfo[] copyObjectInfos) throws WTException {

        Map copyEntryMap = new HashMap();
        Map batchMap = new HashMap();

        // The rules are worked out the same way as in saveMultiObjectCopy, so the links validated
        // here are the same ones the copy will expand later.
        Map copyRulesMap = new HashMap(copyObjectInfos.length);
        for (int i=0;i<copyObjectInfos.length;i++) {
            CopyObjectInfo copyObjectInfo = copyObjectInfos[i];
            copyRulesMap.put(ObjectReference.newObjectReference(copyObjectInfo.getOriginal()),
                    (copyObjectInfo.getRules() != null ?
                     copyObjectInfo.getRules() :
                     adjustRelationshipCopyRules(
                             ALLRULES,
                             copyObjectInfo.getOriginal(),
                             copyObjectInfo.getCopy())));
        } //end for

        // The mapOfLinks will be used to expand the links i.e., LinkClass:Role example WTPartStructure:asUsed.roleObject
        Map<RoleAndLinkClass, Map<Object, WTArrayList>> mapOfLinksGood = new HashMap<RoleAndLinkClass, Map<Object, WTArrayList>>();

        createCollectionsForCopy(copyObjectInfos, copyEntryMap, batchMap, copyRulesMap);

        WTCollection invalidLinkObjects = new WTHashSet();
        WTCollection pruneMastersLinks = new WTHashSet();

        // First validation is all pruned objects are partMasters
        //

        for (Iterator pruneIter =  pruneObjs.iterator(); pruneIter.hasNext();) {
            ObjectReference objr = (ObjectReference) pruneIter.next();
            if (LOG.isDebugEnabled()){
                LOG.debug("*** First Validation: Object to prune: " + objr);
            }
            Persistable pObj = objr.getObject();
            // Only part masters can be pruned. Every other object is collected, and all of them
            // are reported together in one exception after the whole list has been checked.
            if (pObj instanceof WTPartMaster) {
                // Separate bad obj, no exception throw until all checked.
                pruneMastersLinks.add((WTPartMaster) pObj);
                continue;
            }
            invalidLinkObjects.add(pObj);
        }

        if (!invalidLinkObjects.isEmpty()){
            String key = "PRUNE_EXCEPTION_NOTMASTER";
            Object[] values = null;
            WTCollection toThrow = invalidLinkObjects;
            throwException(key, values, toThrow);
        }

        // For each (link,role) combination returned, get all the links associated with the
        // copyable objects and validate.
        for (Iterator relnIter = copyEntryMap.values().iterator(); relnIter.hasNext(); ) {
            if (LOG.isDebugEnabled()){
                LOG.debug("*** Second Validation ***");
             }

            LinkRoleObjectRelationships reln = (LinkRoleObjectRelationships)
                                               relnIter.next();
            Class linkClass = (Class) reln.getLinkClass();
            String role = reln.getRole();
            WTCollection originals = reln.getOriginals();
            Object origEntry = null;
            Object objEntry = null;
            Map mapOfLinks = PersistenceServerHelper.expand((WTHashSet)originals, role,
                            linkClass, false);

            if (mapOfLinks == null || mapOfLinks.isEmpty()) {
                continue;
            }

            RoleAndLinkClass rlc = new RoleAndLinkClass(role, linkClass);

            Map<Object, WTArrayList> partialGoodMapOfLinks = new HashMap<Object, WTArrayList>();

            // For each originalObject returned, iterate through the links and copy if necessary
            for( Iterator mapIter = mapOfLinks.keySet().iterator();
                      mapIter.hasNext(); ) {

                origEntry = mapIter.next();
                if (LOG.isDebugEnabled()){
                    LOG.debug("*** Original Object ***: " + origEntry);
                }
                // Retrieve links for each particular original object; value in map is WTArrayList of links
                WTArrayList links = (WTArrayList) mapOfLinks.get(origEntry);

                // Create good links collection here, but may not need if none removed
                WTArrayList goodLinks = new WTArrayList();
                goodLinks.addAll(links);

                // Iterate through the link collection
                BuildReference asUsed = null;
                Persistable badChild = null;

                 // Nothing to prune when no part masters are given
                if (!pruneMastersLinks.isEmpty()) {
                    for (Iterator linksIter = links.persistableCollection().iterator(); linksIter.hasNext(); ) {
                        BinaryLink link = (BinaryLink) linksIter.next();
                        if (link instanceof WTPartUsageLink) {
                            WTPartUsageLink usageLink =  (WTPartUsageLink)link;
                            asUsed = usageLink.getSourceIdentification();
                            Persistable otherSide = usageLink.getRoleBObject();
                            // A usage link to a pruned master is dropped only when it has no
                            // source identification. A link that has one cannot be pruned, so its
                            // master is reported as an error instead.
                            if (pruneMastersLinks.contains(otherSide)) {
                                if (asUsed == null){
                                    // remove from good links list
                                    goodLinks.remove(usageLink);
                                } else {
                                    invalidLinkObjects.add(otherSide);
                                }
                            }
                       }
                   }
                }
                partialGoodMapOfLinks.put(origEntry, goodLinks);
            }

            // The check runs after each link class and role group, so the first group with a bad
            // link stops validation.
            if (!invalidLinkObjects.isEmpty()){
                throwException(
                        "PRUNE_EXCEPTION_LINK",
                        null,
                        invalidLinkObjects);
            }
            // Groups that share a role and link class are merged into one entry, so the copy step
            // finds all kept links under a single key.
            Map<Object, WTArrayList> totalPartialGoodMapOfLinks = mapOfLinksGood.get(rlc);
            if (totalPartialGoodMapOfLinks != null) {
                totalPartialGoodMapOfLinks.putAll(partialGoodMapOfLinks);
            } else {
                mapOfLinksGood.put(rlc, partialGoodMapOfLinks);
        }

         }
        return mapOfLinksGood;
    }

    // helper class
    class RoleAndLinkClass {
        String role;
        Class linkClass;

        /**
         * @param role
         * @param linkClass
         */
        public RoleAndLinkClass(String role, Class linkClass)
        {
            this.role = role;
            this.linkClass = linkClass;
        }

        /**
         * @return the role
         */
        public String getRole ()
        {
            return this.role;
        }

        /**
         * @param role the role to set
         */
        public void setRole (String role)
        {
            this.role = role;
        }

        /**
         * @return the linkClass
         */
        public Class getLinkClass ()
        {
            return this.linkClass;
        }

        /**
         * @param linkClass the linkClass to set
         */
        public void setLinkClass (Class linkClass)
        {
            this.linkClass = linkClass;
        }

        @Override
        public boolean equals (Object rhs)
        {
            if (rhs == null) {
                return false;
            }

            if (!(rhs instanceof RoleAndLinkClass)) {
                return false;
            }

            RoleAndLinkClass roleLinkClass = (RoleAndLinkClass) rhs;
            return this.role.equals (roleLinkClass.role) &&
                this.linkClass.equals (roleLinkClass.linkClass);
        }

        @Override
        public int hashCode ()
        {
            int sum = 0;
            // The hash depends only on the lengths of the role name and the class name, so keys
            // that are equal always get the same hash.
            return (role.toString().length())/2 + linkClass.toString().length();
        }
    }

    // helper method that throws a PruneErrorException
    private void throwException(String errorKey, Object[] data, WTCollection relatedObjects) throws PruneErrorException {
        // All problem objects go into one error element, so the caller sees every bad object at
        // once.
        WTMessage msg = new WTMessage(ACTION_RESOURCE, errorKey, data);
        PruneErrorElement[] subErrorBeans =
            {new PruneErrorElement(msg, relatedObjects)};

            throw new PruneErrorException(subErrorBeans);
        }
}

/*
 * Collects, for sets of EPMBuildRule objects, the attribute values to publish from a build source
 * onto a part, its master, a usage link or an occurrence. Each public method first picks the
 * object whose values apply: the document, its master, a model item, or a member or model-item
 * link. It pairs each rule with that object and sends the map to
 * EPMStructureHelper.service.getAttributesToPublish with its own integer argument, getting back
 * the definition names per rule. Filter then keeps the matching values, and each result entry is a
 * three-slot array of the filtered QueryResult, the published names and the soft-type-owned names.
 * Externalization carries only a version number.
 */
package wt.epm.build;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.log.EPMLogger;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.pds.PDSObjectInput;
import wt.type.Typed;
import wt.util.WTException;

//@see EPMBuildRule
public class EPMDefaultBuildIBADelegate implements EPMBuildIBADelegate, Externalizable {

    private static final String RESOURCE = "wt.epm.build.buildResource";
    /**
     * Used as the class name in the InvalidClassException message when an unknown version is read.
     */
    private static final String CLASSNAME = EPMDefaultBuildIBADelegate.class.getName();
    static final long serialVersionUID = 1;
    /**
     * Written as the only data by writeExternal and compared by readVersion to choose the current
     * reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * Older stream version that readOldVersion accepts without reading any more data.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -6053488923519891500L;

    /**
     * Filters a vector of attribute values down to those whose definition names are to be published,
     * and collects the definitions owned by the soft type of the context.
     **/
    protected static class Filter
    {
        /**
         *
         * @param definitions - a list of attribute definition names to publish
         * @param context - Instance owning the IBAs
         **/
        public Filter(ArrayList definitions, Typed context) throws WTException {
            // Copying the list into a HashSet makes the lookups in filterValues hash-based and
            // collapses duplicates, e.g. ["A","A","B"] becomes {A,B}; the list must not be null,
            // since HashSet.addAll throws NullPointerException on a null argument.
            this.definitions = new HashSet();
            this.definitions.addAll(definitions);


            ownedDefinitions = new HashSet();

            // Owned names come from the soft schema of the context's type: each attribute's
            // external hid is trimmed before storing, so " Weight " is stored as "Weight"; a null
            // array leaves the owned set empty.
            AttributeTypeIdentifier[] defs = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(context.getTypeDefinitionReference());

            if (defs != null) {
                for (int i = 0; i < defs.length; i++) {
                    ownedDefinitions.add( EPMSoftTypeServerUtilities.getExternalHid(defs[i]).trim() );
                }
            }

        }

        /**
         *
         * @param values
         * @return an ObjectVector containing all values whose definition name is one of the published definitions
         */
        protected ObjectVector filterValues(ObjectVector values) throws WTException {

            // A new vector is built, so the caller's input vector is left unchanged.
            ObjectVector filteredValues = new ObjectVector();


            Enumeration attValues = values.elements();

            while (attValues.hasMoreElements()) {

                AbstractValueView attValue = (AbstractValueView) attValues.nextElement();

                // Matching is exact string equality on the definition name; kept values stay in
                // input order, e.g. definitions A, C, B against published {A,B} yield [A, B].
                String definitionName = attValue.getDefinition().getName();
                
                if (definitions.contains(definitionName))
                    filteredValues.addElement(attValue);
            }
            return filteredValues;
        }


        /**
         * Returns the field itself, not a copy, so a result array that stores it shares it with
         * this filter.
         */
        public HashSet getPublishedDefinitions() {
            return definitions;
        }

        public HashSet getOwnedDefinitions() {
            return ownedDefinitions;
        }

        /**
         * These initial sets are replaced in the constructor; they only matter if a future
         * constructor skips the assignments.
         */
        private HashSet definitions = new HashSet();
        private HashSet ownedDefinitions = new HashSet();

    }

    /**
     * Every debug and trace string below is built only inside an isDebugEnabled or isTraceEnabled
     * check, so disabled logging costs no string work.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMDefaultBuildIBADelegate.class);

    /**
     * Default Constructor.
     */
    public EPMDefaultBuildIBADelegate() {
        // The class keeps no instance state; the public no-argument constructor lets
        // deserialization create the instance before readExternal runs.
        super();
    }


    /**
     * Externalization method.
     * @param out The ObjectOutputStream to use for Externalization.
     * @throws IOException if an error occurs during externalization.
     **/
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        // write out a version identifier so that the readExternal method can determine
        // what serial form is being read in
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Externalization method.
     * @param in The ObjectInputStream  to use for Externalization.
     * @throws java.io.IOException if an error occurs during externalization.
     * @throws java.lang.ClassNotFoundException if an error occurs during externalization.
     **/
    public void readExternal(java.io.ObjectInput in)
    throws java.io.IOException, java.lang.ClassNotFoundException {
        // get the version from the incoming serial form
        long version = in.readLong();
        // now read the rest of the serial form based on the version
        readVersion(this, in, version, false, false);
    }

    /**
     * Dispatches on the version read by readExternal: the current id goes to the reader that
     * consumes nothing more, and any other id goes to readOldVersion, which either accepts it or
     * throws; superCalling and calledDuringEvolution are only passed along.
     */
    protected boolean readVersion(EPMDefaultBuildIBADelegate thisObj, ObjectInput in,
            long version, boolean superCalling,
            boolean calledDuringEvolution)
    throws IOException, java.lang.ClassNotFoundException {
        // switch on possible versions. add previous versions when there is a need to retain backwards
        // compatibility. the readVersion methods are used to read past versions
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(in, version, calledDuringEvolution);
        else
            if (readOldVersion(in, version, superCalling,
                    calledDuringEvolution)) {
                // When an accepted old format comes from a PDSObjectInput, EvolvableHelper is
                // asked to rewrite the evolved blobbed object; a plain ObjectInput stream gets no
                // such request.
                if (in instanceof PDSObjectInput)
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                return true;
            }
        return false;
    }

    /**
     * Returns true only for OLD_FORMAT_VERSION_UID; any other id throws InvalidClassException
     * carrying both ids, e.g. a stream id of 5 reports "stream classdesc
     * externalizationVersionUID=5" next to the local constant.
     */
    private boolean readOldVersion(ObjectInput in, long version, boolean superCalling, boolean calledDuringEvolution)
    throws IOException, ClassNotFoundException {
        // The old format stores no fields after the version, so accepting it needs no further
        // reads.
        boolean isOldVersion = true;
        // check for old serialization versions
        if (version == OLD_FORMAT_VERSION_UID)
            return isOldVersion;

        throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + version +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    public QueryResult getDataToPublish(IBAHolder source, IBAHolder target) throws WTException {
        return null;
    }

    public QueryResult getDataToPublishOnMaster(IBAHolder sources[], IBAHolder target) throws WTException {

        return null;
    }

    public boolean updateModelAttributes(EPMDocument source, WTPart target) throws WTException {
        return false;
    }

    public WTCollection updateModelAttributesOnMaster(WTCollection rules) throws WTException {

        return new WTHashSet();
    }

    /**
     * Builds the set of parts changed: a target is added only when a rule has the build-attributes
     * role and the two-argument updateModelAttributes returns true for its source and target.
     */
    public WTCollection updateModelAttributes(WTCollection rules) throws WTException {
        WTHashSet result = new WTHashSet();

        for (Iterator iter = rules.persistableIterator(EPMBuildRule.class, true); iter.hasNext();) {
            boolean updated = false;
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            EPMDocument source = (EPMDocument) rule.getBuildSource();
            WTPart target = (WTPart) rule.getBuildTarget();
            // The call stands before "|| updated" so it runs for every qualifying rule; the target
            // is recorded only when that call returns true.
            if (rule.isBuildAttributesRole())
                updated = updateModelAttributes(source, target) || updated;
            if (updated) {
                result.add(target);
            }
        }

        return result;
    }
  

    /**
     * Publishes onto masters: only attribute rules without a model item master key are used,
     * values are read from the source document's master, and the master's soft type decides the
     * owned definitions.
     */
    public WTKeyedMap getAttributesToPublishOnMaster(WTCollection rules) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering getAttributesToPublishOnMaster with rules =" + rules);
        }
        WTKeyedHashMap result = new WTKeyedHashMap();
        WTValuedHashMap rules2Source = new WTValuedHashMap();
        // should we filter rules again ..?

        for (Iterator iter = rules.persistableIterator(); iter.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            // A null master reference and a reference with a null key both mean the rule has no
            // model item; rules that do have one are skipped by this method.
            if (rule.isBuildAttributesRole() && (rule.getModelItemMasterReference() == null ||
                    rule.getModelItemMasterReference().getKey() == null)) {
                Object source = rule.getBuildSource();
                // The build source is cast to EPMDocument, and its master, not the iteration, is
                // the object sent to the service.
                rules2Source.put(rule, ((EPMDocument) source).getMaster());
                if (logger.isDebugEnabled()) {
                    logger.debug("rules2Source rule = " + rule +
                            " source = " + rule.getBuildSource() + " [" +
                            IdentityFactory.getDisplayIdentity(rule.getBuildSource()) + "]");
                }
            }
        }
        // Only rules present as keys in the returned map are processed below, so a rule the
        // service omits gets no entry in the result.
        WTKeyedMap rules2AttsNames = EPMStructureHelper.service.getAttributesToPublish(rules2Source, 4);

        for (Iterator iter = rules2AttsNames.wtKeySet().persistableIterator();
                iter.hasNext();) {
            Filter filter;
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            ArrayList attributeHids = (ArrayList) rules2AttsNames.get(rule);
            if (logger.isDebugEnabled()) {
                logger.debug("rule = " + rule + " attributeHids = " + attributeHids);
            }

            EPMDocument source = (EPMDocument) rule.getBuildSource();

            ObjectVector valuesVector = new ObjectVector();
            // Values are taken from the master's attribute container as it is currently loaded;
            // both casts require the master to be an IBAHolder with a DefaultAttributeContainer.
            AbstractValueView[] valuesFromSource = ((DefaultAttributeContainer) ((IBAHolder) source.getMaster()).getAttributeContainer()).getAttributeValues();
            if (valuesFromSource != null) {
                for (int j = 0; j < valuesFromSource.length; j++) {
                    valuesVector.addElement(valuesFromSource[j]);
                }
            }
            if (logger.isDebugEnabled()) {
                String str = " ";
                str = "Attributes on source = " + source.getMaster() + " values = ";
                for (int j = 0; j < valuesFromSource.length; j++) {
                    str = str + valuesFromSource[j].getDefinition().getName() +
                            " = " + valuesFromSource[j].getLocalizedDisplayString() + " , ";
                }
                logger.debug(str);
            }

            //  use the default filter..
            filter = new Filter(attributeHids, (Typed) source.getMaster());

            // The QueryResult wraps the filtered vector, so its cursor starts at the first kept
            // value.
            QueryResult queryResult = new QueryResult(filter.filterValues(valuesVector));

            //  filtered values with the published and owned definitions
            Object[] rule2AttValues = new Object[3];
            // Consumers read the array by position: slot 0 holds the values, slot 1 the published
            // names, slot 2 the owned names; this order is shared by every method here.
            rule2AttValues[0] = queryResult;
            rule2AttValues[1] = filter.getPublishedDefinitions();
            rule2AttValues[2] = filter.getOwnedDefinitions();

            result.put(rule, rule2AttValues);

            if (logger.isDebugEnabled()) {
                String str = "";
                // Walking the QueryResult to log it moves its cursor to the end.
                while (queryResult.hasMoreElements()) {
                    str += " , " + ((AbstractValueView) queryResult.nextElement()).getLocalizedDisplayString();
                }
                // Resetting puts the cursor back, so the stored result is read from the first
                // value rather than appearing empty.
                queryResult.reset();
                logger.debug("rule = " + rule + " filteredValueString = " + str +
                        " published definitions  = " + rule2AttValues[1] +
                        " owned definitions  = " + rule2AttValues[2]);
            }

        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving getAttributesToPublishOnMaster");
        }

        return result;
    }

    /**
     * getAttributesToPublishOnTarget - collects the attribute values to publish for each rule,
     * taken from the model item referenced by the rule or else from the source document.
     * @param rules a collection of EPMBuildRule.
     * @return a map keyed by rule with an array of the filtered values, the published definitions
     * and the owned definitions.
     * @throws WTException
     * @see EPMBuildRule
     **/
    public WTKeyedMap getAttributesToPublishOnTarget(WTCollection rules) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering getAttributesToPublishOnTarget with rules =" + rules);
        }
        // Maps each rule to the object whose attributes are published: the document itself for
        // plain rules, or the model item found below for model-item rules.
        WTValuedHashMap rules2Source = new WTValuedHashMap();

        WTHashSet targetSet = new WTHashSet();
        WTHashSet modelItemRuleSet = new WTHashSet();

        for (Iterator iter = rules.persistableIterator(); iter.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            if (rule.isBuildAttributesRole()) {
                //  validate the master reference
                if (rule.getModelItemMasterReference() != null && rule.getModelItemMasterReference().getKey() != null) {
                    modelItemRuleSet.add(rule);
                    targetSet.add(rule.getBuildSource());
                } else {
                    rules2Source.put(rule, rule.getBuildSource());
                    if (logger.isDebugEnabled()) {
                        logger.debug("rules2Source rule = " + rule +
                                " source = " + rule.getBuildSource() + " [" +
                                IdentityFactory.getDisplayIdentity(rule.getBuildSource()) + "]");
                    }
                }
            }
        }

        // map of source documents to lookups of model item masters to model items
        WTKeyedHashMap choicesLookup = new WTKeyedHashMap();

        // The model item query and the refresh run only when at least one rule referenced a model
        // item.
        if (targetSet.size() > 0) {
            // Returns, for each document in the set, the set of its model items.
            WTKeyedMap modelItemsBySource = ModelItemHelper.manager.getModelItems(targetSet);
            WTHashSet itemSet = new WTHashSet();
            for (Iterator iter = modelItemsBySource.wtKeySet().persistableIterator(); iter.hasNext();) {
                EPMDocument context = (EPMDocument) iter.next();
                WTSet contextInfo = (WTSet) modelItemsBySource.get(context);
                itemSet.addAll(contextInfo);
                // choicesLookup maps document to a map of model item master to model item, e.g.
                // document D with items I1 (master M1) and I2 (master M2) gives {D: {M1: I1, M2:
                // I2}}.
                WTKeyedHashMap mastersLookup = (WTKeyedHashMap) choicesLookup.get(context);
                if (mastersLookup == null) {
                    mastersLookup = new WTKeyedHashMap();
                    choicesLookup.put(context, mastersLookup);
                }
                for (Iterator modelItems = contextInfo.persistableIterator(); modelItems.hasNext();) {
                    ModelItem itm = (ModelItem) modelItems.next();
                    // Keyed by the item's master; the lookups below pass the rule's model item
                    // master reference as the key.
                    mastersLookup.put(itm.getMaster(), itm);
                }
            }
            if (itemSet.size() > 0) {
                // All found model items get their attribute containers loaded in one call before
                // their values are read below.
                refreshAttributeContainer(itemSet);
            }
        }

        // A rule whose model item is not found in the lookup gets no rules2Source entry, so it is
        // left out of the map sent to the service.
        for (Iterator iter = modelItemRuleSet.persistableIterator(); iter.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            ModelItem item = (ModelItem) ((WTKeyedHashMap) choicesLookup.get(rule.getBuildSource()))
                    .get(rule.getModelItemMasterReference());
            if (item != null) {
                rules2Source.put(rule, item);
                if (logger.isDebugEnabled()) {
                    logger.debug("rules2Source rule = " + rule + " source = " + item +
                            " [" + IdentityFactory.getDisplayIdentity(item)
                            + "]");
                }
            }
        }

        WTKeyedHashMap result = new WTKeyedHashMap();

        // The same service as the master path, called with its own integer argument for the part
        // target.
        WTKeyedMap rules2AttsNames = EPMStructureHelper.service.getAttributesToPublish(rules2Source, 1);

        for (Iterator iter = rules2AttsNames.wtKeySet().persistableIterator();
                iter.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            ArrayList attributeHids = (ArrayList) rules2AttsNames.get(rule);
            if (logger.isDebugEnabled()) {
                logger.debug("rule = " + rule + " attributeHids = " + attributeHids);
            }

            EPMDocument source = (EPMDocument) rule.getBuildSource();
            WTPart target = (WTPart) rule.getBuildTarget();

            ObjectVector valuesVector = new ObjectVector();
            AbstractValueView[] valuesFromSource = null;
            // The owner starts as the document and switches to the model item when one is used, so
            // Filter reads the soft type of the object whose values are filtered.
            Typed owner = source;

            // values come from the model item when the rule references one
            if (rule.getModelItemMasterReference() != null && rule.getModelItemMasterReference().getKey() != null) {
                ModelItem itemSource = (ModelItem) ((WTKeyedHashMap) choicesLookup.get(source))
                        .get(rule.getModelItemMasterReference());
                // The model item's container was loaded by refreshAttributeContainer above.
                valuesFromSource = ((DefaultAttributeContainer) itemSource.getAttributeContainer()).getAttributeValues();
                owner = (Typed) itemSource;
                if (logger.isDebugEnabled()) {
                    String str = " ";
                    str = "Attributes on source = " + itemSource + " values = ";
                    for (int j = 0; j < valuesFromSource.length; j++) {
                        str = str + valuesFromSource[j].getLocalizedDisplayString() + " , ";
                    }
                    logger.debug(str);
                }
            } else {
                // Plain rules read the document's own container, unlike the master path, which
                // reads the master's.
                valuesFromSource = ((DefaultAttributeContainer) source.getAttributeContainer()).getAttributeValues();
                if (logger.isDebugEnabled()) {
                    String str = " ";
                    str = "Attributes on source = " + source + " values = ";
                    for (int j = 0; j < valuesFromSource.length; j++) {
                        str = str + valuesFromSource[j].getDefinition().getName() +
                                " = " + valuesFromSource[j].getLocalizedDisplayString() + " , ";
                    }
                    logger.debug(str);
                }
            }
            // A null values array leaves the vector empty, giving an empty QueryResult that still
            // carries both name sets.
            if (valuesFromSource != null) {
                for (int j = 0; j < valuesFromSource.length; j++) {
                    valuesVector.addElement(valuesFromSource[j]);
                }
            }

            //  use the default filter..
            Filter filter = new Filter(attributeHids, owner);

            QueryResult queryResult = new QueryResult(filter.filterValues(valuesVector));

            //  filtered values with the published and owned definitions
            Object[] rule2AttValues = new Object[3];
            // Same three-slot layout as the master path: values, published names, owned names.
            rule2AttValues[0] = queryResult;
            rule2AttValues[1] = filter.getPublishedDefinitions();
            rule2AttValues[2] = filter.getOwnedDefinitions();

            result.put(rule, rule2AttValues);

            if (logger.isDebugEnabled()) {
                String str = "";
                while (queryResult.hasMoreElements()) {
                    str += " , " + ((AbstractValueView) queryResult.nextElement()).getLocalizedDisplayString();
                }
                // Reset after logging so the stored QueryResult is read from its first value.
                queryResult.reset();
                logger.debug("rule = " + rule + " filteredValueString = " + str +
                        " published definitions  = " + rule2AttValues[1] +
                        " owned definitions  = " + rule2AttValues[2]);
            }

        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving getAttributesToPublishOnTarget");
        }

        return result;
    }

    /**
     * Each usage link maps to a set that may mix EPMMemberLink and ModelItemLink objects; the two
     * kinds are processed separately and their results joined per usage link.
     */
    public WTKeyedMap getAttributesToPublishOnLink(WTCollection rules,
            WTKeyedMap usesLink2Links) throws WTException {

        WTKeyedHashMap result = new WTKeyedHashMap();

        // An empty input map returns an empty result without calling the helper or the service.
        if (!usesLink2Links.isEmpty()) {

            // split the 'map' into two structures:
            // one for members
            // one for modelitems
            WTKeyedHashMap memberLinksMap = new WTKeyedHashMap();
            WTKeyedHashMap modelItemLinksMap = new WTKeyedHashMap();

            for (Iterator iter = usesLink2Links.wtKeySet().persistableIterator(); iter.hasNext();) {
                WTPartUsageLink link = (WTPartUsageLink) iter.next();
                WTHashSet linkSet = (WTHashSet)usesLink2Links.get(link);
                // A set holding both kinds puts the usage link in both maps, each with only the
                // links of its own class.
                if (linkSet.containsInstance(EPMMemberLink.class)) {
                    WTHashSet memberSet = new WTHashSet();
                    memberSet.addAll(linkSet.subCollection(EPMMemberLink.class, true));
                    memberLinksMap.put(link, memberSet);
                }
                if (linkSet.containsInstance(ModelItemLink.class)) {
                    WTHashSet modelitemSet = new WTHashSet();
                    modelitemSet.addAll(linkSet.subCollection(ModelItemLink.class, true));
                    modelItemLinksMap.put(link, modelitemSet);
                }
            }

            // Each call makes its own service lookup and container refresh over only its kind of
            // links.
            WTKeyedMap memberData = getAttributesToBePublishOnLink(rules, memberLinksMap);
            WTKeyedMap modelItemData = getAttributesToBePublishOnLink(rules, modelItemLinksMap);

            // stuff both in one map with a QueryResult to hold values
            result.putAll(memberData);

            // A usage link with only model-item data is added as it is; one that also has member
            // data is merged into the member entry.
            for (Iterator iter = modelItemData.wtKeySet().persistableIterator(); iter.hasNext();) {
                WTPartUsageLink link = (WTPartUsageLink) iter.next();
                Object[] values = (Object[])modelItemData.get(link);
                Object[] existingValues = (Object[])result.get(link);
                // No member entry exists for this usage link, so the model-item array is stored
                // unchanged.
                if (existingValues == null) {
                    result.put(link, values);
                } else {
                    // merge into the existing entry
                    QueryResult resultQR = (QueryResult)values[0];
                    HashSet resultPDs = (HashSet)values[1];
                    HashSet resultODs = (HashSet)values[2];
                    QueryResult existingQR = (QueryResult)existingValues[0];
                    HashSet existingPDs = (HashSet)existingValues[1];
                    HashSet existingODs = (HashSet)existingValues[2];
                    // put the querys together
                    existingQR.getObjectVectorIfc().getVector().addAll(resultQR.getObjectVectorIfc().getVector());
                    existingPDs.addAll(resultPDs);
                    existingODs.addAll(resultODs);
                }
            }





        }

        return result;
    }

    /**
     * Shared by both link kinds: matches each usage link to the rule whose target part is the
     * link's parent, filters the values of every link in its set and joins them into one array per
     * usage link.
     */
    private WTKeyedMap getAttributesToBePublishOnLink(WTCollection rules,
            WTKeyedMap usesLink2Links) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering getAttributesToPublishOnLink with rules =" + rules +
                    ", usesLink2MemberLink = " + usesLink2Links);
        }

        // Keyed by the target part and holding the rule; if two attribute rules target the same
        // part, the one iterated last replaces the first.
        WTKeyedHashMap usesLink2PartLookup = new WTKeyedHashMap();

        for (Iterator iter = rules.persistableIterator(); iter.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            if (rule.isBuildAttributesRole()) {
                WTPart part = (WTPart) rule.getBuildTarget();
                usesLink2PartLookup.put(part, rule);
                if (logger.isDebugEnabled()) {
                    logger.debug("target2Rule rule = " + rule +
                            " part = " + part + " [" +
                            IdentityFactory.getDisplayIdentity(part) + "]");
                }
            }
        }

        WTValuedHashMap rules2MemLinks = new WTValuedHashMap();

        for (Iterator iter = usesLink2Links.wtKeySet().persistableIterator();
                iter.hasNext();) {
            WTPartUsageLink memusesLink = (WTPartUsageLink) iter.next();
            // getUsedBy gives the parent part of the usage link, which selects the rule targeting
            // that part.
            EPMBuildRule rul = (EPMBuildRule) usesLink2PartLookup.get(memusesLink.getUsedBy());
            if (rul != null) {
                WTHashSet memLinks = (WTHashSet) usesLink2Links.get(memusesLink);
                // Only the first link the set's iterator returns stands for the rule in the
                // service call; a later usage link under the same parent replaces it, since put
                // keeps one value per rule.
                if (memLinks.size() > 0) {
                    rules2MemLinks.put(rul, memLinks.persistableIterator().next());
                    if (logger.isDebugEnabled()) {
                        logger.debug("rules2Source rule = " + rul + " memberlink = "
                                + rules2MemLinks.getPersistable(rul) + " [" +
                                IdentityFactory.getDisplayIdentity(rules2MemLinks.getPersistable(rul))
                                + "]");
                    }
                }
            }
        }

        WTKeyedHashMap result = new WTKeyedHashMap();

        // The service returns the definition names per rule; every link under a usage link is
        // filtered with the same names.
        WTKeyedMap rules2AttsNames =
                EPMStructureHelper.service.getAttributesToPublish(rules2MemLinks, 2);

        // with all the attributes, each holder needs to inflate their context
        WTHashSet linkHolders = new WTHashSet();
        for (Iterator iter = usesLink2Links.wtKeySet().persistableIterator(); iter.hasNext();) {
            WTPartUsageLink usesLinkHolder = (WTPartUsageLink) iter.next();
            WTHashSet choices = (WTHashSet)usesLink2Links.get(usesLinkHolder);
            // All links from all usage links are gathered into one collection so their containers
            // load in a single refresh call.
            linkHolders.connectAll(choices);
        }
        if (linkHolders.size() > 0) {
            refreshAttributeContainer(linkHolders);
        }

        // A usage link whose parent part has no attribute rule gets no result entry.
        for (Iterator iter = usesLink2Links.wtKeySet().persistableIterator(); iter.hasNext();) {
            WTPartUsageLink memusesLink = (WTPartUsageLink) iter.next();
            EPMBuildRule rule = (EPMBuildRule) usesLink2PartLookup.get(memusesLink.getUsedBy());
            if (logger.isDebugEnabled()) {
                logger.debug("Processing Usage link = " + memusesLink + "  " + IdentityFactory.getDisplayIdentity(memusesLink) + " rule = "
                        + rule);
            }
            Object source = null;

            if (rule != null) {

                ArrayList attributeHids = (ArrayList) rules2AttsNames.get(rule);
                if (logger.isDebugEnabled()) {
                    logger.debug("rule = " + rule + " attributeHids = " + attributeHids);
                }

                WTHashSet linksFromHolders = (WTHashSet)usesLink2Links.get(memusesLink);

                // consolidate into one vector
                Object[] rule2AttValues = new Object[3];
                // Fresh containers are created for the joined result, so the appends below never
                // change the sets held by an individual Filter.
                rule2AttValues[0] = new QueryResult();
                rule2AttValues[1] = new HashSet();
                rule2AttValues[2] = new HashSet();

                // Each link is filtered against its own soft type, then its kept values and both
                // name sets are added to the shared array.
                for (Iterator epmlinks = linksFromHolders.persistableIterator(); epmlinks.hasNext();) {
                    IBAHolder link = (IBAHolder)epmlinks.next();

                    ObjectVector valuesVector = new ObjectVector();

                    AbstractValueView[] valuesFromSource = ((DefaultAttributeContainer) link.getAttributeContainer()).getAttributeValues();

                    if (valuesFromSource != null) {
                        for (int j = 0; j < valuesFromSource.length; j++) {
                            valuesVector.addElement(valuesFromSource[j]);
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        String str = " ";
                        str = "Attributes on source = " + link + " values = ";
                        for (int j = 0; j < valuesFromSource.length; j++) {
                            str = str + valuesFromSource[j].getDefinition().getName() +
                                    " = " + valuesFromSource[j].getLocalizedDisplayString() + " , ";
                        }
                        logger.debug(str);
                    }

                    //  use the default filter..
                    Filter filter = new Filter(attributeHids, (Typed) link);
                    // Filtered values are appended in link iteration order, so the joined
                    // QueryResult lists the first link's values before the next link's.
                    ObjectVector filteredValues = filter.filterValues(valuesVector);
                    ((QueryResult)rule2AttValues[0]).getObjectVectorIfc().append(filteredValues);
                    ((HashSet)rule2AttValues[1]).addAll(filter.getPublishedDefinitions());
                    ((HashSet)rule2AttValues[2]).addAll(filter.getOwnedDefinitions());
                }
                result.put(memusesLink, rule2AttValues);

                if (logger.isDebugEnabled()) {
                    QueryResult qr = (QueryResult)rule2AttValues[0];
                    String str = "";
                    while (qr.hasMoreElements()) {
                        str += " , " + ((AbstractValueView) qr.nextElement()).getLocalizedDisplayString();
                    }
                    // Reset after logging so the stored QueryResult starts at its first value.
                    qr.reset();
                    logger.debug("rule = " + rule + " filteredValueString = " + str +
                            " published definitions  = " + rule2AttValues[1] +
                            " owned definitions  = " + rule2AttValues[2]);
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving getAttributesToPublishOnLink");

        }

        return result;

    }

    /**
     * getAttributesToPublishOnOccurrence - supplies data for a rule back to the
     * occurrence.
     * @param rules - a collection of EPMBuildRules
     * @param memberLink2Occurrence - a map keyed by EPMMemberLink or ModelItemLink, with sets of
     * PartUsesOccurrence as values
     * @return a WTKeyedHashMap keyed by PartUsesOccurrence with an array of the filtered values,
     * the published definitions and the owned definitions
     * @throws WTException
     * @see EPMBuildRule
     * @see PartUsesOccurrence
     **/
    public WTKeyedMap getAttributesToPublishOnOccurrence(WTCollection rules,
            WTKeyedMap memberLink2Occurrence) throws WTException {

        // Publishes onto occurrences: each member or model-item link in the input is matched to
        // its rules, its own values are filtered, and the array is stored for every occurrence the
        // link maps to.
        if (logger.isTraceEnabled()) {
            logger.trace("Entering getAttributesToPublishOnOccurrence with rules =" + rules +
                    " , memberLink2Occurrence = " + memberLink2Occurrence);
        }

        // prepare a filtered list of rules
        WTHashSet buildRules = new WTHashSet();
        // Only rules with the build-attributes role take part; all others are dropped before any
        // grouping.
        for (Iterator iter = rules.persistableIterator(); iter.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            if (rule.isBuildAttributesRole()) {
                buildRules.add(rule);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("buildRules = " + buildRules);
        }

        // sourceMap maps source document to its rule; modelItemLookup maps a model item master
        // reference to the set of rules reached through it.
        WTKeyedHashMap sourceMap = new WTKeyedHashMap();
        WTKeyedHashMap modelItemLookup = new WTKeyedHashMap();

        for (Iterator iter = buildRules.persistableIterator(); iter.hasNext(); ) {
            EPMBuildRule rule = (EPMBuildRule) iter.next();
            // rules bound to a model item are grouped by its master reference
            if (rule.getModelItemMasterReference() != null &&
                    rule.getModelItemMasterReference().getKey() != null) {

                // Rules bound to a model item are grouped by its master reference, so several
                // rules can share one key.
                WTHashSet ruleSet = (WTHashSet)modelItemLookup.get(rule.getModelItemMasterReference());
                if (ruleSet == null) {
                    ruleSet = new WTHashSet();
                    modelItemLookup.put(rule.getModelItemMasterReference(), ruleSet);
                }
                ruleSet.add(rule);

            } else {
                // A plain rule is found by its document for member links; a second rule on the
                // same document replaces the first in sourceMap.
                EPMDocument epmsource = (EPMDocument)rule.getBuildSource();
                sourceMap.put(epmsource, rule);
                // The plain rule is also registered under the root item's master reference, so
                // model-item links whose parent is that root reach it; with no root item it is
                // reached only through member links.
                ModelItem metaroot = epmsource.getRootItem();
                if (metaroot != null) {
                    WTHashSet ruleSet = (WTHashSet)modelItemLookup.get(metaroot.getMasterReference());
                    if (ruleSet == null) {
                        ruleSet = new WTHashSet();
                        modelItemLookup.put(metaroot.getMasterReference(), ruleSet);
                    }
                    ruleSet.add(rule);
                }
            }
        }

        //  Establish the mapping of rule to the member link
        WTValuedHashMap rules2MemLinks = new WTValuedHashMap();

        // The first pass pairs each rule with a link for the service; a rule reached by several
        // links keeps the last one put.
        for (Iterator iter = memberLink2Occurrence.wtKeySet().persistableIterator(); iter.hasNext();) {
            Typed primary = (Typed) iter.next();
            WTHashSet collectedRules = new WTHashSet();
            // A member link finds its rule through its parent document, a model-item link finds
            // its rules through its parent item's master reference, and any other key type
            // collects no rules.
            if (primary instanceof EPMMemberLink) {
                EPMBuildRule rul = (EPMBuildRule) sourceMap.get(((EPMMemberLink) primary).getUsedBy());
                if (rul != null) {
                    collectedRules.add(rul);
                }
            } else if (primary instanceof ModelItemLink) {
                ModelItemLink item = (ModelItemLink)primary;
                WTHashSet targetRules = (WTHashSet)modelItemLookup.get(item.getParent().getMasterReference());
                if (targetRules != null) {
                    collectedRules.addAll(targetRules);
                }
            }
            for (Iterator ruleIter = collectedRules.persistableIterator(); ruleIter.hasNext(); ) {
                EPMBuildRule rule = (EPMBuildRule)ruleIter.next();
                rules2MemLinks.put(rule, primary);
                if (logger.isDebugEnabled()) {
                    logger.debug("rules2Source rule = " + rule +
                            " memberlink = " + primary);
                }
            }
        }

        WTKeyedHashMap result = new WTKeyedHashMap();

        // The service call is made once for all rules, before the values are read.
        WTKeyedMap rules2AttsNames = EPMStructureHelper.service.getAttributesToPublish(rules2MemLinks, 3);

        // inflate the attribute containers of all the links
        refreshAttributeContainer(memberLink2Occurrence.wtKeySet());
	
        // The second pass repeats the first pass's rule matching, so every rule found here is a
        // rule that was sent to the service.
        for (Iterator iter = memberLink2Occurrence.wtKeySet().persistableIterator(); iter.hasNext();) {
            Typed primary = (Typed) iter.next();

            if (logger.isDebugEnabled()) {
                logger.debug("Processing memberLink = " + primary);
            }
            WTHashSet collectedRules = new WTHashSet();
            if (primary instanceof EPMMemberLink) {
                EPMBuildRule rul = (EPMBuildRule) sourceMap.get(((EPMMemberLink) primary).getUsedBy());
                if (rul != null) {
                    collectedRules.add(rul);
                }
            } else if (primary instanceof ModelItemLink) {
                ModelItemLink item = (ModelItemLink)primary;
                WTHashSet targetRules = (WTHashSet)modelItemLookup.get(item.getParent().getMasterReference());
                if (targetRules != null) {
                    collectedRules.addAll(targetRules);
                }
            }

            // update rule BL 
            for (Iterator ruleIter = collectedRules.persistableIterator(); ruleIter.hasNext(); ) {
            EPMBuildRule rule = (EPMBuildRule)ruleIter.next();
            ArrayList attributeHids = (ArrayList) rules2AttsNames.get(rule);

            ObjectVector valuesVector = new ObjectVector();

            if (logger.isDebugEnabled()) {
                logger.debug("rule = " + rule + " attributeHids = " + attributeHids);
            }

            // Values come from the link itself, whose container was refreshed above, not from the
            // document or the model item.
            AbstractValueView[] valuesFromSource = ((DefaultAttributeContainer) primary.getAttributeContainer()).getAttributeValues();
            if (valuesFromSource != null) {
                for (int j = 0; j < valuesFromSource.length; j++) {
                    valuesVector.addElement(valuesFromSource[j]);
                }
            }
            if (logger.isDebugEnabled()) {
                String str = " ";
                str = "Attributes on source = " + primary + " values = ";
                for (int j = 0; j < valuesFromSource.length; j++) {
                    str = str + valuesFromSource[j].getDefinition().getName() +
                            " = " + valuesFromSource[j].getLocalizedDisplayString() + " , ";
                }
                logger.debug(str);
            }

            //  use the default filter..

            Filter filter = new Filter(attributeHids, primary);

            // The filter uses the link as the owner, so owned definitions follow the link's soft
            // type.
            QueryResult queryResult = new QueryResult(filter.filterValues(valuesVector));

            //  filtered values with the published and owned definitions

            Object[] rule2AttValues = new Object[3];
            // Same three-slot layout as the other publish methods.
            rule2AttValues[0] = queryResult;
            rule2AttValues[1] = filter.getPublishedDefinitions();
            rule2AttValues[2] = filter.getOwnedDefinitions();

            // Every occurrence of this link receives the same array object; when several rules
            // match one link, each rule's put replaces the last, so rules R1 then R2 on link L
            // with occurrences O1, O2 leave both mapped to R2's array.
            WTHashSet usages = (WTHashSet)memberLink2Occurrence.get(primary);
            for (Iterator usageIter = usages.persistableIterator(); usageIter.hasNext(); ) {
                result.put((PartUsesOccurrence)usageIter.next(), rule2AttValues);
                if (logger.isDebugEnabled()) {
                    String str = "";
                    while (queryResult.hasMoreElements()) {
                        str += " , " + ((AbstractValueView) queryResult.nextElement()).getLocalizedDisplayString();
                    }
                    // The reset runs inside the occurrence loop, so each logged pass starts the
                    // shared QueryResult from its first value.
                    queryResult.reset();
                    logger.debug("rule = " + rule + " filteredValueString = " + str +
                            " published definitions  = " + rule2AttValues[1] +
                            " owned definitions  = " + rule2AttValues[2]);
                }
            }

            }
            // end rule BL

        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving getAttributesToPublishOnOccurrence");
        }

        return result;
    }

    /**
     * The current format writes nothing after the version, so there is nothing more to read and
     * the read succeeds.
     */
    private boolean readVersion957977401221134810L(ObjectInput in, long version, boolean calledDuringEvolution)
            throws IOException, ClassNotFoundException {
        return true;
    }

 /**
  * Loads attribute containers for all holders in one service call; callers use it before reading
  * getAttributeContainer on model items and links.
  */
 private void refreshAttributeContainer(WTCollection persistables) throws WTException {
        // An empty collection returns at once without calling the service.
        if (persistables.size() == 0)
            return;

        try {
            // Members that are not IBAHolder are ignored.
            WTCollection ibaHolders = persistables.subCollection(IBAHolder.class);
            WTCollection nullIbaHolders = new WTHashSet();

            // only holders without a loaded container need a refresh
            for (Iterator i = ibaHolders.persistableIterator(); i.hasNext();) {
                IBAHolder ibaHolder = (IBAHolder) i.next();
                // Only holders with no container yet are refreshed; containers already loaded are
                // kept as they are.
                if (ibaHolder.getAttributeContainer() == null)
                    nullIbaHolders.connect((Persistable) ibaHolder, ibaHolders);
            }
            // The service is called only when at least one holder lacks a container.
            if (nullIbaHolders.size() > 0)
                IBAValueHelper.service.refreshAttributeContainer(nullIbaHolders);
        } catch (RemoteException e) {
            // RemoteException is wrapped so callers only deal with WTException.
            throw new WTException(e);
        }
    }

}

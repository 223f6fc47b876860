/*
 * Builds part structure and part attributes from CAD documents, for build rules that pair an
 * EPMDocument source with a WTPart target. build gathers each target's children from buildable
 * member links and model item links in getChildren, merging repeated placements into LinkInfo
 * entries. buildBuildableLinks then sorts those entries and, for each one, matches or creates a
 * usage link with occurrences. It then publishes attributes, sets find and line numbers, deletes
 * unused links, stores the rest and copies option choices. Attribute values reach masters, parts,
 * links and occurrences through updateTargetContainer. Externalization carries only a version UID.
 */
package wt.epm.build;

import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wt.build.BuildDelegate;
import wt.build.BuildDelegateFactory;
import wt.build.BuildHelper;
import wt.build.BuildReference;
import wt.build.BuildResolverDelegate;
import wt.build.BuildRule;
import wt.build.BuildTarget;
import wt.build.BuildableOccurrence;
import wt.build.buildResource;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.attributes.EPMAttributeHelper;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.structure.occurrences.EPMUsesOccurrence;
import wt.epm.util.EPMException;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.generic.GenericHelper;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceUserIBAs;
import wt.option.ChoiceMappable;
import wt.part.BuildStatus;
import wt.part.LineNumber;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.part.build.DeletedBuildReference;
import wt.part.build.WTPartBuildHelper;
import wt.pds.PDSObjectInput;
import wt.preference.PreferenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

/**
 * Default delegate implementation class to handle creation, deletion and updation of links and
 * occurrences between the target and the matching build links.
 */

public class EPMBuildDelegate
        implements BuildDelegate, Externalizable {
    /**
     * Bundle name for the build messages raised here: the ambiguous child part errors and the
     * inconsistent choice error look up their keys in it, while find and line number errors use
     * EPMRESOURCE instead.
     */
    private static final String RESOURCE = "wt.build.buildResource";

    /**
     * Class name written into the InvalidClassException text when readOldVersion meets a version
     * UID it does not know.
     */
    private static final String CLASSNAME = EPMBuildDelegate.class.getName();

    /**
     * Standard serialization version only; what actually goes into the stream is decided by
     * writeExternal and readExternal, which write and check EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;

    /**
     * Externalization version UID.
     **/
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Old formats of externalized data version UIDs
     **/
    protected static final long OLD_FORMAT_VERSION_UID = 2037252306750569798L;

    /**
     * Bundle used for the errors collected by populateFindNumberAndLineNumbersOnUsageLink and for
     * the conflict buildBuildableLinks throws when any of them were found.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * The separator used to create the build references.
     */
    public static final String KEY_ID_SEPARATOR = "&&";

    /**
     * The preference name for find number attribute name.
     */
    public static final String FIND_NUMBER_ATTR_PREF = "build.find.number.attribute";

    /**
     * The preference name for line number attribute name.
     */
    public static final String LINE_NUMBER_ATTR_PREF = "build.line.number.attribute";

    /**
     * Logger for this class.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(EPMBuildDelegate.class);

    /**
     * Public default constructor.
     */
    public EPMBuildDelegate() {
    }

    /**
     * Aggregated information about a child usage to be built on the target.
     */
    class LinkInfo {
        /**
         * Keeps the Quantity object itself, and getChildren later adds further link amounts to it
         * through setAmount. Callers therefore pass a Quantity made just for this entry, as
         * getChildren does with Quantity.newQuantity, rather than a link's own quantity, which
         * would otherwise be changed too.
         */
        public LinkInfo(Persistable master, Quantity quantity) {
            this.master = master;
            this.quantity = quantity;
        }

        /**
         * Records an occurrence built for the given link reference.
         *
         * @param linkRef link reference for which the occurrence was built
         * @param po      ocurrence to add
         */
        public void updateLink2UsageOcc(ObjectReference linkRef, PartUsesOccurrence po) {
            // Creates the set for linkRef even when po is null, so every link passed here ends up
            // with a key. publishAttributesOnOccurrence later looks these sets up per member link
            // and per model item link and adds their contents to its own map.
            WTHashSet pos = (WTHashSet) link2UsageOcc.get(linkRef);
            if (pos == null) {
                pos = new WTHashSet();
                link2UsageOcc.put(linkRef, pos);
            }

            // The occurrence delegates can hand back null; nothing is recorded then, but the set
            // created above stays in the map.
            if (po != null) {
                pos.add(po);
            }
        }

        /**
         * Adds the epm usage occurrences which should be built for this member link.
         *
         * @param link the member link for which occurrences should be built
         * @param puos occurrences to add.
         */
        public void updateEPMUsesOccurrences(EPMMemberLink link, ArrayList puos) {
            // getChildren calls this for every member link, even when allusages is null for that
            // link. The key set of epmUsesOccurrences therefore lists every member link of the
            // entry. createOccurrencesForBuiltLink and buildBuildableLinks read an empty list as
            // one occurrence per link, identified by the link's unique link id.
            ArrayList totalPuos = (ArrayList) epmUsesOccurrences.get(link);
            if (totalPuos == null) {
                totalPuos = new ArrayList();
                epmUsesOccurrences.put(link, totalPuos);
            }

            // Appends rather than replaces, so occurrences recorded by an earlier call for the
            // same link are kept.
            if (puos != null) {
                totalPuos.addAll(puos);
            }
        }

        /**
         * Gets the application tag.
         *
         * @param link the member link for which application tag should be found
         * @return the application tag
         * @exception WTException
         */
        public String getChildApplicationTag(EPMMemberLink link) throws WTException {
            // The tag comes from the child's own representation rule stored in rulesForChild, not
            // from ruleForParent. Occurrence build references therefore carry the child-side tag,
            // while the entry's buildReference carries the parent rule's tag.
            return getApplicationTag(
                    (EPMBuildRule) rulesForChild.getPersistable(link));
        }

        /**
         * Gets the application tag.
         *
         * @return the application tag
         * @exception WTException
         */
        public String getChildApplicationTag(ModelItemLink link) throws WTException {
            // Same lookup for a model item link; the rule stored for it is the one resolved in the
            // model item pass of getChildren, recorded with rulesForChild.put.
            return getApplicationTag(
                    (EPMBuildRule) rulesForChild.getPersistable(link));
        }

        /**
         * Gets the build reference.
         *
         * @return the build reference
         * @exception WTException
         */
        public BuildReference getBuildReference() throws WTException {
            // Holds the reference chosen in getChildren: the parent rule's tag plus the child key
            // of the contributing link that sorts first by compare. buildBuildableLinks writes it
            // onto the usage link as its source identification.
            return buildReference;
        }

        /**
         * Gets the parent sort key: the CAD name of the parent document, followed by the unique id
         * of the model item master when the parent rule has one.
         *
         * @return the parent sort key
         */
        public String getParentSortKey() {
            // Computed on the first call and cached, so ruleForParent must already be set and must
            // not change afterwards; sort uses this as its first key. Example: a parent document
            // with CAD name asm1.asm and a model item master whose unique id is 7 gives asm1.asm7,
            // with no separator between the two parts.
            if (parentSortKey == null) {
                parentSortKey = ((EPMDocument) ruleForParent.getBuildSource()).getCADName();
                if (ruleForParent.getModelItemMasterReference() != null
                        && ruleForParent.getModelItemMasterReference().getKey() != null) {
                    parentSortKey += ruleForParent.getModelItemMaster().getUniqueId();
                }
            }
            return parentSortKey;
        }

        /**
         * Gets the child cad name.
         *
         * @return the child cad name
         * @exception WTException
         */
        public String getChildSortKey() throws WTException {
            // Only the first link in memberLinks, or failing that in modelItemLinks, decides the
            // key. For an entry merged from several child documents, the key follows whichever
            // link was added first. An entry with no links gets the empty string and sorts ahead
            // of every non-empty key.
            if (childSortKey == null) {
                childSortKey = "";
                if (memberLinks.size() > 0) {
                    EPMDocumentMaster master = (EPMDocumentMaster) ((EPMMemberLink) memberLinks.iterator()
                            .next()).getUses();
                    childSortKey = master.getCADName();
                } else if (modelItemLinks.size() > 0) {
                    ModelItemMaster master =
                            ((ModelItemLink) modelItemLinks.iterator().next()).getChildMaster();
                    childSortKey = master.getUniqueId();
                }
            }
            return childSortKey;
        }

        /**
         * Gets the link sort key.
         *
         * @return the link sort key
         * @exception WTException
         */
        public String getLinkSortKey() throws WTException {
            // Cached like the other sort keys and again decided by the first link only; sort reads
            // it only to order bulk entries that share parent and child keys.
            if (linkSortKey == null) {
                linkSortKey = "";
                if (memberLinks.size() > 0) {
                    EPMMemberLink mLink = (EPMMemberLink) memberLinks.iterator().next();
                    linkSortKey = getLinkSortKey(mLink);
                } else if (modelItemLinks.size() > 0) {
                    linkSortKey = getLinkSortKey((ModelItemLink) modelItemLinks.iterator()
                            .next());
                }
            }
            return linkSortKey;
        }

        /**
         * Falls back from name to identifier, unique ND id and finally unique link id. The
         * concatenation with an empty string turns numbers into text, so identifiers 9 and 10
         * compare as "10" before "9".
         */
        private String getLinkSortKey(EPMMemberLink mLink) {
            String key = "";
            if (mLink.getName() != null) {
                key = "" + mLink.getName();
            } else if (mLink.getIdentifier() != null) {
                key = "" + mLink.getIdentifier();
            } else if (mLink.getUniqueNDId() != null) {
                key = "" + mLink.getUniqueNDId();
            } else {
                key = "" + mLink.getUniqueLinkID();
            }
            return key;

        }

        /**
         * Reference designator first, then item name, then unique id; as above, the result is
         * compared as text, not as a number.
         */
        private String getLinkSortKey(ModelItemLink mLink) {
            String key = "";
            if (mLink.getReferenceDesignator() != null) {
                key = "" + mLink.getReferenceDesignator();
            } else if (mLink.getItemName() != null) {
                key = "" + mLink.getItemName();
            } else {
                key = "" + mLink.getUniqueId();
            }
            return key;
        }
        /**
         * Document master for entries started from member links, model item master for entries
         * started from model item links. getChildren replaces it when a later merged link sorts
         * first, and the lookup in buildBuildableLinks for links matched by master id reads it.
         */
        public Persistable master = null; // child master (document master or model item master)
        /**
         * Changed in place as further links merge into the entry: amounts are added, while the
         * unit stays that of the first link.
         */
        public Quantity quantity = null; // aggregated quantity
        /**
         * The part the child resolves to. It is null when no representation rule or resolver chose
         * a part, and buildBuildableLinks then skips the entry entirely, so no usage link is made
         * for it.
         */
        public WTPartMaster usesTargetMaster = null; // where used part master
        /**
         * Keyed by the member link or model item link; the value is the child rule resolved for
         * that link and may be null when none was resolved.
         */
        public WTValuedHashMap rulesForChild = new WTValuedHashMap(); // child build rule per member
        // or model item link
        public EPMBuildRule ruleForParent = null; // parent end of the member link
        /**
         * Member links merged into this entry, in the order getChildren met them. sortLinks
         * reorders them only when flexibleComponent is set, which changes which link is tried
         * first when existing usage links are matched.
         */
        public ArrayList memberLinks = new ArrayList();
        /**
         * Model item links merged into this entry. An entry can hold both kinds when a model item
         * link merges, through the shared part master lookup, into an entry started from member
         * links.
         */
        public ArrayList modelItemLinks = new ArrayList();
        /**
         * Keyed by the reference of each contributing link. createOccurrencesForBuiltLink fills it
         * with the occurrences made or updated on builtUsageLink, and
         * publishAttributesOnOccurrence reads it.
         */
        public WTKeyedHashMap link2UsageOcc = new WTKeyedHashMap();
        /**
         * Member link to the list of its uses occurrences. An empty list marks a link whose
         * occurrence is identified by its unique link id instead of per uses occurrence.
         */
        public WTKeyedHashMap epmUsesOccurrences = new WTKeyedHashMap();
        /**
         * Overwritten by getChildren. It is true unless the link is exactly 1 EA, or has an EA
         * unit while carrying uses occurrences. It picks the key prefix in getKey, whether
         * placements merge, and the sort order.
         */
        public boolean bulkItem = true;

        /**
         * Parent rule tag plus child key; it becomes the source identification of the built usage
         * link.
         */
        public BuildReference buildReference = null;
        /**
         * Link the current buildReference was derived from; compare against each newly merged link
         * decides whether both are replaced.
         */
        public EPMMemberLink linkForBuildReference = null; // the memberlink from which the
        // buildreference is derived
        public ModelItemLink miLinkForBuildReference = null;
        /**
         * Set by buildBuildableLinks just before occurrences are created.
         * publishAttributesOnOccurrence skips entries whose link is null or is not among the links
         * being saved.
         */
        public WTPartUsageLink builtUsageLink = null;
        /**
         * Lazily computed sort keys, filled and cached by the three getters above.
         */
        private String parentSortKey = null;
        private String childSortKey = null;
        private String linkSortKey = null;
        /**
         * Set when a merged link yields a build reference different from the one held, for example
         * a second child document resolved to the same part. buildBuildableLinks then orders the
         * entry's links with sortLinks before matching.
         */
        private boolean flexibleComponent = false;

        /**
         * Gets the string value.
         *
         * @return the string value
         */
        public String getStringValue() {
            // Debug text only. It dereferences quantity and buildReference, so it is called only
            // after both are set, as getChildren does before logging.
            return " master = " + master + " quantity.getAmount() = " + quantity.getAmount()
                    + " quantity.getUnit() = " + quantity.getUnit() + " usesTargetMaster = "
                    + usesTargetMaster + " rulesForChild = " + rulesForChild + " ruleForParent =  "
                    + ruleForParent + " memberLinks =" + memberLinks + " modelItemLinks = "
                    + modelItemLinks + " link2UsageOcc = " + link2UsageOcc
                    + " epmUsesOccurrences = " + epmUsesOccurrences + " bulkItem = " + bulkItem
                    + " buildReference = " + buildReference.getApplicationTag() + " "
                    + buildReference.getUniqueId() + " builtUsageLink = " + builtUsageLink;
        }
    }

    /**
     * Write external with specific UID.
     *
     * @param output
     * @exception IOException
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes nothing but the UID; the delegate keeps no instance state, and
        // readVersion957977401221134810L correspondingly reads nothing after it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Reads the externalized version UID and the data for that version.
     *
     * @param input
     * @exception IOException
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The UID comes first in the stream and selects how the rest is read; readVersion throws
        // for any UID it does not accept.
        long classVersionUID = input.readLong();
        readVersion(this, input, classVersionUID, false, false);
    }

    /**
     * Read the externaized data.
     *
     * @param obj
     * @param input
     * @param classVersionUID
     * @param useCache
     * @param calledFromSuper
     * @exception ClassNotFoundException,
     *                IOException, ClassNotFoundException, IOException.
     */
    protected boolean readVersion(EPMBuildDelegate obj, ObjectInput input, long classVersionUID, boolean useCache, boolean calledFromSuper)
            throws IOException, ClassNotFoundException {
        // Current format: no data follows the UID.
        if (classVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, classVersionUID, calledFromSuper);
        } else {
            // old format version - used for backwards compatibility
            boolean processedByBuildDelegate =
                    readOldVersion(input, classVersionUID, useCache, calledFromSuper);

            // An older UID was accepted. When the data is being read through PDSObjectInput, the
            // helper is asked to rewrite the evolved blobbed object, so the stored copy can be
            // written again in the current format.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return processedByBuildDelegate;
        }
    }

    /**
     * ReadOldVersion
     *
     * @param input
     * @param classVersionUID
     * @param useCache
     * @param calledFromSuper
     * @exception ClassNotFoundException,
     *                IOException, ClassNotFoundException
     */
    private boolean readOldVersion(ObjectInput input, long classVersionUID, boolean useCache, boolean calledFromSuper)
            throws IOException, ClassNotFoundException {
        // The old UID has no data after it either, so it is accepted as is. Any other UID fails
        // with an InvalidClassException that names both the stream value and the local value.
        if (classVersionUID == OLD_FORMAT_VERSION_UID) {
            return true;
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: " + "stream classdesc externalizationVersionUID="
                            + classVersionUID + " local class externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
        }
    }

    /**
     * Returns the targets of the build rules which build structure.
     *
     * @param buildRules set of buildrules
     * @return targets of the structure building rules
     * @exception WTException
     */
    public WTCollection filterTargetToBuildStructure(WTCollection buildRules) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering filterTargetToBuildStructure with buildRules = " + buildRules);
        }

        // A set, so several rules sharing one target give it once. Rules without the build
        // structure role contribute nothing.
        WTHashSet targets = new WTHashSet();
        Iterator it = buildRules.persistableIterator();
        while (it.hasNext()) {
            EPMBuildRule buildRule = (EPMBuildRule) it.next();
            if (buildRule.isBuildStructureRole()) {
                targets.add(buildRule.getBuildTarget());
            }
        }
        return targets;
    }

    /**
     * Gets the application tag.
     *
     * @param buildRule the build rule for which application tag should be returned
     * @return the application tag
     */
    public String getApplicationTag(BuildRule buildRule) {
        // Every rule handled here is expected to be an EPMBuildRule; any other BuildRule fails the
        // cast.
        return ((EPMBuildRule) buildRule).getApplicationTag();
    }

    /**
     * Default implementation publishes the attributes of the sources on the masters of the
     * targets. The WTParts are the target for the rules.
     *
     * @param buildRules
     * @return updated masters
     * @exception WTException
     */
    public QueryResult buildTargetMaster(BuildRule[] buildRules) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering buildTargetMaster with buildRules = "
                    + new WTHashSet(Arrays.asList(buildRules)));
        }

        // refresh the attribute container for the source and target masters
        WTArrayList persistables = new WTArrayList();
        // Masters of both ends of every rule are gathered so their attribute containers load in
        // one batch before the IBA delegates read them. Without this, the delegates would meet
        // masters with no container loaded.
        for (int i = 0; i < buildRules.length; i++) {
            BuildRule buildRule = buildRules[i];
            Mastered superEnd = ((RevisionControlled) buildRule.getBuildSource()).getMaster();
            Mastered targetEnd = ((RevisionControlled) buildRule.getBuildTarget()).getMaster();

            persistables.add(superEnd);
            persistables.add(targetEnd);
        }
        // Only containers that are still null are fetched; non-persistent holders get an empty
        // container instead (see refreshAttributeContainer).
        refreshAttributeContainer(persistables);

        // Collects every master reported as changed, both from the delegates' own updates and from
        // the merge below; it is returned to the caller.
        WTHashSet mastersToSet = new WTHashSet();
        // create the split Rules Hash
        WTKeyedHashMap target2BuildRulesMap = new WTKeyedHashMap();
        // Rules are grouped by target part so each IBA delegate receives all rules of the parts it
        // handles in one call.
        for (int i = 0; i < buildRules.length; i++) {
            EPMBuildRule buildRule = (EPMBuildRule) buildRules[i];
            WTPart target = (WTPart) buildRule.getBuildTarget();
            WTCollection rulesForTarget = (WTCollection) target2BuildRulesMap.get(target);
            if (rulesForTarget == null) {
                rulesForTarget = new WTHashSet();
                target2BuildRulesMap.put(target, rulesForTarget);
            }
            rulesForTarget.add(buildRule);
        }

        EPMBuildDelegateFactory ibaDelegateFactory = new EPMBuildDelegateFactory();
        // The factory groups the target parts by IBA delegate; each map value is an array holding
        // the parts that delegate handles.
        Map ibaTarget2BuildRulesMap =
                ibaDelegateFactory.getBuildIBADelegateMap(
                        (WTPart[]) target2BuildRulesMap.wtKeySet()
                                .toArray(new WTPart[0]));
        Iterator it = ibaTarget2BuildRulesMap.keySet().iterator();
        // update the part
        while (it.hasNext()) {
            EPMBuildIBADelegate ibaDelegate = (EPMBuildIBADelegate) it.next();
            Object[] targets = (Object[]) ibaTarget2BuildRulesMap.get(ibaDelegate);
            WTHashSet rulesForTarget = new WTHashSet();
            // Merges the rule sets of all parts that share this delegate into one set for the call
            // below.
            for (int i = 0; i < targets.length; i++) {
                rulesForTarget.addAll((WTCollection) target2BuildRulesMap.get(targets[i]));
            }

            // First pass: the delegate updates model attributes on the masters itself and returns
            // the masters it changed.
            mastersToSet.addAll(ibaDelegate.updateModelAttributesOnMaster(rulesForTarget));
        }
        // create the split Rules Hash
        HashMap target2AttributeRulesHash = new HashMap();

        // A second grouping, this time by target part master, so the delegate is looked up once
        // per master rather than once per rule.
        HashMap rulesForAppDelegate = new HashMap();
        for (int i = 0; i < buildRules.length; i++) {
            BuildRule rule = buildRules[i];
            Mastered master = ((RevisionControlled) rule.getBuildTarget()).getMaster();
            ArrayList rulesForMaster = (ArrayList) rulesForAppDelegate.get(master);
            if (rulesForMaster == null) {
                rulesForMaster = new ArrayList();
                rulesForAppDelegate.put(master, rulesForMaster);
            }
            rulesForMaster.add(rule);
        }

        // Collect rules as per application delegate
        it = rulesForAppDelegate.keySet().iterator();
        // call all the application specific  delegate
        while (it.hasNext()) {
            Mastered master = (Mastered) it.next();
            ArrayList rules = (ArrayList) rulesForAppDelegate.get(master);

            // Looks up the delegate for the target part master. Rules of masters that map to equal
            // delegates are pooled in target2AttributeRulesHash below.
            EPMBuildIBADelegate ibaDelegate =
                    ibaDelegateFactory.getBuildIBADelegate((IBAHolder) master);

            // HashMap keyed by the delegate, so rules are pooled only for masters whose lookups
            // return equal delegate instances.
            WTHashSet rulesForAppDelegate2 = (WTHashSet) target2AttributeRulesHash.get(ibaDelegate);
            if (rulesForAppDelegate2 == null) {
                rulesForAppDelegate2 = new WTHashSet();
                target2AttributeRulesHash.put(ibaDelegate, rulesForAppDelegate2);
            }
            for (int i = 0; i < rules.size(); i++) {
                rulesForAppDelegate2.add((EPMBuildRule) rules.get(i));
            }
        }
        // Now get IBAs and as per definition build final hash Map

        WTKeyedHashMap targetIBAsHash = new WTKeyedHashMap();

        // key: target master, value: {values to publish, published definitions, owned definitions}
        HashMap targetDataHash = new HashMap();
        // Each delegate returns, per rule reference, a three-element array. The code below passes
        // element 0 as the values, element 1 as the published definition names and element 2 as
        // the owned definition names to updateTargetContainer.
        Collection keys = target2AttributeRulesHash.keySet();
        it = keys.iterator();

        while (it.hasNext()) {
            EPMBuildIBADelegate ibaDelegate = (EPMBuildIBADelegate) it.next();
            // get the hash of IBAs for this delegate
            Map attributesHash =
                    ibaDelegate.getAttributesToPublishOnMaster(
                            (WTHashSet) target2AttributeRulesHash.get(ibaDelegate));

            // get rules and IBAsValues
            Collection rules = attributesHash.entrySet();
            Iterator it2 = rules.iterator();

            while (it2.hasNext()) {
                Map.Entry rule2AttributesEntry = (Map.Entry) it2.next();
                // ibaDefValueList = ( {ibaValueHash,
                // ibaDefinitionsOwnedBySource, ibaDefinitionsPublishedByRule} )
                Object[] ibaDefValueList = (Object[]) rule2AttributesEntry.getValue();

                // get referenced rule and get the source Mastered object
                WTReference ruleReference = (WTReference) rule2AttributesEntry.getKey();
                // In this loop, source holds the rule's target part master, which receives the
                // values, and target holds the document master that supplies them.
                EPMBuildRule rule = (EPMBuildRule) ruleReference.getObject();
                IBAHolder source = (IBAHolder) ((WTPart) rule.getBuildTarget())
                        .getMaster();
                EPMDocumentMaster target = (EPMDocumentMaster) ((EPMDocument) rule.getBuildSource())
                        .getMaster();

                // get HashSet of definitions collected so far for this
                // source
                Object[] ibaDefValue =
                        (Object[]) targetDataHash.get(source);
                // One array per part master: the accumulated values, the published definition
                // names and the owned definition names, created the first time that master is
                // seen.
                if (ibaDefValue == null) {
                    ibaDefValue = new Object[3];
                    ibaDefValue[0] = new QueryResult();
                    ibaDefValue[1] = new HashSet();
                    ibaDefValue[2] = new HashSet();

                    targetDataHash.put(source, ibaDefValue);
                }

                // Definition names already taken, kept per part master and then per document
                // master. Deduplication therefore works only within one document's rules, and a
                // second document can still add values for the same definition to the same part
                // master.
                WTKeyedHashMap rule2collectedDefinitions =
                        (WTKeyedHashMap) targetIBAsHash.get(source);
                if (rule2collectedDefinitions == null) {
                    rule2collectedDefinitions = new WTKeyedHashMap();
                    targetIBAsHash.put(source, rule2collectedDefinitions);
                }

                HashSet definitions = (HashSet) rule2collectedDefinitions.get(target);
                if (definitions == null) {
                    definitions = new HashSet();
                    rule2collectedDefinitions.put(target, definitions);
                }

                // get the current IBAs
                QueryResult currentIBAValues = (QueryResult) ibaDefValue[0];
                // get the new IBAvalues
                QueryResult valuesToPublish = (QueryResult) ibaDefValueList[0];
                // Rewound because the delegate may already have read it, and rewound again after
                // the loop so the delegate's result is left at its start.
                valuesToPublish.reset();

                // append the attributes to the values to publish
                while (valuesToPublish.hasMoreElements()) {
                    AbstractValueView ibaValueToPublish =
                            (AbstractValueView) valuesToPublish.nextElement();
                    AttributeDefDefaultView definitionToPublish =
                            ibaValueToPublish.getDefinition();

                    // if the attribute value has not been defined on
                    // another rule
                    // for this source
                    if (!definitions.contains(definitionToPublish.getName())) {
                        // Only the first value seen for a definition name from this document is
                        // kept; a later value of the same definition, from this rule or another
                        // rule of the same document, is dropped. Example: values D=a, D=b, E=c
                        // keep D=a and E=c.
                        currentIBAValues.getObjectVectorIfc().addElement(ibaValueToPublish);
                        definitions.add(definitionToPublish.getName());
                    }

                }

                // reset the values for publish
                valuesToPublish.reset();

                // for this source we can delete any attributes not
                // publsihed in
                // this rule later
                ((HashSet) ibaDefValue[1]).addAll((HashSet) ibaDefValueList[1]);

                // for this source we also need to also collect the
                // definitions
                // that can be deleted if attributes are not published
                ((HashSet) ibaDefValue[2]).addAll((HashSet) ibaDefValueList[2]);
            }
        }

        // now update attribute containers
        keys = targetDataHash.keySet();
        // Applies the merged data to each part master's container. Every such master is added to
        // the result whether or not updateTargetContainer changed anything, since its return value
        // is ignored here.
        it = keys.iterator();
        while (it.hasNext()) {
            IBAHolder targetHolder = (IBAHolder) it.next();
            if (logger.isDebugEnabled()) {
                logger.debug("Updating targetMaster = " + targetHolder + " ["
                        + IdentityFactory.getDisplayIdentity(targetHolder)
                        + " ] ");
            }

            Object[] ibaDefValue = (Object[]) targetDataHash.get(targetHolder);

            // get the new Values to set
            QueryResult valuesToPublish = (QueryResult) ibaDefValue[0];
            // list of definitions published
            HashSet publishedDefinitions = (HashSet) ibaDefValue[1];
            // list of definitions which can be deleted but not the ones which have been published
            HashSet definitionsToDelete = (HashSet) ibaDefValue[2];

            // This container was loaded at the top of the method, since each rule's target master
            // was refreshed there.
            DefaultAttributeContainer ibaContainer = (DefaultAttributeContainer) targetHolder.getAttributeContainer();

            updateTargetContainer(
                    ibaContainer,
                    valuesToPublish,
                    publishedDefinitions,
                    definitionsToDelete);

            mastersToSet.add(targetHolder);

        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving buildTargetMaster");
        }

        // Returns the masters as a QueryResult built over the set's contents, so each master
        // appears once.
        QueryResult qr = new QueryResult();
        qr.getObjectVectorIfc().getVector().addAll(mastersToSet);
        return qr;
    }

    /**
     * Builds the target. The default implementation will build the links for every applicable
     * BuildRule. The A Role of the BuildRule holds the EPMDocumentMaster and the B Role holds the
     * WTPart
     *
     * @param buildRules
     * @param buildResolverDelegates
     * @return altered targets
     * @exception WTException
     */
    public BuildTarget[] build(WTCollection buildRules, BuildResolverDelegate[] buildResolverDelegates) throws WTException {
        // Resolves children with a LatestConfigSpec, so child documents are taken at their latest
        // iterations.
        return build(buildRules, new LatestConfigSpec(), buildResolverDelegates);
    }

    /**
     * Builds the target.
     *
     * @param buildRules set of buildrules for which output should be generated
     * @param configSpec the specs to generate output
     * @param buildResolverDelegates the parent master resolver delegates
     * @return the build target[]
     * @exception WTException
     */
    public BuildTarget[] build(WTCollection buildRules, ConfigSpec configSpec, BuildResolverDelegate[] buildResolverDelegates)
            throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering build with rule = " + buildRules + ", configSpec = " + configSpec);
        }

        // Null or empty input returns null rather than an empty array, and no children are
        // gathered.
        if ((buildRules == null) || (buildRules.size() == 0)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Leaving build");
            }
            return null;
        }

        WTHashSet outputSet = new WTHashSet();

        // all build rules which are applicable for BOM generation
        WTCollection bomGenerationRules = buildRules.subCollection(BuildRule.class, true);
        // get all the included links to determine all the components

        WTArrayList modelItemRefs = new WTArrayList();
        // Collects the model item master references of rules that name one, so they can be
        // inflated in a single call.
        Iterator it = bomGenerationRules.persistableIterator();

        while (it.hasNext()) {
            EPMBuildRule buildRule = (EPMBuildRule) it.next();

            if (buildRule.getModelItemMasterReference() != null
                    && buildRule.getModelItemMasterReference().getKey() != null) {
                modelItemRefs.add(buildRule.getModelItemMasterReference());
            }
        }

        // Inflating fetches those masters together before getChildren and the parent sort key call
        // getModelItemMaster on the rules.
        modelItemRefs.inflate();

        // this will return all the children for the rules.
        EPMBuildChildResolverDelegate epmResolverDelegate = null;
        // Without supplied resolvers, the factory's map is asked and only its first key is taken,
        // so one resolver serves every rule; an empty map leaves it null. With supplied resolvers,
        // only element 0 is used.
        if (buildResolverDelegates == null) {
            BuildDelegateFactory factory = new BuildDelegateFactory();
            Map resolverMap = factory.getBuildResolverDelegateMap(
                    (BuildRule[]) bomGenerationRules.toArray(new BuildRule[0]));

            for (Iterator i = resolverMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                epmResolverDelegate = (EPMBuildChildResolverDelegate) entry.getKey();
                break;
            }
        } else {
            epmResolverDelegate = (EPMBuildChildResolverDelegate) buildResolverDelegates[0];
        }

        // Table from getKey strings to LinkInfo entries; the buildBuildableLinks call that follows
        // consumes it to create and update usage links and occurrences.
        Hashtable tableChildren = getChildren(bomGenerationRules, configSpec, epmResolverDelegate);

        // create new linkages based upon the children;
        buildBuildableLinks(bomGenerationRules, tableChildren);

        // update the attributes for the contexts

        // create the split Rules Hash
        WTKeyedHashMap target2AttributeRulesHash = new WTKeyedHashMap();
        // Groups every rule by target part once more, this time for updateModelAttributes on the
        // parts themselves.
        it = bomGenerationRules.persistableIterator();
        while (it.hasNext()) {
            EPMBuildRule rule = (EPMBuildRule) it.next();
            WTPart target = (WTPart) rule.getBuildTarget();
            WTCollection rulesForTarget = (WTCollection) target2AttributeRulesHash.get(target);
            if (rulesForTarget == null) {
                rulesForTarget = new WTHashSet();
                target2AttributeRulesHash.put(target, rulesForTarget);
            }
            rulesForTarget.add(rule);
        }

        EPMBuildDelegateFactory ibaDelegateFactory = new EPMBuildDelegateFactory();
        Map ibaTarget2BuildRulesMap =
                ibaDelegateFactory.getBuildIBADelegateMap(
                        (WTPart[]) target2AttributeRulesHash
                                .wtKeySet()
                                .toArray(new WTPart[0]));

        it = ibaTarget2BuildRulesMap.keySet().iterator();
        while (it.hasNext()) {
            EPMBuildIBADelegate ibaDelegate = (EPMBuildIBADelegate) it.next();
            Object[] targets = (Object[]) ibaTarget2BuildRulesMap.get(ibaDelegate);
            WTHashSet rulesForTarget = new WTHashSet();
            for (int i = 0; i < targets.length; i++) {
                rulesForTarget.addAll((WTCollection) target2AttributeRulesHash.get(targets[i]));
            }

            // Targets the delegates report as changed become part of the output.
            outputSet.addAll(ibaDelegate.updateModelAttributes(rulesForTarget));

        }

        WTKeyedHashMap target2AttributeRulesMap = new WTKeyedHashMap();
        WTCollection sources = new WTArrayList();
        it = bomGenerationRules.persistableIterator();

        // Only rules with the build attributes role publish source attributes onto their targets;
        // their sources are collected for one container refresh.
        while (it.hasNext()) {
            EPMBuildRule buildRule = (EPMBuildRule) it.next();
            if (buildRule.isBuildAttributesRole()) {
                sources.add((EPMDocument) buildRule.getBuildSource());
                WTPart target = (WTPart) buildRule.getBuildTarget();

                ArrayList rulesForTarget = (ArrayList) target2AttributeRulesMap.get(target);

                if (rulesForTarget == null) {
                    rulesForTarget = new ArrayList();
                    target2AttributeRulesMap.put(target, rulesForTarget);
                }
                rulesForTarget.add(buildRule);

            }
        }

        // Source document containers are loaded before buildAttributes lets the delegates read
        // values from them.
        refreshAttributeContainer(sources);

        // buildAttributes refreshes the target containers itself and returns only the targets
        // whose container changed.
        WTCollection targets = buildAttributes(target2AttributeRulesMap);
        outputSet.addAll(targets);

        BuildTarget outputs[] = null;

        // The set has already removed duplicates between delegate output and attribute output, so
        // each target appears once in the array.
        outputs = (BuildTarget[]) outputSet.toArray(new BuildTarget[outputSet.size()]);

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving build");
        }

        return outputs;
    }

    /**
     * Reads externalization (version 957977401221134810L).
     *
     * @param input
     * @param classVersionUID
     * @param calledFromSuper
     * @return true, if successful
     * @exception IOException,
     *                ClassNotFoundException
     */
    private boolean readVersion957977401221134810L(ObjectInput input, long classVersionUID, boolean calledFromSuper)
            throws IOException, ClassNotFoundException {
        // Current format: no fields follow the UID, so there is nothing to read.
        return true;
    }

    /**
     * Gets the children for the applicable set of WTParts.
     *
     * @param buildRules
     * @param configSpec the specs to generate output
     * @param epmResolverDelegate resolves the child part when several parts are candidates
     * @return Table keyed by the target and the build reference of the child, with LinkInfo values
     * @exception EPMException,
     *                WTException
     * @throws WTException the wT exception
     */
    protected Hashtable getChildren(WTCollection buildRules, ConfigSpec configSpec, EPMBuildChildResolverDelegate epmResolverDelegate)
            throws EPMException, WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering getChildren with rule = " + buildRules + ", configSpec = " + configSpec);
        }

        // Filled with one LinkInfo per getKey string; a later link that reaches the same key
        // merges into the existing entry instead of creating a new one.
        Hashtable tableOfChildren = new Hashtable();
        // Access checks are off for every query and navigation below, so all links and rules are
        // seen. The previous setting is restored in the finally block and switched on briefly only
        // while error texts are built.
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Part master to the representation rules that target it. Both the member link pass
            // and the model item pass fill and read it to find entries made under another child
            // for the same part.
            WTKeyedHashMap target2ChildPartMastersMap = new WTKeyedHashMap();

            QueryResult allMemberLinks = null;

            // Parent document reference to its document-level structure rules; one document can be
            // built into several parts, each with its own rule.
            HashMap rulesForDoc = new HashMap();
            WTHashSet documents = new WTHashSet();
            ObjectReference docRef = null;
            Vector rulesCol = null;
            // Column positions in each row returned by navigateMasterToIteration: index 0 is the
            // member link, index 1 the child iteration.
            int linkIdx = 0, childIdx = 1;

            Iterator it = buildRules.persistableIterator();
            while (it.hasNext()) {
                EPMBuildRule buildRule = (EPMBuildRule) it.next();
                // Only structure rules without a model item master take part in member link
                // navigation; rules that name a model item master are handled in the model item
                // pass further down.
                boolean newModel = buildRule.isBuildStructureRole()
                        && (buildRule.getModelItemMasterReference() == null || buildRule.getModelItemMasterReference()
                        .getKey() == null);

                if (newModel) {
                    EPMDocument doc = (EPMDocument) buildRule.getBuildSource();
                    documents.add(doc);

                    docRef = ObjectReference.newObjectReference(doc);

                    rulesCol = (Vector) rulesForDoc.get(docRef);
                    if (rulesCol == null) {
                        rulesCol = new Vector();
                        rulesForDoc.put(docRef, rulesCol);
                    }
                    rulesCol.add(buildRule);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("documents = " + documents);
                logger.debug("rulesForDoc = " + rulesForDoc);
            }

            // get the allMemberLinks for the contexts
            // find all the childUses for the contexts.

            // build spec for finding member links.
            QuerySpec spec = new QuerySpec(EPMMemberLink.class);
            // Suppressed and substitute member links are excluded by the query itself, so they
            // never reach the BOM item check.
            spec.appendWhere(new SearchCondition(EPMMemberLink.class,
                    "suppressed", "FALSE"), 0);
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(EPMMemberLink.class,
                    "substitute", "FALSE"), 0);

            // now find members using select.
            allMemberLinks =
                    EPMStructureHelper.service.navigateMasterToIteration(
                            EPMHelper.toQueryResult(documents),
                            EPMMemberLink.class,
                            spec,
                            false,
                            configSpec);

            linkIdx = 0;
            childIdx = 1;
            // Link column only, used to ask which member links are BOM items.
            QueryResult extractedLinks = EPMQueryHelper.extractObjects(allMemberLinks, linkIdx);

            if (logger.isDebugEnabled()) {
                logger.debug("allMemberLinks = " + new WTHashSet(extractedLinks));
            }
            WTHashSet memberLinkSet = new WTHashSet(extractedLinks);

            // Fills the parent role of each link from the documents already loaded, which avoids a
            // separate fetch per link.
            LinkUtilities.inflateRoleObjects(memberLinkSet, EPMMemberLink.class,
                    "roleAObject", documents);

            EPMOperationWrapper wrapper = new EPMOperationWrapper();

            // EPMOperationWrapper decides which member links are BOM items; rows whose links are
            // not are dropped next.
            WTCollection buildableLinks = wrapper.getBOMItems(memberLinkSet);

            if (logger.isDebugEnabled()) {
                logger.debug("buildableMemberLinks = " + buildableLinks);
            }

            // Removes non-buildable rows straight from the result's backing vector, so all later
            // passes over allMemberLinks see buildable links only.
            Iterator itvtemp = allMemberLinks.getObjectVectorIfc().getVector().iterator();
            EPMMemberLink v_link = null;
            while (itvtemp.hasNext()) {
                Persistable v_obj[] = (Persistable[]) itvtemp.next();
                v_link = (EPMMemberLink) v_obj[linkIdx];

                if (!buildableLinks.contains(v_link)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("ignoring link = " + v_link);
                    }
                    itvtemp.remove();
                }
            }

            // All member link work sits in this block. With no buildable links the method goes on
            // to model items with the table still empty.
            if (allMemberLinks != null && allMemberLinks.size() > 0) {

                // Find all the usesocucrrences at first for all the context documents at ones.
                QuerySpec querySpec = new QuerySpec(EPMUsesOccurrence.class);

                // One query fetches the uses occurrences of every context document at once, by
                // context reference id, instead of one query per link.
                querySpec.appendWhere(new SearchCondition(EPMUsesOccurrence.class,
                        "contextReference.key.id", documents.toArray(
                        new long[documents.size()])), 0, -1);

                WTHashSet usesOccurrences = new WTHashSet(PersistenceHelper.manager.find(querySpec));
                if (logger.isDebugEnabled()) {
                    logger.debug("usesOccurrences = " + usesOccurrences);
                }

                // Child iterations from column 1, gathered so their representation rules can be
                // found in a single service call.
                QueryResult childDocs = new QueryResult();

                HashMap rdHash = new HashMap();

                HashMap repShipRulesMap = new HashMap();

                QueryResult cadZRRules = null;
                // find the representation rules for the child documents

                WTHashSet allChilds = new WTHashSet();

                while (allMemberLinks.hasMoreElements()) {
                    Persistable v_obj[] = (Persistable[]) allMemberLinks.nextElement();
                    EPMMemberLink rLink = (EPMMemberLink) v_obj[linkIdx];

                    if (v_obj[childIdx] instanceof EPMDocumentMaster)
                        allChilds.add(v_obj[childIdx]);

                    childDocs.getObjectVectorIfc().addElement(v_obj[childIdx]);
                }

                if (childDocs.size() > 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("childDocs = " + childDocs);
                    }
                    // Rules whose sources are the child documents; the part targets of these rules
                    // are the candidates each child can become.
                    cadZRRules = BuildHelper.service.getTargetsForSources(childDocs,
                            EPMBuildRule.class);

                    while (cadZRRules.hasMoreElements()) {
                        EPMBuildRule buildRule = (EPMBuildRule) cadZRRules.nextElement();
                        // Document-level representation rules only; rules naming a model item
                        // master are gathered later in the model item pass.
                        boolean newModel = buildRule.isCadRepresentationRole()
                                && (buildRule.getModelItemMasterReference() == null || buildRule
                                .getModelItemMasterReference().getKey() == null);
                        if (newModel) {
                            EPMDocument doc = (EPMDocument) buildRule.getBuildSource();
                            // Keyed by the child's master id, so the rules apply to whichever
                            // iteration of that master the config spec selected.
                            Long docKey = new Long(getMasterID(doc));
                            WTHashSet rules = (WTHashSet) repShipRulesMap.get(docKey);
                            if (rules == null) {
                                rules = new WTHashSet();
                                repShipRulesMap.put(docKey, rules);
                            }

                            rules.add(buildRule);

                            // Also indexed by target part master, so a later entry for the same
                            // part under another child document can be found.
                            WTPartMaster target = (WTPartMaster) ((WTPart) buildRule.getBuildTarget()).getMaster();

                            WTHashSet targetReps = (WTHashSet) target2ChildPartMastersMap.get(target);

                            if (targetReps == null) {
                                targetReps = new WTHashSet();
                                target2ChildPartMastersMap.put(target, targetReps);
                            }

                            targetReps.add(buildRule);
                        }
                    }

                }
                if (logger.isDebugEnabled()) {
                    logger.debug("buildRules = " + repShipRulesMap);
                }

                // Collects the member link objects. The reset is needed because the previous loop
                // consumed the result.
                WTHashSet allLinks = new WTHashSet();
                allMemberLinks.reset();
                while (allMemberLinks.hasMoreElements()) {
                    allLinks.add(
                            ((EPMMemberLink) ((Persistable[]) allMemberLinks.nextElement())[linkIdx]));
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("links = " + allLinks);
                }

                WTCollection links = new WTArrayList();

                it = usesOccurrences.persistableIterator();
                while (it.hasNext()) {
                    UsesOccurrence uo = (UsesOccurrence) it.next();
                    // Groups the occurrences by the id of the member link they belong to; the main
                    // pass below computes the same id from each link to look its occurrences up.
                    Long linkId = new Long(
                            ((ObjectIdentifier) uo.getLinkReference().getKey()).getId());

                    if (!rdHash.containsKey(linkId)) {
                        rdHash.put(linkId, new ArrayList());
                    }

                    ((ArrayList) rdHash.get(linkId)).add(uo);

                    links.add(uo.getLinkReference());
                }

                // Connects the occurrences' link references to the member link objects already in
                // memory.
                allLinks.connectAll(links);

                if (logger.isDebugEnabled()) {
                    logger.debug("rdHash = " + rdHash);
                }

                // if a child document belongs to the rules then it should be
                // component.
                // 1. If a child document is processed than it should not re processed.
                // 2. If a childDocument is not processed for occurrence and the child doc
                // master
                // is same then it also should be not processed:

                ArrayList errorElement = new ArrayList();

                // Main pass: one iteration per buildable member link row, producing or extending
                // one LinkInfo for each rule of the link's parent document.
                allMemberLinks.reset();

                while (allMemberLinks.hasMoreElements()) {
                    Persistable v_obj[] = (Persistable[]) allMemberLinks.nextElement();

                    EPMMemberLink link = (EPMMemberLink) v_obj[linkIdx];
                    Long linkId = new Long(PersistenceHelper.getObjectIdentifier(link).getId());

                    EPMDocument childDoc = (EPMDocument) v_obj[childIdx];

                    Long childDocKey = new Long(getMasterID(childDoc));

                    // A link is a bulk item unless it is exactly 1 EA. Examples: 1 EA is not bulk,
                    // 3 EA is bulk, and 1 of any other unit is bulk.
                    boolean isBulkItem = (link.getQuantity().getAmount() != 1.0)
                            || !(link.getQuantity().getUnit().equals(QuantityUnit.EA));

                    // when the link has uses occurrences, only a non-EA unit makes it a bulk item
                    ArrayList allusages = (ArrayList) rdHash.get(linkId);
                    if (allusages != null && allusages.size() > 0)
                    {
                        // With uses occurrences present the amount no longer matters. For example,
                        // 3 EA with three occurrences is not bulk, while any non-EA unit stays
                        // bulk.
                        isBulkItem = !(link.getQuantity().getUnit().equals(QuantityUnit.EA));
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing link  = " + link + " childDoc = " + childDoc + " [ "
                                + IdentityFactory.getDisplayIdentity(childDoc) + " ] "
                                + " childDocKey=" + childDocKey + " bulkItem=" + isBulkItem);
                    }

                    // get the parent rules for set of servieceables.
                    rulesCol = (Vector) rulesForDoc.get(link.getRoleAObjectRef());

                    EPMBuildRule parentRule = null;

                    int i = 0;

                    // One pass per rule of the parent document, so a document built into two parts
                    // yields entries for each target part.
                    for (i = 0; i < rulesCol.size(); i++) {
                        parentRule = (EPMBuildRule) rulesCol.elementAt(i);
                        EPMBuildRule childBuildRule = null;
                        WTPart parentPart = (WTPart) parentRule.getBuildTarget();

                        WTPartMaster serviceable = null;

                        // Representation rules of the child's master. When there are none,
                        // serviceable stays null and the entry will carry a null usesTargetMaster.
                        WTCollection childPartMastersSet = (WTCollection) repShipRulesMap.get(childDocKey);
                        if (childPartMastersSet != null) {
                            WTHashSet childPartMasters = new WTHashSet();
                            Iterator itr = childPartMastersSet.persistableIterator();
                            while (itr.hasNext()) {
                                childPartMasters.add(((WTPart) ((EPMBuildRule) itr.next())
                                        .getBuildTarget()).getMaster());
                            }

                            // Several rules can target the same part master, so distinct masters
                            // are counted; only a real choice between two or more parts needs the
                            // resolver.
                            if (childPartMasters.size() == 1) {
                                childBuildRule = (EPMBuildRule) childPartMastersSet
                                        .persistableIterator()
                                        .next();
                                serviceable = (WTPartMaster) ((WTPart) childBuildRule
                                        .getBuildTarget())
                                        .getMaster();
                            } else {
                                // Ambiguous child: gathers the usage links from the parent part to
                                // every candidate master, split into built, candidate and
                                // non-buildable links as BuildHelper reports them.
                                WTHashSet builtLinks = new WTHashSet();
                                WTHashSet candidateLinks = new WTHashSet();
                                WTHashSet nonBuildableLinks = new WTHashSet();

                                itr = childPartMasters.persistableIterator();
                                while (itr.hasNext()) {
                                    WTPartMaster master = (WTPartMaster) itr.next();
                                    builtLinks.addAll(
                                            BuildHelper.service.getBuiltLinks(parentPart, master));
                                    candidateLinks.addAll(
                                            BuildHelper.service.getCandidateLinks(parentPart,
                                                    master));
                                    nonBuildableLinks.addAll(
                                            BuildHelper.service.getNonBuildableLinks(parentPart,
                                                    master));
                                }

                                // Match a part by matching build reference. This part of
                                // real build rules for this target
                                WTPartUsageLink matchedLink = null;
                                // Looks for a built usage link that already carries an occurrence
                                // with this member link's reference. Such a link shows which part
                                // was chosen for this link by an earlier build.
                                Iterator usageItr = builtLinks.persistableIterator();
                                while (usageItr.hasNext()) {
                                    WTPartUsageLink usageLink = (WTPartUsageLink) usageItr.next();
                                    itr = childPartMastersSet.persistableIterator();

                                    while (itr.hasNext()) {
                                        // matching by build reference

                                        EPMBuildRule tempRule = (EPMBuildRule) itr.next();

                                        // The reference is the child rule's tag plus the member
                                        // link's unique link id, the same form
                                        // createOccurrencesForBuiltLink gives occurrences of links
                                        // without uses occurrences.
                                        BuildReference brKey = BuildReference.newBuildReference(
                                                getApplicationTag(tempRule), "" + link.getUniqueLinkID());

                                        PartUsesOccurrence occ = (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(
                                                usageLink, brKey);

                                        if (occ != null) {
                                            matchedLink = usageLink;
                                            break;
                                        }
                                    }
                                }

                                // The matched link goes to the resolver as a separate argument and
                                // is kept out of the pooled list.
                                if (matchedLink != null) {
                                    builtLinks.remove(matchedLink);
                                }

                                WTHashSet allLinks2 = new WTHashSet();
                                allLinks2.addAll(builtLinks);
                                allLinks2.addAll(candidateLinks);
                                allLinks2.addAll(nonBuildableLinks);

                                // The resolver decides which of the candidate parts
                                // becomes the child for this link.
                                serviceable = (WTPartMaster) epmResolverDelegate.getChildPart(parentPart, (EPMDocument) parentRule.getBuildSource(),
                                        childDoc, childPartMastersSet, link, matchedLink, allLinks2);

                                // Maps the resolver's part master back to the rule that targets
                                // it. If no rule matches, childBuildRule stays null.
                                if (serviceable != null) {
                                    Iterator itor = childPartMastersSet.persistableIterator();

                                    while (itor.hasNext()) {
                                        EPMBuildRule tempRule = (EPMBuildRule) itor.next();
                                        if (PersistenceHelper.isEquivalent(((WTPart) tempRule.getBuildTarget()).getMaster(),
                                                serviceable)) {
                                            childBuildRule = tempRule;
                                            break;
                                        }

                                    }
                                } else {
                                    // In this condition there is no way to decide which part
                                    // should be the component, so report an error.

                                    WTHashSet objects = new WTHashSet();
                                    // No part could be chosen. The error lists the child document
                                    // and every candidate part, and processing continues so all
                                    // such conflicts are thrown together after the loop.
                                    Iterator itor = childPartMastersSet.persistableIterator();

                                    while (itor.hasNext()) {
                                        objects.add(((EPMBuildRule) itor.next()).getBuildTarget());
                                    }

                                    // Enforcement is switched on while display identities are
                                    // gathered for the message, then set back to its previous
                                    // value.
                                    boolean enf = SessionServerHelper.manager.setAccessEnforced(true);
                                    try {
                                        Object[] args =
                                                new Object[]{
                                                        ((EPMDocument) childDoc).getDisplayIdentity(),
                                                        new LocalizableMessageCollection(Arrays.asList(
                                                                IdentityFactory
                                                                        .getDisplayIdentifiers(
                                                                                objects)))};
                                        WTHashSet errorObjects = new WTHashSet();
                                        errorObjects.add(childDoc);
                                        errorObjects.addAll(objects);

                                        errorElement.add(new EPMErrorElement(errorObjects,
                                                new WTMessage(RESOURCE, buildResource.MULTIPLE_IMAGE_ASSOC_FOR_CHILD_DOC, args)));

                                    } finally {
                                        SessionServerHelper.manager.setAccessEnforced(enf);
                                    }

                                }
                            }

                        }

                        // Child key. For a non-bulk item it is the child master id, so several 1
                        // EA placements of the same master under one parent share a key and merge.
                        // For a bulk item it is the unique link id, so each link stays separate.
                        // Example: two 1 EA links to master 5001 both give 5001 and become one
                        // entry of 2 EA.
                        String brKey = null;
                        // now the key will be based upon the bulkItem parameter, if
                        // bulkItem, then
                        // the same object appearing multiple times should get aggregated
                        if (!isBulkItem) {
                            brKey = childDocKey.toString();
                        } else {
                            brKey = "" + link.getUniqueLinkID();
                        }

                        // Reference stored on the entry and later on the usage link: the parent
                        // rule's tag plus the child key, without the part.
                        BuildReference brKey1 = BuildReference.newBuildReference(getApplicationTag(parentRule), brKey);

                        // add the part info

                        String brKey2 = brKey;
                        // For non-bulk children the resolved part master id is appended for the
                        // lookup key, so one child document resolved to different parts gives
                        // separate entries. Example: child master 5001 and part master 7002 give
                        // 5001:7002.
                        if (serviceable != null && !isBulkItem) {
                            brKey2 += ":"
                                    + PersistenceHelper.getObjectIdentifier(serviceable).getId();
                        }

                        BuildReference brKey3 = BuildReference.newBuildReference(getApplicationTag(parentRule), brKey2);
                        // getKey reduces the target id and this reference to their hash codes,
                        // prefixed with /CM/ or /ML/.
                        String key = getKey(
                                PersistenceHelper.getObjectIdentifier(parentRule.getBuildTarget()),
                                brKey3, isBulkItem);

                        LinkInfo info = (LinkInfo) tableOfChildren.get(key);

                        // A non-bulk child with a part but no entry yet: look for an entry made
                        // for the same part under another child document, so two documents built
                        // into one part merge onto one usage link.
                        if (info == null && !isBulkItem && serviceable != null) {
                            WTHashSet reps = (WTHashSet) target2ChildPartMastersMap.get(serviceable);

                            if (reps != null) {
                                Iterator itr = reps.persistableIterator();
                                // the entry might have been created for some other context
                                while (itr.hasNext()) {
                                    EPMBuildRule tempRule = (EPMBuildRule) itr.next();
                                    EPMDocument doc = (EPMDocument) tempRule.getBuildSource();
                                    // The current child document was already tried through the key
                                    // computed above.
                                    if (PersistenceHelper.isEquivalent(doc, childDoc)) {
                                        continue;
                                    }

                                    Long docKey = new Long(getMasterID(doc));

                                    // Rebuilds the key the other document would have produced, its
                                    // master id and the part id, in the same form as above.
                                    String brKey4 = "" + docKey + ":"
                                            + PersistenceHelper.getObjectIdentifier(serviceable).getId();

                                    BuildReference brKey5 = BuildReference.newBuildReference(
                                            getApplicationTag(parentRule), brKey4);
                                    String key2 =
                                            getKey(
                                                    PersistenceHelper.getObjectIdentifier(parentRule.getBuildTarget()),
                                                    brKey5, isBulkItem);
                                    info = (LinkInfo) tableOfChildren.get(key2);

                                    if (info != null)
                                        break;
                                }
                            }
                        }

                        // New entry. A fresh Quantity is made because merging later changes the
                        // amount in place.
                        if (info == null) {
                            Quantity q = Quantity.newQuantity(link.getQuantity().getAmount(), link.getQuantity().getUnit());
                            info = new LinkInfo((EPMDocumentMaster) childDoc.getMaster(), q);

                            // 1. update the epmusesoccurrence
                            info.updateEPMUsesOccurrences(link, allusages);

                            // 2. store the child part finally resolved
                            info.usesTargetMaster = serviceable;

                            // 3. put actual build rule of service in mapped hash
                            info.rulesForChild.put(link, childBuildRule);

                            // 4. update the parent build rule
                            info.ruleForParent = parentRule;

                            // 5. Create a list of linkids which contribute to 'info'
                            info.memberLinks.add(link);

                            // 6. a new key, means no LinkInfo for this combination found,
                            // means
                            //  components does not appear twice
                            info.bulkItem = isBulkItem;

                            info.buildReference = brKey1;
                            info.linkForBuildReference = link;
                            tableOfChildren.put(key, info);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Created new entry into tableChildren info with key = "
                                        + key + " and info  = " + info.getStringValue());
                            }
                        } else {
                            // find aggregated amount
                            double amt =
                                    info.quantity.getAmount() + link.getQuantity().getAmount();
                            // Merging: amounts add up and the unit is kept. Example: 1 EA plus 1
                            // EA becomes 2 EA. A differing reference marks the entry flexible, and
                            // the entry's reference moves to the new link only if that link sorts
                            // first.
                            info.quantity.setAmount(amt);

                            // 1.
                            info.memberLinks.add(link);

                            // 2.
                            info.updateEPMUsesOccurrences(link, allusages);

                            // 3.
                            info.rulesForChild.put(link, childBuildRule);

                            // 4.

                            if (!info.buildReference.equals(brKey1))
                                info.flexibleComponent = true;

                            // 5. take the build reference of the link that sorts first
                            if (compare(info.linkForBuildReference, link) > 0) {
                                // Replacing reference, link and master together keeps all three
                                // taken from the same link, so the entry's reference does not
                                // depend on query order.
                                info.buildReference = brKey1;
                                info.linkForBuildReference = link;
                                info.master = childDoc.getMaster();
                            }

                            if (logger.isDebugEnabled()) {
                                logger.debug("Updating entry into tableChildren info with key = "
                                        + key + " and info  = " + info.getStringValue());
                            }
                        }
                    }

                }

                // All ambiguous children of the member link pass are reported in one
                // non-overrideable conflict; nothing has been written to the database at this
                // point.
                if (!errorElement.isEmpty()) {
                    throw new EPMNonOverrideableConflictException(errorElement,
                            new WTMessage(RESOURCE, buildResource.MULTIPLE_IMAGE_ASSOC_CHILDS, null));
                }
            }

            // update links based on model items
            // let us first find the model items for these doc rules and their links

            WTKeyedHashMap rule2ModelItemLinks = getModelItemsLinks(buildRules);
            if (logger.isDebugEnabled()) {
                logger.debug("rule2ModelItemLinks = " + rule2ModelItemLinks);
            }

            WTHashSet allModelItemLinks = new WTHashSet();
            // Flattens all model item links so they can be checked as BOM items in one call.
            for (Iterator itor = rule2ModelItemLinks.values().iterator(); itor.hasNext(); ) {
                allModelItemLinks.addAll((Collection) itor.next());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("bomItems = " + allModelItemLinks);
            }

            WTCollection allBuidableModelItemLinks = wrapper.getBOMItems(allModelItemLinks);

            if (logger.isDebugEnabled()) {
                logger.debug("buildableItems = " + allBuidableModelItemLinks);
            }

            // now remove the modellinks which are no more valid for links
            for (Iterator itor = rule2ModelItemLinks.values().iterator(); itor.hasNext(); ) {
                // Removes non-BOM links in place from the map's value collections, so the loops
                // below see buildable model item links only.
                it = ((WTCollection) itor.next()).persistableIterator();
                while (it.hasNext()) {
                    ModelItemLink link = (ModelItemLink) it.next();
                    if (!allBuidableModelItemLinks.contains(link)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("ignoring  modelItemLink = " + link);
                        }
                        it.remove();
                    }

                }
            }

            // find the model item representation rules of the context documents
            WTKeyedHashMap buildRulesForModelItems = new WTKeyedHashMap(10, 2);
            // Context documents of the rules that have model item links, used to look up their
            // representation rules.
            WTHashSet modelItemDocs = new WTHashSet();
            for (it = rule2ModelItemLinks.wtKeySet().persistableIterator(); it.hasNext(); ) {
                EPMBuildRule r = (EPMBuildRule) it.next();
                modelItemDocs.add((EPMDocument) r.getBuildSource());
            }

            if (modelItemDocs.size() > 0) {
                // let us now find all the existing parts rules  for corresponding docs
                // which requires ref des names to be matched

                WTArrayList masterRefs = new WTArrayList();
                QueryResult modelItemDocQR = EPMHelper.toQueryResult(modelItemDocs);
                QueryResult modelItemZRules =
                        BuildHelper.service.getTargetsForSources(
                                modelItemDocQR,
                                EPMBuildRule.class);

                while (modelItemZRules.hasMoreElements()) {
                    EPMBuildRule buildRule = (EPMBuildRule) modelItemZRules.nextElement();
                    // Representation rules that do name a model item master, the reverse of the
                    // filter used in the member link pass.
                    boolean newModel =
                            buildRule.isCadRepresentationRole()
                                    && (buildRule.getModelItemMasterReference() != null)
                                    && (buildRule.getModelItemMasterReference().getKey() != null);

                    if (newModel) {
                        // Their model item masters are inflated together once collection ends,
                        // before getModelItemMaster is called on these rules below.
                        masterRefs.add(buildRule.getModelItemMasterReference());

                        EPMDocument doc = (EPMDocument) buildRule.getBuildSource();

                        // Grouped by context document; the candidate search below narrows them by
                        // model item master.
                        WTHashSet rules = (WTHashSet) buildRulesForModelItems.get(doc);
                        if (rules == null) {
                            rules = new WTHashSet();
                            buildRulesForModelItems.put(doc, rules);
                        }

                        rules.add(buildRule);

                        WTPartMaster target = (WTPartMaster) ((WTPart) buildRule.getBuildTarget()).getMaster();

                        // Shares target2ChildPartMastersMap with the member link pass, so entries
                        // from either pass can be found through the part master.
                        WTHashSet targetReps = (WTHashSet) target2ChildPartMastersMap.get(target);

                        if (targetReps == null) {
                            targetReps = new WTHashSet();
                            target2ChildPartMastersMap.put(target, targetReps);
                        }

                        targetReps.add(buildRule);
                    }
                }

                if (!masterRefs.isEmpty()) {
                    masterRefs.inflate();
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("buildRulesForModelItems = " + buildRulesForModelItems);
            }

            ArrayList errorElement = new ArrayList();
            // read each con doc and determine if there is a match
            Iterator it2 = rule2ModelItemLinks.wtKeySet().persistableIterator();

            while (it2.hasNext()) {
                EPMBuildRule buildRule = (EPMBuildRule) it2.next();

                // Parent part and context document of this rule; every model item link of the rule
                // is matched against the context document's rules.
                WTPart parentPart = (WTPart) buildRule.getBuildTarget();
                EPMDocument doc = (EPMDocument) buildRule.getBuildSource();

                if (logger.isDebugEnabled()) {
                    logger.debug(" Processing rule = " + buildRule + " context = " + doc + " [ " +
                            IdentityFactory.getDisplayIdentity(doc) + " ]");
                }

                for (Iterator modeItemLinkItr =
                        ((WTCollection) rule2ModelItemLinks.get(buildRule))
                                .persistableIterator();
                     modeItemLinkItr.hasNext(); ) {

                    ModelItemLink modelItemLink =
                            (ModelItemLink) modeItemLinkItr.next();
                    // Here serviceable is the child model item master, not a part; the resolved
                    // part goes into serviceableMaster.
                    ModelItemMaster serviceable = modelItemLink.getChildMaster();

                    if (logger.isDebugEnabled()) {
                        logger.debug(" Processing modelItemLink = " + modelItemLink
                                + " child = " + serviceable + " [ " +
                                IdentityFactory.getDisplayIdentity(serviceable) + " ]");
                    }

                    EPMBuildRule r = null;
                    WTPartMaster serviceableMaster = null;
                    {
                        // find the match now

                        // we can have more than 1 rule for the child model item
                        WTHashSet candidateRules = new WTHashSet();
                        // Candidates are the context document's representation rules whose model
                        // item master reference equals the link's child role reference.
                        WTHashSet rules = (WTHashSet) buildRulesForModelItems.get(doc);
                        if (rules != null) {
                            for (Iterator itor = rules.persistableIterator(); itor.hasNext(); ) {
                                EPMBuildRule rule = (EPMBuildRule) itor.next();
                                if (rule.getModelItemMasterReference()
                                        .equals(modelItemLink.getRoleBObjectRef())) {
                                    candidateRules.add(rule);
                                }
                            }
                        }

                        WTHashSet parts = new WTHashSet();
                        for (Iterator itor = candidateRules.persistableIterator(); itor.hasNext(); ) {
                            EPMBuildRule rule = (EPMBuildRule) itor.next();
                            parts.add(((WTPart) rule.getBuildTarget()).getMaster());
                        }

                        // No candidate rule leaves r and serviceableMaster null. The entry is
                        // still recorded, but buildBuildableLinks skips it.
                        if (!candidateRules.isEmpty()) {
                            EPMBuildRule childBuildRule = null;
                            // One distinct part master among the candidates means no choice is
                            // needed; its first rule is taken.
                            if (parts.size() == 1) {
                                // only single candidate
                                r = (EPMBuildRule) candidateRules
                                        .persistableIterator()
                                        .next();

                                serviceableMaster =
                                        (WTPartMaster) ((WTPart) r.getBuildTarget()).getMaster();
                            } else {

                                // Ambiguous model item: the same gathering of built, candidate and
                                // non-buildable usage links as in the member link pass.
                                WTHashSet builtLinks = new WTHashSet();
                                WTHashSet candidateLinks = new WTHashSet();
                                WTHashSet nonBuildableLinks = new WTHashSet();

                                for (Iterator itor = parts.persistableIterator(); itor.hasNext(); ) {
                                    WTPartMaster master = (WTPartMaster) itor.next();
                                    builtLinks.addAll(
                                            BuildHelper.service.getBuiltLinks(parentPart, master));
                                    candidateLinks.addAll(
                                            BuildHelper.service.getCandidateLinks(parentPart,
                                                    master));
                                    nonBuildableLinks.addAll(
                                            BuildHelper.service.getNonBuildableLinks(parentPart,
                                                    master));
                                }

                                WTPartUsageLink matchedLink = null;
                                // now first look at the predefined

                                for (Iterator usageItor = builtLinks.persistableIterator(); usageItor.hasNext(); ) {
                                    WTPartUsageLink usageLink = (WTPartUsageLink) usageItor.next();
                                    for (Iterator itor = candidateRules.persistableIterator(); itor.hasNext(); ) {
                                        EPMBuildRule tempRule = (EPMBuildRule) itor.next();
                                        // Occurrence references for model item links use the
                                        // link's unique id where member links use their unique
                                        // link id.
                                        BuildReference brKey =
                                                BuildReference.newBuildReference(
                                                        getApplicationTag(tempRule),
                                                        "" + modelItemLink.getUniqueId());

                                        PartUsesOccurrence occ =
                                                (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(
                                                        usageLink,
                                                        brKey);

                                        if (occ != null) {
                                            // this part has actually been built
                                            // by the build process
                                            matchedLink = usageLink;
                                            break;

                                        }
                                    }
                                }

                                if (matchedLink != null)
                                    builtLinks.remove(matchedLink);

                                WTHashSet allLinks = new WTHashSet();
                                allLinks.addAll(builtLinks);
                                allLinks.addAll(candidateLinks);
                                allLinks.addAll(nonBuildableLinks);

                                // The resolver decides which of the candidate parts
                                // becomes the child for this link.
                                serviceableMaster = (WTPartMaster) epmResolverDelegate.getChildPart(
                                        parentPart,
                                        (EPMDocument) buildRule.getBuildSource(),
                                        modelItemLink.getChildMaster(),
                                        candidateRules,
                                        modelItemLink,
                                        matchedLink,
                                        allLinks);

                                // The resolved part is mapped back to its rule. Failures add an
                                // error and are thrown together after the loop, as in the member
                                // link pass.
                                if (serviceableMaster != null) {
                                    // match rule for the final resolution
                                    for (Iterator itor = candidateRules.persistableIterator(); itor.hasNext(); ) {
                                        EPMBuildRule rule = (EPMBuildRule) itor.next();
                                        if (PersistenceHelper.isEquivalent(
                                                ((WTPart) rule.getBuildTarget()).getMaster(), serviceableMaster)) {
                                            r = rule;
                                            break;
                                        }
                                    }

                                } else {
                                    // In this condition there is no way to decide which part
                                    // should be the component, so report an error.

                                    WTHashSet objects = new WTHashSet();
                                    Iterator itor = candidateRules.persistableIterator();

                                    while (itor.hasNext()) {
                                        childBuildRule = (EPMBuildRule) itor.next();
                                        objects.add(childBuildRule.getBuildTarget());
                                    }

                                    // Enforcement is turned on for the display identities in the
                                    // message only, then restored.
                                    boolean enf = SessionServerHelper.manager.setAccessEnforced(true);
                                    try {
                                        Object[] args =
                                                new Object[]{
                                                        doc.getDisplayIdentity(),
                                                        modelItemLink.getChildMaster().getDisplayIdentity(),
                                                        new LocalizableMessageCollection(
                                                                Arrays.asList(IdentityFactory.getDisplayIdentifiers(objects)))};

                                        WTHashSet errorObjects = new WTHashSet();
                                        errorObjects.add(doc);
                                        errorObjects.add(modelItemLink.getChildMaster());
                                        errorObjects.addAll(objects);
                                        errorElement.add(new EPMErrorElement(errorObjects,
                                                new WTMessage(RESOURCE, buildResource.MULTIPLE_IMAGE_ASSOC_FOR_MODEL_ITEM, args)));

                                    } finally {
                                        SessionServerHelper.manager.setAccessEnforced(enf);
                                    }
                                }
                            }
                        }
                    }

                    // Same bulk test as for member links, but without the uses occurrence
                    // exception: anything other than exactly 1 EA is bulk.
                    boolean isBulkItem =
                            (modelItemLink.getQuantity().getAmount() != 1.0)
                                    || !(modelItemLink.getQuantity().getUnit().equals(QuantityUnit.EA));
                    String brKey = null;
                    // The non-bulk key is the child model item master id and the bulk key is the
                    // link's unique id, so non-bulk placements of one model item merge.
                    if (!isBulkItem) {
                        brKey = "" + PersistenceHelper.getObjectIdentifier(serviceable).getId();
                    } else {
                        brKey = "" + modelItemLink.getUniqueId();
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("bulkItem = " + isBulkItem + " brKey = " + brKey);
                    }

                    BuildReference brKey1 = BuildReference.newBuildReference(getApplicationTag(buildRule), brKey);

                    String brKey2 = brKey;

                    // As in the member link pass, the part master id is added for non-bulk
                    // children, giving keys such as 42:7002 for model item master 42 and part
                    // 7002.
                    if (serviceableMaster != null && !isBulkItem) {
                        brKey2 += ":"
                                + PersistenceHelper.getObjectIdentifier(serviceableMaster).getId();
                    }

                    BuildReference brKey3 = BuildReference.newBuildReference(getApplicationTag(buildRule), brKey2);

                    String key = getKey(
                            PersistenceHelper.getObjectIdentifier(buildRule.getBuildTarget()),
                            brKey3, isBulkItem);

                    LinkInfo info = (LinkInfo) tableOfChildren.get(key);

                    // First fallback: an entry made for another model item of the same context
                    // document that is built into the same part. Rules without a model item
                    // master, rules for this same model item, and rules from another document are
                    // skipped.
                    if (info == null && !isBulkItem && serviceableMaster != null) {
                        WTHashSet reps = (WTHashSet) target2ChildPartMastersMap.get(serviceableMaster);

                        if (reps != null) {
                            Iterator itr = reps.persistableIterator();
                            // the entry might have been created for another model item of this context
                            while (itr.hasNext()) {
                                EPMBuildRule tempRule = (EPMBuildRule) itr.next();
                                if (tempRule.getModelItemMasterReference() == null
                                        || tempRule.getModelItemMasterReference().getKey() == null
                                        || PersistenceHelper.isEquivalent(serviceable, tempRule.getModelItemMaster())
                                        || !PersistenceHelper.isEquivalent((EPMDocument) tempRule.getBuildSource(), doc)) {
                                    continue;
                                }

                                // The key the other model item would have produced: its master id,
                                // a colon and the part id.
                                String brKey4 = PersistenceHelper.getObjectIdentifier(tempRule.getModelItemMaster()).getId()
                                        + ":" + PersistenceHelper.getObjectIdentifier(serviceableMaster).getId();

                                BuildReference brKey5 = BuildReference.newBuildReference(getApplicationTag(buildRule), brKey4);
                                String key2 =
                                        getKey(
                                                PersistenceHelper.getObjectIdentifier(buildRule.getBuildTarget()),
                                                brKey5, isBulkItem);

                                info = (LinkInfo) tableOfChildren.get(key2);

                                if (info != null)
                                    break;
                            }

                            // Second fallback: an entry from the member link pass for another
                            // document built into the same part, found with that pass's key of
                            // document master id and part id.
                            if (info == null) {
                                itr = reps.persistableIterator();
                                // the entry might have been created for a document of another context
                                while (itr.hasNext()) {
                                    EPMBuildRule tempRule = (EPMBuildRule) itr.next();
                                    if (tempRule.getModelItemMasterReference() != null &&
                                            (tempRule.getModelItemMasterReference().getKey() != null)) {
                                        continue;
                                    }

                                    EPMDocument doc1 = (EPMDocument) tempRule.getBuildSource();
                                    if (PersistenceHelper.isEquivalent(doc, doc1)) {
                                        continue;
                                    }

                                    Long docKey = new Long(getMasterID(doc1));

                                    String brKey4 = "" + docKey + ":"
                                            + PersistenceHelper.getObjectIdentifier(serviceableMaster)
                                            .getId();

                                    BuildReference brKey5 = BuildReference.newBuildReference(getApplicationTag(buildRule), brKey4);
                                    String key2 =
                                            getKey(
                                                    PersistenceHelper.getObjectIdentifier(buildRule.getBuildTarget()),
                                                    brKey5, isBulkItem);

                                    info = (LinkInfo) tableOfChildren.get(key2);

                                    if (info != null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // New entry started from a model item link; its master is the model item
                    // master and the quantity is a fresh copy.
                    if (info == null) {
                        Quantity q =
                                Quantity.newQuantity(modelItemLink.getQuantity().getAmount(), modelItemLink.getQuantity().getUnit());
                        // create a new linkinfo
                        info = new LinkInfo(serviceable, q);

                        info.usesTargetMaster = serviceableMaster;
                        info.rulesForChild.put(modelItemLink, r);
                        info.ruleForParent = buildRule;
                        info.modelItemLinks.add(modelItemLink);
                        info.bulkItem = isBulkItem;
                        info.buildReference = brKey1;
                        info.miLinkForBuildReference = modelItemLink;
                        tableOfChildren.put(key, info);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Created new entry into tableChildren info with key = " + key + " and info  = "
                                    + info.getStringValue());
                        }
                    } else {
                        double amt =
                                info.quantity.getAmount() + modelItemLink.getQuantity().getAmount();
                        // Merging adds the amount, keeps the unit and records the link with its
                        // resolved rule.
                        info.quantity.setAmount(amt);
                        info.modelItemLinks.add(modelItemLink);
                        info.rulesForChild.put(modelItemLink, r);

                        if (!info.buildReference.equals(brKey1))
                            info.flexibleComponent = true;

                        // update the serviceable only if its ref desig is lesser
                        // than the existing.
                        if (info.linkForBuildReference == null
                                && compare(info.miLinkForBuildReference, modelItemLink) > 0) {
                            info.buildReference = brKey1;
                            info.miLinkForBuildReference = modelItemLink;
                            info.master = serviceable;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Updating entry into tableChildren info with key = " + key + " and info  = "
                                    + info.getStringValue());
                        }
                    }
                }
            }

            // Ambiguous model items are thrown as one conflict after every rule has been
            // processed.
            if (!errorElement.isEmpty()) {
                throw new EPMNonOverrideableConflictException(errorElement,
                        new WTMessage(RESOURCE, buildResource.MULTIPLE_IMAGE_ASSOC_CHILDS, null));
            }

        } finally {
            // Restores the enforcement setting found on entry, whether or not an exception is
            // propagating.
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving getChildren");
        }

        return tableOfChildren;
    }

    /**
     * Sort the tableOfChildren map. The keys of the map would be the
     * 									1. ParentSortKey
     * 									2. ChildSortKey
     * 									3. LinkSortkey (depending upon the bulkItem)
     *
     * @param tableOfChildren the table of children
     */
    private ArrayList<LinkInfo> sort(Collection tableOfChildren) throws WTException {

        // Copies the values, so the table itself keeps its order.
        ArrayList<LinkInfo> list = new ArrayList<LinkInfo>();
        list.addAll(tableOfChildren);

        Collections.sort(list, new Comparator() {
            /**
             * Compare.
             *
             * @param o1 the o1
             * @param o2 the o2
             * @return the int
             */
            public int compare(Object o1, Object o2) {
                // Order: parent sort key, then child sort key, then non-bulk before bulk, since
                // false compares below true. Bulk entries are then ordered by link sort key.
                // Non-bulk ties compare as equal and keep their Hashtable order, because
                // Collections.sort is stable.
                if (o1 instanceof LinkInfo && o2 instanceof LinkInfo) {
                    int result = 0;
                    try {
                        result = ((LinkInfo) o1).getParentSortKey().compareTo(((LinkInfo) o2).getParentSortKey());
                        if (result != 0)
                            return result;

                        result = ((LinkInfo) o1).getChildSortKey().compareTo(((LinkInfo) o2).getChildSortKey());
                        if (result != 0)
                            return result;

                        result = new Boolean(((LinkInfo) o1).bulkItem).compareTo(new Boolean(((LinkInfo) o2).bulkItem));
                        if (result != 0)
                            return result;

                        if (((LinkInfo) o1).bulkItem)
                            result = ((LinkInfo) o1).getLinkSortKey().compareTo(((LinkInfo) o2).getLinkSortKey());
                    } catch (WTException wte) {
                        // A key that cannot be read ranks the first entry after the second.
                        return 1;
                    }

                    return result;
                }
                // Only LinkInfo values reach this comparator; anything else compares as equal.
                return 0;
            }
        });

        return list;
    }

    /**
     * Find and create all links on Windchill side.
     *
     * @param buildRules output for the rules
     * @param tableChildren the table of children
     * @exception EPMException,
     *                WTException
     * @throws EPMException the EPM exception
     * @throws WTException the wT exception
     */
    protected void buildBuildableLinks(WTCollection buildRules, Hashtable tableChildren) throws EPMException, WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering buildBuildableLinks with rule = " + buildRules + ", tableChildren = "
                    + tableChildren);
        }

        // collection of buildable links for storing
        WTHashSet linksToSave = new WTHashSet();
        // Usage link to the set of member and model item links that fed it. It drives link
        // attribute publishing, find and line numbers and choice copying.
        WTKeyedHashMap occConfig = new WTKeyedHashMap();

        // Links whose updateBuiltLink returned false. They stay out of linksToSave until they are
        // merged back before storing, and later steps that change a link again remove it from this
        // set.
        WTHashSet updatedLinks = new WTHashSet();

        // IBA delegate to the parent rules of the entries processed, used for publishing on links
        // and occurrences.
        HashMap delegate2Rules = new HashMap();

        // sort tableOfChildren, giving precedence alphabetical order DBR / EPMMember
        // secondary alpha order to refd

		/* these all so that an assembly can have multiple componenets
					of the same part rather than just one. So to establish unique position
					for each part
					*/

        ArrayList<LinkInfo> sortedLinkInfo = sort(tableChildren.values());

        // sort the links of flexible components
        for (LinkInfo info : sortedLinkInfo) {
            // Flexible entries get their links ordered by compare, so the first link tried when
            // matching is the one that sorts first.
            if (info.flexibleComponent) {
                if (info.memberLinks.size() > 1)
                    sortLinks(info.memberLinks);
                if (info.modelItemLinks.size() > 1)
                    sortLinks(info.modelItemLinks);
            }

        }

        for (LinkInfo info : sortedLinkInfo) {
            if (logger.isDebugEnabled()) {
                logger.debug("Processing info = " + info.getStringValue());
            }

            BuildReference buildRef = info.getBuildReference();
            BuildRule rule = info.ruleForParent;

            WTPart targetParent = (WTPart) rule.getBuildTarget();

            boolean isBulkItem = info.bulkItem;

            // only children resolved to a part master are built
            if (info.usesTargetMaster != null) {
                WTPartMaster usesTargetMaster = info.usesTargetMaster;

                WTPartUsageLink existingLink1 = null;

                WTHashSet allLinks = new WTHashSet();
                // Existing built links from the parent part to the child part master are the
                // candidates for reuse.
                allLinks.addAll(BuildHelper.service.getBuiltLinks(targetParent, usesTargetMaster));

                Iterator itrl = allLinks.persistableIterator();

                // Links that BuildHelper.isBuiltByApplication reports are removed, so this
                // matching never takes them over; createAdditionalLinks handles its own links.
                while (itrl.hasNext()) {
                    if (BuildHelper.isBuiltByApplication((WTPartUsageLink) itrl.next()))
                        itrl.remove();
                }

                // Match a part by matching build reference. This part of real build rules for
                // this
                // target
                WTPartUsageLink matchedLink = null;
                // First attempt: find a built link carrying an occurrence whose reference this
                // entry's member links would produce.
                if (!info.memberLinks.isEmpty()) {

                    ArrayList memberLinks = info.memberLinks;

                    for (int i = 0; i < memberLinks.size(); i++) {
                        EPMMemberLink link = (EPMMemberLink) memberLinks.get(i);

                        // A link with uses occurrences is matched per occurrence, with the child
                        // tag plus the occurrence identifier; the first link found ends the
                        // search.
                        ArrayList puos = (ArrayList) info.epmUsesOccurrences.get(link);
                        if (puos != null && puos.size() > 0) {
                            for (Iterator itr2 = puos.iterator(); itr2.hasNext(); ) {
                                BuildReference brKey = BuildReference.newBuildReference(info.getChildApplicationTag(link),
                                        "" + ((EPMUsesOccurrence) itr2.next()).getUsesOccurrenceIdentifier());

                                itrl = allLinks.persistableIterator();

                                while (itrl.hasNext()) {
                                    existingLink1 = (WTPartUsageLink) itrl.next();
                                    PartUsesOccurrence occ =
                                            (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(
                                                    existingLink1,
                                                    brKey);
                                    if (occ != null) {
                                        matchedLink = existingLink1;
                                        break;
                                    }
                                }

                                if (matchedLink != null)
                                    break;
                            }
                        } else {

                            // A link without uses occurrences is matched with the child tag plus
                            // its unique link id, the reference given to its single occurrence.
                            BuildReference brKey = BuildReference.newBuildReference(info.getChildApplicationTag(link),
                                    "" + link.getUniqueLinkID());

                            itrl = allLinks.persistableIterator();

                            while (itrl.hasNext()) {
                                existingLink1 = (WTPartUsageLink) itrl.next();
                                PartUsesOccurrence occ =
                                        (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(
                                                existingLink1,
                                                brKey);
                                if (occ != null) {
                                    matchedLink = existingLink1;
                                    break;
                                }
                            }
                        }

                        if (matchedLink != null)
                            break;
                    }

                }

                // Same attempt with the model item links' unique ids, tried only when no member
                // link matched.
                if (matchedLink == null && !info.modelItemLinks.isEmpty()) {
                    ArrayList modelItemLinks = info.modelItemLinks;
                    for (int i = 0; i < modelItemLinks.size(); i++) {
                        ModelItemLink link = (ModelItemLink) modelItemLinks.get(i);

                        BuildReference brKey = BuildReference.newBuildReference(info.getChildApplicationTag(link),
                                "" + link.getUniqueId());
                        itrl = allLinks.persistableIterator();

                        while (itrl.hasNext()) {
                            existingLink1 = (WTPartUsageLink) itrl.next();
                            PartUsesOccurrence occ =
                                    (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(
                                            existingLink1,
                                            brKey);
                            if (occ != null) {
                                matchedLink = existingLink1;
                                break;
                            }
                        }

                        if (matchedLink != null)
                            break;

                    }
                }

                if (logger.isDebugEnabled() && matchedLink != null) {
                    logger.debug("link matched by matching build reference on occurrence on usage link");
                }

                // Match the DBR build references.

                if (matchedLink == null) {
                    WTHashSet parts = new WTHashSet();
                    parts.add(targetParent);

                    // The service is asked for a one-part collection; the map it returns is read
                    // for targetParent only.
                    WTCollection dbrs = (WTCollection) WTPartBuildHelper.service.getDeletedBuildReferences2(parts)
                            .get(targetParent);

                    if (dbrs != null) {

                        Iterator dbItr = null;
                        // use the deleted build references
                        itrl = allLinks.persistableIterator();

                        while (itrl.hasNext()) {
                            existingLink1 = (WTPartUsageLink) itrl.next();

                            BuildReference buildReference = null;

                            dbItr = dbrs.persistableIterator(DeletedBuildReference.class, true);
                            while (dbItr.hasNext()) {

                                DeletedBuildReference dbr = (DeletedBuildReference) dbItr.next();

                                // Only deleted references that name this entry's child part master
                                // are considered.
                                if (PersistenceHelper.isEquivalent(usesTargetMaster, dbr.getChildPartMaster())) {
                                    buildReference = dbr.getSourceIdentification();
                                } else {
                                    continue;
                                }

                                // now pass each of the source occurrences with all the links
                                // till we
                                // get a clue
                                if (!info.epmUsesOccurrences.isEmpty()) {
                                    // The deleted reference's source identification is compared
                                    // with every reference this entry's member links could
                                    // produce.
                                    WTKeyedHashMap puos = info.epmUsesOccurrences;

                                    Iterator epmLinksItr =
                                            puos.wtKeySet().persistableIterator();

                                    while (epmLinksItr.hasNext()) {
                                        EPMMemberLink link =
                                                (EPMMemberLink) epmLinksItr.next();
                                        ArrayList listOfPUOCCs = (ArrayList) puos.get(link);

                                        if (listOfPUOCCs != null && listOfPUOCCs.size() > 0) {
                                            for (Iterator itr2 =
                                                 listOfPUOCCs.iterator();
                                                 itr2.hasNext(); ) {
                                                BuildReference brKey =
                                                        BuildReference.newBuildReference(
                                                                info.getChildApplicationTag(link),
                                                                String.valueOf(
                                                                        ((EPMUsesOccurrence) itr2.next())
                                                                                .getUsesOccurrenceIdentifier()));

                                                // A match assigns the built link currently being
                                                // scanned; the comparison itself involves only the
                                                // deleted reference and the entry's links.
                                                if (brKey.equals(buildReference)) {
                                                    // we have found the reference
                                                    matchedLink = existingLink1;
                                                    break;
                                                }
                                            }
                                        } else {

                                            BuildReference brKey =
                                                    BuildReference.newBuildReference(
                                                            info.getChildApplicationTag(link),
                                                            "" + link.getUniqueLinkID());

                                            if (brKey.equals(buildReference)) {
                                                // we have found the reference
                                                matchedLink = existingLink1;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Model item links are tried the same way when no member link
                                // reference matched.
                                if (matchedLink == null && !info.modelItemLinks.isEmpty()) {
                                    ArrayList modelItemLinks = info.modelItemLinks;
                                    for (int i = 0; i < modelItemLinks.size(); i++) {
                                        ModelItemLink link = (ModelItemLink) modelItemLinks.get(i);

                                        BuildReference brKey =
                                                BuildReference.newBuildReference(
                                                        info.getChildApplicationTag(link),
                                                        "" + link.getUniqueId());

                                        if (brKey.equals(buildReference)) {
                                            // we have found the reference
                                            matchedLink = existingLink1;
                                            break;

                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (logger.isDebugEnabled() && matchedLink != null)
                        logger.debug("link matched by matching build reference on DBR");
                }

                // still no matching link. Need to check for old X12 structure with version with
                // BuildReference
                boolean markAllBuilt = false;
                boolean builtInX12 = false;
                if (matchedLink == null) {
                    // Third attempt, only for entries whose master is a document master: a built
                    // link from the parent whose build reference is derived from the child master
                    // id.
                    if (info.master instanceof EPMDocumentMaster) {
                        // dealing with X12
                        if (!info.quantity.getUnit().equals(QuantityUnit.EA)) {

                            // Non-EA key: master id, separator and unit, giving 5001&&<unit> for
                            // master 5001.
                            String brKeyStr =
                                    "" + PersistenceHelper.getObjectIdentifier(info.master).getId()
                                            + KEY_ID_SEPARATOR + info.quantity.getUnit();

                            BuildReference brKey = BuildReference.newBuildReference(buildRef.getApplicationTag(), brKeyStr);

                            matchedLink = (WTPartUsageLink) BuildHelper.service.getBuiltLink(targetParent, brKey);
                            // A link found but reported as built by the application is not reused.
                            if (matchedLink != null && BuildHelper.isBuiltByApplication(matchedLink))
                                matchedLink = null;

                            if (logger.isDebugEnabled() && matchedLink != null)
                                logger.debug("link matched by a link built for bulk item in X-12");
                        } else {
                            // EA key: the master id alone, such as 5001.
                            String brKeyStr =
                                    "" + PersistenceHelper.getObjectIdentifier(info.master).getId();

                            BuildReference brKey = BuildReference.newBuildReference(buildRef.getApplicationTag(), brKeyStr);

                            matchedLink = (WTPartUsageLink) BuildHelper.service.getBuiltLink(targetParent, brKey);
                            if (matchedLink != null && BuildHelper.isBuiltByApplication(matchedLink))
                                matchedLink = null;

                            if (logger.isDebugEnabled() && matchedLink != null)
                                logger.debug("link matched by a link built in X-12. (for qty 1 EA or 2 EA)");
                        }

                        if (matchedLink != null) {
                            // A link that already has built occurrences is left alone here; only
                            // links whose occurrences carry no build reference are taken this way.
                            if (!BuildHelper.service.getBuiltOccurrences(matchedLink).isEmpty()) {
                                // because this could be x-12 created link, created with
                                // no
                                // tracking
                                matchedLink = null;
                                if (logger.isDebugEnabled())
                                    logger.debug("link ignored because it has occurrence with build reference.");
                            }
                        }
                    }

                    if (matchedLink != null) {
                        // A link found by this third attempt sets builtInX12, which later forces
                        // markAllBuilt.
                        builtInX12 = true;
                    }

                    if (logger.isDebugEnabled() && matchedLink != null)
                        logger.debug("link matched by matching build reference for X12 created data");
                }

                // Links delegate for the parent part; it updates, subsumes and creates usage
                // links.
                EPMBuildLinksDelegate partDelegate =
                        (EPMBuildLinksDelegate) new EPMBuildDelegateFactory()
                                .getBuildLinksDelegate(
                                        targetParent);
                if (logger.isDebugEnabled()) {
                    logger.debug("Processing link = " + matchedLink);
                }

                if (matchedLink != null) {
                    // markAllBuilt is set when built plus to-be-built quantity equals the link's
                    // quantity. Example: built 2 plus to-be-built 1 on a 3 EA link marks all
                    // built; on a 4 EA link it does not.
                    double oldBuiltOccurrences = BuildHelper.service.getBuiltQuantity(matchedLink);
                    double oldToBeBuiltOccurrences =
                            BuildHelper.service.getToBeBuiltQuantity(matchedLink);

                    double oldBuildableQuantity = oldBuiltOccurrences + oldToBeBuiltOccurrences;

                    if (logger.isDebugEnabled()) {
                        logger.debug("oldBuiltOccurrences = " + oldBuiltOccurrences
                                + " oldToBeBuiltOccurrences = " + oldToBeBuiltOccurrences
                                + " oldBuildableQuantity = " + oldBuildableQuantity);
                    }

                    if (Quantity
                            .newQuantity(oldBuildableQuantity,
                                    matchedLink.getQuantity().getUnit())
                            .equals(matchedLink.getQuantity())) {

                        markAllBuilt = true;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("allBuiltQuantity = " + markAllBuilt);
                    }
                    // a link built in X-12 is always marked all built
                    if (builtInX12) {
                        // A link from the third attempt is always marked all built, whatever its
                        // quantities.
                        markAllBuilt = true;
                        if (logger.isDebugEnabled()) {
                            logger.debug("markign allBuiltQuantity to true as this is x12 buolt link ");
                        }
                    }

                    // When updateBuiltLink returns false the link is recorded in updatedLinks,
                    // which keeps it out of linksToSave until the merge before storing.
                    if (!partDelegate.updateBuiltLink(matchedLink, usesTargetMaster, null)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("updated link  = " + matchedLink);
                        }
                        updatedLinks.add(matchedLink);
                    }

                    // A differing reference is rewritten on the link, the link is marked needed
                    // and it leaves updatedLinks so it is saved through linksToSave.
                    if (!buildRef.equals(matchedLink.getSourceIdentification())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("build reference updated on link  = " + matchedLink);
                        }
                        // just update the build reference on link
                        BuildHelper.service.updateBuiltReference(matchedLink, buildRef);

                        // mark as needed as this is a usesObject not build object
                        BuildHelper.markAsNeeded(matchedLink, true);

                        // add to storage hash, because this is a fresh link, and
                        // always not null

                        updatedLinks.remove(matchedLink);
                    }
                } else {
                    // No existing built link: try to take over a candidate or non-buildable link
                    // before creating a new one.
                    QueryResult candidateLinks = BuildHelper.service.getCandidateLinks(targetParent, usesTargetMaster);
                    QueryResult nonBuildableLinks =
                            BuildHelper.service.getNonBuildableLinks(targetParent, usesTargetMaster);

                    if (logger.isDebugEnabled()) {
                        logger.debug("candidateLinks = " + new WTHashSet(candidateLinks) + " nonBuiltLinks = "
                                + new WTHashSet(nonBuildableLinks));
                    }

                    if ((candidateLinks.size() > 0) || (nonBuildableLinks.size() > 0)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("subsuming a link");
                        }

                        // Subsuming is tried first with the member links as keys, then with the
                        // model item links if that found nothing.
                        if (!info.epmUsesOccurrences.isEmpty()) {
                            WTKeyedHashMap links = info.epmUsesOccurrences;

                            matchedLink =
                                    partDelegate.subsumeNonBuiltLink(
                                            candidateLinks,
                                            nonBuildableLinks,
                                            buildRef,
                                            info.quantity, false, links.wtKeySet(), isBulkItem);
                        }

                        if ((matchedLink == null)
                                && !info.modelItemLinks.isEmpty()) {
                            WTHashSet links = new WTHashSet();
                            links.addAll(info.modelItemLinks);

                            matchedLink =
                                    partDelegate.subsumeNonBuiltLink(
                                            candidateLinks,
                                            nonBuildableLinks,
                                            buildRef,
                                            info.quantity, false, links, isBulkItem);
                        }

                        if (matchedLink != null) {
                            // For a subsumed link, only the to-be-built quantity is compared with
                            // the link quantity.
                            double oldToBeBuiltOccurrences =
                                    BuildHelper.service.getToBeBuiltQuantity(matchedLink);
                            double oldBuildableQuantity = oldToBeBuiltOccurrences;

                            if (logger.isDebugEnabled()) {
                                logger.debug("oldToBeBuiltOccurrences = "
                                        + oldToBeBuiltOccurrences + " oldBuildableQuantity = "
                                        + oldBuildableQuantity);
                            }

                            if (Quantity.newQuantity(
                                    oldBuildableQuantity,
                                    matchedLink.getQuantity().getUnit())
                                    .equals(matchedLink.getQuantity())) {
                                markAllBuilt = true;
                            }

                            if (logger.isDebugEnabled()) {
                                logger.debug("allBuiltQuantity = " + markAllBuilt);
                            }

                        } else {
                            // No link could be subsumed: a new link is created and marked all
                            // built.
                            markAllBuilt = true;

                            if (logger.isDebugEnabled()) {
                                logger.debug("Creating new Link between targetParent = "
                                        + targetParent + " usesTargetMaster = "
                                        + usesTargetMaster);
                            }

                            matchedLink =
                                    partDelegate.createNewLink(
                                            targetParent,
                                            usesTargetMaster,
                                            buildRef,
                                            info.quantity, isBulkItem);
                        }
                    } else {
                        // create a new usagelink
                        markAllBuilt = true;

                        if (logger.isDebugEnabled()) {
                            logger.debug("Creating new Link between targetParent = "
                                    + targetParent + " usesTargetMaster = " + usesTargetMaster);
                        }

                        matchedLink =
                                partDelegate.createNewLink(
                                        targetParent,
                                        usesTargetMaster,
                                        buildRef,
                                        info.quantity,
                                        isBulkItem);
                    }
                }

                // set the current build link on the link info, this can be used in finding the
                // number of uses occurrences for this particular link
                info.builtUsageLink = matchedLink;
                // builtUsageLink is set just before this call, so the entry knows its link when
                // occurrences are recorded and when publishAttributesOnOccurrence runs.
                createOccurrencesForBuiltLink(matchedLink, info);

                if (logger.isDebugEnabled()) {
                    logger.debug("built occurrence count = "
                            + BuildHelper.service.getBuiltOccurrenceCount(matchedLink));
                    logger.debug("non built occurrence count = "
                            + BuildHelper.service.getNonBuiltOccurrenceCount(matchedLink));
                }

                // The link should be saved only if it has occurrence otherwise if link
                // will be built for qty 0 which is not desired
                long occurrenceCount =
                        BuildHelper.service.getBuiltOccurrenceCount(matchedLink)
                                + BuildHelper.service.getNonBuiltOccurrenceCount(matchedLink);

                // Built plus non-built occurrences; a link with none is marked not needed instead
                // of being saved, so no link of quantity 0 is kept.
                if (occurrenceCount > 0) {
                    // When updateQuantity reports a change, the link is treated as new and every
                    // built, candidate and non-buildable occurrence is pointed at this link object
                    // again.
                    if (partDelegate.updateQuantity(matchedLink, markAllBuilt)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Updating quantity on link = " + matchedLink
                                    + " allBuiltQuantity = " + markAllBuilt);
                        }

                        // remove the link from updated links, so as to be processed
                        // as if it is new
                        updatedLinks.remove(matchedLink);

                        // but update the occurrences appropriately, i.e. change
                        // quantity status
                        // appropriately for the built occurrences

                        WTCollection allOccs = new WTHashSet();

                        // get all the built occurrences
                        allOccs.addAll(BuildHelper.service.getBuiltOccurrences(matchedLink));

                        // plus the candidate occurrences
                        allOccs.addAll(
                                BuildHelper.service.getCandidateOccurrences(matchedLink).getObjectVectorIfc().getVector());

                        // and finally plus the non buildable occurrences
                        allOccs.addAll(BuildHelper.service.getNonBuildableOccurrences(matchedLink));

                        for (Iterator pos = allOccs.persistableIterator(); pos.hasNext(); ) {
                            UsesOccurrence uo = (UsesOccurrence) pos.next();

                            try {
                                // A veto from setLink aborts the build as a WTException with its
                                // message.
                                uo.setLink(matchedLink);
                            } catch (WTPropertyVetoException e) {
                                throw new WTException(e.getMessage());
                            }
                        }
                    }

                    // Links parked in updatedLinks are not added here; they are merged back before
                    // storing.
                    if (!updatedLinks.contains(matchedLink))
                        linksToSave.add(matchedLink);

                    // Member links and model item links of the entry land in the same set for the
                    // usage link.
                    if (info.memberLinks.size() > 0) {
                        WTHashSet memberLinks = new WTHashSet();
                        memberLinks.addAll(info.memberLinks);

                        occConfig.put(matchedLink, memberLinks);
                    }

                    if (info.modelItemLinks.size() > 0) {
                        WTHashSet itemLinks = (WTHashSet) occConfig.get(matchedLink);
                        if (itemLinks == null) {
                            itemLinks = new WTHashSet();
                            occConfig.put(matchedLink, itemLinks);
                        }
                        itemLinks.addAll(info.modelItemLinks);
                    }

                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("link not required = " + matchedLink);
                    }
                    // we are not using this link, so mark as something which is not
                    // required
                    BuildHelper.markAsNeeded(matchedLink, false);
                }

                // add the rules into table for attribute publishing
                EPMBuildDelegateFactory factory = new EPMBuildDelegateFactory();
                // The parent rule is grouped under the part's IBA delegate for publishing on links
                // and occurrences below.
                EPMBuildIBADelegate buildIBADelegate = factory.getBuildIBADelegate(targetParent);

                WTHashSet rules = (WTHashSet) delegate2Rules.get(buildIBADelegate);
                if (rules == null) {
                    rules = new WTHashSet();
                    delegate2Rules.put(buildIBADelegate, rules);
                }

                rules.add(rule);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("linksToSave = " + linksToSave);
            logger.debug("updatedLinks = " + updatedLinks);
        }

        // create the additional links supplied by the application delegates
        linksToSave.addAll(createAdditionalLinks(buildRules));

        // Usage link containers are loaded before the delegates compare and update their
        // attributes.
        refreshAttributeContainer(occConfig.wtKeySet());

        if (logger.isDebugEnabled()) {
            logger.debug(" updatedLinks = " + updatedLinks + " linksToSave = "
                    + linksToSave + " usageLink2MemberLink = " + occConfig);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Publishing attributes on link");
        }

        // Publishing on links, per IBA delegate: element 0 of each array is the values, element 1
        // the published names and element 2 the owned names.
        Iterator itor = delegate2Rules.keySet().iterator();
        // now publish Attributes
        while (itor.hasNext()) {
            EPMBuildIBADelegate buildIBADelegate = (EPMBuildIBADelegate) itor.next();

            WTKeyedMap ibaHash =
                    buildIBADelegate.getAttributesToPublishOnLink(
                            (WTHashSet) delegate2Rules.get(buildIBADelegate),
                            occConfig);
            Iterator it2 = null;
            if (!ibaHash.isEmpty()) {
                it2 = ibaHash.wtKeySet().persistableIterator();

                WTPartUsageLink ul;
                while (it2.hasNext()) {
                    ul = (WTPartUsageLink) it2.next();

                    if (logger.isDebugEnabled()) {
                        logger.debug(" Process ul = " + ul);
                    }

                    Object[] values = (Object[]) ibaHash.get(ul);
                    // ibaDefValueList = ( {ibaValueHash,
                    // ibaDefinitionsOwnedBySource, ibaDefinitionsPublishedByRule} )
                    // get the current IBAs
                    QueryResult valuesToPublish = (QueryResult) values[0];
                    // list of definitions published
                    HashSet publishedDefinitions = (HashSet) values[1];
                    // list of definitions which can be deleted but not the ones which have been
                    // published
                    HashSet definitionsToDelete = (HashSet) values[2];

                    DefaultAttributeContainer targetContainer = (DefaultAttributeContainer) ul.getAttributeContainer();

                    // A changed link is saved through linksToSave and taken out of updatedLinks.
                    if (updateTargetContainer(
                            targetContainer,
                            valuesToPublish,
                            publishedDefinitions,
                            definitionsToDelete)) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("link modified");
                        }

                        linksToSave.add(ul);
                        updatedLinks.remove(ul);
                    }
                }
            }
        }

        WTPartUsageLink link = null;
        // Line numbers before find and line numbers are applied, kept to spot links whose existing
        // number changes.
        WTKeyedHashMap link2LineNumber = new WTKeyedHashMap();
        Iterator it = occConfig.wtKeySet().persistableIterator();
        while (it.hasNext()) {
            link = (WTPartUsageLink) it.next();
            if (link.getLineNumber() != null) {
                link2LineNumber.put(link, Long.valueOf(link.getLineNumber().getValue()));
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" link2LineNumber = " + link2LineNumber);
        }
        ArrayList errorElements = new ArrayList();
        // Errors are collected for all links first and thrown as one conflict, so the user sees
        // every find and line number problem at once.
        WTCollection chngedRefNumber = populateFindNumberAndLineNumbersOnUsageLink(occConfig, errorElements);

        if (!errorElements.isEmpty()) {
            throw new EPMNonOverrideableConflictException(errorElements, new WTMessage(EPMRESOURCE, EPMResource.FIND_AND_LINE_NUMBERS_NOT_BUILT, null));
        }
        WTKeyedHashMap reNumberedLinks = new WTKeyedHashMap();
        itor = chngedRefNumber.persistableIterator();
        while (itor.hasNext()) {
            link = (WTPartUsageLink) itor.next();
            updatedLinks.remove(link);
            // A link that had no line number, has none now, or kept its number is simply saved; a
            // link whose existing number changed is renumbered in two steps below.
            if (link2LineNumber.get(link) == null || (link.getLineNumber() == null)
                    || (link.getLineNumber().getValue() == ((Long) link2LineNumber
                    .get(link)).longValue())) {
                linksToSave.add(link);
            } else {
                reNumberedLinks.put(link, Long.valueOf(link.getLineNumber().getValue()));
            }
        }
        if (!reNumberedLinks.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("reNumberedLinks = " + reNumberedLinks);
            }

            // Renumbered links are first cleared and stored without numbers and then given their
            // new numbers. Example: when link A moves from 10 to 20 and link B from 20 to 10,
            // neither link holds the other's number in the first store.
            it = reNumberedLinks.wtKeySet().persistableIterator();
            while (it.hasNext()) {
                try {
                    ((WTPartUsageLink) it.next()).setLineNumber(null);
                } catch (WTPropertyVetoException wtpve2) {
                    throw new WTException(wtpve2);
                }
            }
            // store the renumbered links without line number before setting the new numbers
            BuildHelper.service.storeBuildableLinks(reNumberedLinks.wtKeySet());

            // The new numbers come from the values saved in reNumberedLinks before they were
            // cleared.
            itor = reNumberedLinks.wtKeySet().persistableIterator();
            while (itor.hasNext()) {
                link = (WTPartUsageLink) itor.next();
                try {
                    link.setLineNumber(
                            LineNumber.newLineNumber((Long) reNumberedLinks.get(link)));
                    linksToSave.add(link);
                } catch (WTPropertyVetoException wtpve1) {
                    throw new WTException(wtpve1);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("updatedLinks = " + updatedLinks);
            logger.debug("linksToSave = " + linksToSave);
        }
        // Links parked in updatedLinks rejoin the set to store.
        linksToSave.addAll(updatedLinks);

        // Runs after linksToSave is complete, because only entries whose usage link is being saved
        // get occurrence attributes.
        publishAttributesOnOccurrence(linksToSave, tableChildren, delegate2Rules);

        WTHashSet linksToDelete = new WTHashSet();
        WTHashSet linksToSaveAgain = new WTHashSet();

        // Buildable links this run did not use. A link is deleted when it has no non-built
        // occurrences and its built plus to-be-built quantity equals its quantity; otherwise it is
        // saved again.
        it = BuildHelper.service.getUnusedBuildableLinks().persistableIterator(WTPartUsageLink.class, true);
        while (it.hasNext()) {
            WTPartUsageLink ul = (WTPartUsageLink) it.next();
            if (BuildHelper.service.getNonBuiltOccurrenceCount(ul) == 0
                    && (BuildHelper.service.getBuiltQuantity(ul) + BuildHelper.service.getToBeBuiltQuantity(ul)) == ((Quantity) ul
                    .getQuantity())
                    .getAmount()) {
                linksToDelete.add(ul);
            } else {
                linksToSaveAgain.add(ul);
            }
            // The built occurrences of every unused link are marked not needed.
            Iterator it2 = BuildHelper.service.getBuiltOccurrences(ul).persistableIterator();
            while (it2.hasNext()) {
                BuildableOccurrence bo = (BuildableOccurrence) it2.next();
                BuildHelper.markAsNeeded(bo, false);
            }
        }

        if (linksToDelete.size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("linksToDelete = " + linksToDelete);
            }

            // Deletion happens before storing, using the set collected above.
            BuildHelper.service.deleteLinks(linksToDelete);
        }

        // Stores the links used by this build together with the unused links kept above.
        BuildHelper.service.storeLinks(linksToSave, linksToSaveAgain);
        // Runs after the links are stored, so choice links are created against usage links that
        // have been persisted.
        updateChoices(buildRules, occConfig);

        if (logger.isTraceEnabled()) {
            logger.trace(" Leaving buildBuildableLinks");
        }
    }

    /**
     * Gets the master id of the epmdocument.
     *
     * @param doc the epm doc whose master id should be returned
     * @return the documents master id
     */
    protected long getMasterID(EPMDocument doc) {
        // Reads the id from the master reference's key, so the master itself does not have to be
        // fetched.
        ObjectIdentifier docmid =
                (ObjectIdentifier) doc.getMasterReference().getKey();
        return docmid.getId();
    }

    /**
     * Create the necessary occurrences on the links of Windchill.
     *
     * @param matchedLink the matched link which was created in the build process
     * @param info the orginal link info abstraction
     * @exception WTException
     */
    protected void createOccurrencesForBuiltLink(WTPartUsageLink matchedLink, LinkInfo info) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering createOccurrencesForBuiltLink with link = " + matchedLink
                    + " linkInfo = " + info);
        }

        // marks as all built based on where built information

        WTCollection builtPuoc = BuildHelper.service.getBuiltOccurrences(matchedLink);

        // Every built occurrence is first marked not needed; occurrences matched again below are
        // updated through the delegate, and the others keep that mark.
        Iterator it = builtPuoc.persistableIterator();
        while (it.hasNext()) {
            BuildableOccurrence bo = (BuildableOccurrence) it.next();
            BuildHelper.markAsNeeded(bo, false);
            // mark as built later on the fly

        }
        if (logger.isDebugEnabled()) {
            logger.debug("builtOccurrences = " + builtPuoc);
        }

        // Delegate chosen for the parent part; it updates, creates and subsumes occurrences.
        EPMBuildLinksDelegate chdDelegate =
                (EPMBuildLinksDelegate) new EPMBuildDelegateFactory()
                        .getBuildLinksDelegate(
                                (WTPart) info.ruleForParent.getBuildTarget());

        // Member link path: the key set lists every member link of the entry, including those with
        // an empty occurrence list.
        if (!info.epmUsesOccurrences.isEmpty()) {
            WTHashSet memberLinksForPUO = new WTHashSet();

            WTKeyedHashMap linkToUsesOccs = info.epmUsesOccurrences;

            Iterator epmLinksItr = linkToUsesOccs.wtKeySet().persistableIterator();

            while (epmLinksItr.hasNext()) {
                EPMMemberLink link =
                        (EPMMemberLink) epmLinksItr.next();
                // Each uses occurrence is looked up by the child tag plus its occurrence
                // identifier. A found built occurrence is updated; the others collect in vector.
                ArrayList listOfPUOCCs = (ArrayList) linkToUsesOccs.get(link);

                if (listOfPUOCCs != null && listOfPUOCCs.size() > 0) {
                    PartUsesOccurrence po;
                    EPMUsesOccurrence puo;
                    BuildReference brKey;

                    ObjectVector vector = new ObjectVector();
                    Iterator itr = listOfPUOCCs.iterator();
                    while (itr.hasNext()) {
                        puo = (EPMUsesOccurrence) itr.next();
                        brKey =
                                BuildReference.newBuildReference(
                                        info.getChildApplicationTag(link),
                                        String.valueOf(puo.getUsesOccurrenceIdentifier()));

                        po =
                                (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(matchedLink, brKey);

                        if (po != null) {
                            PartUsesOccurrence updatepuo =
                                    (PartUsesOccurrence) chdDelegate.updateBuiltOccurrence(
                                            po,
                                            puo);
                            info.updateLink2UsageOcc(puo.getLinkReference(), updatepuo);
                            if (logger.isDebugEnabled()) {
                                logger.debug("updating occurrence puo = " + updatepuo);
                            }
                        } else {
                            vector.addElement(puo);
                        }
                    }

                    // find any existing occurrences, which can be subsumed.

                    if (vector.size() > 0) {
                        // Unmatched uses occurrences may take over candidate or non-buildable
                        // occurrences, which are merged into one result first.
                        QueryResult partUsesOccurrences =
                                BuildHelper.service.getCandidateOccurrences(matchedLink);
                        WTCollection nonBuildablePartUsesOccurrences =
                                BuildHelper.service.getNonBuildableOccurrences(matchedLink);
                        for (Iterator nbInterator =
                             nonBuildablePartUsesOccurrences.persistableIterator();
                             nbInterator.hasNext(); ) {
                            partUsesOccurrences
                                    .getObjectVectorIfc()
                                    .getVector()
                                    .add(
                                            nbInterator.next());
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("partUsesOccurrences = "
                                    + new WTHashSet(
                                    partUsesOccurrences)
                                    + " nonBuildablePartUsesOccurrences = "
                                    + nonBuildablePartUsesOccurrences + " newlyAddedOccurrences = "
                                    + new WTHashSet(
                                    vector.getVector()));
                        }

                        QueryResult newPUO = new QueryResult(vector);

                        // No occurrences to take over: one new occurrence is created per uses
                        // occurrence.
                        if (partUsesOccurrences.size() <= 0) {
                            // no occurrences
                            while (newPUO.hasMoreElements()) {
                                // in this case always creates it

                                puo = (EPMUsesOccurrence) newPUO.nextElement();
                                po =
                                        chdDelegate.createNewOccurrence(
                                                matchedLink,
                                                puo,
                                                info.getChildApplicationTag(link));
                                if (logger.isDebugEnabled()) {
                                    logger.debug("creating new occurrence puo = " + po);
                                }

                                info.updateLink2UsageOcc(puo.getLinkReference(), po);
                            }

                        } else {
                            // in this case it subsumes

                            QueryResult outputOccurrences =
                                    chdDelegate.subsumeNonBuiltOccurrences(
                                            partUsesOccurrences,
                                            newPUO,
                                            info.getChildApplicationTag(link));

                            // All results of the subsume call are recorded under the first uses
                            // occurrence's link reference, which is this member link for every
                            // occurrence in the list.
                            newPUO.reset();
                            if (newPUO.hasMoreElements()) {
                                puo = (EPMUsesOccurrence) newPUO.nextElement();
                                while (outputOccurrences.hasMoreElements()) {
                                    po =
                                            (PartUsesOccurrence) outputOccurrences.nextElement();
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("subsuming occurrence puo = " + po);
                                    }
                                    info.updateLink2UsageOcc(puo.getLinkReference(), po);
                                }
                            }

                        }

                    }
                } else {
                    // create the build reference.

                    BuildReference brKey =
                            BuildReference.newBuildReference(
                                    info.getChildApplicationTag(link),
                                    "" + link.getUniqueLinkID());
                    if (logger.isDebugEnabled()) {
                        logger.debug(" memberLink = " + link + " id = " + link.getUniqueLinkID()
                                + " buildRef = " + brKey);
                    }

                    // A link without uses occurrences has one occurrence, referenced by the child
                    // tag plus its unique link id.
                    PartUsesOccurrence po =
                            (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(matchedLink, brKey);

                    if (po != null) {
                        PartUsesOccurrence updatedpo =
                                (PartUsesOccurrence) chdDelegate.updateBuiltOccurrence(po, link);
                        if (logger.isDebugEnabled()) {
                            logger.debug(" updated occurrence po = " + updatedpo);
                        }
                        info.updateLink2UsageOcc(ObjectReference.newObjectReference(link), updatedpo);
                    } else {
                        // No built occurrence yet: a new one is made only when the usage link has
                        // no candidate or non-buildable occurrences; otherwise the link waits for
                        // the batch subsume below.
                        QueryResult partUsesOccurrences =
                                BuildHelper.service.getCandidateOccurrences(matchedLink);
                        WTCollection nonBuildablePartUsesOccurrences =
                                BuildHelper.service.getNonBuildableOccurrences(matchedLink);
                        for (Iterator nbInterator =
                             nonBuildablePartUsesOccurrences.persistableIterator();
                             nbInterator.hasNext(); ) {
                            partUsesOccurrences
                                    .getObjectVectorIfc()
                                    .getVector()
                                    .add(
                                            nbInterator.next());
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("partUsesOccurrences = "
                                    + new WTHashSet(
                                    partUsesOccurrences)
                                    + " nonBuildablePartUsesOccurrences = "
                                    + nonBuildablePartUsesOccurrences);
                        }

                        if (partUsesOccurrences.size() <= 0) {
                            // this means lets create the occurrences
                            // for the matched link
                            PartUsesOccurrence createdpo =
                                    chdDelegate.createNewOccurrence(
                                            matchedLink,
                                            link,
                                            info.getChildApplicationTag(link));
                            if (logger.isDebugEnabled()) {
                                logger.debug("created new occurrence po = " + createdpo);
                            }
                            info.updateLink2UsageOcc(
                                    ObjectReference.newObjectReference(link), createdpo);
                        } else {
                            // lets subsume some of the links
                            memberLinksForPUO.add(link);

                        }
                    }
                }
            }

            // All waiting member links are handed to the delegate in one call, which returns the
            // occurrence taken over or created per link.
            if (memberLinksForPUO.size() > 0) {
                WTKeyedMap rule2NewlyCreatedPUO = chdDelegate
                        .subsumeNonBuiltOccurrencesForMemberLinks(
                                new WTHashSet(
                                        BuildHelper.service.getCandidateOccurrences(matchedLink)),
                                BuildHelper.service.getNonBuildableOccurrences(matchedLink),
                                memberLinksForPUO,
                                info.rulesForChild, matchedLink);

                EPMMemberLink link;
                PartUsesOccurrence po;

                // Only member link keys of the returned map are read.
                it =
                        rule2NewlyCreatedPUO.wtKeySet().persistableIterator(EPMMemberLink.class, true);

                while (it.hasNext()) {
                    link =
                            (EPMMemberLink) it.next();
                    po =
                            (PartUsesOccurrence) rule2NewlyCreatedPUO.get(link);

                    if (logger.isDebugEnabled()) {
                        logger.debug(" mLink = " + link + " po = " + po);
                    }
                    info.updateLink2UsageOcc(ObjectReference.newObjectReference(link), po);
                }
            }

        }
        // Model item path: one occurrence per model item link, referenced by the child tag plus
        // the link's unique id, with the same update, create or batch-subsume choice.
        if (!info.modelItemLinks.isEmpty()) {
            WTHashSet memberLinksForPUO = new WTHashSet();

            for (Iterator itr = info.modelItemLinks.iterator(); itr.hasNext(); ) {
                ModelItemLink link = (ModelItemLink) itr.next();
                BuildReference brKey =
                        BuildReference.newBuildReference(
                                info.getChildApplicationTag(link),
                                "" + link.getUniqueId());

                PartUsesOccurrence po =
                        (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(matchedLink, brKey);

                if (po != null) {
                    PartUsesOccurrence updatedpo =
                            (PartUsesOccurrence) chdDelegate.updateBuiltOccurrence(po, link);
                    if (logger.isDebugEnabled()) {
                        logger.debug("updated po = " + updatedpo);
                    }
                    info.updateLink2UsageOcc(ObjectReference.newObjectReference(link), updatedpo);
                } else {
                    // query the occurrences on the link
                    QueryResult partUsesOccurrences =
                            BuildHelper.service.getCandidateOccurrences(matchedLink);
                    WTCollection nonBuildablePartUsesOccurrences =
                            BuildHelper.service.getNonBuildableOccurrences(matchedLink);
                    for (Iterator nbInterator =
                         nonBuildablePartUsesOccurrences.persistableIterator();
                         nbInterator.hasNext(); ) {
                        partUsesOccurrences
                                .getObjectVectorIfc()
                                .getVector()
                                .add(
                                        nbInterator.next());
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("partUsesOccurrences = "
                                + new WTHashSet(
                                partUsesOccurrences)
                                + " nonBuildablePartUsesOccurrences = "
                                + nonBuildablePartUsesOccurrences);
                    }

                    if (partUsesOccurrences.size() <= 0) {
                        // this means lets create the occurrences
                        // for the matched link
                        PartUsesOccurrence createdpo =
                                chdDelegate.createNewOccurrence(
                                        matchedLink,
                                        link,
                                        info.getChildApplicationTag(link));
                        if (logger.isDebugEnabled()) {
                            logger.debug("new occurrence po = " + createdpo);
                        }
                        info.updateLink2UsageOcc(
                                ObjectReference.newObjectReference(link), createdpo);
                    } else {
                        // lets subsume some of the links
                        memberLinksForPUO.add(link);

                    }
                }
            }

            // The batch subsume for model item links mirrors the member link call above.
            if (memberLinksForPUO.size() > 0) {
                WTKeyedMap rule2NewlyCreatedPUO = chdDelegate.subsumeNonBuiltOccurrencesForModelItemLinks(new WTHashSet(
                        BuildHelper.service.getCandidateOccurrences(matchedLink)), BuildHelper.service
                        .getNonBuildableOccurrences(matchedLink), memberLinksForPUO, info.rulesForChild, matchedLink);

                ModelItemLink link;
                PartUsesOccurrence po;

                it = rule2NewlyCreatedPUO.wtKeySet().persistableIterator(ModelItemLink.class, true);

                while (it.hasNext()) {
                    link = (ModelItemLink) it.next();
                    po = (PartUsesOccurrence) rule2NewlyCreatedPUO.get(link);

                    if (logger.isDebugEnabled()) {
                        logger.debug("subsumed occurence po = " + po);
                    }

                    info.updateLink2UsageOcc(ObjectReference.newObjectReference(link), po);
                }
            }
        }
    }

    /**
     * Create the necessary occurrences on the new link which has been created by a build process.
     *
     * @param matchedLink the matched link which was created by additionallinks delegate
     * @param buildRule the epm build rule
     * @param referenceDesignators the reference designators
     * @exception WTException
     */
    protected void createOccurrencesForUpdatedAdditionalLinks(
            WTPartUsageLink matchedLink, EPMBuildRule buildRule, ArrayList referenceDesignators) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering createOccurrencesForUpdatedAdditionalLinks with link = "
                    + matchedLink + " rule = " + buildRule + " referenceDesignators = "
                    + referenceDesignators);
        }

        PartUsesOccurrence po = null;
        String name = null;
        String childID = null;
        WTCollection buildData = null;

        WTCollection builtPuoc = BuildHelper.service.getBuiltOccurrences(matchedLink);
        // Existing built occurrences are marked not needed first; only those matching a designator
        // below are marked needed again.
        Iterator it = builtPuoc.persistableIterator();
        while (it.hasNext()) {
            BuildableOccurrence bo = (BuildableOccurrence) it.next();
            BuildHelper.markAsNeeded(bo, false);
            // mark as built later on the fly

        }
        if (logger.isDebugEnabled()) {
            logger.debug("builtOccurrences = " + builtPuoc);
        }

        // A null designator list only leaves the existing occurrences marked as not needed.
        if (referenceDesignators != null) {
            for (int i = 0; i < referenceDesignators.size(); i++) {
                name = (String) referenceDesignators.get(i);

                // The role B object id of the usage link, the child part master's id, is the first
                // half of the occurrence reference.
                childID = "" + matchedLink.getRoleBObjectId();
                // Reference form is <child id>&&<designator>, so child 7002 with designator R1
                // gives 7002&&R1.
                BuildReference brKey =
                        BuildReference.newBuildReference(
                                getApplicationTag(buildRule),
                                childID + KEY_ID_SEPARATOR + name);

                po =
                        (PartUsesOccurrence) BuildHelper.service.getBuiltOccurrence(matchedLink, brKey);
                if (logger.isDebugEnabled()) {
                    logger.debug("name = " + name + " childId = " + childID + "po = " + po);
                }

                try {
                    // A missing occurrence is created on this link, with the parent part as
                    // context, marked built with the reference and named after the designator.
                    if (po == null) {
                        // need to create a new occurrence now
                        po = PartUsesOccurrence.newPartUsesOccurrence(matchedLink);

                        // now update the necessary things here
                        po.setContextReference((ObjectReference) matchedLink.getRoleAObjectRef());

                        BuildHelper.markAsBuilt(po, brKey);
                        po.setName(name);

                    }
                    // Every matched or created occurrence is set BUILT, marked needed and saved at
                    // once with its data.
                    po.setBuildStatus(BuildStatus.BUILT);

                    BuildHelper.service.markAsNeeded(po);
                    buildData =
                            BuildHelper.service.getUsesOccurrenceData(po);

                    BuildHelper.service.saveUsesOccurrenceAndData(po, buildData);
                } catch (WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving createOccurrencesForUpdatedAdditionalLinks ");
        }
    }

    /**
     * Gets the key based on the oid of the part target to be built and the build reference of the
     * child.
     *
     * @param targetOid the oid of the part for which output should be generated
     * @param rk the build reference of the child
     * @param isBulkItem whether the child is a bulk item
     * @return unique key for buildreference and the oid of the target
     */

    private String getKey(QueryKey targetOid, BuildReference rk, boolean isBulkItem) {
        // The key is made only of hash codes: the target id's hash, the separator and the
        // reference's hash. Example: hashes 123 and 456 give /CM/123&&456 for a non-bulk item.
        long id = targetOid.hashCode();
        String keyBuff = "" + id + KEY_ID_SEPARATOR + rk.hashCode();

        String key;
        // The prefix keeps bulk and non-bulk entries apart even when both hash pairs are equal.
        if (isBulkItem)
            key = "/ML/" + keyBuff;
        else
            key = "/CM/" + keyBuff;
        return key;
    }

    /**
     * Updated the attributes for the occurrences.
     *
     * @param linksToSave list of links stored in Windchill
     * @param tableChildren map containing key as pattern on buildreferece and value is LinkInfo object
     * @param delegate2Rules map containing key as delegate instance and value as sources for which
     *            atrribute updation should be done.
     * @exception WTException
     */
    private void publishAttributesOnOccurrence(
            WTCollection linksToSave,
            Hashtable tableChildren,
            HashMap delegate2Rules)
            throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering publishAttributesOnOccurrence with linksToSave = "
                    + linksToSave + " tableChildren = " + tableChildren + " delegate2Rules = "
                    + delegate2Rules);
        }

        // Member or model item link to the set of occurrences built for it, across all entries
        // being saved.
        WTKeyedHashMap link2Occurrence = new WTKeyedHashMap();

        Iterator it = tableChildren.keySet().iterator();

        while (it.hasNext()) {
            Object key = it.next();

            LinkInfo info = (LinkInfo) tableChildren.get(key);
            WTPartUsageLink link = info.builtUsageLink;
            // only for updated link

            if (logger.isDebugEnabled()) {
                logger.debug("Processing link = " + link + " key = " + key
                        + " info = " + (info == null ? (Object) info : info.getStringValue()));
            }

            // Only entries whose built usage link is among the links to save take part.
            if (link != null && linksToSave.contains(link)) {
                BuildReference brKey = link.getSourceIdentification();
                boolean isBulkItem = info.bulkItem;

                if (logger.isDebugEnabled()) {
                    logger.debug(" bulkItem = " + isBulkItem + " br = " + brKey + " info = "
                            + (info == null ? (Object) info : info.getStringValue()));
                }

                if (info == null)
                    continue;

                // update the Usage Link Ocuurrence MemberLink Accordingly
                WTKeyedHashMap newOcurrences = info.link2UsageOcc;

                // Either it is MemberLink i.e. ND or ModelItem;
                Iterator itpl = info.epmUsesOccurrences.wtKeySet().persistableIterator();

                // Member links come from the key set of epmUsesOccurrences, which holds every
                // member link of the entry.
                while (itpl.hasNext()) {
                    Persistable pl = (Persistable) itpl.next();
                    WTHashSet epmUsesOccSet = (WTHashSet) newOcurrences.get(pl);

                    WTHashSet set = (WTHashSet) link2Occurrence.get(pl);
                    if (set == null) {
                        set = new WTHashSet();
                        link2Occurrence.put(pl, set);
                    }

                    set.addAll(epmUsesOccSet);
                }

                // Model item links of the entry are added the same way.
                itpl = info.modelItemLinks.iterator();

                while (itpl.hasNext()) {
                    Persistable pl = (Persistable) itpl.next();
                    WTHashSet epmUsesOccSet = (WTHashSet) newOcurrences.get(pl);

                    WTHashSet set = (WTHashSet) link2Occurrence.get(pl);
                    if (set == null) {
                        set = new WTHashSet();
                        link2Occurrence.put(pl, set);
                    }

                    set.addAll(epmUsesOccSet);
                }

            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Link is not saved");
                }

            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("link2Occurrence = " + link2Occurrence);
        }

        // Nothing to publish when no occurrences were collected.
        if (link2Occurrence.size() > 0) {
            Iterator it2 = delegate2Rules.keySet().iterator();

            EPMBuildIBADelegate ibaDelegate = null;
            WTValuedHashMap mastersForApplication = null;
            PartUsesOccurrence po = null;

            while (it2.hasNext()) {
                ibaDelegate = (EPMBuildIBADelegate) it2.next();

                // Each delegate returns, per occurrence, the same three-element array used for
                // links.
                WTKeyedMap ibaHash =
                        ibaDelegate.getAttributesToPublishOnOccurrence(
                                (WTHashSet) delegate2Rules.get(ibaDelegate),
                                link2Occurrence);

                if (!ibaHash.isEmpty()) {
                    Iterator poItr = ibaHash.wtKeySet().persistableIterator();
                    mastersForApplication = new WTValuedHashMap();
                    while (poItr.hasNext()) {
                        po = (PartUsesOccurrence) poItr.next();
                        // First pass: find each occurrence's existing user attribute data and take
                        // it out of the data collection.
                        WTCollection datas = BuildHelper.service.getUsesOccurrenceData(po);
                        UsesOccurrenceUserIBAs oldData = null;

                        if (datas != null) {

                            Iterator itr = datas.persistableIterator();
                            Object obj = null;
                            // find the old user data object
                            while (itr.hasNext()) {
                                obj = itr.next();
                                if (obj instanceof UsesOccurrenceUserIBAs) {
                                    oldData = (UsesOccurrenceUserIBAs) obj;

                                    datas.remove(oldData);
                                    break;
                                }

                            }
                        }

                        if (oldData != null) {
                            mastersForApplication.put(po, oldData);
                        }

                    }
                    // Existing data objects have their containers loaded in one batch before they
                    // are compared.
                    refreshAttributeContainer(mastersForApplication.wtValues());

                    poItr = ibaHash.wtKeySet().persistableIterator();
                    while (poItr.hasNext()) {
                        po = (PartUsesOccurrence) poItr.next();
                        if (logger.isDebugEnabled()) {
                            logger.debug("processing occurrence po = " + po);
                        }

                        Object[] values = (Object[]) ibaHash.get(po);
                        // ibaDefValueList = ( {ibaValueHash,
                        // ibaDefinitionsOwnedBySource, ibaDefinitionsPublishedByRule} )
                        // get the current IBAs
                        QueryResult valuesToPublish = (QueryResult) values[0];
                        // list of definitions published
                        HashSet publishedDefinitions = (HashSet) values[1];
                        // list of definitions which can be deleted but not the ones which have been
                        // published
                        HashSet definitionsToDelete = (HashSet) values[2];
                        UsesOccurrenceUserIBAs data = null;
                        // Second pass: the data collection is fetched again, and the data found in
                        // the first pass is reused.
                        WTCollection datas =
                                BuildHelper.service.getUsesOccurrenceData(po);

                        if (datas == null) {
                            datas = new WTHashSet();
                        } else {
                            // one occurrence is associated with one data
                            data = (UsesOccurrenceUserIBAs) mastersForApplication.getPersistable(po);
                        }

                        // Without existing data a new data object with an empty container is made,
                        // so all values count as additions.
                        if (data == null) {
                            data = UsesOccurrenceUserIBAs.newUsesOccurrenceUserIBAs(po);
                            data.setAttributeContainer(new DefaultAttributeContainer());
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("data = " + data);
                        }

                        DefaultAttributeContainer targetContainer = (DefaultAttributeContainer) data.getAttributeContainer();

                        boolean toBeSaved =
                                updateTargetContainer(
                                        targetContainer,
                                        valuesToPublish,
                                        publishedDefinitions,
                                        definitionsToDelete);

                        if (toBeSaved) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("updating data ..");
                            }

                            // Saved only when the container changed; the data object is added to
                            // the collection saved with the occurrence.
                            datas.add(data);

                            BuildHelper.service.saveUsesOccurrenceAndData(po, datas);
                        }

                    }
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving publishAttributesOnOccurrence ");
        }
    }

    /**
     * Updated the target with the list of values to be published on the target.
     *
     * @param targetContainer the target attribute container
     * @param valuesToPublish collection of values to be published from the source
     * @param publishedDefinitions list of definitons which have been updated
     *                 from the source
     * @param ownedDefinitions list of attributes in the targetContainer which can
     *                 be deleted in case the value is not found from
     *                 the source.
     * @return indicator where any updation has been done on the target
     * @exception WTException
     */
    protected boolean updateTargetContainer(
            DefaultAttributeContainer targetContainer,
            QueryResult valuesToPublish,
            HashSet publishedDefinitions,
            HashSet ownedDefinitions)
            throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering updateTargetContainer with targetContainer = " + targetContainer
                    + ", valuesToPublish = " + valuesToPublish + ", publishedDefinitions = "
                    + publishedDefinitions + ", ownedDefinitions = " + ownedDefinitions);
        }

        boolean targetModified = false;

        // first find data which can be published on the target
        HashMap definitions2OccurrenceIBAs = new HashMap();
        // Values to publish grouped by definition object id; definitionoids keeps each definition
        // view for later lookups.
        HashMap definitionoids = new HashMap();

        AbstractValueView ibaValueToPublish = null;

        // collect the values to be published by definition
        valuesToPublish.reset();
        // The values are rewound first, since callers may have read them already.
        while (valuesToPublish.hasMoreElements()) {
            ibaValueToPublish = (AbstractValueView) valuesToPublish.nextElement();
            AttributeDefDefaultView definition = ibaValueToPublish.getDefinition();

            if (logger.isDebugEnabled()) {
                logger.debug("Value to be published. definition = " + definition.getName()
                        + " value = " + ibaValueToPublish.getLocalizedDisplayString());
            }

            Long definitionoid = new Long(definition.getObjectID().getId());

            definitionoids.put(definitionoid, definition);

            ArrayList aValues = (ArrayList) definitions2OccurrenceIBAs.get(definitionoid);

            if (aValues == null) {
                aValues = new ArrayList();
                definitions2OccurrenceIBAs.put(definitionoid, aValues);
            }
            aValues.add(ibaValueToPublish);
        }

        // now first lets delete the unsued attributes
        // i.e. the attributes which have been created earlier by this process
        // who are no more published
        Vector referencedIBAs = new Vector();
        // Phase 1: delete existing values whose definition name is both owned and published but
        // for which no new value exists.
        AbstractValueView existingAttr[] = targetContainer.getAttributeValues();
        for (int i = 0; i < existingAttr.length; ++i) {
            AttributeDefDefaultView existingDef = existingAttr[i].getDefinition();
            Long existingDef_Oid = new Long(existingDef.getObjectID().getId());
            String existingDefName = existingDef.getName();

            ArrayList values = (ArrayList) definitions2OccurrenceIBAs.get(existingDef_Oid);

            if (ownedDefinitions.contains(existingDefName)
                    && publishedDefinitions.contains(existingDefName)) {
                // attribute is of same group
                // if existing value is also not defined on the source which is generic
                // then should be deleted

                if (values == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleting attribute owned by source and "
                                + "to be published on target but value not defined on source. "
                                + "Attribute value = "
                                + existingAttr[i].getLocalizedDisplayString());
                    }

                    // A contextual value is deleted, and its reference value is queued for the
                    // unreferenced check in phase 3.
                    if (existingAttr[i] instanceof AbstractContextualValueDefaultView) {
                        AbstractContextualValueDefaultView contextualVal =
                                (AbstractContextualValueDefaultView) existingAttr[i];
                        if (contextualVal.getReferenceValueDefaultView() != null) {
                            referencedIBAs.addElement(contextualVal.getReferenceValueDefaultView());
                        }

                        targetContainer.deleteAttributeValue(contextualVal);
                        targetModified = true;

                    } else if (existingAttr[i] instanceof ReferenceValueDefaultView) {
                        // Reference values are not deleted directly; they are queued and removed
                        // in phase 3 only if nothing else still refers to them.
                        referencedIBAs.addElement(existingAttr[i]);
                    } else {
                        targetContainer.deleteAttributeValue(existingAttr[i]);
                        targetModified = true;
                    }
                }
            }
        }

        // Phase 2: for each definition with new values, keep existing values whose display string
        // matches one and delete the rest.
        Iterator it = definitions2OccurrenceIBAs.keySet().iterator();

        while (it.hasNext()) {
            Long definitionoid = (Long) it.next();

            AttributeDefDefaultView definition = (AttributeDefDefaultView) definitionoids.get(definitionoid);

            ArrayList aValues = (ArrayList) definitions2OccurrenceIBAs.get(definitionoid);

            // get the existing values
            AbstractValueView[] attributeValues = null;
            attributeValues = targetContainer.getAttributeValues(definition);

            for (int i = 0; i < attributeValues.length; ++i) {
                boolean retain = false;
                for (int k = 0; k < aValues.size(); ++k) {
                    AbstractValueView value = (AbstractValueView) aValues.get(k);

                    if (value.getLocalizedDisplayString().equals(
                            attributeValues[i].getLocalizedDisplayString())) {
                        // A matched new value is removed from the list, so it is not added again.
                        // Example: existing {A, B} and new {B, C} keep B, delete A and leave C to
                        // add.
                        aValues.remove(k);
                        retain = true;

                        if (logger.isDebugEnabled()) {
                            logger.debug("Attribute with value = "
                                    + value.getLocalizedDisplayString()
                                    + " will be retained on the target");
                        }

                        break;
                    }
                }

                if (!retain) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleting attribute with value = "
                                + attributeValues[i].getLocalizedDisplayString()
                                + " from the target");
                    }

                    if (attributeValues[i] instanceof AbstractContextualValueDefaultView) {
                        AbstractContextualValueDefaultView contextualVal =
                                (AbstractContextualValueDefaultView) attributeValues[i];
                        if (contextualVal.getReferenceValueDefaultView() != null) {
                            referencedIBAs.addElement(contextualVal.getReferenceValueDefaultView());
                        }

                        targetContainer.deleteAttributeValue(contextualVal);
                        targetModified = true;

                    } else if (attributeValues[i] instanceof ReferenceValueDefaultView) {
                        referencedIBAs.addElement(attributeValues[i]);
                    } else {
                        targetContainer.deleteAttributeValue(attributeValues[i]);
                        targetModified = true;
                    }
                }
            }
        }

        // now delete referenced objects
        AbstractValueView actualAttrs[] = targetContainer.getAttributeValues();
        // Phase 3: queued reference values still referenced by a remaining contextual value are
        // kept; the others are deleted.
        Enumeration referencedIBAe = referencedIBAs.elements();
        while (referencedIBAe.hasMoreElements()) {
            ReferenceValueDefaultView referenceVal =
                    (ReferenceValueDefaultView) referencedIBAe.nextElement();

            boolean toBeDeleted = true;
            for (int i = 0; i < actualAttrs.length; ++i) {
                if (actualAttrs[i] instanceof AbstractContextualValueDefaultView) {
                    AbstractContextualValueDefaultView contextualVal2 =
                            (AbstractContextualValueDefaultView) actualAttrs[i];
                    if (contextualVal2.getReferenceValueDefaultView() == null) {
                        continue;
                    }

                    if (referenceVal.isPersistedObjectEqual(
                            contextualVal2.getReferenceValueDefaultView())) {

                        toBeDeleted = false;
                        break;
                    }
                }
            }

            if (toBeDeleted) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting referenced attribute with value = "
                            + referenceVal.getLocalizedDisplayString()
                            + " that is no longer referenced by other attribute values.");
                }

                // referenced object is not being referenced - delete it
                targetContainer.deleteAttributeValue(referenceVal);
                targetModified = true;
            }
        }

        try {
            // Phase 4: new values are added as clones with fresh object ids. Reference values go
            // in first, ahead of the values that may refer to them.
            Iterator valuesiter = definitions2OccurrenceIBAs.keySet().iterator();

            while (valuesiter.hasNext()) {
                Long definitionoid = (Long) valuesiter.next();

                ArrayList values = (ArrayList) definitions2OccurrenceIBAs.get(definitionoid);

                if (values.size() <= 0) {
                    continue;
                }

                // pass 1 add referenced objects only
                for (int j = 0; j < values.size(); ++j) {
                    // Clones are added, so the delegate's value objects are not modified.
                    AbstractValueView cloneVal = (AbstractValueView) ((AbstractValueView) values.get(j)).clone();

                    if (!(cloneVal instanceof ReferenceValueDefaultView)) {
                        continue;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding referenced attribute with value = "
                                + cloneVal.getLocalizedDisplayString());
                    }

                    cloneVal.setObjectID(ObjectIdentifier.newObjectIdentifier());
                    cloneVal.setState(3);

                    targetContainer.addAttributeValue(cloneVal);
                    targetModified = true;
                }
            }

            valuesiter = definitions2OccurrenceIBAs.keySet().iterator();

            while (valuesiter.hasNext()) {
                Long definitionoid = (Long) valuesiter.next();
                ArrayList values = (ArrayList) definitions2OccurrenceIBAs.get(definitionoid);

                if (values.size() <= 0) {
                    continue;
                }

                // pass 2 add non referenced objects
                for (int j = 0; j < values.size(); ++j) {
                    AbstractValueView cloneVal = (AbstractValueView) ((AbstractValueView) values.get(j)).clone();

                    // Second pass adds everything that is not a reference value.
                    if (cloneVal instanceof ReferenceValueDefaultView) {
                        continue;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding attribute with value = "
                                + cloneVal.getLocalizedDisplayString());
                    }

                    cloneVal.setObjectID(ObjectIdentifier.newObjectIdentifier());
                    cloneVal.setState(3);

                    targetContainer.addAttributeValue(cloneVal);
                    targetModified = true;
                }
            }
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("targetContainer = " + targetContainer);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving updateTargetContainer with targetModified = "
                    + targetModified);
        }

        // True when any value was deleted or added.
        return targetModified;

    }

    /**
     * Create the additional links and their occurrences based on the application delegate specified.
     *
     * @param buildRules collection of build rules each containing the epm document to look for
     *            additional links and the part to which the additional links should be built as an aggregate components of the
     *            part
     * @return collection of additional links along with their occurrences.
     * @exception WTException
     */
    private WTCollection createAdditionalLinks(WTCollection buildRules)
            throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering createAdditionalLinks with rules = " + buildRules);
        }

        // Links created or updated here, returned for storing with the other links.
        WTCollection linksToSave = new WTHashSet();

        HashMap delegate2Rules = new HashMap();

        // create the split Rules Hash
        Iterator it = buildRules.persistableIterator();

        EPMBuildRule buildRule = null;

        while (it.hasNext()) {
            buildRule = (EPMBuildRule) it.next();

            // Only structure rules whose source document has an additional links delegate take
            // part; rules are grouped per delegate.
            if (buildRule.isBuildStructureRole()) {

                // get the document
                EPMDocument source = (EPMDocument) buildRule.getBuildSource();

                // now find if any plugin is registered
                EPMAdditionalLinksDelegate linksDelegate =
                        (EPMAdditionalLinksDelegate) new EPMBuildDelegateFactory().getAdditionalLinksDelegate(source);
                if (linksDelegate == null) {
                    continue;
                }

                WTCollection rules = (WTHashSet) delegate2Rules.get(linksDelegate);

                if (rules == null) {
                    rules = new WTHashSet();

                    delegate2Rules.put(linksDelegate, rules);
                }

                rules.add(buildRule);
            }
        }

        Iterator delegates = delegate2Rules.keySet().iterator();

        while (delegates.hasNext()) {

            EPMAdditionalLinksDelegate linksDelegate = (EPMAdditionalLinksDelegate) delegates.next();

            // The delegate returns, per rule, a list of AdditionalLinkInfo describing child links.
            WTKeyedMap sourcesData =
                    linksDelegate.getAdditionalLinks((WTHashSet) delegate2Rules.get(linksDelegate));

            Iterator sourceRules = sourcesData.wtKeySet().persistableIterator();

            while (sourceRules.hasNext()) {
                buildRule = (EPMBuildRule) sourceRules.next();

                ArrayList linkDetails = (ArrayList) sourcesData.get(buildRule);

                if (logger.isDebugEnabled()) {
                    logger.debug("rule = " + buildRule + " linkDetails = " + linkDetails);
                }

                // link details need to be split;
                WTPart targetParent = (WTPart) buildRule.getBuildTarget();
                AdditionalLinkInfo currInfo = null;
                AdditionalLinkInfo existingInfo = null;

                // first create a hash of distinct links
                HashMap linksMap = new HashMap();
                // Infos are merged by child number plus unit text. Example: two infos for one
                // child number in EA, 2 with R1 and 3 with R2 and R3, become one info of 5 with
                // R1, R2, R3.
                int i = 0;
                for (i = 0; i < linkDetails.size(); i++) {

                    currInfo = (AdditionalLinkInfo) linkDetails.get(i);
                    String masterNumber = currInfo.getChildMaster().getNumber();
                    String unit = currInfo.getQuantity().getUnit().toString();

                    existingInfo = (AdditionalLinkInfo) linksMap.get(masterNumber + unit);
                    if (existingInfo == null) {
                        linksMap.put(masterNumber + unit, currInfo);
                    } else {
                        // The first info for a key is changed in place: its amount grows and its
                        // designator list is extended.
                        double qty = existingInfo.getQuantity().getAmount();
                        qty += currInfo.getQuantity().getAmount();
                        existingInfo.getQuantity().setAmount(qty);

                        ArrayList rdes = existingInfo.getReferenceDesignator();
                        rdes.addAll(currInfo.getReferenceDesignator());

                        try {
                            existingInfo.setReferenceDesignator(rdes);
                        } catch (WTPropertyVetoException wtpve) {
                            throw new WTException(wtpve);
                        }
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("linksMap = " + linksMap);
                }

                WTPartMaster master = null;
                String idStr = null;
                for (Iterator itr = linksMap.values().iterator(); itr.hasNext(); ) {
                    // linkDetails are actually the usage links
                    currInfo = (AdditionalLinkInfo) itr.next();

                    master = (WTPartMaster) targetParent.getMaster();

                    WTPartMaster part = (WTPartMaster) currInfo.getChildMaster();

                    // Reference form is <child part master id>&&<unit>, under the rule's
                    // application tag; it identifies the link on later builds.
                    idStr = PersistenceHelper.getObjectIdentifier(part).getId()
                            + KEY_ID_SEPARATOR + currInfo.getQuantity().getUnit();

                    BuildReference brKey =
                            BuildReference.newBuildReference(buildRule.getApplicationTag(), idStr);

                    WTPartUsageLink matchedLink = (WTPartUsageLink) BuildHelper.service
                            .getBuiltLink(targetParent, brKey);

                    EPMBuildDelegateFactory factory = new EPMBuildDelegateFactory();
                    EPMBuildLinksDelegate linkDelegate = factory.getBuildLinksDelegate(targetParent);

                    if (logger.isDebugEnabled()) {
                        logger.debug("link = " + matchedLink);
                    }

                    // An existing link is saved only when updateBuiltLink reports a change; a new
                    // link is always saved.
                    if (matchedLink != null) {
                        if (linkDelegate.updateBuiltLink(matchedLink, part, currInfo.getQuantity())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("updated link = " + matchedLink);
                            }

                            linksToSave.add(matchedLink);
                        }
                    } else {
                        // create a new usagelink
                        matchedLink = linkDelegate.createNewLink(targetParent, part, brKey, currInfo.getQuantity());
                        if (logger.isDebugEnabled()) {
                            logger.debug("new link = " + matchedLink);
                        }

                        linksToSave.add(matchedLink);
                    }

                    // Occurrences follow the merged designator list, one per designator.
                    createOccurrencesForUpdatedAdditionalLinks(
                            matchedLink,
                            buildRule,
                            currInfo.getReferenceDesignator());
                }
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Leaving createAdditionalLinks with linksToSave = " + linksToSave);
        }

        return linksToSave;
    }

    /**
     * Publishes the attributes of the build sources on the targets of the given rules.
     *
     * @param target2AttributeRulesMap map of target part to the list of its attribute rules
     * @return the targets whose attributes changed
     * @exception WTException
     */
    private WTCollection buildAttributes(WTKeyedHashMap target2AttributeRulesMap) throws WTException {
        WTHashSet modifiedTargets = new WTHashSet();
        // Nothing to publish returns an empty set without loading anything.
        if (target2AttributeRulesMap.isEmpty()) {
            return modifiedTargets;
        }
        // Target part containers are loaded before values are compared with them.
        refreshAttributeContainer(new WTHashSet(target2AttributeRulesMap.wtKeySet()));

        EPMBuildDelegateFactory ibaDelegateFactory = new EPMBuildDelegateFactory();
        Map ibaDelegate2Targets =
                ibaDelegateFactory.getBuildIBADelegateMap(
                        (WTPart[]) target2AttributeRulesMap.wtKeySet().toArray(new WTPart[0]));

        WTKeyedHashMap targetDataHash = new WTKeyedHashMap();
        for (Iterator it = ibaDelegate2Targets.keySet().iterator(); it.hasNext(); ) {
            EPMBuildIBADelegate ibaDelegate = (EPMBuildIBADelegate) it.next();
            Object[] targets = (Object[]) ibaDelegate2Targets.get(ibaDelegate);
            WTHashSet rules = new WTHashSet();
            for (int i = 0; i < targets.length; i++) {
                rules.addAll((ArrayList) target2AttributeRulesMap.get(targets[i]));
            }

            WTKeyedMap rule2Values = ibaDelegate.getAttributesToPublishOnTarget(rules);
            for (Iterator it2 = rule2Values.wtKeySet().persistableIterator(); it2.hasNext(); ) {
                EPMBuildRule rule = (EPMBuildRule) it2.next();
                Object[] ibaDefValueList = (Object[]) rule2Values.get(rule);
                WTPart target = (WTPart) rule.getBuildTarget();

                Object[] ibaDefValue = (Object[]) targetDataHash.get(target);
                if (ibaDefValue == null) {
                    // Per target part: values, published names, owned names and, in element 3, the
                    // definition names taken so far.
                    ibaDefValue = new Object[] {new QueryResult(), new HashSet(), new HashSet(), new HashSet()};
                    targetDataHash.put(target, ibaDefValue);
                }
                QueryResult currentIBAValues = (QueryResult) ibaDefValue[0];
                HashSet definitions = (HashSet) ibaDefValue[3];
                QueryResult valuesToPublish = (QueryResult) ibaDefValueList[0];
                valuesToPublish.reset();
                while (valuesToPublish.hasMoreElements()) {
                    AbstractValueView value = (AbstractValueView) valuesToPublish.nextElement();
                    // The first value per definition name wins across all rules of the target;
                    // later values of that definition are dropped.
                    if (definitions.add(value.getDefinition().getName())) {
                        currentIBAValues.getObjectVectorIfc().addElement(value);
                    }
                }
                valuesToPublish.reset();
                ((HashSet) ibaDefValue[1]).addAll((HashSet) ibaDefValueList[1]);
                ((HashSet) ibaDefValue[2]).addAll((HashSet) ibaDefValueList[2]);
            }
        }

        for (Iterator it = targetDataHash.wtKeySet().persistableIterator(); it.hasNext(); ) {
            WTPart target = (WTPart) it.next();
            Object[] ibaDefValue = (Object[]) targetDataHash.get(target);
            // Only targets whose container actually changed are returned.
            if (updateTargetContainer(
                    (DefaultAttributeContainer) target.getAttributeContainer(),
                    (QueryResult) ibaDefValue[0],
                    (HashSet) ibaDefValue[1],
                    (HashSet) ibaDefValue[2])) {
                modifiedTargets.add(target);
            }
        }
        return modifiedTargets;
    }

    /**
     * Refresh the attribute container on the masters.
     *
     * @param masters the masters for which attributes to be fetched
     * @exception WTException
     */
    private void refreshAttributeContainer(WTCollection masters) throws WTException {
        try {
            // Nothing is done for an empty collection; only IBA holders with no container loaded
            // are touched.
            if (masters.size() != 0) {
                WTCollection ibaHolderSet = masters.subCollection(IBAHolder.class);
                WTCollection mastersToBeUpdated = new WTHashSet();

                // collect those masters whose attributes have not been fetched
                for (Iterator iterator = ibaHolderSet.persistableIterator();
                     iterator.hasNext(); ) {
                    IBAHolder iba = (IBAHolder) iterator.next();
                    if (iba.getAttributeContainer() == null) {
                        if (!PersistenceHelper.isPersistent(iba)) {
                            // A holder that is not persistent gets an empty container, since there
                            // is nothing stored to load.
                            iba.setAttributeContainer(new DefaultAttributeContainer());
                        } else {
                            mastersToBeUpdated.add((Persistable) iba);
                        }
                    }

                }
                if (mastersToBeUpdated.size() > 0) {
                    // Persistent holders are refreshed in one service call and connected back into
                    // the collection.
                    IBAValueHelper.service.refreshAttributeContainer(mastersToBeUpdated);
                    ibaHolderSet.connectAll(mastersToBeUpdated, false);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from the service is wrapped in a WTException.
            throw new WTException(e);
        }
    }

    /**
     * Gets the model items links to be created as datastorage based on the model item links of the
     * epm document.
     *
     * @param buildRules the rules
     * @return map containing key as build rule, value as set of links
     * @exception WTException
     */
    private WTKeyedHashMap getModelItemsLinks(WTCollection buildRules) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering getModelItemsLinks with rules = " + buildRules);
        }

        WTKeyedHashMap rule2ModelItemLinks = new WTKeyedHashMap();
        // now lets find out the model items
        WTHashSet docs = new WTHashSet();
        Iterator it = buildRules.persistableIterator();
        while (it.hasNext()) {
            EPMBuildRule r = (EPMBuildRule) it.next();
            // Only documents of structure rules are expanded to their model items.
            if (r.isBuildStructureRole()) {
                docs.add((EPMDocument) r.getBuildSource());
            }
        }
        // now lets find the model items and map them corresponding to the buildRule
        if (docs.size() > 0) {
            // Document to the model items contained in it, via ModelItemContainedIn.
            WTKeyedMap container2ModelItems =
                    (WTKeyedMap) EPMSrvStructureHelper.service.expand(
                            docs,
                            ModelItemContainedIn.class,
                            "item",
                            null,
                            new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));

            // now lets map model items to corresponding the build rules
            WTValuedHashMap rule2ModelItems = new WTValuedHashMap();
            it = buildRules.persistableIterator();
            while (it.hasNext()) {
                EPMBuildRule r = (EPMBuildRule) it.next();
                if (r.isBuildStructureRole()) {
                    // A rule naming a model item master uses the document's item with that master;
                    // if several match, the last one stays, as the map holds one value per rule.
                    if (r.getModelItemMasterReference() != null && r.getModelItemMasterReference().getKey() != null) {

                        // as rules have specified modelItemMasters let us find those models now
                        WTCollection items = (WTCollection) container2ModelItems.get((EPMDocument) r.getBuildSource());
                        if (items != null) {
                            // switch to finding matchcing model items
                            for (Iterator items_itor = items.persistableIterator(); items_itor.hasNext(); ) {
                                ModelItem item = (ModelItem) items_itor.next();
                                if (r.getModelItemMasterReference().equals(item.getMasterReference())) {
                                    rule2ModelItems.put(r, item);
                                }

                            }
                        }

                    } else {
                        // no model item has been set on the rule, lets find the default model item
                        ObjectReference roots = ((EPMDocument) r.getBuildSource()).getRootItemReference();
                        // A rule with no model item master uses the document's root item, when
                        // there is one.
                        if (roots != null && roots.getKey() != null) {
                            rule2ModelItems.put(r, roots);
                        }

                    }
                }
            }

            // now lets find all the links for the rules
            if (rule2ModelItems.size() > 0) {
                WTCollection models = rule2ModelItems.wtValues();
                // Model item to its child links; rules whose item has no links are left out of the
                // result.
                WTKeyedHashMap itemToItemLinks =
                        (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(
                                models,
                                ModelItemLink.class,
                                "childMaster",
                                null,
                                new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));
                WTArrayList itmForInflation = new WTArrayList();
                for (it = rule2ModelItems.wtKeySet().persistableIterator(); it.hasNext(); ) {
                    EPMBuildRule r = (EPMBuildRule) it.next();
                    WTCollection mItemLinks = (WTCollection) itemToItemLinks.get(rule2ModelItems.getReference(r));

                    if (mItemLinks == null) {
                        continue;
                    }

                    rule2ModelItemLinks.put(r, mItemLinks);
                    // The collected links have their parent role filled from the model items
                    // already loaded once the loop ends.
                    itmForInflation.addAll(mItemLinks);
                }

                // inflate the parent role objects of the links
                LinkUtilities.inflateRoleObjects(
                        itmForInflation,
                        ModelItemLink.class,
                        "roleAObject",
                        models);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Leaving getModelItemsLinks with rule2ModelItemLinks = "
                    + rule2ModelItemLinks);
        }

        return rule2ModelItemLinks;
    }

    /**
     * Copies the choices of the first mappable on to the second one: changed choice links are
     * modified, missing ones are created and choices not present on the first are deleted.
     *
     * @param mappableA the source of the choices
     * @param mappableB the target of the choices
     * @param link2Occurrences map of mappable to its choice links
     * @param acceptableOptions the choice links to be saved
     * @param toModify the to modify
     * @param toDelete the to delete
     * @exception WTException
     */
    private void updateChoices(
            ChoiceMappable mappableA,
            ChoiceMappable mappableB,
            WTKeyedHashMap link2Occurrences,
            WTHashSet acceptableOptions,
            WTHashSet toModify,
            WTHashSet toDelete)
            throws WTException {
        // now lets find out the choices against the source
        WTValuedHashMap sourceChoices = new WTValuedHashMap();
        // Source choices mapped by Choice; a mappable with no entry in the map contributes none.
        if (link2Occurrences.containsKey(mappableA)) {
            WTCollection choices = (WTCollection) link2Occurrences.get(mappableA);
            for (Iterator itor = choices.persistableIterator(); itor.hasNext(); ) {
                ChoiceMappableChoiceLink itm = (ChoiceMappableChoiceLink) itor.next();
                sourceChoices.put(itm.getChoice(), itm);
            }
        }

        // now lets find out the choices against the target
        WTValuedHashMap targetChoices = new WTValuedHashMap();
        if (link2Occurrences.containsKey(mappableB)) {
            WTCollection choices = (WTCollection) link2Occurrences.get(mappableB);
            for (Iterator itor = choices.persistableIterator(); itor.hasNext(); ) {
                ChoiceMappableChoiceLink itm = (ChoiceMappableChoiceLink) itor.next();
                targetChoices.put(itm.getChoice(), itm);
            }
        }

        // lets figure out the changes
        Iterator allSourceChoices = sourceChoices.wtKeySet().persistableIterator();
        while (allSourceChoices.hasNext()) {
            Choice sourceChoice = (Choice) allSourceChoices.next();
            ChoiceMappableChoiceLink choices = (ChoiceMappableChoiceLink) sourceChoices.getPersistable(sourceChoice);
            try {

                // A choice on both sides is compared by exclude flag and instance value, each
                // checked both ways so a null on one side still counts as a change.
                if (targetChoices.containsKey(sourceChoice)) {
                    ChoiceMappableChoiceLink choiceTarget = (ChoiceMappableChoiceLink) targetChoices
                            .getPersistable(sourceChoice);

                    boolean changed = false;
                    // now lets make changes
                    if ((choices.isExclude() != choiceTarget.isExclude())
                            || ((choices.getInstanceValue() != null)
                            && !choices.getInstanceValue().equals(choiceTarget.getInstanceValue()))
                            || ((choiceTarget.getInstanceValue() != null)
                            && !choiceTarget.getInstanceValue().equals(choices.getInstanceValue()))) {
                        changed = true;
                    }

                    // Changed target links take the source's values and are queued for modify.
                    if (changed) {
                        choiceTarget.setExclude(choices.isExclude());
                        choiceTarget.setInstanceValue(choices.getInstanceValue());
                        toModify.add(choiceTarget);
                    }

                    // Matched choices are removed so only target choices missing from the source
                    // remain at the end.
                    targetChoices.remove(sourceChoice); //remove from Map
                } else {
                    // A choice missing on the target gets a new link to mappableB, queued for
                    // saving.
                    ChoiceMappableChoiceLink newLink =
                            ChoiceMappableChoiceLink.newChoiceMappableChoiceLink(mappableB, sourceChoice);
                    newLink.setExclude(choices.isExclude());
                    newLink.setInstanceValue(choices.getInstanceValue());
                    acceptableOptions.add(newLink); // add to accept map
                }
            } catch (WTPropertyVetoException wtpve) {
                throw new WTException(wtpve);
            }

        }

        // now lets delete target choices which do not exist on the source
        if (!targetChoices.isEmpty()) {
            // Target choices with no source counterpart are queued for deletion.
            toDelete.addAll(targetChoices.wtValues());
        }

    }

    /**
     * Copies the choices from the configurable documents to the built parts and from the member
     * links to the built usage links. All member links aggregated into one usage link must carry
     * the same choices, otherwise an exception is thrown.
     *
     * @param buildRules the rules
     * @param usageLink2MemberLink the usage link2 member link
     * @exception WTException
     */
    private void updateChoices(WTCollection buildRules, WTKeyedHashMap usageLink2MemberLink) throws WTException {
        // Access checks are off for the whole copy and restored in the finally block.
        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTHashSet buildableOptions = new WTHashSet();

            // all eligible buildables rules
            boolean isConfigurable = false;
            Iterator it = buildRules.persistableIterator();

            while (it.hasNext()) {

                EPMBuildRule rule = (EPMBuildRule) it.next();
                // Document-level structure rules whose document master and part master are both
                // configurable add their document and part.
                if (rule.isBuildStructureRole()
                        && (rule.getModelItemMasterReference() == null || rule
                        .getModelItemMasterReference()
                        .getKey() == null)) {

                    EPMDocumentMaster epmMaster = (EPMDocumentMaster) ((EPMDocument) rule.getBuildSource()).getMaster();
                    WTPartMaster partMaster = (WTPartMaster) ((WTPart) rule.getBuildTarget()).getMaster();
                    isConfigurable =
                            GenericHelper.isConfigurable(epmMaster) && GenericHelper.isConfigurable(partMaster);
                    if (isConfigurable) {

                        buildableOptions.add(rule.getBuildSource());

                        buildableOptions.add(rule.getBuildTarget());
                    }
                }
            }

            // all usage links which have members links
            it = usageLink2MemberLink.wtKeySet().persistableIterator();

            EPMMemberLink member = null;
            WTPart parent = null;
            WTCollection childs = null;
            // Usage links are included with their fed links when the first member link's parent
            // document and the usage link's parent part are both configurable.
            while (it.hasNext()) {
                WTPartUsageLink link = (WTPartUsageLink) it.next();

                parent = (WTPart) link.getUsedBy();

                EPMDocument source = null;

                childs = (WTCollection) usageLink2MemberLink.get(link);
                // Only member links give the source document; a usage link fed by model item links
                // alone is skipped.
                Iterator itChilds = childs.persistableIterator(EPMMemberLink.class, true);
                if (itChilds.hasNext()) {
                    source = (EPMDocument) ((EPMMemberLink) itChilds.next()).getUsedBy();
                }

                if (source != null) {

                    EPMDocumentMaster epmMaster = (EPMDocumentMaster) source.getMaster();

                    WTPartMaster partMaster = (WTPartMaster) parent.getMaster();

                    isConfigurable =
                            GenericHelper.isConfigurable(epmMaster) && GenericHelper.isConfigurable(partMaster);
                    if (isConfigurable) {
                        buildableOptions.add(link);
                        buildableOptions.addAll(childs);
                    }
                }
            }

            // now find the choice links of all the collected objects

            WTKeyedHashMap allOptions =
                    (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(
                            buildableOptions,
                            ChoiceMappableChoiceLink.class,
                            "roleBObject",
                            null,
                            new NavigateCollectors.LinksObjects(new WTKeyedHashMap(), false));

            // Changes are collected first and written only after every check has passed.
            WTHashSet choicesToSave = new WTHashSet();

            WTHashSet choicesToUpdate = new WTHashSet();

            WTHashSet choicesToDelete = new WTHashSet();

            // now process each of the rules
            it = buildRules.persistableIterator();

            EPMBuildRule rule = null;
            EPMDocument source = null;
            WTPart target = null;

            while (it.hasNext()) {
                rule = (EPMBuildRule) it.next();
                // Choices are copied from document to part only for document-level structure
                // rules.
                boolean newModel = rule.isBuildStructureRole() && (rule.getModelItemMasterReference() == null
                        || rule.getModelItemMasterReference().getKey() == null);

                if (!newModel) { // we will do this for only newmodels
                    continue;
                }

                source = (EPMDocument) rule.getBuildSource();

                target = (WTPart) rule.getBuildTarget();

                EPMDocumentMaster epmMaster = (EPMDocumentMaster) source.getMaster();

                WTPartMaster partMaster = (WTPartMaster) target.getMaster();

                isConfigurable =
                        GenericHelper.isConfigurable(epmMaster) && GenericHelper.isConfigurable(partMaster);
                if (isConfigurable) {
                    // Document choices are copied onto the part, both being configurable.
                    updateChoices(source, target, allOptions, choicesToSave, choicesToUpdate, choicesToDelete);
                }

            }

            // now process each of the member link
            WTPartUsageLink link = null;
            it = usageLink2MemberLink.wtKeySet().persistableIterator();
            // Member links whose choices differ from those of the first member link on the same
            // usage link.
            WTHashSet inconsistentMembers = new WTHashSet();

            while (it.hasNext()) {
                link = (WTPartUsageLink) it.next();

                source = null;
                parent = (WTPart) link.getUsedBy();

                childs = (WTCollection) usageLink2MemberLink.get(link);
                Iterator itChilds = childs.persistableIterator(EPMMemberLink.class, true);
                if (itChilds.hasNext()) {
                    source = (EPMDocument) ((EPMMemberLink) itChilds.next()).getUsedBy();
                }

                if (source != null) {

                    EPMDocumentMaster epmMaster = (EPMDocumentMaster) source.getMaster();

                    WTPartMaster partMaster = (WTPartMaster) parent.getMaster();

                    isConfigurable =
                            GenericHelper.isConfigurable(epmMaster) && GenericHelper.isConfigurable(partMaster);
                    if (isConfigurable) {
                        boolean toProcess = true;

                        WTHashSet allChoices = null; // choices of the first member link

                        Iterator itrChoices = childs.persistableIterator(EPMMemberLink.class, true);
                        while (itrChoices.hasNext()) {
                            member = (EPMMemberLink) itrChoices.next();

                            // The first member link's choices are the reference set; only the
                            // Choice objects are compared, not exclude or instance values.
                            if (allChoices == null) { // the very first

                                allChoices = new WTHashSet();

                                if (allOptions.containsKey(member)) {
                                    WTCollection coll = (WTCollection) allOptions.get(member);
                                    Iterator objs = coll.persistableIterator(ChoiceMappableChoiceLink.class, true);
                                    while (objs.hasNext()) {
                                        allChoices.add(((ChoiceMappableChoiceLink) objs.next()).getChoice());
                                    }
                                }
                            } else { // the rest

                                WTHashSet newChoices = new WTHashSet();

                                if (allOptions.containsKey(member)) {
                                    WTCollection coll = (WTCollection) allOptions.get(member);
                                    Iterator objs = coll.persistableIterator(ChoiceMappableChoiceLink.class, true);
                                    while (objs.hasNext()) {
                                        newChoices.add(((ChoiceMappableChoiceLink) objs.next()).getChoice());
                                    }
                                }

                                // for a different set
                                if (!((allChoices.size() == newChoices.size()) && allChoices.containsAll(newChoices))) {
                                    // A differing set stops the check for this usage link and
                                    // records the member link.
                                    toProcess = false;
                                    inconsistentMembers.add(member);
                                    break;
                                }

                            }
                        }

                        if (toProcess) {
                            itrChoices = childs.persistableIterator(EPMMemberLink.class, true);
                            if (itrChoices.hasNext()) {
                                member = (EPMMemberLink) itrChoices.next();
                                // Consistent choices are copied from the first member link onto
                                // the usage link.
                                updateChoices(member, link, allOptions, choicesToSave, choicesToUpdate, choicesToDelete);
                            }
                        }
                    }
                }
            }

            if (!inconsistentMembers.isEmpty()) {
                WTHashSet sources = new WTHashSet();

                Iterator memberItr = inconsistentMembers.persistableIterator(EPMMemberLink.class, true);
                while (memberItr.hasNext()) {
                    sources.add(((EPMMemberLink) memberItr.next()).getUses());
                }
                Object args[] = new Object[]{new LocalizableMessageCollection(Arrays.asList(IdentityFactory
                        .getDisplayIdentifiers(sources)))};

                // Any inconsistency throws before anything is saved, naming the child documents of
                // the offending member links.
                throw new WTException(RESOURCE, buildResource.INVALID_CHOICES_ON_MEMBER_LINK, args);
            }

            // Saves, modifies and deletes run only when their sets are non-empty.
            if (!choicesToSave.isEmpty()) {

                PersistenceHelper.manager.save(choicesToSave);
            }

            if (!choicesToUpdate.isEmpty()) {
                // make necessary modifications
                PersistenceHelper.manager.modify(choicesToUpdate);
            }

            if (!choicesToDelete.isEmpty()) {
                PersistenceHelper.manager.delete(choicesToDelete);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enf);
        }
    }

    /**
     * Populate find number and line numbers on usage link: findNumber and lineNumber as IBAs on
     * the member link should map to findNumber and lineNumber attributes on the USAGE link.
     *
     * @param link2Occurrence the link2 occurrence
     * @param errorElements the error elements
     * @return collection of usage links which has changed
     * @exception WTException
     */
    @SuppressWarnings("unchecked")
	private WTCollection populateFindNumberAndLineNumbersOnUsageLink(WTKeyedHashMap link2Occurrence, ArrayList errorElements)
            throws WTException {

        // Usage links whose find number or line number changed; returned to buildBuildableLinks.
        WTHashSet chngedLines = new WTHashSet();

        // Attribute names come from preferences; with neither name set, nothing is checked and an
        // empty set is returned.
        String findNumberIBA =
                (String) PreferenceHelper.service.getValue(FIND_NUMBER_ATTR_PREF, "WINDCHILL");
        String lineNumberIBA =
                (String) PreferenceHelper.service.getValue(LINE_NUMBER_ATTR_PREF, "WINDCHILL");

        if (logger.isDebugEnabled()) {
            logger.debug("findNumberIBAName = " + findNumberIBA);
            logger.debug("lineNumberIBAName = " + lineNumberIBA);
        }

        if (((findNumberIBA != null) && (!findNumberIBA.isEmpty()))
                || (lineNumberIBA != null) && (!lineNumberIBA.isEmpty())) {
            // Property descriptors are read only for their display names in error messages.
            ClassInfo wpulInfo = WTIntrospector.getClassInfo(WTPartUsageLink.class);
            PropertyDescriptor findNumberDesc = wpulInfo.getPropertyDescriptor("findNumber");
            PropertyDescriptor lineNumberDesc = wpulInfo.getPropertyDescriptor("lineNumber");

            Iterator it = link2Occurrence.wtKeySet().persistableIterator();
            WTPartUsageLink link = null;
            WTHashSet memberLinks = null;

            while (it.hasNext()) {
                link = (WTPartUsageLink) it.next();
                memberLinks = (WTHashSet) link2Occurrence.get(link);

                if (logger.isDebugEnabled()) {
                    logger.debug(" processing usagelink for setting find number / line number "
                            + link);
                }

                WTHashSet fnrefs = new WTHashSet();
                HashSet fnSet = new HashSet();

                WTHashSet lnrefs = new WTHashSet();
                HashSet lnSet = new HashSet();

                AbstractValueView fniba = null;

                AbstractValueView lniba = null;

                // Every member link and model item link of the usage link is read; distinct
                // display strings collect in fnSet and lnSet.
                Iterator it2 = memberLinks.persistableIterator();
                while (it2.hasNext()) {
                    Object apers = it2.next();

                    AbstractValueView ibas[] = fetchAttributeValueFromLink(apers, findNumberIBA, lineNumberIBA);

                    AbstractValueView aniba = ibas[0];
                    AbstractValueView lniba2chk = ibas[1];

                    if (aniba != null) {
                        fnrefs.add(apers);
                        fniba = aniba;
                        fnSet.add(aniba.getLocalizedDisplayString());
                    }

                    if (lniba2chk != null) {
                        lnrefs.add(apers);
                        lniba = lniba2chk;
                        lnSet.add(lniba2chk.getLocalizedDisplayString());
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("findNumbers = " + fnSet);
                    logger.debug("lineNumbers = " + lnSet);
                }

                // No value found leaves the link unchanged.
                if (fnSet.size() == 0) {
                    // fn not found on occurrence
                    if (findNumberIBA != null && !findNumberIBA.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Find Number values not found on links");
                        }
                    }
                } else if (fnSet.size() == 1) {
                    // single value update usage link
                    if (fniba instanceof StringValueDefaultView
                            || fniba instanceof IntegerValueDefaultView) {

                        // Exactly one distinct find number: string and integer values are accepted
                        // and set when different. Example: two links both giving 10 set 10.
                        String fnStr = null;
                        if (fniba instanceof StringValueDefaultView) {
                            fnStr = ((StringValueDefaultView) fniba).getValue();
                        } else if (fniba instanceof IntegerValueDefaultView) {
                            fnStr = "" + ((IntegerValueDefaultView) fniba).getValue();
                        }

                        if (!fnStr.equals(link.getFindNumber())) {
                            try {
                                link.setFindNumber(fnStr);
                                chngedLines.add(link);
                            } catch (WTPropertyVetoException wtpve) {
                                throw new WTException(wtpve);
                            }

                        }
                    } else {
                        // error: datatype not supported
                        Object objs[] = new Object[3];
                        objs[0] = findNumberIBA;
                        objs[1] =
                                EPMAttributeHelper
                                        .getDefDataType(fniba.getClass().getName())
                                        .getDisplay();
                        objs[2] = findNumberDesc.getDisplayName();
                        errorElements.add(
                                new EPMErrorElement(
                                        memberLinks,
                                        new WTMessage(EPMRESOURCE, EPMResource.FIND_NUMBER_TYPE_NOT_SUPPORTED, objs)));

                    }
                } else if (fnSet.size() > 1) {
                    // error: multi values found for find number
                    WTHashSet refs = collectChildObjects(fnrefs);
                    // Different find numbers, such as 10 and 20, are an error listing the child
                    // objects of the links that carry them.
                    Object objs[] = new Object[2];
                    objs[0] =
                            new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(refs)));
                    objs[1] = findNumberDesc.getDisplayName();
                    errorElements.add(
                            new EPMErrorElement(
                                    memberLinks,
                                    new WTMessage(EPMRESOURCE, EPMResource.MULTIPLE_FIND_NUMBER_VALUES, objs)));

                }

                if (lnSet.size() == 0) {
                    // ln not found on occurrence
                    if (lineNumberIBA != null && !lineNumberIBA.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Line Number Values not found on Links");
                        }
                    }
                } else if (lnSet.size() == 1) {
                    // single value update usage link
                    if (lniba instanceof IntegerValueDefaultView) {
                        // Line numbers accept integer values only and are set when the link has
                        // none or a different one.
                        long lnLong = ((IntegerValueDefaultView) lniba).getValue();
                        if ((link.getLineNumber() == null)
                                || (lnLong != link.getLineNumber().getValue())) {
                            try {
                                link.setLineNumber(
                                        LineNumber.newLineNumber(lnLong));
                                chngedLines.add(link);
                            } catch (WTPropertyVetoException wtpve) {
                                throw new WTException(wtpve);
                            }

                        }
                    } else {
                        // error: datatype not supported
                        Object objs[] = new Object[3];
                        objs[0] = lineNumberIBA;
                        objs[1] =
                                EPMAttributeHelper
                                        .getDefDataType(lniba.getClass().getName())
                                        .getDisplay();
                        objs[2] = lineNumberDesc.getDisplayName();
                        errorElements.add(
                                new EPMErrorElement(
                                        memberLinks,
                                        new WTMessage(EPMRESOURCE, EPMResource.LINE_NUMBER_TYPE_NOT_SUPPORTED, objs)));

                    }
                } else if (lnSet.size() > 1) {
                    // error: multi values found for line number
                    WTHashSet refs = collectChildObjects(lnrefs);
                    // Different line numbers are reported the same way as find numbers.
                    Object objs[] = new Object[2];
                    objs[0] =
                            new LocalizableMessageCollection(Arrays.asList(IdentityFactory.getDisplayIdentifiers(refs)));
                    objs[1] = lineNumberDesc.getDisplayName();
                    errorElements.add(
                            new EPMErrorElement(
                                    memberLinks,
                                    new WTMessage(EPMRESOURCE, EPMResource.MULTIPLE_LINE_NUMBER_VALUES, objs)));

                }
            }
        }

        // Errors go back through errorElements; only links actually changed are returned.
        return chngedLines;
    }

    /**
     * Method that returns the AttributeValue On MemberLink or ModelItemLink corresponding to findNumberIBA
     * and lineNumberIBA.
     *
     * @param aPersistable : can be memberLink / ModelItemLink objects
     * @param findNumberIBA : User selected findnumber IBA name
     * 						  If the one IBA name is null then, null will be return for that IBa name.
     * @param lineNumberIBA : User selected lineNumber IBA name
     * @return AbstractValueView: [2] array of AbstractValueView,
     * 							   0th index is for find number corresponding AbstractValueView object.
     * 							   1st index is for line number corresponding AbstractValueView object.
     * @throws WTException
     */
    private AbstractValueView[] fetchAttributeValueFromLink(Object aPersistable, String findNumberIBA,
                                                            String lineNumberIBA) throws WTException {
        // Result slots: 0 for find number, 1 for line number; both stay null for objects that are
        // neither link type.
        AbstractValueView[] anIBA = {null, null};
        AbstractValueView[] ibas = null;
        if (aPersistable instanceof EPMMemberLink) {
            ibas = ((DefaultAttributeContainer) ((EPMMemberLink) aPersistable).getAttributeContainer())
                    .getAttributeValues();
        } else if (aPersistable instanceof ModelItemLink) {
            ibas = ((DefaultAttributeContainer) ((ModelItemLink) aPersistable).getAttributeContainer())
                    .getAttributeValues();
        }

        AbstractValueView aVal;
        String aName = null;
        if (ibas != null) {
            for (int j = 0; j <= ibas.length - 1; j++) {
                aVal = ibas[j];
                aName = aVal.getDefinition().getName();
                // A null attribute name never matches, since equals is called on the definition's
                // name; a later value of the same definition overwrites an earlier one.
                if (aName.equals(findNumberIBA)) {
                    anIBA[0] = aVal;
                }
                if (aName.equals(lineNumberIBA)) {
                    anIBA[1] = aVal;
                }
                /* If both are get then return the array object */
                if (anIBA[0] != null && anIBA[1] != null) {
                    // Returns as soon as both are found.
                    return anIBA;
                }
            }
            /* Method returns the Array with pointing to whichever values get, corresponding to indexes.
             * i.e. can be both / either / no values in the array.
             */
            return anIBA;
        }
        return anIBA;
    }

    /**
     * Return the corresponding Child objects (EPMDocumentMaster / ModelItemMaster) for the
     * links (EPMMemberLink / ModelItemLink) in the pcol.
     *
     * @param pcol : Collection of EPMMemberLink or ModelItemLink objects, both belong same class Type.
     * @return WTHashSet : Collection pcol corresponding child objects.
     * 			EPMDocumentMaster for EPMMemberLink object input.
     * 			ModelItemMaster for ModelItemLink.
     * @throws WTException
     */
    private WTHashSet collectChildObjects(WTHashSet pcol) throws WTException {
        // Member links give their child document masters and model item links their child masters;
        // other objects are skipped.
        WTHashSet refs = new WTHashSet();
        Iterator itr = pcol.persistableIterator();
        Object aObj;
        while (itr.hasNext()) {
            aObj = itr.next();
            if (aObj instanceof EPMMemberLink) {
                refs.add(((EPMMemberLink) aObj).getUses());
            } else if (aObj instanceof ModelItemLink) {
                refs.add(((ModelItemLink) aObj).getChildMaster());
            }
        }
        return refs;
    }

    /**
     * Compare.
     *
     * @param link1 the link1
     * @param link2 the link2
     * @return the int
     */
    private int compare(EPMMemberLink link1, EPMMemberLink link2) {
        // Order: by reference designator name compared as text, with named links first, then by
        // identifier.
        String key1 = EPMBuildServiceUtility.getReferenceDesignatorName(link1);
        String key2 = EPMBuildServiceUtility.getReferenceDesignatorName(link2);

        // Text comparison: R10 sorts before R2.
        if (key1 != null && key2 != null) {
            return key1.compareTo(key2);
        } else if (key1 != null && key2 == null) {
            return -1; // links with reference designators sort first
        } else if (key1 == null && key2 != null) {
            return 1;
        } else if (key1 == null && key2 == null) {
            Integer index1 = link1.getIdentifier();
            Integer index2 = link2.getIdentifier();
            if (index1 != null && index2 != null) {
                // Identifiers are subtracted; 3 and 5 give -2, so the lower identifier sorts
                // first.
                return index1.intValue() - index2.intValue();
            } else if (index1 != null && index2 == null) {
                return -1; // link with indexes are hihger in hierarchy than with nulls
            } else if (index1 == null && index2 != null) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Same as above but for ModelItemLinks.
     *
     * @param link1 the link1
     * @param link2 the link2
     * @return the int
     */
    private int compare(ModelItemLink link1, ModelItemLink link2) {
        // Order: reference designator, then item number, then unique id, each with present values
        // before nulls.
        String key1 = EPMBuildServiceUtility.getReferenceDesignatorName(link1);
        String key2 = EPMBuildServiceUtility.getReferenceDesignatorName(link2);

        if (key1 != null && key2 != null) {
            return key1.compareTo(key2);
        } else if (key1 != null && key2 == null) {
            return -1; // links with reference designators sort first
        } else if (key1 == null && key2 != null) {
            return 1;
        } else if (key1 == null && key2 == null) {
            Integer itemNumber1 = link1.getItemNumber();
            Integer itemNumber2 = link2.getItemNumber();
            // Unequal item numbers decide by subtraction; equal ones fall through to the unique
            // id.
            if (itemNumber1 != null && itemNumber2 != null && !itemNumber1.equals(itemNumber2)) {
                return itemNumber1.intValue() - itemNumber2.intValue();
            } else if (itemNumber1 != null && itemNumber2 == null) {
                return -1; // link with indexes are higher in hierarchy than with nulls
            } else if (itemNumber1 == null && itemNumber2 != null) {
                return 1;
            } else if ((itemNumber1 == null && itemNumber2 == null) || itemNumber1.equals(itemNumber2)) {
                String uniqueId1 = link1.getUniqueId();
                String uniqueId2 = link2.getUniqueId();
                if (uniqueId1 != null && uniqueId2 != null) {
                    return uniqueId1.compareTo(uniqueId2);
                } else if (uniqueId1 != null && uniqueId2 == null) {
                    return -1; // link with ids are higher in hierarchy than with nulls
                } else if (uniqueId1 == null && uniqueId2 != null) {
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Sort links basing upon the order maintained by CAD system.
     * Reference designator, index, uniqueID.
     *
     * @param mLinks : collection of links (both EPMMemberLink or ModelItemLink)
     * 	to be sorted.
     * @throws WTException
     */
    private void sortLinks(ArrayList mLinks) throws WTException {
        // Sorts in place; lists of one element are left alone.
        if (mLinks.size() > 1) {
            Collections.sort(mLinks, new Comparator() {
                /**
                 * Compare.
                 *
                 * @param o1 the o1
                 * @param o2 the o2
                 * @return the int
                 */
                public int compare(Object o1, Object o2) {

                    // Links of the same type are compared with the matching compare method.
                    if (o1 instanceof EPMMemberLink && o2 instanceof EPMMemberLink) {
                        return EPMBuildDelegate.this.compare((EPMMemberLink) o1, (EPMMemberLink) o2);
                    } else if (o1 instanceof ModelItemLink && o2 instanceof ModelItemLink) {
                        return EPMBuildDelegate.this.compare((ModelItemLink) o1, (ModelItemLink) o2);
                    }

                    // Mixed types compare as equal.
                    return 0;
                }
            });
        }

    }
}

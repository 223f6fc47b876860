/*
 * Checks new build rules before they are stored and then readies their role objects for change.
 * processEvent rejects null arguments and passes the rules to canCreateLink. Only if that throws
 * nothing does it gather every role A and role B object into one set for prepareForModification.
 * canCreateLink checks that each rule's containers permit the link, then queries each persistent
 * BuildRule subclass for stored rules sharing a source or target branch, and throws a localized
 * error naming the clash. The externalized form is a single version long; reading accepts the
 * current or one older UID, and the older one asks for the stored blob to be rewritten.
 */
package wt.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.introspection.ClassInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PDSObjectInput;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Validates the build rules and prepares their role objects
 * for modification.
 * @see BuildRuleEventDelegate
 */
public class DefaultBuildRuleEventDelegate implements BuildRuleEventDelegate, Externalizable {
    /**
     * Bundle used for the null-argument messages raised by processEvent.
     */
    private static final String RESOURCE = "wt.build.buildResource";
    /**
     * Named in the InvalidClassException raised when the stream carries an unknown version UID.
     */
    private static final String CLASSNAME = DefaultBuildRuleEventDelegate.class.getName();
    
/**
 * Standard constructor. Without arguments.
 */
    public DefaultBuildRuleEventDelegate() {
        super();
    }

    static final long serialVersionUID = 1;

    /**
     * The only value writeExternal writes; readVersion treats it as the current format.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * A second accepted UID; a stream carrying it holds no further data and is read as the older
     * format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -2334764393447234912l;

    /**
     * Writes the serialized form of this object to the stream.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The class has no fields, so this one long is its whole serialized form.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Restores this object to the same state it was
     * in when output to the stream.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reading the long here leaves the stream positioned after this object; the boolean result
        // of readVersion is not used.
        readVersion(this, input, input.readLong(), false, false);
    }


    /**
     * Reads the serialized state of the specified version of this class.
     */
    protected boolean readVersion(DefaultBuildRuleEventDelegate newObj, ObjectInput input,
                                final long readUID, final boolean needToCheckForOrphans,
                                final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        // The current UID reads nothing more; any other UID goes to readOldVersion, which either
        // accepts the older UID or throws.
        if (readUID == EXTERNALIZATION_VERSION_UID) {
            // the latest version
            return readVersion957977401221134810L(input, readUID, wcoInPBO);
        }
        // backwards compatibility (not the evolution mechanism).
        boolean unresolvedFKRef = readOldVersion(input, readUID, needToCheckForOrphans, wcoInPBO);
        // an old format was read, so the blobbed object gets rewritten
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        // Only reached for the older UID, for which readOldVersion returns true.
        return unresolvedFKRef;
    }


    /** reads older version of 
     *  the object
     */
    private boolean readOldVersion(ObjectInput input,
                                final long readUID, final boolean needToCheckForOrphans,
                                final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        if (readUID == OLD_FORMAT_VERSION_UID) {
            // no data to read
            return true;
        }
        // Any UID other than the two known ones fails deserialization, with both values in the
        // message.
        throw new InvalidClassException(CLASSNAME,
                                                    "Local class not compatible: stream classdesc externalizationVersionUID=" + readUID +
                                                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

	/**
	 * Processes a BuildRuleEvent that is fired from the underlying build rules.
     * @param buildRules the build rules to process.
     * @param event the event that was fired.
	 * @exception wt.util.WTException if something goes wrong.
	 */
	public void processEvent(BuildRule[] buildRules, KeyedEvent event) throws WTException {

        // Null arguments fail with a localized message naming the parameter, before any rule is
        // examined.
        if (buildRules == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"buildRules"});
        if (event == null) throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, new Object[] {"event"});
        
        // The hash set drops repeated rules before validation; canCreateLink throws on the first
        // conflict, so no object is prepared if any rule is rejected.
        WTCollection collection = new WTHashSet();
        collection.addAll(Arrays.asList(buildRules));
        canCreateLink(collection);

        // A set, so an object that is source or target of several rules is prepared once; for
        // example rules S->T1 and S->T2 give three candidates.
        WTSet checkoutCandidates = new WTHashSet();
        for (int i = 0;i < buildRules.length;i++) {
            BuildRule br = buildRules[i];
            checkoutCandidates.add(br.getRoleAObject());
            checkoutCandidates.add(br.getRoleBObject());
        }
        
        // All candidates are prepared in one call, and only after validation has passed.
        PersistenceHelper.manager.prepareForModification(checkoutCandidates);
	}

    /** reads current version of the object */
    private boolean readVersion957977401221134810L(ObjectInput input,
                                final long readUID, final boolean wcoInPBO)
               throws IOException, ClassNotFoundException {
        // The current format has no fields, so reading succeeds with nothing consumed.
        return true;
    }
    
    /**
     * Checks that the containers allow each link and that no build rule
     * already exists for the same sources or targets.
     */
        private void canCreateLink(WTCollection inLinks)
       throws WTException {
    Iterator iter = inLinks.persistableIterator();
    // map holds source to target and targetMap target to source; put replaces an earlier value, so
    // with rules S->T1 and S->T2 map keeps only S->T2 while targetMap keeps both targets.
    WTValuedHashMap map =
        new WTValuedHashMap(10, 2);
    WTValuedHashMap targetMap = new WTValuedHashMap(10, 2);
    while (iter.hasNext())
    {
        BuildRule rule = (BuildRule)iter.next();
        BuildSource a = (BuildSource)rule.getRoleAObject();
        BuildTarget b = (BuildTarget)rule.getRoleBObject();
        map.put(a, b);
        targetMap.put(b, a);
        // The container check runs only when both roles are contained; the target's container is
        // passed first, the source's second.
        if (a instanceof WTContained && b instanceof WTContained)
            if(!EPMContainerHelper.canCreateLink(((WTContained)b).getContainerReference(), ((WTContained)a).getContainerReference()))
            {
                throw new WTException("wt.epm.util.EPMResource", EPMResource.LINK_ACROSS_CONTAINERS, new Object[] {
                    rule.getConceptualClassname(), ((WTContained)b).getContainer().getDisplayIdentity(), ((WTContained)a).getContainer().getDisplayIdentity()
                });
            }
    }
    // No rules means nothing to query, so the method ends here.
    if (map.size() <= 0)
        return;
    // Each persistent subclass of BuildRule is queried separately, and the first subclass that
    // returns a clash ends the loop with an exception.
    Collection validBuildRuleClasses = DatabaseInfoUtilities.getValidSubClassInfos(wt.build.BuildRule.class);
        for (Iterator iter1 = validBuildRuleClasses.iterator(); iter1.hasNext();) {
			 
			ClassInfo classInfo=( ClassInfo)iter1.next();
			Class class1 = classInfo.getBusinessClass();
			// Branch ids are shared by every iteration of a versioned object, so a stored rule on
			// any version of the same source or target counts as a clash; the arrays are the same
			// on every pass.
			long aids[] = EPMQueryHelper.extractBranchIds(map.wtKeySet().subCollection(wt.build.BuildSource.class));
			long bids[] = EPMQueryHelper.extractBranchIds(targetMap.wtKeySet().subCollection(wt.build.BuildTarget.class));
			WTHashSet check4DuplicateResults = new WTHashSet();
			try {
				// The union finds stored rules whose role A is one of the new sources or whose
				// role B is one of the new targets; index 0 in appendWhere points at the single
				// class in each query.
				CompoundQuerySpec cspec = new CompoundQuerySpec();
				cspec.setIncludeNestedParantheses(true);
				cspec.setSetOperator(SetOperator.UNION);
				cspec.setAdvancedQueryEnabled(true);
				QuerySpec qs1 = new QuerySpec(class1);
				qs1.appendWhere(EPMQueryHelper.buildExpression(class1, "roleAObjectRef.key.branchId", aids), new int[] {
					0
				});
				cspec.addComponent(qs1);
				QuerySpec qs2 = new QuerySpec(class1);
				qs2.appendWhere(EPMQueryHelper.buildExpression(class1, "roleBObjectRef.key.branchId", bids), new int[] {
					0
				});
				cspec.addComponent(qs2);
	
				// Rows from both halves of the union land in a hash set, so a rule hit by both
				// conditions counts once.
				check4DuplicateResults.addAll((Collection<?>)(((QueryResult) PersistenceServerHelper.manager.query(cspec)).getObjectVectorIfc().getVector()));
			}catch(WTPropertyVetoException propertyVetoException)
			{
				// A veto raised while building the query is rethrown as a WTException carrying its
				// message.
				throw new WTException(propertyVetoException.getLocalizedMessage());
		    }
	
	        if (!check4DuplicateResults.isEmpty())
	        {
	            // Collects the role B reference of each clashing rule so read access can be
	            // checked on all of them in one filter call.
	            Collection validDescriptionLines = EPMHelper.wrapWithPersistableIterator(check4DuplicateResults);
	            ObjectVector descriptions = new ObjectVector();
	            WTHashSet linkList = new WTHashSet(10, 2);
	            for(Iterator iterator = validDescriptionLines.iterator(); iterator.hasNext();)
	            {
	                BuildRule item = (BuildRule)iterator.next();
	                WTReference aReference = item.getRoleAObjectRef();
	                WTReference bReference = item.getRoleBObjectRef();
	                descriptions.addElement(bReference);
	            }
	
	            // filterObjects returns only the references the current user may read.
	            QueryResult queryResult = AccessControlHelper.manager.filterObjects(new QueryResult(descriptions), AccessPermission.READ);
	
	            Vector accessVector = queryResult.getVector();
	            iter = validDescriptionLines.iterator();
	            // Only the first clashing rule is reported; if the iterator yields one, both
	            // branches below throw.
	            if(iter.hasNext())
	            {
	                BuildRule rule = (BuildRule)iter.next();
	                WTReference aRef = rule.getRoleAObjectRef();
	                WTReference bRef = rule.getRoleBObjectRef();
	                WTKeyedMap.WTEntry matchEntry = null;
	                // Finds the new rule behind the clash: first an entry in map for the stored
	                // rule's source, then one for its target via getEntry, which searches keys and
	                // then values.
	                matchEntry = getEntry(map, aRef);
	                if(matchEntry == null)
	                    matchEntry = getEntry(map, bRef);
	                // Without a map match, the source comes from targetMap's entry for the stored
	                // target and the target is the stored target itself. Example: new S->T1
	                // against stored S->T9 matches S in map, so the message names S and T1.
	                WTReference matchSource = matchEntry != null ? (WTReference)matchEntry.getKey() : (WTReference)getEntry(targetMap, bRef).getValue();
	                WTReference matchTarget = matchEntry != null ? (WTReference)matchEntry.getValue() : bRef;
	                // A readable target gets a message naming source and target; otherwise only
	                // the source is named, so an unreadable object's identity is not shown.
	                if(accessVector.contains(bRef))
	                {
	                    BuildSource add = (BuildSource)matchSource.getObject();
	                    BuildTarget remove = (BuildTarget)matchTarget.getObject();
	                    throw new WTException("wt.build.buildResource", buildResource.CANNOT_CREATE_LINK_IF_EXISTING_LINK, new Object[] {
	                        IdentityFactory.getDisplayIdentity(add), IdentityFactory.getDisplayIdentity(remove)
	                    });
	                } else
	                {
	                    BuildSource remove1 = (BuildSource)matchSource.getObject();
	                    throw new WTException("wt.build.buildResource", buildResource.CANNOT_CREATE_LINK_IF_EXISTING_LINK_NOPERMISSION, new Object[] {
	                        IdentityFactory.getDisplayIdentity(remove1)
	                    });
	                }
	            }
			}
        }
    }
    
    /**
     * Scans keys linearly with equals and, only if none matches, asks BuildServiceUtility to
     * search by value; cost grows with the map size.
     */
    private WTKeyedMap.WTEntry getEntry(WTValuedHashMap map, WTReference roleObjectRef)
    {
        Iterator entryItor = map.entrySet().iterator();
        do
        {
            if(!entryItor.hasNext())
                break;
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)entryItor.next();
            if(roleObjectRef.equals(entry.getKey()))
                return entry;
        } while(true);
        return BuildServiceUtility.getEntryByValue(map, roleObjectRef);
    } 
    
}

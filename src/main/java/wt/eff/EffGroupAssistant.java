package wt.eff;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.change2.ChangeActivityIfc;
import wt.change2.ChangeRecordIfc;
import wt.change2.ReportedAgainst;
import wt.eff.format.EffDateFormatHelper;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.Versioned;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EffGroupAssistant
implements RemoteAccess, ApplicationContextChild, Externalizable
{
  private static final String RESOURCE =
  "wt.eff.effResource";

  private static final String CLASSNAME =
  EffGroupAssistant.class.getName();

  static final boolean SERVER =
  RemoteMethodServer.ServerFlag;

  /**
   * Resource bundle string for exception messages.
   **/
  private static final String FC_RESOURCE =
  "wt.fc.fcResource";

  private ApplicationContext applicationContext;
 /**
   * This Externalizable object's Java Object Serialization version UID.
   **/
  static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = -5727352146206780103L;
    protected static final long OLD_FORMAT_VERSION_UID =
        -2103502327332902401L;
  /**
   * The <code>Logger</code> instance used by the <code>EffGroupAssistant</code> class.
   **/
  private static final Logger logger =
  LogR.getLogger(EffGroupAssistant.class.getName());

  /**
   * The key mask a <code>WTCollection</code> is required to have.
   **/
  protected static final int VALID_KEY_MASK = 3;

  /**
   * Query chunk size; 0 disables chunking.
   **/
  private static final int EFF_QUERY_SIZE;

 static
  {
    try
    {
      WTProperties wtProperties =
      WTProperties.getLocalProperties();

      // The default of 0 turns query chunking off.
      EFF_QUERY_SIZE = wtProperties.getProperty("wt.eff.query.chunkSize", 0);
    }
    catch (Exception exception)
    {
      // A failure to read the properties makes the class unusable rather than leaving the chunk
      // size unset.
      throw new ExceptionInInitializerError(exception);
    }
  }   
  private static ManagerService service = null;
 /**
   * The <code>EffGroupAssistant</code> instance.
   **/
  private static EffGroupAssistant factory = new EffGroupAssistant();

  /**
   * This must run after factory is created above, because the delegate lookups go through
   * factory.applicationContext.
   */
  static
  {
    factory.applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();
  }
  /**
   * This static inner class implements a composite key for efficient
   * lookup during the <code>populateEffVector()</code> operation.
   * @see EffGroupAssistant
   **/
  private static class Key
  {
    public final WTReference refRecordable;
    public final long cxtOid;
    public final Class effType;

    private int hc;

    public Key(WTReference refRecordable,
               long cxtOid,
               Class effType)
    {
      this.refRecordable = refRecordable;
      this.cxtOid = cxtOid;
      this.effType = effType;

      // The hash is computed once, which relies on the three fields being final. The context id is
      // 0 when there is no context, so records without a context all share the same 0 slot for a
      // target and type.
      hc = refRecordable.hashCode() +
      new Long(cxtOid).hashCode() +
      effType.hashCode();
    }

    public Key(EffRecord effRecord)
    {
      // A record whose context reference is null-valued maps to context id 0, which matches how
      // Key(EffGroup) treats a group without a context class.
      this(
      EffHelper.getWTReference(effRecord.getTarget()),
      (EffHelper.isReferenceNull(effRecord.getEffContextReference()) ?
        0 : ((ObjectIdentifier)effRecord.getEffContextReference().getKey()).getId()),
      effRecord.getClass());
    }

    public Key(EffGroup effGroup)
    {
      this(
      effGroup.getTargetReference(),
      ((effGroup.getEffContextReference() == null) ||
       (effGroup.getEffContextReference().getReferencedClass() == null) ?                0 : ((ObjectIdentifier)effGroup.getEffContextReference().getKey()).getId()),
       effGroup.getType());
    }

    @Override
    public boolean equals(Object o)
    {
      if (o instanceof Key) {
          Key key = (Key)o;

          // Types are compared by class name rather than by Class identity. The target reference
          // is compared with its own equals.
          return (key.refRecordable.equals(this.refRecordable) &&
                  (key.cxtOid == this.cxtOid) &&
                  key.effType.getName().equals(this.effType.getName()));
      } else {
          return super.equals(o);
      }
    }

    @Override
    public int hashCode()
    {
      return hc;
    }
  }

    private static ManagerService getManagerService()
    {
        // The manager service is fetched lazily on first event dispatch.
        if (service == null) {
            service = ManagerServiceFactory.getDefault();
        }
        return service;
    }
    /**
     * Externalized the member data.
     *
     * @param out
     *            The <code>ObjectOutput</code> used to write out the object.
     * @exception IOException
     *                Error during stream write or object write.
     **/
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Write the externalization version identifier
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject(applicationContext);
    }
 /**
     * Read the object externalization data from ObjectInput.
     *
     * @param in
     *            The <code>ObjectInput</code> used to read the object.
     *
     * @exception IOException
     *                Error during stream read or object read.
     * @exception ClassNotFoundException
     *                Thrown during read of an embedded object
     **/
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Read in the externalization version
        long sUID = in.readLong();
        readVersion(this, in, sUID, false, false);
    }
  protected boolean readVersion(EffGroupAssistant obj, ObjectInput in,
            long serialVersionID, boolean superCalled,
            boolean passedVersionIsCanonical) throws IOException,
            ClassNotFoundException {
        // Only the current UID reads directly. Any other UID goes through readOldVersion, which
        // accepts only OLD_FORMAT_VERSION_UID and throws for anything else.
        if (serialVersionID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_5727352146206780103L(
                    in, serialVersionID, passedVersionIsCanonical);
        }
        // An old format was read; ask for the stored blob to be rewritten.
        boolean doRequestRewriteOfEvolvedBlobbedObject = readOldVersion(in,
                    serialVersionID, superCalled, passedVersionIsCanonical);
        // A rewrite is requested only when reading from persisted storage, so stored blobs in the
        // old format get upgraded.
        if (in instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return doRequestRewriteOfEvolvedBlobbedObject;
    }
  
  private boolean readOldVersion(ObjectInput in, long serialVersionID,
            boolean superCalled, boolean passedVersionIsCanonical)
            throws IOException, ClassNotFoundException {
        boolean doRequestRewriteOfEvolvedBlobbedObject = true;
        if (serialVersionID == OLD_FORMAT_VERSION_UID) {
                applicationContext = (ApplicationContext) in.readObject();
        } else {
            throw new InvalidClassException(
                    CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID="
                            + serialVersionID
                            + " local class externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
        }
        return doRequestRewriteOfEvolvedBlobbedObject;
    }
  /**
   * Returns the effective separator for this locale. The separator is used
   * when parsing strings which represent a collection of effective ranges.
   **/
  public static String getSeparator()
  {
    return ResourceBundle.getBundle(RESOURCE, EffDateFormatHelper.getLocale()).getString("1");
  }

  /**
   * Returns the effective dash for this locale. The dash is used
   * when parsing strings representing a single range.
   **/
  public static String getDash()
  {
    return ResourceBundle.getBundle(RESOURCE, EffDateFormatHelper.getLocale()).getString("0");
  }

  /**
   * Returns an array of <code>EffGroup</code> representing all effective
   * groups that are valid in the provided effective context. The effective
   * groups are defined for a specified target and context.
   *
   * @param refRecordable An reference to the target object.
   * @param refCxt An reference to the <code>EffContext</code> object.
   **/
  public static EffGroup[] getValidEffGroups(WTReference refRecordable,
                                             ObjectReference refCxt)
  {
    // One empty group is created per valid eff type for the context. A veto is rethrown unchecked.
    Class effTypes[] = EffHelper.getValidEffs((EffContext)refCxt.getObject());
    EffGroup effGroups[] = new EffGroup[effTypes.length];

    for (int i = 0; i < effTypes.length; i ++) {
        Class effType = effTypes[i];
        try {
            effGroups[i] = new EffGroup(refRecordable, refCxt, effType, null);
        } catch (WTPropertyVetoException ex) {
            throw new WTRuntimeException(ex);
        }
    }

    return effGroups;
  }

  /**
   * Returns an array of <code>EffGroup</code> representing all effective
   * groups that are valid in the provided effective context.
   *
   * @param refCxt An reference to the <code>EffContext</code> object.
   **/
  public static EffGroup[] getValidEffGroups(ObjectReference refCxt)
  {
    Class effTypes[] = EffHelper.getValidEffs((EffContext)refCxt.getObject());
    EffGroup effGroups[] = new EffGroup[effTypes.length];

    for (int i = 0; i < effTypes.length; i ++) {
        Class effType = effTypes[i];
        try {
            effGroups[i] = new EffGroup(refCxt, effType, null);
        } catch (WTPropertyVetoException ex) {
            throw new WTRuntimeException(ex);
        }
    }
    return effGroups;
  }

  /**
   * Creates effective ranges from the provided effective range string.
   *
   * @param effType The effective type of the corresponding effective range.
   * @param rangeStr The effective range value parsed to create the effective range.
   **/
    public static EffRange[] rangeToEffRanges(final Class effType,
            final String rangeStr) throws WTPropertyVetoException {
        // A null input yields null, while a string with no tokens yields an empty array.
        if (rangeStr == null) {
            return null;
        }

        EffGroupRangeDelegate groupRangeDel = getEffGroupRangeDelegate(effType);
        Vector effRanges = new Vector();

        String separator = getSeparator();
        String dash = getDash();
        StringTokenizer separatorTokenizer = new StringTokenizer(rangeStr,
                separator);
        String start = null;
        String end = null;
        String range = null;

        int index = -1;

        while (separatorTokenizer.hasMoreTokens()) {
            range = separatorTokenizer.nextToken().trim();

            index = range.indexOf(dash);

            // a dash within the first characters belongs to the start value,
            // so look further for the one that splits the range

            if (index > -1 && index < 6) {
                // A dash this close to the start of the token belongs to the start value, so the
                // search skips it and the next occurrence and splits on the one after. With a
                // placeholder dash D, the token "aDbDc D e" splits at the third D into "aDbDc" and
                // "e". If there is no second occurrence, the inner indexOf gives -1, the outer
                // search restarts at 0 and finds the first dash again, so "aDb" still splits into
                // "a" and "b".
                index = range.indexOf(dash, range.indexOf(dash, index + 1) + 1);
            }

            start = (index != -1) ? range.substring(0, index).trim() : range
                    .trim();

            // Three shapes are accepted. With no dash, the range is the single value start..start.
            // With a dash that is the last character, the end stays null and the range is
            // open-ended. Otherwise the text after the dash is the end.
            end = null;
            if (index == -1) {
                end = start;
            } else if (index < (range.length() - 1)) {
                end = range.substring(index + 1).trim();
            }
            // Blank sides become null so the delegate sees an unbounded side rather than an empty
            // string.
            if (start != null && start.equals("")) {
                start = null;
            }
            if (end != null && end.equals("")) {
                end = null;
            }
            EffRange effRange = 
                    groupRangeDel.pairToRange(EffRange.class.isAssignableFrom(effType) ? effType : EffHelper.getEffRange(effType), start, end, false);

            effRanges.addElement(effRange);
        }

        EffRange[] ranges = new EffRange[effRanges.size()];
        effRanges.copyInto(ranges);

        // truncateEffRanges only merges correctly when the ranges are in ascending order, so this
        // sort must run first.
        Arrays.sort(ranges, new EffRangeComparator(groupRangeDel));

        return truncateEffRanges(ranges, EffDateFormatHelper.getLocale());
    }
  /**
   * Creates an effective range string from the provided effective range array.
   *
   * @param effRanges Effective range array to be made into string.
   **/
  public static String effRangesToRange(EffRange effRanges[]) throws WTPropertyVetoException
  {
      return effRangesToRange(effRanges,
                              EffDateFormatHelper.getLocale());
  }

  /**
   * Validates the specified effective range.
   *
   * @param effType The effective type of the corresponding effective range.
   * @param range The effective range value parsed to create the effective range.
   * @exception WTPropertyVetoException If validation or parsing fails.
   **/
  public static void validateRange(Class effType, String range) throws WTPropertyVetoException
  {
    rangeToEffRanges(effType, range);
  }

  /**
   * Updates the provided object with the effective reference for the specified
   * target. A pointer to the target object is provided in order to allow the
   * objects inherent in the side of the association opposite the target to be
   * accessed. For example, the branchIdentifier used to resolve the effective
   * reference is not guaranteed to be accessible. After updating, the effective
   * vector may be freely manipulated, and upon completion the ejb sebject may
   * be stored to the database to persist the modifications.
   *
   * @param target A target for which an effective reference will be created.
   * @return Returns the provided parameter as a convenience.
   * @exception Thrown if there is a problem updating the combined state.
   **/
  public static EffRecordable populateEffVector(EffRecordable target)  throws WTException
  {
      WTArrayList targets = new WTArrayList(1,3);
      targets.add(target);
      WTArrayList results = (WTArrayList)populateEffVector(targets);
      // This relies on the single target surviving the refresh as the only element.
      WTReference wtreference = (WTReference)results.referenceIterator().next();
      return (EffRecordable)wtreference.getObject();
  }

  /**
   * Updates the provided collection with the effective references for the
   * specified group of targets. Referenced targets may be of heterogeneous
   *types.
   *
   * @param targets A set of targets for which an effective references will be
   *updated.
   * @return Returns the provided parameter as a convenience.
   * @exception WTException
   **/
  public static WTCollection populateEffVector(WTCollection targets) throws WTException
  {
      targets = validateKeyMask(targets);
      WTCollection nonVersioned = new WTArrayList(targets.size(),3);
      WTCollection versioned = new WTArrayList(targets.size(),3);

      // Versioned targets are refreshed from the database before they are repopulated, while
      // non-versioned ones are used as passed. The result lists the versioned targets first, so
      // positions may differ from the input order.
      for (Iterator it = targets.persistableIterator(); it.hasNext();  ) {         EffRecordable erable = (EffRecordable)it.next();	  	 if (isVersionedEffRecordable(erable)) {

	  	         versioned.add(erable);         } else{	  	         nonVersioned.add(erable);
              }
      }      	  	  if(versioned.size() > 0){	  	 	 versioned = refreshVersions(versioned);
              }

        WTCollection combined = new WTArrayList(targets.size(), 3);
        combined.addAll(versioned);
        combined.addAll(nonVersioned);

        return populateEffVectorWithoutRefreshing(combined);
    }


  /**
   * Replaces the effective vector with the targetss that exists in the database.
   * An pointer to the target object is provided in order to allow the
   * objects inherent in the side of the association opposite the target to be
   * accessed. For example, the branchIdentifier used to resolve the effective
   * reference is not guaranteed to be accessible. After updating, the effective
   * vector may be freely manipulated, and upon completion the ejb sebject may
   * be stored to the database to persist the modifications.
   *
   * @param target A target for which the effective references will be
   *             modified.
   * @param activity The change activity object used for persisting the change records.
   * @return Returns the provided target object
   * @exception WTException
   **/
  public static EffRecordable replaceEffVector(EffRecordable target, ChangeActivityIfc activity)  throws WTException
  {
      WTCollection targets = new WTArrayList(1,3);
      targets.add(target);
      targets = replaceEffVector(targets, activity);
      return (EffRecordable)((WTArrayList)targets).getPersistable(0);
  }

    /**
     * Replaces the effective vector with the targets that exists in the database.
     * An pointer to the target object is provided in order to allow the
     * objects inherent in the side of the association opposite the target to be
     * accessed. For example, the branchIdentifier used to resolve the effective
     * reference is not guaranteed to be accessible. After updating, the
     * effective vector may be freely manipulated, and upon completion the ejb
     * sebject may be stored to the database to persist the modifications.
     * 
     * @param targets
     *            targets for which the effective references will be modified.
     * @param activity
     *            The change activity object used for persisting the change
     *            records.
     * @return Returns the provided target collection.
     * @exception WTException
     **/
    public static WTCollection replaceEffVector(WTCollection targets,
            ChangeActivityIfc activity) throws WTException {
        targets = validateKeyMask(targets);

        Transaction trx = null;

        try {
            // The PRE event can veto before anything changes, and a veto of the POST event still
            // undoes the update. trx is set to null only after commit, so finally rolls back on
            // any exception.
            trx = new Transaction();
            trx.start();

            dispatchVetoableEvent("PRE_REPLACE_EFF_VECTOR", targets);

            targets = replaceEffVectorQuietly(targets, activity);

            dispatchVetoableEvent("POST_REPLACE_EFF_VECTOR", targets);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        return targets;
    }
  /**
   * Updates the specified target with the provided effective groups. After
   * updating, the effective vector may be freely manipulated, and upon
   * completion the ejb sebject may be stored to the database to persist the
   *             modifications.
   *
   * @param target A target for which the effective references will be
   *             modified.
   * @param activity The change activity object used for persisting the change records.
   * @return The provided target object
   * @exception WTException
   **/
  public static EffRecordable appendEffVector(EffRecordable target, ChangeActivityIfc activity)  throws WTException
  {
      WTArrayList list = new WTArrayList(1,3);
      list.add(target);
      list = (WTArrayList)appendEffVector(list, activity);
      return (EffRecordable)list.getPersistable(0);
  }

    /**
     * Updates the specified target with the provided effective groups. After
     * updating, the effective vector may be freely manipulated, and upon
     * completion the ejb sebject may be stored to the database to persist the
     * modifications.
     * 
     * @param targets
     *            targets for which the effective references will be modified.
     * @param activity
     *            The change activity object used for persisting the change
     *            records.
     * @return The provided target object
     * @exception WTException
     **/
    protected static WTCollection appendEffVector(WTCollection targets,
            ChangeActivityIfc activity) throws WTException {
        Transaction trx = null;

        try {
            trx = new Transaction();
            trx.start();

            dispatchVetoableEvent("PRE_APPEND_EFF_VECTOR", targets);

            targets = appendEffVectorQuietly(targets, activity);

            dispatchVetoableEvent("POST_APPEND_EFF_VECTOR", targets);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        return targets;
    }
  /**
   * Updates the specified targets with the provided effective groups. This
   * method will populate the effective groups on the effective collection for
   * all effective records which match the target. After updating, the effective
   * collection may be freely manipulated, and upon completion the ejb sebject
   *             may
   * be stored to the database to persist the modifications.
   *
   * @param targets A collections containing the targets for which the effective references will be
   *             modified.
   * @param effGroups The effective groups to append.
   * @return The provided effective collection.
   * @exception WTException
   **/
    public static WTCollection appendEffGroups(WTCollection targets,
            EffGroup effGroups[], ChangeActivityIfc activity)
            throws WTException {

        targets = validateKeyMask(targets);

        Transaction trx = null;

        try {
            trx = new Transaction();
            trx.start();

           dispatchVetoableEvent("PRE_APPEND_EFF_GROUPS",
                    targets, effGroups);

            targets = appendEffGroupsQuietly(targets, effGroups, activity);

           dispatchVetoableEvent("POST_APPEND_EFF_GROUPS",
                    targets, effGroups);

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        return targets;
    }
  /**
   * Updates the provided collection with the effective references for the
   * specified group of targets. Referenced targets may be heterogeneous
   * types. Changes made to the effective collection will not be stored. Use
   *             this method to obtain
   * only the effective groups.
   *
   * @param targets A set of targets for which an effective references will be
   *             updated.
   * @return Returns the provided parameter as a convenience.
   * @exception WTException
   **/
  public static WTCollection populateEffVectorWithoutRefreshing(WTCollection targets) throws WTException
  {
        assert targets != null;
        targets = validateKeyMask(targets);

        Iterator persists = targets.persistableIterator(EffRecordable.class, true);

        EffRecordable erable;

        while (persists.hasNext()) {
            erable = (EffRecordable)persists.next();

            try {
                // Every vector is cleared first, so targets without stored records end up with a
                // null effVector rather than stale groups.
                erable.setEffVector(null);
            } catch (WTPropertyVetoException ex) {
                throw new WTRuntimeException(ex);
            }
        }

        // Filter into classes
        Map classMap = getClassKeyMap(targets);
        // Find Eff Records associated with target objects and filter
        // them into groups associated with each EffRecordable
        QueryResult qr = findEffsQuietly(classMap);

        // Group Eff records
        Map effRecords = new HashMap();
        // Records are grouped by Key, giving one EffGroup per target, context and type
        // combination.
        while (qr.hasMoreElements()) {
            EffRecord record = (EffRecord)qr.nextElement();
            Key key = new Key(record);
            Set group = (Set)effRecords.get(key);

            if (group == null) {
                group = new HashSet();
                effRecords.put(key, group);
            }

            group.add(record);
        }

        // Create the appropriate group for each recordable
        Iterator records = effRecords.values().iterator();

        while (records.hasNext()) {
            Set effGroup = null;

            try {
                effGroup = (Set)records.next();

                EffGroup group = new EffGroup((EffRecord[])(EffRecord[])effGroup.toArray(new EffRecord[
                                                                                           effGroup.size()]));

                // Find Eff Records associated with target objects and create
                // the group
                Iterator targetList =
                        targets.persistableIterator(EffRecordable.class, true);

                // The group is attached to the first target whose reference matches. If no target
                // in the collection matches, the group is built but not attached.
                while (targetList.hasNext()) {
                    EffRecordable target = (EffRecordable)targetList.next();
                    if (group.getTargetReference().equals(EffHelper.getWTReference(target))) {
                        group.setTarget(target);
                        break;
                    }
                }
            } catch (WTPropertyVetoException ex) {
                throw new WTRuntimeException(ex);
            }
        }
        return targets;
    }
  /**
   * Updates the specified target with the provided effective groups.
   *
   * @param targets
   * @param activity The change activity object used for persisting the change records.
   * @exception WTException 
   **/
  public static WTCollection replaceEffVectorQuietly(WTCollection targets, ChangeActivityIfc activity) throws WTException
  {
      targets = validateKeyMask(targets);
      try {
          targets = updateEffVectorQuietly(targets, activity, true);
      } catch( WTPropertyVetoException wtpve ) {
        throw new WTException( wtpve );
      }

      return targets;
  }

  /**
   * Updates the specified target with the provided effective groups.
   *
   * @param targets
   * @param activity The change activity object used for persisting the change records.
   * @exception WTException 
   **/
  protected static WTCollection appendEffVectorQuietly(WTCollection targets, ChangeActivityIfc activity) throws WTException
  {
      try {
          targets = updateEffVectorQuietly(targets, activity, false);
      } catch( WTPropertyVetoException wtpve ) {
        throw new WTException( wtpve );
      }

      return targets;
  }

  /**
   * Updates the specified target with the provided effective groups.
   *
   * @param targets A collections containing the targets for which the effective references will be
   *             modified.
   * @param effGroups The effective groups to append.
   * @param activity The change activity object used for persisting the change records.
   * @exception WTException
   **/
    protected static WTCollection appendEffGroupsQuietly(WTCollection targets,
            EffGroup effGroups[], ChangeActivityIfc activity)
            throws WTException {
        Iterator persists = targets.persistableIterator();

        // For each target.
        while (persists.hasNext()) {
            EffRecordable target = (EffRecordable)persists.next();

            // For each effective group.
            for (int index = 0; index < effGroups.length; index++) {
                // Dup the group.
                EffGroup effGroup = effGroups[index].duplicate();

                // Set the target.
                try {
                    effGroup.setTarget(target);
                } catch (WTPropertyVetoException ex) {
                    throw new WTException(ex);
                }
            }
        }

        targets = appendEffVectorQuietly(targets, activity);

        return targets;
    }

  /**
   * Replaces the effective vector with the target objects that exists in the database.
   * An pointer to the target object is provided in order to allow the
   * objects inherent in the side of the association opposite the target to be
   * accessed. For example, the branchIdentifier used to resolve the effective
   * reference is not guaranteed to be accessible. After updating, the effective
   * vector may be freely manipulated, and upon completion the ejb sebject may
   * be stored to the database to persist the modifications.
   *
   * @param target A target object for which the effective references will be
   *             modified.
   * @return The provided target object
   * @exception WTException
   **/
  public static EffRecordable replaceEffVector(EffRecordable target)  throws WTException
  {
      WTArrayList list = new WTArrayList(1, 3);
      list.add(target);
      list = (WTArrayList)replaceEffVector(list, null);
      return (EffRecordable)list.getPersistable(0);
  }

    /**
     * Replaces the effective vector with the target objects that exists in the
     * database. An pointer to the target object is provided in order to allow
     * the objects inherent in the side of the association opposite the target to
     * be accessed. For example, the branchIdentifier used to resolve the
     * effective reference is not guaranteed to be accessible. After updating,
     * the effective vector may be freely manipulated, and upon completion the
     * ejb sebject may be stored to the database to persist the modifications.
     * 
     * @param targets a collection of target objects for which the effective references will be
     *             modified.
     * @return The provided collection.
     * @exception WTException
     **/
    public static WTCollection replaceEffVector(WTCollection targets)
            throws WTException {
        targets = validateKeyMask(targets);
        return replaceEffVector(targets, null);
    }

  /**
   * Updates the specified target with the provided effective groups.
   *
   * @param target
   * @exception WTException 
   **/
  protected static EffRecordable appendEffVector(EffRecordable target)  throws WTException
  {
      WTArrayList list = new WTArrayList(1, 3);
      list.add(target);
      list = (WTArrayList)appendEffVector(list, null);
      return (EffRecordable)list.getPersistable(0);
  }

    /**
     * Updates the specified target with the provided effective groups.
     * 
     * @param targets
     *            the collection of targets
     * @return the collection of target.
     * @exception WTException
     **/
    public static WTCollection appendEffVector(WTCollection targets)
            throws WTException {
        targets = validateKeyMask(targets);
        return appendEffVector(targets, null);
    }
  /**
   * Updates the specified targets with the provided effective groups. This
   * method will populate the effective groups on the effective collection for
   * all effective records which match the target.
   *
   * @param targets A collections containing the targets for which the effective references will be
   *             modified.
   * @param effGroups The effective groups to append.
   * @return The targets collection.
   * @exception WTException
   **/
    public static WTCollection appendEffGroups(WTCollection targets,
                                               EffGroup[] effGroups) throws WTException {

        targets = validateKeyMask(targets);
        return appendEffGroups(targets, effGroups, null);
    }

  /**
   * Replaces the effective vector with the target objects that exists in the database.
   * An pointer to the target object is provided in order to allow the
   * objects inherent in the side of the association opposite the target to be
   * accessed. For example, the branchIdentifier used to resolve the effective
   * reference is not guaranteed to be accessible. After updating, the effective
   * vector may be freely manipulated, and upon completion the ejb sebject may
   * be stored to the database to persist the modifications.
   *
   * @param targets A collection of target objects for which the effective references will be
   *             modified.
   * @return The collection of target objects
   * @exception WTException
   **/
  public static WTCollection replaceEffVectorQuietly(WTCollection targets) throws WTException
  {
      targets = validateKeyMask(targets);
      return replaceEffVectorQuietly(targets, null);
  }

  /**
   * Updates the specified target with the provided effective groups.
   *
   * @param targets
   * @exception WTException 
   **/
  public static WTCollection appendEffVectorQuietly(WTCollection targets) throws WTException
  {
      targets = validateKeyMask(targets);
      return appendEffVectorQuietly(targets, null);
  }

  /**
   * Updates the specified target with the provided effective groups.
   *
   * @param targets A collections containing the targets for which the effective references will be
   *             modified.
   * @param effGroups The effective groups to append.
   * @return The targets collection.
   * @exception WTException
   **/
  public static WTCollection appendEffGroupsQuietly(WTCollection targets, EffGroup effGroups[]) throws WTException
  {
      targets = validateKeyMask(targets);
      return appendEffGroupsQuietly(targets, effGroups, null);
  }

  /**
   * Returns the groups currently associated with the provided targets collection.
   *
   * @param targets A collection of targets.
   * @return A map of EffGroups keyed by ObjectReference
   * @exception WTException
   **/
  public static Map<WTReference,Collection<EffGroup>> getEffGroups(WTCollection targets) throws WTException {
    return getEffGroups(validateKeyMask(targets), false);
  }
  
  /**
   * Returns the groups currently associated with the provided targets collection.
   *
   * @param targets A collection of targets.
   * @param effType Eff type
   * @return A map of EffGroups keyed by ObjectReference
   * @exception WTException
   **/
 
  public static Map<WTReference,Collection<EffGroup>> getEffGroups(WTCollection targets, boolean withoutCombine, Class effType) throws WTException {
    if (targets == null) {
        throw new NullPointerException();
    }
    
    // The effType argument is used as the record class to query. When it is null, that class is
    // derived from each target class.
    Map<WTReference,Collection<EffGroup>> results = fetchEffGroups(validateKeyMask(targets), withoutCombine, effType);
    setInternalGroupLinks(results);
    return results;
  }

  /**
   * Returns the groups currently associated with the provided targets collection.
   *
   * @param targets A collection of targets.
   * @return A map of EffGroups keyed by ObjectReference
   * @exception WTException
   **/
    public static Map<WTReference, Collection<EffGroup>> getEffGroups(
            WTCollection targets, boolean withoutCombine) throws WTException {
        return getEffGroups(targets, withoutCombine, null);
    }
    
    @Override
    public ApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

    
    @Override
    public void setApplicationContext( ApplicationContext applicationContext ) throws WTPropertyVetoException {
        this.applicationContext = applicationContext;
    }
    
  
  //////////////////// Deprecated Methods ////////////////////

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] populateEffVector(EffRecordable[] targets) throws WTException
  {
        WTCollection targeCollection = convertArrayToCollection(targets);
            targeCollection = populateEffVector(targeCollection);
          // return the resulting collection back as an array
        EffRecordable[] targetArray = convertCollectionToArray(targeCollection);
        return targetArray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] replaceEffVector(EffRecordable[] partSetCollection, ChangeActivityIfc activity) throws WTException
  {
        WTCollection partSetCollection1 = convertArrayToCollection(partSetCollection);
        partSetCollection1 = replaceEffVector(partSetCollection1, activity);
        EffRecordable[] partSetCollectionarray = convertCollectionToArray(partSetCollection1);
        return partSetCollectionarray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffVector(EffRecordable[] target, ChangeActivityIfc activity) throws WTException
  {
        WTCollection target1 = convertArrayToCollection(target);
        target1 = appendEffVector(target1, activity);
        EffRecordable[] targeta = convertCollectionToArray(target1);
        return targeta;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffGroups(EffRecordable[] targets, EffGroup[] effGroups, ChangeActivityIfc activity) throws WTException
  {
        WTCollection piCollection = convertArrayToCollection(targets);
        piCollection = appendEffGroups(piCollection, effGroups, activity);
        EffRecordable[] targetsarray = convertCollectionToArray(piCollection);
        return targetsarray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] populateEffVectorWithoutRefreshing(EffRecordable[] target) throws WTException
  {
        WTCollection target1 = convertArrayToCollection(target);
        target1 = populateEffVectorWithoutRefreshing(target1);
        EffRecordable[] targetsarray = convertCollectionToArray(target1);
        return targetsarray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] replaceEffVectorQuietly(EffRecordable[] partSetCollection, ChangeActivityIfc activity) throws WTException
  {
        WTCollection partSetCollection1 = convertArrayToCollection(partSetCollection);
        partSetCollection1 = replaceEffVectorQuietly(partSetCollection1, activity);
        EffRecordable[] targetsarray = convertCollectionToArray(partSetCollection1);
        return targetsarray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffVectorQuietly(EffRecordable[] targets, ChangeActivityIfc activity) throws WTException
  {
        WTCollection partSetCollection1 = convertArrayToCollection(targets);
        partSetCollection1 = appendEffVectorQuietly(partSetCollection1, activity);
        EffRecordable[] targetsarray = convertCollectionToArray(partSetCollection1);
        return targetsarray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffGroupsQuietly(EffRecordable[] targets, EffGroup[] effGroups, ChangeActivityIfc activity) throws WTException
  {
        WTCollection piCollection = convertArrayToCollection(targets);
        piCollection = appendEffGroupsQuietly(piCollection, effGroups, activity);
        EffRecordable[] targetsarray = convertCollectionToArray(piCollection);
        return targetsarray;
    }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] replaceEffVector(EffRecordable[] targets) throws WTException
  {
        WTCollection targets1 = convertArrayToCollection(targets);
        targets1 = replaceEffVector(targets1);
        EffRecordable[] targetsarray = convertCollectionToArray(targets1);
        return targetsarray;
  }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffVector(EffRecordable[] targets) throws WTException
  {
        WTCollection targets1 = convertArrayToCollection(targets);
        targets1 = appendEffVector(targets1);
        EffRecordable[] targetsarray = convertCollectionToArray(targets1);
        return targetsarray;
  }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffGroups(EffRecordable[] targets, EffGroup[] effGroups) throws WTException
  {
        WTCollection piCollection = convertArrayToCollection(targets);
        piCollection = appendEffGroups(piCollection, effGroups);
        EffRecordable[] targetsarray = convertCollectionToArray(piCollection);
        return targetsarray;
  }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] replaceEffVectorQuietly(EffRecordable[] targets) throws WTException
  {
        WTCollection targets1 = convertArrayToCollection(targets);
        targets1 = replaceEffVectorQuietly(targets1);
        EffRecordable[] targetsarray = convertCollectionToArray(targets1);
        return targetsarray;
  }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffVectorQuietly(EffRecordable[] targets) throws WTException
  {
        WTCollection targets1 = convertArrayToCollection(targets);
        targets1 = appendEffVectorQuietly(targets1);
        EffRecordable[] targetsarray = convertCollectionToArray(targets1);
        return targetsarray;
  }

  /**
   *
   * @deprecated
   **/
  public static EffRecordable[] appendEffGroupsQuietly(EffRecordable[] targets, EffGroup[] effGroups)
                                                throws WTException
  {
        WTCollection piCollection = convertArrayToCollection(targets);
        piCollection = appendEffGroupsQuietly(piCollection, effGroups);
        EffRecordable[] targetsarray = convertCollectionToArray(piCollection);
        return targetsarray;
  }

  private static WTCollection convertArrayToCollection(EffRecordable[] target)
  {
      // A hash set drops duplicate targets, so the array returned later may be shorter and ordered
      // differently.
      ArrayList arrayList = new ArrayList(Arrays.asList(target));
      return new WTHashSet(arrayList, 3);
  }
 private static EffRecordable[] convertCollectionToArray(WTCollection targets)
 {
     // Only EffRecordable members are converted back to the array.
     targets = targets.subCollection(EffRecordable.class, true);
     ArrayList arrayList = new ArrayList(targets.persistableCollection());
     return (EffRecordable[])arrayList.toArray(new EffRecordable[arrayList.size()]);
 }
 
  ////////// private methods //////////
  /**
     * Reads the current externalization version.
     **/
    private boolean readVersion_5727352146206780103L(ObjectInput in,
        long serialVersionID,        
        boolean passedVersionIsCanonical)
        throws IOException, ClassNotFoundException
    {
        // Assign local state
        this.applicationContext = (ApplicationContext) in.readObject();
        return true;
    }

  /**
   * Attempts to return the effective group range delegate for the given
   * EffGroup class.
   *
   * @param effClass
   **/
  public static EffGroupRangeDelegate getEffGroupRangeDelegate(Class effClass)
  {
      // The delegate is looked up per EffGroup class through the application context services,
      // with factory as the requester.
      return (EffGroupRangeDelegate)((ApplicationContextServices)factory.applicationContext)
              .getService(factory,
                          effClass,
                          EffGroupRangeDelegate.class.getName(),
                          null);
  }

  /**
   * Orders effective ranges using the range delegate.
   **/
  private static class EffRangeComparator implements Comparator
  {
    private final EffGroupRangeDelegate delegate;

    public EffRangeComparator(EffGroupRangeDelegate delegate)
    {
      this.delegate = delegate;
    }

    public int compare(Object object1, Object object2)
    {
        assert (object1 instanceof EffRange);
        assert (object2 instanceof EffRange);
        // Ranges where neither is less than the other compare as equal, so their relative order
        // after sorting is unspecified beyond what Arrays.sort keeps stable.
        if (this.delegate.isLessThan((EffRange)object1, (EffRange)object2)) {
            return -1;
        } else if (this.delegate.isLessThan((EffRange)object2, (EffRange)object1)) {
            return 1;
        }
        return 0;
    }
  }

  /**
   * Attempts to return the effective group range delegate for the given
   * EffGroup class.
   *
   * @param effClass
   **/
    static EffGroupRangeDelegate getEffGroupRangeDelegate(Class effClass,
            Locale locale) {
        EffGroupRangeDelegate delegate = (EffGroupRangeDelegate) ((ApplicationContextServices) EffGroupAssistant.factory.applicationContext)
                .getService(factory, effClass,
                        EffGroupRangeDelegate.class.getName(), null);
        // Only date delegates take a locale. Other delegates are returned unchanged.
        if (delegate instanceof DateEffGroupRangeDelegate) {
            ((DateEffGroupRangeDelegate) delegate).setLocale(locale);
        }
        return delegate;
    }

  /**
   * Truncates effective ranges which have lower bounds that are within the
   * domain of other ranges, and thus, are redundant.
   *
   * @param effRanges A list of effective ranges.
   * @param locale The locale to be used in the operation.
   **/
  private static EffRange[] truncateEffRanges(EffRange effRanges[], Locale locale) throws WTPropertyVetoException
  {
      // An empty array is returned as is, because the first element is needed to choose the
      // delegate.
      if (effRanges.length == 0) {
          return effRanges;
      }

      EffGroupRangeDelegate groupRangeDel = getEffGroupRangeDelegate(effRanges[0].getClass(), locale);

      Vector truncatedEffRanges = new Vector(effRanges.length);

      EffRange currEffRange = effRanges[0];

    for (int i = 1; i < effRanges.length; i ++)
    {

        EffRange currEnd = null;
        EffRange nextNeg = null;


        try {
            if (currEffRange.getEnd() != null) {
                // The probe ranges are built reflectively, so every EffRange class must have an
                // accessible no-argument constructor. Otherwise the failure surfaces as a
                // WTRuntimeException.
                currEnd = (EffRange)currEffRange.getClass().newInstance();
                currEnd.setStart(currEffRange.getEnd());

            }
            if (effRanges[i].getEnd() != null) {
                nextNeg = (EffRange)effRanges[i].getClass().newInstance();
                nextNeg.setStart(effRanges[i].getEnd());

            }


        } catch( IllegalAccessException iae ) {
            throw new WTRuntimeException( iae );
        } catch( InstantiationException ie ) {
            throw new WTRuntimeException( ie );
        }

          // The loop walks the sorted ranges and keeps one open range, currEffRange. currEnd is a
          // probe range that starts at the open range's end. If the next range starts after that
          // point and does not touch it, the open range is finished and the next range becomes the
          // open one. Example: 1-5 followed by 8-9 gives two ranges, while 1-5 followed by 6-9 is
          // adjacent and merges into 1-9.
          if ((currEnd != null) &&
              groupRangeDel.isLessThan(currEnd, effRanges[i]) &&
              !groupRangeDel.isAdjacentTo(currEnd, effRanges[i]))
          {
            truncatedEffRanges.addElement(currEffRange);
            currEffRange = effRanges[i];
          } else if ((currEnd == null) || (nextNeg == null)) {
              currEffRange.setEnd(null);
          } else {
              // The ranges overlap or touch, so the open range is extended only when the next
              // range ends later. 1-9 followed by 3-5 stays 1-9, and 1-5 followed by 3-9 becomes
              // 1-9.
              if( groupRangeDel.isLessThan(currEnd, nextNeg) )
              {
                currEffRange.setEnd(effRanges[i].getEnd());
              }
          }
      }

    // The range still open after the loop is always emitted, so a non-empty input never yields an
    // empty result.
    truncatedEffRanges.addElement(currEffRange);

    EffRange[] result = new EffRange[truncatedEffRanges.size()];
    truncatedEffRanges.copyInto( result );

    return result;
  }

  private static WTCollection refreshVersions(WTCollection targets) throws WTException
  {
      assert targets != null;
      targets = CollectionsHelper.manager.refresh(targets);
      return targets;
  }

    /**
     * Within the record key structure, returns all the ids associated with a
     * particular target class.
     * 
     * @param targetClass
     *            a target class
     * @param keys
     *            the key structure.
     * @return the record ids
     **/
    private static List<Long> getClassValues(Class targetClass,
            HashMap<Class, Long> keys) {
        List<Long> ids = new ArrayList<Long>();

        for (Map.Entry<Class, Long> entrySet : keys.entrySet()) {
            if (targetClass.equals(entrySet.getKey()))
                ids.add(entrySet.getValue());
        }
        return ids;
    }

   private static void dispatchVetoableEvent(String type,
                                             WTCollection targets) throws WTException
   {
           EffGroupAssistantEvent event = new EffGroupAssistantEvent(type, targets);
           getManagerService().dispatchVetoableEvent(event, event.getEventKey());
   }

  private static void dispatchVetoableEvent(String type,
                                            WTCollection targets,
                                            EffGroup effGroups[]) throws WTException
  {
      EffGroupAssistantEvent event = new EffGroupAssistantEvent(type, targets, effGroups);
      getManagerService().dispatchVetoableEvent(event, event.getEventKey());
  }
  
  /**
   * Rejects targets checked out or session-edited by another principal.
   **/
  private static void validateVersions( WTCollection workables ) 
      throws WTException, WTPropertyVetoException 
  {
    WTPrincipal user = SessionHelper.manager.getPrincipal();
    Iterator objects = workables.persistableIterator();
    
    while( objects.hasNext() )
    {
      Persistable item = (Persistable)objects.next();
      if (item instanceof Workable)
      {
        Workable w = (Workable)item;
        
        // Objects checked out by someone else, or session iterations owned by another principal,
        // are rejected with message 31 before any change is made. Objects checked out by the
        // current user pass.
        if((WorkInProgressHelper.isCheckedOut(w)) &&
		   (!WorkInProgressHelper.isCheckedOut(w, user)))	
        {
		  DisplayIdentity di = IdentityFactory.getDisplayIdentity(item);
		  logger.error("Cannot modify as the effRecordable " + di + " is checked out");
		  Object [] objs = {di};
		  throw new WTException (RESOURCE,"31", objs);
        }
      }
      
      if( item instanceof SessionEditedIteration)
      {
        SessionEditedIteration iteration = (SessionEditedIteration)item;
        // Session ownership is compared through a principal reference built from the current
        // session user.
        if( SessionIterationHelper.isSessionIteration(iteration) &&
          !iteration.getSessionOwner().equals(WTPrincipalReference.newWTPrincipalReference(user)) )
        {
          DisplayIdentity di = IdentityFactory.getDisplayIdentity(item);
		  logger.error("Cannot modify as the SessionEditedIteration " + di + " is checked out");
		  Object [] objs = {di};
		  throw new WTException (RESOURCE,"31", objs);
        }
      }
    }    
  }

  /**
   * Verify that the keymask is valid. If not, make a copy of the WTCollection,
   * and return that.
   *
   * @param effCollection The effective collection to test
   * @return A new effective collection that is valid.
   **/
  protected static WTCollection validateKeyMask(WTCollection effCollection)
  {
    int kv = effCollection.getKeyMask();
    // Collections without key mask 3 are copied into a new list. Callers must use the returned
    // collection, because changes are made to the copy and not to the original.
    if (kv != VALID_KEY_MASK)
    {
      logger.debug("passed WTCollection does not have the required keymask");
      WTCollection col = new WTArrayList(effCollection.size(), 3);
      col.addAll(effCollection);
      return col;
    } else
    {
      return effCollection;
    }
  }

  /**
   * Get all effs associated with gven branch ids.
   *
   * @param branchIds / cxtIds
   **/
  private static QueryResult findEffsQuietly(long branchIds[][], long cxtIds[][])
  throws WTException
  {
    int si[] = { 0 };
    QueryResult ret = new QueryResult();

    for (int i = 0; i < branchIds.length; i++)
    {
      for (int ii = 0; ii < cxtIds.length; ii++)
      {
        Class cls = Eff.class;
        QuerySpec q = new QuerySpec(cls);

        // An empty context id array leaves out the context filter. One query runs per branch-id
        // and context-id array pair.
        if (cxtIds[ii].length > 0)
        {
          q.appendWhere(new SearchCondition(Eff.class,
                                            "effContextReference.key.id",
                                            cxtIds[ii]), si);

          q.appendAnd();
        }

        q.appendWhere(new SearchCondition(Eff.class,
                                          "targetReference.key.branchId",
                                          branchIds[i]), si);

        ret.append(PersistenceServerHelper.manager.query(q).getObjectVectorIfc());
      }
    }

    return ret;
  }

  /**
  * Get all effs associated with the target ids, grouped by target class.
  *
  * @param classValues
  **/
  private static QueryResult findEffsQuietly(Map<Class,HashSet<Long>> classValues)
  throws WTException
  {
      return findEffsQuietly(classValues, null);
  }


  /**
   * Returns a query result consisting of all Eff records for the specified
   * target ids.
   * @param classValues target ids grouped by target class
   * @param effContextClass record class to query; derived from the target class if null
   * @return QueryResult
   * @throws WTException exception
   **/
    private static QueryResult findEffsQuietly(Map<Class,HashSet<Long>> classValues, Class effContextClass)
    throws WTException {
        int si[] = {0};
        QueryResult ret = new QueryResult();

        for (Iterator<Class> itr = classValues.keySet().iterator(); itr.hasNext(); ) {
            Class aClass = itr.next();
            HashSet<Long> al = classValues.get(aClass);
            
            Class cls;
            // An explicit record class overrides the per-class lookup for every target class.
            if(effContextClass != null){
            	cls = effContextClass;
            } else {
            	cls = getRecordQueryClass(aClass);
            }
            
            // Ids are copied to a list so the set can be sliced with subList. Slice order follows
            // the set's iteration order.
            List<Long> allIds = new ArrayList<Long>(al);
			int size = allIds.size();
			int chunkSize = size;
			if (EFF_QUERY_SIZE > 0)
				chunkSize = EFF_QUERY_SIZE;
			
			// The ids are sent in slices of EFF_QUERY_SIZE, or all at once when chunking is off
			// (0). For example, 2500 ids with a chunk size of 1000 run three queries of 1000, 1000
			// and 500 ids. An empty id set runs no query even when the chunk size is 0, because n
			// < 0 is false.
			for (int n = 0; n < size; n += chunkSize) {
				// Determine how many items should be placed in the chunk
				int copytill = n + chunkSize;
				if (copytill > size)
					copytill = size;
				List<Long> idLongList = allIds.subList(n, copytill);
				
				long[] idLongArray = getIDArrayFromList(idLongList);
				ArrayExpression ids = new ArrayExpression(idLongArray);
				QuerySpec recQuery = new QuerySpec(cls);
				
				// The records are restricted to the target class name because the id alone is not
				// unique across target classes.
				recQuery.appendWhere(new SearchCondition(cls, getRecordTargetTypeName(), "=", aClass.getName()), si);
	            recQuery.appendAnd();
	            ClassAttribute qa = new ClassAttribute(cls, getRecordTargetIDName(aClass));
	            recQuery.appendWhere(new SearchCondition(qa, "IN", ids), si); 
                QueryResult effQR = PersistenceServerHelper.manager.query(recQuery);
                ret.append(effQR.getObjectVectorIfc());
			}
        }
        return ret;
    }

    /**
	 * Converts a list of Long ids to a long array.
	 */
    private static long[] getIDArrayFromList(List al) {
        assert al != null;
        long[] idLongArray = new long[al.size()];
        for (int i = 0; i < al.size(); i++) {
            idLongArray[i] = ((Long) al.get(i)).longValue();
        }
        return idLongArray;
    }


   /**
    * Returns the set of branch ids of the private objects in the specified array of objects.
    * @param objects EffManagedVersion[]
    * @return Set
    * @throws WTException
    */
   private static Set getPrivateBidSet(EffManagedVersion[] objects)
      throws WTException
   {
       Set privateBids = new HashSet();
       for (int i = 0; i < objects.length; i++) {
           if( isPrivate( objects[i] ) )
           {
               privateBids.add( new Long(objects[i].getBranchIdentifier()) );
           }
       }
       return privateBids;
   }

  /**
   * Returns a map of predecessor history sizes keyed by record key.
   *
   * @param classValues
   * @throws WTException exception
   **/
  private static Map getPredHistorySizeMap(Map<Class,HashSet<Long>> classValues)
      throws WTException
  {
    assert classValues != null;

    QueryResult qr = new QueryResult();
    for( Iterator<Class> cls = classValues.keySet().iterator(); cls.hasNext(); )
    {
      Class aClass = cls.next();
      HashSet<Long> osl = classValues.get(aClass);
      // Only versioned target classes have predecessors here, so non-versioned classes add no
      // entries.
      if( isVersionedEffRecordable(aClass) )
      {
        for ( Iterator<Long> ids = osl.iterator(); ids.hasNext(); )
        {
          long id = ids.next().longValue();
          // This is one query per branch id. It joins the record (fi) to a target iteration (si)
          // on branch id and to that iteration's predecessor (ti). It selects the predecessor's
          // branch id, and only for predecessors on a different branch.
          QuerySpec query = new QuerySpec();
          Class cc = getRecordQueryClass(aClass);
          int fi = query.appendClassList(cc, true);
          int si = query.appendClassList(aClass, false);
          int ti = query.appendClassList(aClass, false);
          query.appendSelect(new ClassAttribute(aClass,
                                                "iterationInfo.branchId"),
                                                new int[] { ti }, false);
          query.appendWhere(new SearchCondition(cc,
                                                getRecordTargetIDName(aClass),
                                                aClass,
                                                "iterationInfo.branchId"),
                                                new int[] { fi, si });
          query.appendAnd();
          query.appendWhere(new SearchCondition(aClass,
                                                "thePersistInfo.theObjectIdentifier.id",
                                                aClass,
                                                "iterationInfo.predecessor.key.id"),
                                                new int[] { si, ti });
          query.appendAnd();
          // only predecessors on a different branch
          SearchCondition sc = new SearchCondition(new ClassAttribute(aClass,
              "iterationInfo.branchId"), "<>",
              new ClassAttribute(aClass, "iterationInfo.branchId"));
          query.appendWhere(sc, new int[] { si, ti });
          query.appendAnd();
          query.appendWhere(new SearchCondition(aClass,
                                                "iterationInfo.branchId",
                                                new long[] { id }), new int[] { ti });
          QueryResult subquery = PersistenceServerHelper.manager.query(query);
          qr.append(subquery.getObjectVectorIfc());
        }
      }
    }
    Map byClass = new HashMap();
    while( qr.hasMoreElements() )
    {
      // Each row is the record followed by the selected branch id, which the database returns as a
      // BigDecimal.
      Object[] objList = (Object[])qr.nextElement();
      EffRecord record = (EffRecord)objList[0];
      long iteration = ((BigDecimal)objList[1]).longValue();

      long ctx = ( record.getEffContextReference() != null &&
           record.getEffContextReference().getKey() != null) ?
          ((ObjectIdentifier)record.getEffContextReference().getKey()).getId() : 0;
      Key key = new Key( record.getTargetReference(), ctx, record.getClass() );

      Set list = (Set)byClass.get( key );
      if( list == null ) {
          list = new HashSet();
          byClass.put( key, list );
      }

      list.add( record );
    }

    Iterator keyit = byClass.keySet().iterator();
    while( keyit.hasNext() ) {
        Key key = (Key)keyit.next();
        Set objList = (Set)byClass.get( key );
        EffRecord[] list = (EffRecord[])objList.toArray( new EffRecord[objList.size()] );
        EffHistoryMap history = new EffHistoryMap( list, true );

        // Each record set is replaced by its history size. This only overwrites values of existing
        // keys during the key iteration, so the map is not structurally changed.
        byClass.put( key, new Integer(history.size()) );
    }

    return byClass;
  }

  private static WTCollection updateEffVectorQuietly(WTCollection targets, ChangeActivityIfc activity, boolean replaceEff) throws WTException, WTPropertyVetoException
  {
      validateVersions(targets);
      getClassKeyMap(targets);
      return updateEffVectorQuietly(targets, activity, replaceEff, false);
  }
  
  static WTCollection updateEffVectorQuietly(WTCollection targets, ChangeActivityIfc activity, boolean replaceEff, boolean checkedOutIter) throws WTException, WTPropertyVetoException
  {
      return updateEffVectorQuietly( targets, activity, replaceEff, checkedOutIter, false );
  }
  
  /**
   * Two sets are paired per key (target, context, type). Index 0 holds the records currently
   * stored and index 1 holds the wanted EffSet built from the target's effVector. UpdateEffsTask
   * reconciles the two, and the targets are then reloaded from the database.
   */
  static WTCollection updateEffVectorQuietly(WTCollection targets, ChangeActivityIfc activity, boolean replaceEff, boolean checkedOutIter, boolean deferCommit) throws WTException, WTPropertyVetoException
  {
    // checkedOutIter skips the ownership check for callers that already hold the working copy.
    if( ! checkedOutIter )
    {
      validateVersions(targets);
    }
    Map<Class,HashSet<Long>> cValues = getClassKeyMap(targets);
    Map<Key,Set[]> effRecords = new HashMap<Key,Set[]>();

    // These are counts of predecessor records on other branches, keyed the same way as effRecords.
    // A key with no entry is passed as 0.
    Map predecessorHistories = getPredHistorySizeMap(getClassKeyMap(targets));

    Set targetIds = new HashSet();

    Iterator targetIter =
            targets.persistableIterator(EffRecordable.class, true);

    // determine the target IDs to query for updated effective vectors
    while( targetIter.hasNext() )
    {
        EffRecordable target = (EffRecordable)targetIter.next();
        List effVector = target.getEffVector();
        // In append mode only targets that carry an effVector are considered. Replace mode
        // considers every target, even those with a null vector.
        if( (effVector != null) || replaceEff) {
            targetIds.add( new Long(getTargetIDValue(target)));
        }
    }

    // populate effRecords map with targets
    targetIter = targets.persistableIterator( EffRecordable.class, true );

    while (targetIter.hasNext())
    {
      EffRecordable target = (EffRecordable)targetIter.next();

      // The original effVector is required.
      List<EffGroup> effVector = target.getEffVector();
      if( (effVector != null) || replaceEff ) {
          targetIds.add( new Long(getTargetIDValue(target)) );
      }

      // A null vector is treated as empty, so in replace mode it leads to removal of the stored
      // records for that target.
      if (effVector == null) {
          effVector = Collections.emptyList();
      }

      Iterator it = effVector.iterator();

      while (it.hasNext())
      {
        EffGroup group = (EffGroup)it.next();
        Key key = new Key( group );

        Set entries[] = (Set[])effRecords.get( key );
        if( entries == null ) {
            // Several groups with the same key on one target are merged into a single wanted
            // EffSet rather than overwriting each other.
            effRecords.put(key, new Set[] { new HashSet(), new EffSet(group) } );
        } else {
            entries[1] = new EffSet( (EffSet)entries[1],
                    new EffSet(group));
        }
      }
    }

    QueryResult allEffs = findEffsQuietly( cValues );
    while( allEffs.hasMoreElements() )
    {
      EffRecord record = (EffRecord)allEffs.nextElement();

      Key key = new Key( record );

      Set[] entries = (Set[])effRecords.get(key);
      // In replace mode, stored records with no requested group still get an entry with an empty
      // wanted set, so they are replaced by nothing. In append mode such records are left alone.
      if( entries == null && replaceEff) {
          entries = new Set[] { new HashSet(), new EffSet() };
          effRecords.put(key, entries);
      }
      if( entries != null ) {
          entries[0].add(record);
      }
  }

    UpdateEffsTask action = new UpdateEffsTask(targets, activity);

    // second pass - update all effective groups
    Iterator groupList = effRecords.keySet().iterator();

    while (groupList.hasNext())
    {
      Key key = (Key)groupList.next();
      Set[] entries = (Set[])effRecords.get( key );
    Set recordSet = entries[0];
    EffRecord[] records = ( EffRecord[] )recordSet.toArray( new EffRecord[ recordSet.size() ] );
    EffHistoryMap history = new EffHistoryMap( records, false );

    // Append mode combines the wanted set with the first set from the stored history, so the
    // existing effectivity is kept and added to rather than dropped.
    if( (! replaceEff) && ( history.size() > 0 ) ) {
        entries[1] = new EffSet( (EffSet)history.values().iterator().next(),
            (EffSet)entries[1] );
    }

    Integer nProcessed = (Integer)predecessorHistories.get( key );
    action.updateEffs( key.refRecordable, (EffSet)entries[1], history,
        nProcessed != null ? nProcessed.intValue() : 0, deferCommit );
    }

    // The argument is the inverse of deferCommit, so a deferred caller gets the changes without
    // commitChanges being told to commit.
    action.commitChanges( ! deferCommit);

    // The vectors are rebuilt from what is stored now, so the caller sees the persisted state, not
    // the requested one.
    return populateEffVectorWithoutRefreshing(targets);
  }

  static boolean isPrivate(EffRecordable erable) throws WTException
    {
      boolean isprv = false;

      if (erable instanceof Workable)
      {
        // Only Workable targets can be private: they are private when checked out by the current
        // principal.
        isprv = WorkInProgressHelper.isCheckedOut((Workable)erable, SessionHelper.manager.getPrincipal());
      }

      return isprv;
    }

  /**
   * Groups the target ids of the given references by referenced class.
   *
   * @param targets
   **/
    private static Map<Class,HashSet<Long>> getClassKeyMap(
            WTCollection targets) throws WTException {

        assert targets != null;

        Map cValues = new HashMap();

        Iterator it = targets.referenceIterator();

        // Detemrine the target ids for the specified targets
        while (it.hasNext()) {
            WTReference ref = (WTReference) it.next();
            Class eClass = ref.getReferencedClass();
            HashSet<Long> al = (HashSet<Long>) cValues.get(eClass);
            if (al == null) {
                al = new HashSet<Long>();
                cValues.put(eClass, al);
            }
            al.add(new Long(getTargetIDValue(ref)));
        }

        return cValues;
    }


  private static boolean isVersionedEffRecordable(EffRecordable erable)
  {
      assert erable != null;
      return (erable instanceof Versioned);
  }

  private static Class getRecordQueryClass(EffRecordable eff)
  {
      assert eff != null;
    if (isVersionedEffRecordable(eff))
    {
      return Eff.class;
    } else
    {
        try {
            ClassInfo info = eff.getClassInfo();
            assert info != null;
            RoleDescriptor rd = info.getOtherSideRole("eff");
            assert (rd != null) && (rd.getValidClass() != null);
            return rd.getValidClass();
        } catch( WTIntrospectionException wie ) {
            throw new WTRuntimeException( wie );
        }
    }
  }

  private static String getRecordTargetIDName(EffRecordable eff)
  {
    assert eff != null;

    if (isVersionedEffRecordable(eff))
    {
      return "targetReference.key.branchId";
    } else
    {
      return "thePersistInfo.theObjectIdentifier.id";
    }
  }

  private static long getTargetIDValue(EffRecordable en)
  {
    if( isVersionedEffRecordable(en) )
    {
        Versioned ve = (Versioned)en;
        return ve.getBranchIdentifier();
    } else
    {
        return PersistenceHelper.getObjectIdentifier(en).getId();
    }
  }

  /**
   * Version foreign keys give the branch id and other keys give the object id, matching what
   * getTargetIDValue(EffRecordable) returns.
   */
  private static long getTargetIDValue(WTReference ref) {
    QueryKey master = ref.getKey();
    if ( master instanceof VersionForeignKey ) {
      VersionForeignKey vfk = (VersionForeignKey) master;
      return vfk.getBranchId();
    } else {
      return ((ObjectIdentifier)master).getId();
    }
  }

  private static Class getRecordQueryClass( Class eClass )
  {
      // Versioned targets use Eff records keyed by branch id. Other targets use the class on the
      // far side of their "eff" role.
      if (isVersionedEffRecordable(eClass))
      {
          return Eff.class;
      } else if (isPendingTargets(eClass))
      {
          return PendingEff.class;
      } else
      {
          try {
              
              RoleDescriptor rd = WTIntrospector.getClassInfo(eClass).getOtherSideRole("eff");
              assert( rd != null && rd.getValidClass() != null );
              return rd.getValidClass();
          } catch( WTIntrospectionException wie ) {
            throw new WTRuntimeException( wie );
          }
      }
  }

  /**
   * Currently returns false.
   **/
  private static boolean isPendingTargets( Class eClass )
  {
      return false;
  }

  /**
   * For a non-versioned class the record column is the target reference id, while the version
   * taking an object returns the persist-info id instead.
   */
  private static String getRecordTargetIDName(Class eClass)
  {
      if (isVersionedEffRecordable(eClass))
      {
          return "targetReference.key.branchId";
      } else
      {
          return "targetReference.key.id";
      }
  }

  private static String getRecordTargetTypeName()
  {
      return "targetReference.key.classname";
  }

  private static boolean isVersionedEffRecordable( Class eClass )
  {
      assert( eClass != null );
      // With assertions off, a null class is reported as not versioned.
      return (eClass == null) ?
          false : wt.vc.Versioned.class.isAssignableFrom( eClass );
        }

    private static Map<WTReference, Collection<EffGroup>> fetchEffGroups(
            WTCollection targets, boolean withoutCombine, Class effContext)
            throws WTException {
        assert targets != null;

        Map classValues = getClassKeyMap(targets);
        QueryResult effs = findEffsQuietly(classValues, effContext);
        WTHashSet alleffs = new WTHashSet(effs);

        return constructEffGroups(alleffs, withoutCombine);
    }

  private static Map<WTReference,Collection<EffGroup>> fetchEffGroups(WTCollection targets, boolean withoutCombine)
      throws WTException
  {
      return fetchEffGroups(targets, withoutCombine, null);
  }

    static Map<WTReference, Collection<EffGroup>> constructEffGroups(
            WTHashSet alleffs, boolean withoutCombine) throws WTException {
        Map<Key, HashSet<EffRecord>> effKeys = new HashMap<Key, HashSet<EffRecord>>();

        // We need to group our effective records in this way as it is
        // possible to have more that one set per EffRecordable
        Iterator eff_perms = alleffs.persistableIterator();
        while (eff_perms.hasNext()) {
            EffRecord elem = (EffRecord) eff_perms.next();
            Key key = new Key(elem);

            HashSet<EffRecord> l = effKeys.get(key);
            if (l == null) {
                l = new HashSet<EffRecord>();
                effKeys.put(key, l);
            }

            l.add(elem);
        }

        Map<WTReference, Collection<EffGroup>> byTarget = new HashMap<WTReference, Collection<EffGroup>>();

        Iterator keys = effKeys.keySet().iterator();
        while (keys.hasNext()) {
            Key key = (Key) keys.next();
            HashSet<EffRecord> objlist = (HashSet<EffRecord>) effKeys.get(key);

            WTReference target = key.refRecordable;
            Collection<EffGroup> eflist = byTarget.get(target);
            // Several keys can share a target, for example different contexts or types, so each
            // target collects a list of groups.
            if (eflist == null) {
                eflist = new ArrayList<EffGroup>();
            }

            try {
                EffRecord[] tmp = objlist
                        .toArray(new EffRecord[objlist.size()]);
                eflist.add(new EffGroup(tmp, withoutCombine));
            } catch (WTPropertyVetoException wvpe) {
                throw new WTRuntimeException(wvpe);
            }

            byTarget.put(target, eflist);
        }

        return byTarget;
    }

  private static void setInternalGroupLinks(Map<WTReference,Collection<EffGroup>> groups) {
    Iterator<Map.Entry<WTReference,Collection<EffGroup>>> entries = groups.entrySet().iterator();

    while(entries.hasNext()) {
        Map.Entry<WTReference,Collection<EffGroup>> entry = entries.next();

        ObjectReference refChangeNotice;
        VersionReference refChangeable;

        // For change records and reported-against links the key is the link itself, and the
        // changeable comes from the link. A calculated recordable has no changeable. Any other key
        // must be a VersionReference to the changeable itself.
        if (ChangeRecordIfc.class.isAssignableFrom(entry.getKey().getReferencedClass()))
        {
            refChangeNotice = (ObjectReference)entry.getKey();
            refChangeable = (VersionReference) EffHelper.getWTReference((EffManagedVersion)((ChangeRecordIfc)entry.getKey().getObject()).getChangeableIfc());
        } else if (ReportedAgainst.class.isAssignableFrom(entry.getKey().getReferencedClass()))
        {
            refChangeNotice = (ObjectReference)entry.getKey();
            refChangeable = (VersionReference) EffHelper.getWTReference((EffManagedVersion)((ReportedAgainst)entry.getKey().getObject()).getChangeable2());
        } else if (CalculatedEffRecordable.class.isAssignableFrom(entry.getKey().getReferencedClass())) {
            refChangeNotice = (ObjectReference)entry.getKey();
            refChangeable = null;
        } else
        {
            refChangeNotice = null;
            refChangeable = (VersionReference)entry.getKey();
        }

        Iterator<EffGroup> associated = entry.getValue().iterator();
        while (associated.hasNext()) {
            EffGroup group = associated.next();
            group.setLinkReference(refChangeNotice);
            group.setChangeableReference(refChangeable);
        }
    }
  }

  /**
   * Creates an effective range string from the provided effective range array.
   *
   * @param effRanges Effective range array to be made into string.
   * @param locale The locale to be used in the operation.
   **/
    public static String effRangesToRange(EffRange effRanges[], Locale locale)
            throws WTPropertyVetoException {
        // A null or empty input yields null, not an empty string.
        if (effRanges == null || effRanges.length == 0) {
            return null;
        }
        EffGroupRangeDelegate groupRangeDel = getEffGroupRangeDelegate(
                effRanges[0].getClass(), locale);
        // The caller's array is sorted in place before it is truncated.
        Arrays.sort(effRanges, new EffRangeComparator(groupRangeDel));

        effRanges = truncateEffRanges(effRanges, locale);

        StringBuffer strBuff = new StringBuffer();

        for (int i = 0; i < effRanges.length; i++) {
            if (i > 0) {
                strBuff.append(getSeparator());
                strBuff.append(' ');
            }

            // Output looks like "start D end" with spaces, using the localized separator and dash.
            // A single value prints only the start, and an open end prints "start D" with nothing
            // after the dash.
            String nr[] = groupRangeDel.rangeToPair(effRanges[i]);
            strBuff.append(nr[0]);
            if (!nr[0].equals(nr[1])) {
                strBuff.append(' ');
                strBuff.append(getDash());
                if (nr[1] != null) {
                    strBuff.append(' ');
                    strBuff.append(nr[1]);
                }
            }
        }
        return strBuff.toString();
    }

  /**
   * Returns the effective separator for this locale. The separator is used
   * when parsing strings which represent a collection of effective ranges.
   **/
  private static String getSeparator(Locale locale)
  {
    return ResourceBundle.getBundle(RESOURCE, locale).getString("1");
  }
  /**
   * Returns the effective dash for this locale. The dash is used
   * when parsing strings representing a single range.
   **/
  private static String getDash(Locale locale)
  {
    return ResourceBundle.getBundle(RESOURCE, locale).getString("0");
  }
}

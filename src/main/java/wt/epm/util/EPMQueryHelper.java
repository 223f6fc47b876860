/*
 * Static query helpers for CAD document data: they reshape QueryResults, pick the latest iteration
 * per master, turn collections into id arrays, and build QuerySpec searches over family tables,
 * contained-in, variant and dependency links, workspaces and parameter data. Objects usually
 * arrive as a Collection or QueryResult and are reduced to long id arrays by the extractIds
 * family. Those arrays feed SearchConditions or finds whose rows come back as tuples, with columns
 * in the order the selectable classes were added to the spec. The class shares three pieces of
 * state: a chunk size for long id lists, a client helper class loaded by reflection for
 * lookupDocuments, and a ConfigSpec cached in the current MethodContext. Many methods reset the
 * QueryResult cursors they read, so callers can walk the result again.
 */
package wt.epm.util;

import com.ptc.core.meta.server.IBAModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.build.BuildSource;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.epm.attributes.EPMParameterData;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.build.EPMBuildRule;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMIDGroup;
import wt.epm.structure.EPMIDSpaceRecord;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.structure.EPMVariantLink;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMUpdateCounter;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.folder.IteratedFolderMemberLink;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.CompositeQuerySpec;
import wt.query.ConstantExpression;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.Mastered;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.Versioned;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class EPMQueryHelper {

    /**
     * Resource bundle for the WTExceptions thrown here: key "20" when a named workspace is not
     * found for the session user, key "30" when a variant link row does not pair a link with an
     * EPMDocument.
     */
    private static final String  RESOURCE             = "wt.epm.epmResource";

    /**
     * Bounds how many ids go into one query: lookupDependencyLinks uses 256 documents per chunk,
     * and lookupLatestCompatibleFamilyTableMemberIterations uses half of it, 128, for each of its
     * two id lists.
     */
    private static int           CHUNK_SIZE           = 256;

    /**
     * MethodContext key for the spec cached by lookupConfigSpec; the first spec stored under it is
     * returned for every later non-null workspace call in the same method context, whatever
     * workspace is passed.
     */
    private static final String  CONFIGSPEC_OBJECT_KEY="ConfigSpecObjectKey";

    /**
     * Constraint parameter placed on every attribute container by lookupIBAs before the single
     * bulk refresh.
     */
    public static final Object   EDIT_IBAS            = new EPMIBAConstraintFactory.EditFileBasedAttributes();
      
    /**
     * Loaded once, in the static block below, and then read only by lookupDocuments, which invokes
     * its static lookupDocuments method by reflection.
     */
    private static Class<?> clientQueryHelperClaz = null;
    private static String  CLIENT_QUERY_HELPER_CLASS="com.ptc.prowt.proesvcs.util.QueryHelper";
    static {
      try {
        // When the class is not on the classpath the field stays null instead of failing class
        // initialization.
        clientQueryHelperClaz  = Class.forName (CLIENT_QUERY_HELPER_CLASS);
      } catch (ClassNotFoundException cnfe) {
        clientQueryHelperClaz = null;
      }
    }

  /**
   * Builds a fresh QueryResult from what EPMHelper.extractObjects returns for the given column of
   * the rows in the result's backing vector; the input cursor is not moved, because the vector is
   * read directly.
   */
  public static QueryResult extractObjects(final QueryResult queryresult,
                                           final int columnIndex) {
        final Vector v = new Vector();
        final Vector extracted = (Vector) EPMHelper.extractObjects(queryresult
                .getObjectVectorIfc().getVector(), columnIndex, v);
        return new QueryResult(new ObjectVector(extracted));
  }

  /**
   * Picks the column from the first row only, so every row must have the same layout. For example,
   * with rows [EPMContainedIn, EPMFamilyTable] and EPMFamilyTable.class, findIndex returns 1. If
   * no column matches, -1 is passed on. An empty result returns an empty QueryResult.
   */
  public static QueryResult extractObjects(final QueryResult queryresult,
                                           final Class objectClass) {
        if (queryresult.size() < 1)
            return new QueryResult();
        queryresult.reset();
        final Object firstRow[] = (Object[]) queryresult.nextElement();
        final int columnIndex = findIndex(firstRow, objectClass);
        // The reset after reading the first row leaves the cursor at the start for the caller.
        queryresult.reset();
        return extractObjects(queryresult, columnIndex);
  }

  public static QueryResult filterObjects(final QueryResult queryresult,
                                          final Class objectClass) {
        final Vector filtered = (Vector) EPMHelper.filterObjects(queryresult
                .getObjectVectorIfc().getVector(), objectClass, new Vector());
        return new QueryResult(new ObjectVector(filtered));
  }

  /**
   * ObjectSetVector is the container this class uses for tuple rows, as in
   * lookupContainedInLinksAndFamilyTablesForMemberAndCheckOtherCheckouts, so true means that rows
   * are arrays rather than single objects.
   */
  public static boolean isArrays(final QueryResult queryresult) {
        return queryresult.getObjectVectorIfc() instanceof ObjectSetVector;
  }

  public static Object[] toArray(final QueryResult queryresult,
                                 final Class elementClass) {
        // The typed array is sized exactly to the result, so Vector.toArray fills it in place; an
        // element that is not an instance of elementClass raises ArrayStoreException.
        final Object typedArray[] = (Object[]) Array.newInstance(elementClass,
                queryresult.size());
        return queryresult.getObjectVectorIfc().getVector().toArray(typedArray);
  }

  public static QueryResult removeDuplicates(final QueryResult queryresult) {
        final Vector unique = (Vector) EPMHelper.removeDuplicates(queryresult
                .getObjectVectorIfc().getVector(), new Vector());
        return new QueryResult(new ObjectVector(unique));
  }

  /**
   * Keeps one object per master. A Mastered element keys itself; an Iterated element keys by its
   * master. The first object seen for a master is kept, and a later Iterated replaces it only when
   * isLaterIteration says so. Example: A.1 then A.3 of the same master leaves A.3. Output order
   * follows the HashMap, not the input.
   */
  public static QueryResult getLatestCompatible(final QueryResult queryresult)
          throws WTException {
        if (queryresult.size() < 1)
            return new QueryResult();
        queryresult.reset();
        final HashMap latestByMaster = new HashMap();
        while (queryresult.hasMoreElements()) {
            final Persistable persistable = (Persistable) queryresult
                    .nextElement();
            ObjectIdentifier masterId;
            Mastered mastered;
            if (persistable instanceof Mastered) {
                mastered = (Mastered) persistable;
            } else {
                if (persistable instanceof Iterated) {
                    mastered = ((Iterated) persistable).getMaster();
                } else {
                    // An element that is neither Mastered nor Iterated ends the whole call with
                    // null, and the cursor is left where it stopped.
                    return null;
                }
            }
            masterId = PersistenceHelper.getObjectIdentifier(mastered);
            if (!latestByMaster.containsKey(masterId)) {
                latestByMaster.put(masterId, persistable);
            } else if (persistable instanceof Iterated) {
                final Iterated iterated = (Iterated) persistable;
                final Persistable kept = (Persistable) latestByMaster
                        .get(masterId);
                if ((kept instanceof Iterated)
                        && isLaterIteration(iterated, (Iterated) kept)) {
                    latestByMaster.put(masterId, iterated);
                }
            }
        }
        queryresult.reset();
        final ObjectVector objectvector = new ObjectVector(
                new Vector(latestByMaster.values()));
        return new QueryResult(objectvector);
  }

  /**
   * True only when the first argument is later than the second, and false for different masters. A
   * non one-off beats a one-off. On the same branch, the higher iteration series wins. Across
   * branches, the higher version series wins; on equal version series, the one-off series is
   * compared when both are one-offs, and then check-out state decides. The branch paths cast to
   * Versioned and Workable, so both objects must implement them.
   */
  public static boolean isLaterIteration(final Iterated iterated,
                                         final Iterated iterated1)
          throws WTException {
        if (!PersistenceHelper.isEquivalent(iterated.getMaster(),
                iterated1.getMaster())) {
            return false;
        }
        final boolean firstIsOneOff = iterated instanceof OneOffVersioned
                && VersionControlHelper.isAOneOff((OneOffVersioned) iterated);
        final boolean secondIsOneOff = iterated1 instanceof OneOffVersioned
                && VersionControlHelper
                        .isAOneOff((OneOffVersioned) iterated1);
        if (firstIsOneOff && !secondIsOneOff) {
            return false;
        }
        if (!firstIsOneOff && secondIsOneOff) {
            return true;
        }
        // Same branch: only the iteration series decides; an equal or lower series falls through
        // to return false.
        if (VersionControlHelper.getBranchIdentifier(iterated) == VersionControlHelper
                .getBranchIdentifier(iterated1)) {
            final IterationIdentifier iterationidentifier = VersionControlHelper
                    .getIterationIdentifier(iterated);
            final IterationIdentifier iterationidentifier1 = VersionControlHelper
                    .getIterationIdentifier(iterated1);
            if (iterationidentifier.getSeries().greaterThan(
                    iterationidentifier1.getSeries())) {
                return true;
            }
        } else if (VersionControlHelper.getVersionIdentifier((Versioned) iterated)
                            .getSeries().greaterThan(
                                    VersionControlHelper.getVersionIdentifier((Versioned)iterated1)
                                            .getSeries())) {
            return true;
        } else if (VersionControlHelper.getVersionIdentifier((Versioned) iterated)
                            .getSeries().equals(
                                    VersionControlHelper.getVersionIdentifier((Versioned)iterated1)
                                            .getSeries())) {
            // Equal version series on different branches: when both are one-offs, the one-off
            // series decides whenever it differs; otherwise the working-copy rule below applies.
            if (firstIsOneOff && secondIsOneOff) {
                if (VersionControlHelper.getOneOffVersionIdentifier(
                        (OneOffVersioned) iterated).getSeries().greaterThan(
                        VersionControlHelper.getOneOffVersionIdentifier(
                                (OneOffVersioned) iterated1).getSeries())) {
                    return true;
                }
                if (VersionControlHelper.getOneOffVersionIdentifier(
                        (OneOffVersioned) iterated).getSeries().lessThan(
                        VersionControlHelper.getOneOffVersionIdentifier(
                                (OneOffVersioned) iterated1).getSeries())) {
                    return false;
                }
            }
                            // If the first is a working copy, it counts as later only when it is
                            // checked out by the session principal. Otherwise the first wins
                            // unless the second is checked out by that principal. Example: the
                            // user's own working copy beats its original; another user's working
                            // copy does not.
                            if (WorkInProgressHelper.isWorkingCopy((Workable) iterated)) {
                if (WorkInProgressHelper.isCheckedOut((Workable) iterated, SessionHelper.manager.getPrincipal())) {
                    return true;
                }
                                return false;
            } else {
                                if (WorkInProgressHelper.isCheckedOut((Workable) iterated1, SessionHelper.manager.getPrincipal())) {
                    return false;
                }
                                return true;
                }
        }
        return false;
  }

  /**
   * Rejects a null or empty array with IllegalArgumentException. Otherwise it runs one query per
   * class name found among the identifiers and appends each class's rows to a single result.
   */
  public static QueryResult findObjects(final ObjectIdentifier oids[])
          throws WTException {
        if (oids == null || oids.length == 0) {
            throw new IllegalArgumentException();
        }
        try {
            final QueryResult queryresult = new QueryResult();
            // sortByClass returns a map keyed by class name whose values are the identifiers of
            // that class; each list is turned into ids by extractIds.
            final Map map = EPMHelper.sortByClass(Arrays
                    .asList(oids));
            final Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                final String className = (String) iterator.next();
                final Class objectClass = Class.forName(className);
                final long ids[] = extractIds((List) map.get(objectClass.getName()));
                final QuerySpec queryspec = new QuerySpec(objectClass);
                // The query is not a descendant query, so each query matches its exact class only,
                // which fits ids grouped by their exact class name.
                queryspec.setDescendantQuery(false);
                final QueryResult classResult = EPMQueryUtility
                        .find(queryspec, objectClass,
                                "thePersistInfo.theObjectIdentifier.id", ids);
                queryresult.append(classResult.getObjectVectorIfc());
            }
            return queryresult;
        } catch (final WTPropertyVetoException wtpropertyvetoexception) {
            throw new WTException(wtpropertyvetoexception);
        } catch (final ClassNotFoundException classnotfoundexception) {
            throw new WTException(classnotfoundexception);
        }
  }

  /**
   * Returns the elements of the first result whose key is absent from the second. Persistables are
   * keyed by object identifier and other objects by themselves. Example: first {A, B, C}, second
   * {B} gives {A, C}. An empty first result returns an empty result without reading the second;
   * otherwise both cursors are reset at the end.
   */
  public static QueryResult difference(final QueryResult queryresult,
                                       final QueryResult queryresult1) {
        if (queryresult.size() < 1)
            return new QueryResult();
        queryresult.reset();
        queryresult1.reset();
        final HashMap secondByKey = new HashMap();
        while (queryresult1.hasMoreElements()) {
            final Object element = queryresult1.nextElement();
            secondByKey.put(getKey(element), element);
        }
        queryresult1.reset();
        final ObjectVector objectvector = new ObjectVector();
        while (queryresult.hasMoreElements()) {
            final Object element = queryresult.nextElement();
            if (!secondByKey.containsKey(getKey(element)))
                objectvector.addElement(element);
        }
        queryresult.reset();
        return new QueryResult(objectvector);
  }

  /**
   * Fills in the role A and role B objects of each link in the first result from the objects in
   * the second, matched by object identifier, so the links do not fetch their roles one by one. A
   * role with no match is left as it was. Every element of the first result must be a BinaryLink.
   */
  public static void initializeRoles(final QueryResult queryresult,
                                     final QueryResult queryresult1) {
        if (queryresult.size() < 1)
            return;
        queryresult.reset();
        queryresult1.reset();
        final HashMap rolesById = new HashMap();
        while (queryresult1.hasMoreElements()) {
            final Persistable persistable = (Persistable) queryresult1
                    .nextElement();
            rolesById.put(PersistenceHelper.getObjectIdentifier(persistable),
                    persistable);
        }
        queryresult1.reset();
        while (queryresult.hasMoreElements()) {
            final BinaryLink binarylink = (BinaryLink) queryresult
                    .nextElement();
            Persistable role = (Persistable) rolesById.get(binarylink
                    .getRoleAObjectId());
            if (role != null) {
                binarylink.setRoleAObject(role);
            }
            role = (Persistable) rolesById.get(binarylink
                    .getRoleBObjectId());
            if (role != null) {
                binarylink.setRoleBObject(role);
            }
        }
        queryresult.reset();
  }

  public static long[] extractIds(final Collection collection) {
        // A WTCollection with key mask 1 provides its ids directly through toIdArray.
        if (collection instanceof WTCollection
                && ((WTCollection) collection).getKeyMask() == 1) {
            return ((WTCollection) collection).toIdArray();
        }
        final long ids[] = new long[collection.size()];
        int i = 0;
        // The loop runs for exactly size() elements. ObjectIdentifier elements give their own id;
        // every other element must be a Persistable, and its identifier is read.
        for (final Iterator iterator = EPMHelper.getIterator(collection); i < ids.length; i++) {
            final Object element = iterator.next();
            ids[i] = (element instanceof ObjectIdentifier) ? ((ObjectIdentifier) element)
                    .getId()
                    : PersistenceHelper.getObjectIdentifier((Persistable) element)
                            .getId();
        }
        return ids;
  }

  /**
   * Collects only the members of the listed classes, optionally with subclasses. Key mask 1 means
   * the query keys are ObjectIdentifiers; otherwise the persistable objects are read. The array is
   * sized to the whole collection and trimmed afterwards. Example: ten members, four of them
   * matching, return four ids.
   */
  public static long[] extractIds(final WTCollection wtcollection,
                                  final Class classes[], final boolean includeSubclasses)
          throws WTException {
        final long ids[] = new long[wtcollection.size()];
        int i = 0;
        if (wtcollection.getKeyMask() == 1) {
            for (int j = 0; j < classes.length; j++) {
                for (final Iterator iterator = wtcollection.queryKeyIterator(
                        classes[j], includeSubclasses); iterator.hasNext(); ids[i++] = ((ObjectIdentifier) iterator
                        .next()).getId())
                    ;
            }

        } else {
            for (int k = 0; k < classes.length; k++) {
                for (final Iterator iterator1 = wtcollection.persistableIterator(
                        classes[k], includeSubclasses); iterator1.hasNext(); ids[i++] = PersistenceHelper
                        .getObjectIdentifier((Persistable) iterator1.next())
                        .getId())
                    ;
            }

        }
        if (i < ids.length) {
            return trimArray(ids, i);
        }
        return ids;
  }

  /**
   * Returns each distinct master id once. Every element must be Iterated, and the order follows
   * the HashSet. Example: iterations A.1, A.2 and B.1 of two masters give two ids.
   */
  public static long[] extractMasterIds(final Collection collection) {
        final Set set = new HashSet();
        for (final Iterator iterator = EPMHelper.getIterator(collection); iterator
                .hasNext();) {
            set
                    .add(((Iterated) iterator.next()).getMasterReference()
                            .getKey());
        }

        final Iterator masterKeys = set.iterator();
        final long ids[] = new long[set.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((ObjectIdentifier) masterKeys.next()).getId();
        }

        return ids;
  }

  /**
   * A WTCollection with key mask 2 provides branch ids through toIdArray; otherwise a
   * VersionForeignKey gives its branch id, and every other element must be Iterated.
   */
  public static long[] extractBranchIds(final Collection collection) {
        if ((collection instanceof WTCollection)
                && ((WTCollection) collection).getKeyMask() == 2) {
            return ((WTCollection) collection).toIdArray();
        }
        final long ids[] = new long[collection.size()];
        int i = 0;
        for (final Iterator iterator = EPMHelper.getIterator(collection); i < ids.length; i++) {
            final Object element = iterator.next();
            ids[i] = (element instanceof VersionForeignKey) ? ((VersionForeignKey) element)
                    .getBranchId()
                    : ((Iterated) element).getBranchIdentifier();
        }
        return ids;
  }

  /**
   * Branch-id counterpart of the class-filtered extractIds: key mask 2 walks the query keys as
   * VersionForeignKeys, otherwise persistables as Iterated, and the array is trimmed to the count
   * found.
   */
  public static long[] extractBranchIds(final WTCollection wtcollection,
                                        final Class classes[],
                                        final boolean includeSubclasses)
          throws WTException {
        final long ids[] = new long[wtcollection.size()];
        int i = 0;
        if (wtcollection.getKeyMask() == 2) {
            for (int j = 0; j < classes.length; j++) {
                for (final Iterator iterator = wtcollection.queryKeyIterator(
                        classes[j], includeSubclasses); iterator.hasNext(); ids[i++] = ((VersionForeignKey) iterator
                        .next()).getBranchId())
                    ;
            }

        } else {
            for (int k = 0; k < classes.length; k++) {
                for (final Iterator iterator1 = wtcollection.persistableIterator(
                        classes[k], includeSubclasses); iterator1.hasNext(); ids[i++] = ((Iterated) iterator1
                        .next()).getBranchIdentifier())
                    ;
            }

        }
        if (i < ids.length) {
            return trimArray(ids, i);
        }
        return ids;
  }

  public static SearchCondition buildExpression(final Class targetClass,
                                                final String attribute, final long ids[])
          throws WTException {
        return buildExpression(targetClass, attribute, ids, true);
  }

  /**
   * Several ids give IN or NOT IN over an array; exactly one gives = or <> against a Long
   * constant. Example: ids {7} with include false gives attribute <> 7. An empty array fails when
   * ids[0] is read.
   */
  public static SearchCondition buildExpression(final Class targetClass,
                                                final String attribute,
                                                final long ids[],
                                                final boolean include)
          throws WTException {
        if (ids.length > 1) {
            return new SearchCondition(
                    new ClassAttribute(targetClass, attribute), include ? "IN" : "NOT IN",
                    new ArrayExpression(ids));
        } else {
            return new SearchCondition(new ClassAttribute(targetClass, attribute),
                    include ? "=" : "<>", new ConstantExpression(
                            new Long(ids[0])));
        }
  }

  /**
   * Reads the element at the current cursor, not necessarily the first one, then resets the cursor
   * to the start; "unknown" is returned when nothing remains.
   */
  public static String getType(final QueryResult queryresult) {
        if (!queryresult.hasMoreElements()) {
            return "unknown";
        }
        final Object first = queryresult.nextElement();
        queryresult.reset();
        return first.getClass().getName();
  }

  /**
   * Returns the index of the first element that is an instance of the class, or -1 when none is.
   */
  private static int findIndex(final Object row[], final Class objectClass) {
        int i = 0;
        do {
            if (i >= row.length) {
                return -1;
            }
            if (objectClass.isInstance(row[i])) {
                break;
            }
            i++;
        } while (true);
        return i;
  }

  /**
   * Matches on the exact class name, so subclass identifiers are dropped. Input order is kept.
   * Example: three identifiers, two of them of objectClass, give those two ids.
   */
  public static long[] extractIDs(final ObjectIdentifier oids[],
                                  final Class objectClass) {
        final String className = objectClass.getName();
        final ArrayList matching = new ArrayList();
        for (int i = 0; i < oids.length; i++) {
            if (className.equals(oids[i].getClassname())) {
                matching.add(oids[i]);
            }
        }

        final long ids[] = new long[matching.size()];
        for (int j = 0; j < ids.length; j++) {
            ids[j] = ((ObjectIdentifier) matching.get(j)).getId();
        }

        return ids;
  }

  /**
   * Key used by difference: a Persistable's object identifier, so that separately fetched copies
   * of the same row compare equal.
   */
  private static Object getKey(final Object obj) {
        if (obj instanceof Persistable) {
            return PersistenceHelper.getObjectIdentifier((Persistable) obj);
        } else {
            return obj;
        }
  }

  /**
   * The array is returned unchanged when it is already exactly length long.
   */
  private static long[] trimArray(final long ids[], final int length) {
        if (length == ids.length) {
            return ids;
        } else {
            // Otherwise the first length entries are copied into a new array; length must not
            // exceed ids.length.
            final long trimmed[] = new long[length];
            System.arraycopy(ids, 0, trimmed, 0, length);
            return trimmed;
        }
  }

  /**
   * Same master grouping as the single-argument version, but objects in the given container's
   * solution are preferred. An incoming iteration replaces the kept one when both have the same
   * solution status and it is later, or when it is in the solution and the kept one is not, even
   * if it is older. A kept object in the solution is never displaced by one outside it.
   */
  public static QueryResult getLatestCompatible(
                                                final QueryResult queryresult,
                                                final WTContainerRef wtcontainerref)
          throws WTException {
        if (queryresult.size() < 1)
            return new QueryResult();
        queryresult.reset();
        final HashMap latestByMaster = new HashMap();
        while (queryresult.hasMoreElements()) {
            final Persistable persistable = (Persistable) queryresult
                    .nextElement();
            ObjectIdentifier masterId;
            Mastered mastered;
            if (persistable instanceof Mastered) {
                mastered = (Mastered) persistable;
            } else {
                if (persistable instanceof Iterated) {
                    mastered = ((Iterated) persistable).getMaster();
                } else {
                    return null;
                }
            }
            masterId = PersistenceHelper.getObjectIdentifier(mastered);
            if (!latestByMaster.containsKey(masterId)) {
                latestByMaster.put(masterId, persistable);
                continue;
            }
            if (!(persistable instanceof Iterated)) {
                continue;
            }
            final Iterated iterated = (Iterated) persistable;
            final Persistable kept = (Persistable) latestByMaster
                    .get(masterId);
            if (!(kept instanceof Iterated)) {
                continue;
            }
            boolean later = isLaterIteration(iterated, (Iterated) kept);
            // Both flags stay false unless both objects are WTContained, so in that case only
            // lateness decides.
            boolean iteratedInSolution = false, keptInSolution = false;
            if (iterated instanceof WTContained
                    && kept instanceof WTContained) {
                iteratedInSolution = EPMContainerHelper.isSameSolution(wtcontainerref,
                        ((WTContained) iterated).getContainerReference());
                keptInSolution = EPMContainerHelper.isSameSolution(wtcontainerref,
                        ((WTContained) kept).getContainerReference());
            }
            // Example: kept A.2 is outside the solution and incoming A.1 is inside it, so A.1
            // replaces A.2. With the roles reversed, A.2 would not replace A.1.
            if (((iteratedInSolution && keptInSolution) || (!iteratedInSolution && !keptInSolution)) && later) {
                latestByMaster.put(masterId, iterated);
            } else if (iteratedInSolution && !keptInSolution) {
                latestByMaster.put(masterId, iterated);
            }
        }
        queryresult.reset();
        final ObjectVector objectvector = new ObjectVector(
                new Vector(latestByMaster.values()));
        return new QueryResult(objectvector);
  }


    /**
     * @param c A collection of persistable objects representing a complete configuration.
     * @return A collection of persistable objects representing a latest iteration 
     * configuration.
     */
    public static Collection selectLatestIteration(Collection c) throws WTException {
        // Parse the structure and store the latest iteration in a HashMap (key=master
        // object identifier, value = persistable)
        Map map = new HashMap();
        Iterator i = c.iterator();
        while(i.hasNext()) {
            Persistable p = (Persistable)i.next();
            // A master stored as a plain Persistable is keyed by its own identifier, which equals
            // its iterations' master key, so a master and its iterations share one slot and the
            // iteration wins whatever the order.
            if(p instanceof Iterated) {
                Iterated it = (Iterated)p;
                Persistable value = (Persistable)map.get(it.getMasterReference().getKey());
                if (null==value) { // The map does not yet contain the iteration.
                    map.put(it.getMasterReference().getKey(), it);
                } else if (false==value instanceof Iterated) { 
                    // A non-iterated value is replaced.
                    map.put(it.getMasterReference().getKey(), it);
                } else if (isLaterIteration(it, (Iterated) value)) { // This is a later iteration.
                    map.put(it.getMasterReference().getKey(), it);
                }
            } else { 
                // Non-iterated objects are kept once per object identifier.
                if (false==map.containsKey(
                    PersistenceHelper.getObjectIdentifier(p))) {
                    map.put(PersistenceHelper.getObjectIdentifier(p), p);
                }
            }
        }
        // Return the content of the hashmap.
        return map.values();
    }


    /**
     * @param c A collection of persistable objects representing a complete configuration.
     * @return A collection of persistable objects representing a per version latest iteration 
     * configuration.
     */
    public static Collection selectLatestIterationPerVersion(Collection c) throws WTException {
        // Put mastered into otherFamily and iterated in itemFamily arrays.
        Collection otherFamily = new ArrayList();
        Collection itemFamily = new ArrayList();
        // Iterating with EPMHelper.persistableIterator splits the input, and only the Iterated
        // elements are grouped by branch.
        for (Iterator i = EPMHelper.persistableIterator(c); i.hasNext();) {
            Object tmp = null;
            if((tmp = i.next()) instanceof Iterated) {
                itemFamily.add((Iterated)tmp);
            } else {
                otherFamily.add(tmp);
            }
        }
        // Sort iterated so series of versions are separated.
        Map map = sortByBranch(itemFamily, true);
        // For each family search the latest iteration and add it to the result.
        Collection result = new ArrayList();
        // Each branch group is reduced to one iteration per master. Example: A.1, A.2 and B.1 of
        // one master give A.2 and B.1. Because working copies are grouped with their predecessor's
        // branch, a working copy competes with the iterations of its original's branch.
        for (Iterator ie = map.entrySet().iterator(); ie.hasNext();) {
            Map.Entry entry = (Map.Entry)ie.next();
            result.addAll(selectLatestIteration((Collection)entry.getValue()));
        }
        // Add the objects that do not implement the iterated interface
        result.addAll(otherFamily);
        return result;
    }


    /**
     * Sort the objects by families of branch.
     * 
     * @param c Objects to sort (any objects implementing the iterated interface).
     * @param working True to sort working copies by the branch of their predecessor
     * @return HashMap a HashMap where the keys are branchid and the values a collection
     * of objects (same family of branch).
     */
    public static Map<Long, Collection<Iterated>> sortByBranch(Collection<Iterated> c, boolean working) throws WTException {
        // When working is false, getPredecessors gets an empty collection, so no object is
        // redirected to a predecessor.
        WTCollection wc = CollectionsHelper.EMPTY_COLLECTION;
        if (working) {
            // Only the working copies are looked up for predecessors.
            wc = new WTArrayList (c.size());
            for (Iterator i = EPMHelper.getIterator(c); i.hasNext();) {
                Iterated iterated = (Iterated) i.next();
                if(WorkInProgressHelper.isWorkingCopy((Workable) iterated)) {
                    wc.add(iterated);
                }
            }
        }
        WTValuedMap wm = VersionControlHelper.getPredecessors(wc, false);
        // The references in the map are inflated before the loop reads getObject from them.
        CollectionsHelper.inflate(wm);

        // Store in a HashMap (key is a branchId object, Value is a Collection with
        // all objects of the same family of branch.
        Map result = new HashMap();
        for(Iterator<Iterated> i = c.iterator(); i.hasNext(); ) {
            Iterated p = i.next();
            // Use the predecessor of a working copy to find its branch.
            WTReference reference = wm.getReference(p);
            Iterated it = (null==reference ?  p : (Iterated)reference.getObject());
            // Try to find the list of associated objects according to the family.
            Long key = new Long(VersionControlHelper.getBranchIdentifier(it));
            Collection value = (Collection)result.get(key);
            if(value==null) {
                value = new ArrayList();
                result.put(key, value);
            }
            // Add the Iterated objects.
            value.add(p);
        }
        return result;
    }
    
  /**
   * Matches on both workspace name and principal id and returns the first row found, or null when
   * there is none.
   */
  public static EPMWorkspace lookupWorkspace(final String workspaceName,
                                             final WTPrincipal wtprincipal)
          throws WTException {
        final QuerySpec queryspec = new QuerySpec(EPMWorkspace.class);
        queryspec.appendWhere(new SearchCondition(EPMWorkspace.class, "name",
                "=", workspaceName), 0);
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(EPMWorkspace.class,
                "principalReference.key.id", "=", PersistenceHelper
                        .getObjectIdentifier(wtprincipal).getId()), 0);
        final QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
        EPMWorkspace epmworkspace = null;
        if (queryresult.hasMoreElements()) {
            epmworkspace = (EPMWorkspace) queryresult.nextElement();
        } else {
            epmworkspace = null;
        }
        return epmworkspace;
  }

  public static EPMWorkspace lookupWorkspace(final String workspaceName)
          throws WTException {
      final WTPrincipal theUser=SessionHelper.manager.getPrincipal();
      final QuerySpec queryspec = new QuerySpec(EPMWorkspace.class);
      // Only the name is matched in the query; the owner is checked per row by comparing principal
      // names with the session user, which fetches one principal per row. If nothing matches,
      // resource key "20" is thrown with the workspace name.
      queryspec.appendWhere(new SearchCondition(EPMWorkspace.class, "name",
          "=", workspaceName), 0, -1);
      final QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
      final String name=theUser.getName();
      while(queryresult.hasMoreElements()) {
          final EPMWorkspace ws=(EPMWorkspace)queryresult.nextElement();
          if(ws.getPrincipalReference().getPrincipal().getName().equals(name))
              return ws;
      }
      final Object[] args = new Object[] { workspaceName };
      throw new WTException(RESOURCE, "20", args);
  }

  /**
   * A null workspace returns null before the cache is read. On the first call in a method context,
   * an associated checkpoint gives an EPMDocConfigSpec with that baseline set and active; no
   * checkpoint gives a LatestConfigSpec. The spec is then cached under the context key.
   */
  public static ConfigSpec lookupConfigSpec(final EPMWorkspace epmworkspace)
          throws WTException {
      if (epmworkspace == null)
          return null;
      ConfigSpec cs=(ConfigSpec)MethodContext.getContext().get(CONFIGSPEC_OBJECT_KEY);
      if(cs==null) {
          try {
              cs = new EPMDocConfigSpec();
              EPMCheckpoint checkpoint = EPMBaselineHelper.service
                      .getAssociatedCheckpoint(epmworkspace);
              if (checkpoint == null) {
                  cs = new LatestConfigSpec();
              } else {
                  ((EPMDocConfigSpec) cs).setBaseline(BaselineConfigSpec
                          .newBaselineConfigSpec(checkpoint));
                  ((EPMDocConfigSpec) cs).setBaselineActive(true);
              }
              MethodContext.getContext().put(CONFIGSPEC_OBJECT_KEY,cs);
          } catch (final WTPropertyVetoException wtpropertyvetoexception) {
           throw new WTException(wtpropertyvetoexception);
       }
    }
      return cs;
  }

  public static QueryResult lookupDocuments(final Collection objects,
                                            final ConfigSpec configspec,
                                            final EPMWorkspace epmworkspace)
          throws WTException {
      // A Vector argument is passed on as it is; any other collection is copied into a new Vector
      // to fit the reflective signature.
      return lookupDocuments ((objects  instanceof Vector) ? (Vector)objects : new Vector(objects),
          configspec, epmworkspace);
  }

  public static QueryResult lookupDocuments(Vector vector,
                                            ConfigSpec configspec,
                                            EPMWorkspace epmworkspace)
          throws WTException {
      try {
// Allow null Config Spec
          if(configspec==null)
              configspec=new ConfigSpec(){
                  public QuerySpec appendSearchCriteria(QuerySpec qs)
                          throws WTException, QueryException {
                      return qs;
                  }
                  public QueryResult process(QueryResult qr)
                          throws wt.util.WTException {
                      return qr;
                  }
                  public Object getRelationalConfigSpec() throws WTException {
                      return this;
                  }
                  public void writeExternal(final ObjectOutput out)
                          throws IOException {}
                  public void readExternal(final ObjectInput in)
                          throws IOException, ClassNotFoundException {}
              };
          final Class args[]={Vector.class, ConfigSpec.class, EPMWorkspace.class};
          final Object[] fargs = new Object[] { vector, configspec, epmworkspace };
          // The static lookupDocuments of the client helper class is invoked with a null receiver.
          // The target's own exception is unwrapped from InvocationTargetException before being
          // wrapped in WTException.
          return (QueryResult)clientQueryHelperClaz.getMethod ("lookupDocuments", args).invoke (null, fargs);
      } catch (NoSuchMethodException nsme) {
          throw new WTException (nsme);
      } catch (InvocationTargetException ite) {
          throw new WTException (ite.getTargetException ());
      } catch (IllegalAccessException iae) {
          throw new WTException (iae);
      }
  }

       /**
        * Returns null for a null or empty collection. Otherwise it returns column 0 of the private
        * family-table query run without link columns, which is the family table of each
        * contained-in link whose role A is one of the documents.
        */
       public static QueryResult lookupFamilyTables (Collection epmdocs, EPMWorkspace epmworkspace) throws WTException {
         QueryResult qr=null;
         if(epmdocs!=null && 0<epmdocs.size()) {
           qr = extractObjects (
                    lookupFamilyTables (extractIds (epmdocs), epmworkspace, false,false),
                                0);
         }
         return qr;
     }

    /**
     * Family tables are collected into a HashSet, so a table shared by several members appears
     * once; a null or empty input gives an empty set.
     */
    public static Collection lookupFamilyTablesForMembers(Collection epmdocs) throws WTException {
        Collection familyTables = new HashSet();
        if(epmdocs != null && 0<epmdocs.size()) {
            Map epmdocIDMap = new HashMap(epmdocs.size());
            QueryResult qr = lookupFamilyTables(extractIds (epmdocs),
                null, false, false);
            if(qr != null) {
                Iterator iter = qr.getObjectVectorIfc().getVector().iterator();
                while(iter.hasNext()) {
                    Object[] tuple = (Object[])iter.next();
                    familyTables.add(tuple[0]);
                }
            }
        }
        return familyTables;
    }

    /**
     * The query adds the link's role A id as column 0 (a BigDecimal) before the family table in
     * column 1. The id is mapped back to the document through the map filled by extractIds, giving
     * document to family table. When a document has several family tables, the last row wins.
     */
    public static Map lookupFamilyTablesByMembers(Collection epmdocs, EPMWorkspace workspace) throws WTException {
        Map familyTables = new HashMap();
        if(epmdocs != null && 0<epmdocs.size()) {
            Map epmdocIDMap = new HashMap(epmdocs.size());
            QueryResult qr = lookupFamilyTables(extractIds (epmdocs, epmdocIDMap),
                workspace, false, true);
            if(qr != null) {
                Iterator iter = qr.getObjectVectorIfc().getVector().iterator();
                while(iter.hasNext()) {
                    Object[] tuple = (Object[])iter.next();
                    long id = ((BigDecimal)tuple[0]).longValue();
                    Object family = tuple[1];
                    Object epm = epmdocIDMap.get(new Long(id));
                    if(epm!=null)
                        familyTables.put(epm, family);
                }
            }
        }
        return familyTables;
    }

  /**
   * Both the contained-in link (column 0) and the family table (column 1) are selected. The link's
   * role A id finds the document, and each value is a two-element array holding the family table
   * first and the link second.
   */
  public static Map lookupFamilyTablesAndLinkByMembers (Collection epmdocs,
                                                        EPMWorkspace epmworkspace)
          throws WTException {
      Map familyTables=new HashMap();
      if(epmdocs!=null && 0<epmdocs.size()) {
          Map epmdocIDMap=new HashMap(epmdocs.size());
          QueryResult qr=lookupFamilyTables (extractIds (epmdocs, epmdocIDMap),
                                             epmworkspace, true, true);
          if(qr!=null) {
              Iterator iter=qr.getObjectVectorIfc().getVector().iterator();
              while(iter.hasNext()) {
                  Object[] tuple=(Object[])iter.next();
                  EPMContainedIn containedIn=(EPMContainedIn)tuple[0];
                  Persistable family=(Persistable)tuple[1];
                  if(containedIn!=null) {
                    long id =
                            ((ObjectIdentifier) containedIn.getRoleAObjectId())
                                    .getId();
                    Object epm = epmdocIDMap.get(new Long(id));
                      if(epm!=null)
                          familyTables.put (epm,new Persistable[] {family, containedIn});
                  }
              }
          }
      }
      return familyTables;
  }

  /**
   * Skips objects without a PersistInfo or an identifier, then trims the array. Example: three
   * objects, one of them never stored, give two ids. The map, when given, receives each Long id
   * with its object. A null or empty collection gives a zero-length array.
   */
  public static long[] extractIds (Collection objects, Map idsToObjects) throws WTException {
      if (objects != null && 0 < objects.size()) {
          long[] ids = new long[objects.size()];
          int idx = 0;
          for (Iterator b = EPMHelper.persistableIterator (objects); b.hasNext();) {
              Persistable persistable = (Persistable)b.next();
              PersistInfo pinfo = persistable.getPersistInfo();
              if (pinfo != null) {
                  ObjectIdentifier oid = pinfo.getObjectIdentifier();
                  if (oid != null) {
                      long soid = oid.getId();
                      ids[idx++] = soid;
                      if (idsToObjects != null)
                          idsToObjects.put (new Long(soid), persistable);
                  }
              }
          }
          if(idx<ids.length) {
              long[] tmpIds=ids;
              ids=new long[idx];
              System.arraycopy (tmpIds,0,ids,0,idx);
          }
          return ids;
      }
      return new long[0];
  }

  /**
   * Returns null when there are no ids. Columns depend on the flags: withLink selects the link
   * first; without it, followLink selects the link's role A id first; the family table always
   * comes last. For example, false/true gives [roleA id, family table], and true/anything gives
   * [link, family table].
   */
  private static QueryResult lookupFamilyTables(long[] epmoids,
                                                EPMWorkspace epmworkspace,
                                                boolean withLink,
                                                boolean followLink)
          throws WTException {
    QueryResult qr = null;
    if (null!=epmoids && 0 < epmoids.length) {
       QuerySpec qs = new QuerySpec();
       Class cl=EPMContainedIn.class;
       int clidx=qs.addClassList (cl,withLink);
       if(!withLink&&followLink) // append roleAObjectRef
          qs.appendSelectAttribute ("roleAObjectRef.key.id",clidx,false);
       int fidx=qs.addClassList (EPMFamilyTable.class,true);
       // Joins each family table to the contained-in links whose role B is that table, then keeps
       // only links whose role A is one of the given documents.
       qs.appendWhere (new SearchCondition (new ClassAttribute (EPMFamilyTable.class, "thePersistInfo.theObjectIdentifier.id"), "=", new ClassAttribute (EPMContainedIn.class, "roleBObjectRef.key.id")), fidx, clidx);
       qs.appendAnd ();
       qs.appendWhere (new SearchCondition (cl, "roleAObjectRef.key.id", epmoids),clidx);
       qr = PersistenceHelper.manager.find (qs);
    }
    return qr;
  }

  /**
   * Runs two queries. The first counts, per family table of the given documents, the other member
   * documents that pass the workspace checked-out filter. The second returns each given document's
   * link and family table. Rows are [link, family table, Boolean], where the Boolean is true when
   * that count is above zero. Null is returned when the second query finds nothing.
   */
  public static QueryResult lookupContainedInLinksAndFamilyTablesForMemberAndCheckOtherCheckouts(
                                                                                                 final Collection objects,
                                                                                                 final EPMWorkspace epmworkspace)
          throws WTException {
      QueryResult qr=null;
      Map fmap=null;
      long oids[] = extractIds (objects);
      QuerySpec qs = new QuerySpec();
      Class cl=EPMContainedIn.class;
      int cidx=qs.appendClassList(cl,false);
      // A second alias of the link class reaches the sibling links that point at the same family
      // table as the given documents' links.
      int cidx2=qs.appendClassList(cl,false);
      Class epmClass=EPMDocument.class;
      int epmidx = qs.addClassList(epmClass, false);
      // Selects the count of joined documents; the group-by column appended later is selected
      // after it, so the rows read below are [count, family table id].
      qs.appendSelect(new SQLFunction("COUNT", new ClassAttribute(epmClass, "thePersistInfo.theObjectIdentifier.id")), epmidx, false);
      qs.appendWhere(new SearchCondition(cl,
          "roleAObjectRef.key.id", oids), cidx);
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(new ClassAttribute(cl,
          "roleBObjectRef.key.id"), "=",
          new ClassAttribute(cl,
                             "roleBObjectRef.key.id")), cidx, cidx2);
      qs.appendAnd();
      SearchCondition sc = new SearchCondition(new ClassAttribute(cl,
          "roleAObjectRef.key.id"), "=",
          new ClassAttribute(epmClass,
                             "thePersistInfo.theObjectIdentifier.id"));
      try {
        sc.setOuterJoin(2);
      }
      catch (WTPropertyVetoException wtpropertyvetoexception) {
        throw new WTException(wtpropertyvetoexception);
      }
      qs.appendWhere (sc, cidx2, epmidx);
      addCheckedOutFilterToQuerySpec(qs, epmClass, epmidx, epmworkspace);
      qs.appendAnd();
      // Documents in the input are excluded, so a member never counts itself as another checkout.
      qs.appendWhere(new NegatedExpression(new SearchCondition(epmClass,
          "thePersistInfo.theObjectIdentifier.id", oids)), epmidx);
      qs.appendGroupBy(new ClassAttribute(cl,"roleBObjectRef.key.id"), cidx, true);
      // Advanced query mode is switched on only when the spec needs it and has it off.
      if (qs.isAdvancedQuery() && !qs.isAdvancedQueryEnabled()) {
        qs.setAdvancedQueryEnabled(true);
      }
      QueryResult qs2=PersistenceServerHelper.manager.query (qs);
      Map map=new HashMap();
      if(null!=qs2 && 0<qs2.size()) {
          Iterator iter=qs2.getObjectVectorIfc().getVector().iterator();
          while(iter.hasNext()) {
              Object[] tuple=(Object[])iter.next();
              // Family tables whose group id is null are skipped; the map goes from family table
              // id to count.
              if(tuple[1]!=null)
                  map.put(new Long(((BigDecimal)tuple[1]).longValue()),tuple[0]);
          }
      }
      QuerySpec qs3 = new QuerySpec();
      cl=EPMContainedIn.class;
      cidx=qs3.addClassList (cl,true);
      cl=EPMFamilyTable.class;
      int fidx=qs3.addClassList (cl,true);
      qs3.appendWhere (new SearchCondition (EPMContainedIn.class, "roleAObjectRef.key.id", oids), cidx);
      qs3.appendAnd ();
      qs3.appendWhere (new SearchCondition(new ClassAttribute(EPMContainedIn.class,
          "roleBObjectRef.key.id"), "=",
          new ClassAttribute(EPMFamilyTable.class,
                             "thePersistInfo.theObjectIdentifier.id")), cidx, fidx);
      QueryResult qs4=PersistenceHelper.manager.find (qs3);
      if(qs4!=null && 0<qs4.size()) {
          ObjectSetVector osv=new ObjectSetVector();
          Iterator iter=qs4.getObjectVectorIfc().getVector().iterator();
          while(iter.hasNext()) {
              Object[] tuple=(Object[])iter.next();
              Object[] stuple=new Object[3];
              stuple[0]=tuple[0];
              stuple[1]=tuple[1];
              // A family table with no counted group gets a null count, which turns into false.
              BigDecimal count=(BigDecimal)map.get(new Long(((EPMFamilyTable) tuple[1]).getPersistInfo().getObjectIdentifier()
                      .getId()));
              stuple[2]=new Boolean(count!=null&&count.longValue()>0);
           osv.addElement(stuple);
          }
          qr=new QueryResult(osv);
       }
      return qr;
  }

  /**
   * Returns the documents linked by EPMContainedIn links to the given family
   * tables, excluding the given documents.
   * 
   * @param workspace
   *            workspace used by the checked out and modified filters
   * @param fts
   *            family tables list
   * @param depDocs
   *            documents to exclude
   * @param checkedout
   *            whether to return only checked out documents
   * @param process_mode
   *            if not null, return only modified (true) or unmodified (false)
   *            checked out documents
   */
  public static Collection familyTablesDocListDifferenceCollection (EPMWorkspace workspace,
                                                                    Collection      fts,
                                                                    Collection      depDocs,
								    boolean         checkedout,
								    Boolean process_mode)
											throws WTException {
    // Wraps the query below and returns column 0, the documents, through EPMHelper.extractObjects;
    // null passes through when there are no family tables.
    QueryResult qr = familyTablesDocListDifference (workspace,
					    fts,
					    depDocs,
					    checkedout,
                                            process_mode);
  Collection coll=null;
  if (qr != null) {
                  coll = EPMHelper.extractObjects(qr.getObjectVectorIfc().getVector(),0,new Vector ());
  }
  return coll;
  }
       /**
        * Returns null when fts is null or empty. Otherwise it selects only documents, joined
        * through contained-in links whose role B is one of the family tables, less the excluded
        * documents. A non-null process_mode applies the modified or unmodified filter, which
        * already includes the checked-out filter, and checkedout is then ignored; otherwise
        * checkedout alone adds the checked-out filter.
        */
       public static QueryResult familyTablesDocListDifference (EPMWorkspace workspace,
								Collection      fts,
								Collection      depDocs,
								boolean         checkedout,
								Boolean process_mode)
											throws WTException {
    QueryResult qr = null;
    if (null!=fts && !fts.isEmpty ()) {
      long[] exOid = null;
      SearchCondition sc = null;
      if (null!=depDocs && !depDocs.isEmpty ()) {
	exOid = extractIds (depDocs);
      }
      long[] oids = extractIds (fts);

      Class docClass = EPMDocument.class;
      Class ftContClass = EPMContainedIn.class;

      // TO GET INSTANCES:
      // retrieve all docs that link to a EPMFamilyTable in this set of
      // EPMFamilyTables,
      // filtering out results whose EPMDoc is this set of depDocs.
      QuerySpec qs = new QuerySpec ();
      int ftContClsI = qs.addClassList (ftContClass, false);
      int docClsI = qs.addClassList (docClass, true);
                        qs.appendWhere (new SearchCondition (
                                          new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id"),
                          "=", 
							   new ClassAttribute (ftContClass, "roleAObjectRef.key.id"))
				      , docClsI, ftContClsI);
      qs.appendAnd ();
      sc = createInSearchCondition (ftContClass, "roleBObjectRef.key.id", oids);
      qs.appendWhere (sc, ftContClsI);
      // The exclusion is added only when depDocs gave at least one id, so an empty depDocs leaves
      // every member in the result.
      if (null!=exOid && exOid.length>0) {
	qs.appendAnd ();
	sc = createInSearchCondition(ftContClass, "roleAObjectRef.key.id", exOid);
	qs.appendWhere (new NegatedExpression (sc), ftContClsI);
      }  if (null!=process_mode) {
          addModifiedFilterToQuerySpec(qs,docClass,docClsI,process_mode.booleanValue(), workspace);
      }
      else if (checkedout)
          addCheckedOutFilterToQuerySpec(qs, docClass, docClsI, workspace);
      qr = PersistenceHelper.manager.find (qs);

    }
    return qr;
  }


  private static SearchCondition createInSearchCondition(Class clazz, String columnName, long[] ids) throws WTException {
      return createInSearchCondition(clazz, columnName, ids, false);
  }


  /**
   * The ids are wrapped in an ArrayExpression whose bind optimization follows the Query property;
   * allowMod true turns the IN into NOT IN.
   */
  private static SearchCondition createInSearchCondition(Class clazz, String columnName, long[] ids, boolean allowMod) throws WTException {
      ArrayExpression ae = new ArrayExpression(ids);
      try {
         ae.setBindOptimizationEnabled(Query.getUseInClauseBindOptimizationProperty()); 
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
      return new SearchCondition(new ClassAttribute(clazz, columnName), allowMod ? "NOT IN" : "IN", ae);
  }


    /**
     * Sandbox variant: it limits the documents to the container of cref by comparing the
     * document's container id with that container's object id, and always applies the exclusion of
     * depDocs. A non-null process_mode adds the sandbox modified filter; no checked-out filter is
     * used.
     */
    public static QueryResult sandboxFamilyTablesDocListDifference (WTContainerRef cref,
					    Collection fts, Collection depDocs, Boolean process_mode)
					throws WTException {
	QueryResult qr = null;
        if (null!=fts && !fts.isEmpty()) {
            Long conOid = new Long(PersistenceHelper.getObjectIdentifier ((Persistable) cref.getObject ()).getId());
          long[] exOid = extractIds (depDocs);
          SearchCondition sc = null;
          long[] oids = extractIds (fts);

          Class docClass = EPMDocument.class;
          Class ftContClass = EPMContainedIn.class;

          // TO GET INSTANCES:
          // retrieve all docs of this container that link to a
          // EPMFamilyTable in this set of EPMFamilyTables,
          // filtering out results whose EPMDoc is this set of depDocs.
          QuerySpec qs = new QuerySpec ();
          // The document class is added first and is the only selectable class, so each row holds
          // just the document.
          int docCls = qs.addClassList (docClass, true);
          int ftCont = qs.addClassList (ftContClass, false);
            qs.appendWhere (new SearchCondition (new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id"),
                                                 "=",
					    new ClassAttribute (ftContClass,
							 "roleAObjectRef.key.id"))
						     , docCls, ftCont);
          qs.appendAnd ();
	  sc = new SearchCondition (ftContClass, "roleBObjectRef.key.id", oids);
          qs.appendWhere (sc, ftCont);
          qs.appendAnd ();
	  sc = new SearchCondition (ftContClass, "roleAObjectRef.key.id", exOid);
          qs.appendWhere (new NegatedExpression (sc), ftCont);
          qs.appendAnd ();
          qs.appendWhere (new SearchCondition (new ClassAttribute(docClass, EPMDocument.CONTAINER_ID), "=",
                                               new ConstantExpression(conOid)));

            if (process_mode!=null) {
                  addModifiedInSBFilterToQuerySpec(qs,docClass,docCls,process_mode);
            }

      qr = PersistenceHelper.manager.find (qs);
        }
        return qr;
    }

  /** only applicable for non-family-table, non-generic instances documents.
   ** */
  public static QueryResult lookupContainedInLinks (Collection objs, ConfigSpec cs) throws WTException {
      // A null or empty result is returned as it is; otherwise column 0 of each row is kept.
      QueryResult qr = lookupInstancesAndContainedInLinks (objs, cs);
    if (qr!=null && 0<qr.size ()) {
      qr = extractObjects (qr,0/* role A (link) version */);
    }
    return qr;
  }

  public static QueryResult lookupFamilyTableMembers (Collection objs, ConfigSpec cs)
          throws WTException {
      // retrieve the "instance/family-table links" first.
      QueryResult qr=lookupInstancesAndContainedInLinks(objs, cs);
      // Column 1 is kept here, the object side of each navigated row, where lookupContainedInLinks
      // keeps column 0.
      if(qr!=null && 0<qr.size())
          qr=extractObjects(qr,1 /*role B (object) version*/);
      return qr;
  }

  public static QueryResult lookupInstancesAndContainedInLinks (Collection objs,
                                                                ConfigSpec cs)
          throws WTException {
      // A Vector argument is used directly; any other collection is copied into one to build the
      // QueryResult.
      Vector members = (objs instanceof Vector ? (Vector) objs
              : new Vector(objs));
      return lookupInstancesAndContainedInLinks(new QueryResult(
              new ObjectVector(members)), cs);
  }

  public static QueryResult lookupInstancesAndContainedInLinks (QueryResult qr,
                                                                ConfigSpec cs)
          throws WTException {
    // The restriction limits the navigation to documents that are role A of a variant link.
    return lookupMembersAndContainedInLinks (qr, cs, getOnlyInstancesRestriction ());
  }

  public static QueryResult lookupTopGenericAndContainedInLink (Collection objs,
                                                                ConfigSpec cs)
          throws WTException {
      Vector members=(objs instanceof Vector?(Vector)objs:new Vector(objs));
      return lookupTopGenericAndContainedInLink(new QueryResult(new ObjectVector(members)),cs);
  }

  public static QueryResult lookupTopGenericAndContainedInLink (QueryResult qr, ConfigSpec cs)
          throws WTException {
      // to be implemented.
      throw new EPMException("not implemented");
  }

  public static QueryResult lookupMembersAndContainedInLinks (Collection objs,
                                                              ConfigSpec cs)
          throws WTException {
      Vector members=(objs instanceof Vector?(Vector)objs:new Vector(objs));
      return lookupMembersAndContainedInLinks(new QueryResult(new ObjectVector(members)),cs);
  }

  public static QueryResult lookupMembersAndContainedInLinks (QueryResult qr,
                                                              ConfigSpec cs)
          throws WTException {
      // No restriction spec, so every contained-in member is navigated.
      return lookupMembersAndContainedInLinks(qr,cs,(QuerySpec)null);
  }

  /** internal implementation methods **/

  private static QueryResult lookupMembersAndContainedInLinks (QueryResult qr, ConfigSpec cs, QuerySpec restrict) throws WTException {
      QueryResult memberShips = null;
    if (qr!=null && qr.size ()>0) {
        // Null or empty input returns null without calling the structure service; otherwise the
        // contains role of EPMContainedIn is navigated to iterations under the given config spec.
        memberShips = EPMStructureHelper.service.navigateToIteration(qr, EPMContainedIn.class, "contains", restrict, false, cs);
    }

      return memberShips;
  }

  private static QuerySpec getOnlyInstancesRestriction () throws WTException {
      // TO GET INSTANCES:
      // only documents that are role A of an EPMVariantLink.
    QuerySpec qs = new QuerySpec ();
    // Neither class is selectable; the spec only joins document ids to variant-link role A ids,
    // for use as a restriction.
    int doc = qs.addClassList (EPMDocument.class, false);
    int epmInstance = qs.addClassList (EPMVariantLink.class, false);
      qs.appendWhere (new SearchCondition (new ClassAttribute(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id"),
                                           "=",
      	    					    new ClassAttribute (EPMVariantLink.class, "roleAObjectRef.key.id"))
    				  , doc, epmInstance);
    return qs;
  }

  /**
   * Retrieve, for each of the EPMDocumentMasters passed as a first parameter,
   * the latest iteration linked by an EPMContainedIn link to one of the
   * objects passed as a second parameter. Iterations are compared by branch
   * identifier first, then by iteration number.
   * 
   * @return a map from each found EPMDocument to its EPMContainedIn link
   */

  public static Map lookupLatestCompatibleFamilyTableMemberIterations (Collection docMasters,
								       Collection versionIds)
									       throws WTException {
      // Every element of docMasters must be an EPMDocumentMaster and every element of versionIds a
      // Persistable; only their object ids are kept.
      long oids[] = new long[docMasters.size ()];
      int i = 0;
    for (Iterator it = docMasters.iterator (); it.hasNext (); oids[i++] = PersistenceHelper.getObjectIdentifier (((EPMDocumentMaster) it.next ())).getId ())
      ;
    long versionIdValues[] = new long[versionIds.size ()];
    i = 0;
    for (Iterator it = versionIds.iterator(); it.hasNext (); versionIdValues[i++] = PersistenceHelper.getObjectIdentifier ((Persistable) it.next ()).getId ())
      ;

    final Map map = new HashMap ();
    // process in chunks.
    final int fetch = CHUNK_SIZE/2;
    int docMasterfrom=0;
    boolean hasMoreDocs;
    do {
        final int curLength=Math.min (fetch, oids.length-docMasterfrom);
        long[] docOIDs=new long[curLength];
        System.arraycopy (oids, docMasterfrom, docOIDs, 0, curLength);
        docMasterfrom+=fetch;
        hasMoreDocs=docMasterfrom<oids.length;
        int vidfrom=0;
        boolean hasMoreVids;
        do {
            final int vidlen=Math.min (fetch, versionIdValues.length-vidfrom);
            long[] versionOIDs=new long[vidlen];
            System.arraycopy(versionIdValues, vidfrom, versionOIDs, 0, versionOIDs.length);
            vidfrom+=fetch;
            hasMoreVids=vidfrom<versionIdValues.length;
            getLatestCompatibleInstance(docOIDs, versionOIDs, map);
        } while(hasMoreVids);
    } while(hasMoreDocs);
    final Map retVal=new HashMap(map.size());
    // Each map value is [document, link], so the result maps each chosen document to its
    // contained-in link.
    for(Iterator iter=map.values().iterator();iter.hasNext();) {
        final ArrayList al=(ArrayList)iter.next();
        retVal.put(al.get(0),al.get(1));            
    }
    return retVal;
  }

  /**
   * Stores in the map, per master object identifier, the latest document of
   * the given masters linked to one of the given objects, together with its
   * EPMContainedIn link.
   */
  protected static void getLatestCompatibleInstance (long[] docOIDs, long[] versionOIDs, Map map)
          throws WTException {
            // Both the link and the document are selectable, so the indexes returned by
            // addClassList are also the positions in each row.
            final QuerySpec qs=new QuerySpec();
            Class cl=EPMContainedIn.class;
            int idx = qs.addClassList(cl, true);
            Class docClass=EPMDocument.class;
            int topIdx = qs.addClassList(docClass, true);
            qs.appendWhere(new SearchCondition(docClass,
                                               "masterReference.key.id",
                                               docOIDs), topIdx);
      qs.appendAnd();
            qs.appendWhere(new SearchCondition(new ClassAttribute(EPMDocument.class,
                                                                  "thePersistInfo.theObjectIdentifier.id"), "=", new ClassAttribute(EPMContainedIn.class,
                                                                                                                                    "roleAObjectRef.key.id")), topIdx, idx);
      qs.appendAnd();
            qs.appendWhere(new SearchCondition(cl,
                                               "roleBObjectRef.key.id",
                                               versionOIDs), idx);
            final QueryResult qr1=PersistenceHelper.manager.find(qs);
            // map: master oid -> [latest document, contained-in link]
            while(qr1.hasMoreElements()) {
                final Persistable[] o=(Persistable[])qr1.nextElement();
                EPMDocument epmdoc=(EPMDocument)o[topIdx];
                ObjectIdentifier oid=(ObjectIdentifier)epmdoc.getMasterReference().getKey();
                boolean replace=true;
                ArrayList alist=(ArrayList)map.get(oid);
                if(alist!=null) {
                    // now compare if the doc is later than the one in list.
                    EPMDocument existing=(EPMDocument)alist.get(0);
                    // Example: kept branch 5 iteration "3" against incoming branch 5 iteration "4"
                    // replaces; incoming branch 4 keeps the existing entry. Iteration values are
                    // parsed as int.
                    if(existing.getBranchIdentifier()<epmdoc.getBranchIdentifier())
                        replace=true;
                    else if(existing.getBranchIdentifier()==epmdoc.getBranchIdentifier())
                        replace=Integer.parseInt (existing.getIterationIdentifier ().getValue ())<Integer.parseInt (epmdoc.getIterationIdentifier ().getValue ());
                    else
                        replace=false;
                }
                if(replace) {
                    EPMContainedIn containedIn=(EPMContainedIn)o[idx];
                    // A fresh list is stored on each replacement, so a list handed out earlier is
                    // never changed here.
                    alist=new ArrayList();
                    alist.add(epmdoc);
                    alist.add(containedIn);
                    map.put(oid,alist);
                }
             }
  }

  /**
   * Returns null for a null or empty input; otherwise it returns column 0 of the cells whose
   * containerReference id is one of the family tables.
   */
  public static QueryResult lookupFamilyTableCells (Collection familyTables) throws WTException {
      QueryResult qr=null;
      if(familyTables!=null && 0<familyTables.size()) {
          long[] oids=extractIds (familyTables);
          qr=extractObjects (EPMQueryUtility.find (null, EPMFamilyTableCell.class, "containerReference.key.id",
                                                   oids), 0);
      }
      return qr;
  }

  public static QueryResult lookupFamilyTableColumns (Collection familyTables) throws WTException {
      QueryResult qr=null;
      if(familyTables!=null && 0<familyTables.size()) {
          qr=lookupFamilyTableColumns (extractIds (familyTables));
      }
      return qr;
  }

  /**
   * Matches columns on familyTableReference, not containerReference as the cells lookup does; null
   * or empty ids give null.
   */
  public static QueryResult lookupFamilyTableColumns (long[] oids) throws WTException {
      QueryResult qr=null;
      if(oids!=null && 0<oids.length) {
          qr=extractObjects (EPMQueryUtility.find (null, EPMFamilyTableColumn.class,
                                                   "familyTableReference.key.id", oids), 0);
      }
      return qr;
  }

  /**
   * Family tables without a master reference are skipped, and shared masters are counted once. The
   * keys are ObjectIdentifiers, which the plain extractIds reads directly. Null or empty input
   * gives null.
   */
  private static long[] familyTables2familyTableMasterIds (Collection familyTables) throws WTException {
      if(familyTables!=null && 0<familyTables.size()) {
          Set masterKeys=new HashSet();
          for(Iterator iter=familyTables.iterator(); iter.hasNext();) {
              EPMFamilyTable familyTable=(EPMFamilyTable)iter.next();
              ObjectReference masterRef=familyTable.getFamilyTableMasterReference();
              if(masterRef!=null)
                  masterKeys.add(masterRef.getKey());
          }
          return extractIds (masterKeys);
      }
      return null;
  }

  public static QueryResult lookupParameterDefinitions (Collection familyTables) throws WTException {
      QueryResult qr=null;
      if(familyTables!=null && 0<familyTables.size()) {
          // Parameter definitions are matched against family table master ids, not family table
          // ids, so tables of one master share their definitions.
          long[] oids=familyTables2familyTableMasterIds (familyTables);
          qr=extractObjects (EPMQueryUtility.find (null, EPMParameterDefinition.class,
                                                   "containerReference.key.id", oids), 0);
      }
      return qr;
  }

  public static QueryResult lookupFeatureDefinitions (Collection familyTables) throws WTException {
      QueryResult qr=null;
      if(familyTables!=null && 0<familyTables.size()) {
          // Like the parameter definitions, features are matched by family table master ids.
          long[] oids=familyTables2familyTableMasterIds (familyTables);
          qr=extractObjects (EPMQueryUtility.find (null, EPMFeatureDefinition.class, "containerReference.key.id",
                                                   oids), 0);
      }
      return qr;
  }

  public static QueryResult lookupVariantLinks (Collection objs, ConfigSpec cs) throws WTException {
      return lookupVariantLinks (objs, false, cs);
  }

  /**
   * The flag is passed on to the master-to-iteration navigation unchanged, together with a null
   * role.
   */
  public static QueryResult lookupVariantLinks (Collection objs, boolean onlyOtherSide, ConfigSpec cs) throws WTException {
      Vector members=(objs instanceof Vector?(Vector)objs:new Vector(objs));
      return lookupVariantLinks (new QueryResult(new ObjectVector(members)), onlyOtherSide, cs);
  }

  public static QueryResult lookupVariantLinks (QueryResult qr, ConfigSpec cs) throws WTException {
      return lookupVariantLinks (qr, false, cs);
  }

  public static QueryResult lookupVariantLinks (QueryResult qr, boolean onlyOtherSide, ConfigSpec cs) throws WTException {
      QueryResult links=null;
      if(qr!=null && qr.size()>0) {
          // Null or empty input returns null without calling the structure service.
          links=EPMStructureHelper.service.navigateMasterToIteration (qr, EPMVariantLink.class, null, onlyOtherSide, cs);
      }
      return links;
  }

  /**
   * Maps each instance's identifier (role A of its variant link) to the generic EPMDocument in
   * column 1. Any row that is not a variant link paired with an EPMDocument throws resource key
   * "30", with the class name of column 1.
   */
  public static Map lookupGenerics (Collection instances, ConfigSpec cs) throws WTException {
      HashMap generics=new HashMap();
      QueryResult qr=lookupVariantLinks (instances, false, cs);
      while(qr.hasMoreElements()) {
          Persistable[] row=(Persistable[])qr.nextElement();
          if(row[0] instanceof EPMVariantLink) {
              ObjectIdentifier instanceId=(ObjectIdentifier)((EPMVariantLink)row[0]).getRoleAObjectId();
              if(row[1] instanceof EPMDocument) {
                  generics.put (instanceId, (EPMDocument)row[1]);
                  continue;
              }
          }
          final Object[] args=new Object[] { row[1].getClass().getName() };
          throw new WTException(RESOURCE, "30", args);
      }
      return generics;
  }

  /**
   * Empty or null input gives an empty map. Documents are split into chunks of 256. For each
   * chunk, a master query is added per link and master class pair, and with withIterations also an
   * iteration query filtered by the config spec; all of them run as one composite query. Rows are
   * [object, link]. Example: 600 documents give chunks of 256, 256 and 88, with three master
   * components each.
   */
  public static Map lookupDependencyLinks (List epmdocs, boolean withIterations, ConfigSpec cs) throws WTException {
      if(epmdocs==null || epmdocs.size()==0)
          return Collections.EMPTY_MAP;
      Map linksById=new HashMap(epmdocs.size());
      Class[] linkClasses={EPMMemberLink.class, EPMReferenceLink.class};
      Class[] iterationClasses={EPMDocument.class, WTDocument.class};
      Class[] masterClasses={EPMDocumentMaster.class, WTDocumentMaster.class};
      CompositeQuerySpec cqs=new CompositeQuerySpec();
      int from=0;
      // process in chunks.
      do {
          int len=Math.min (CHUNK_SIZE, epmdocs.size()-from);
          long[] oids=new long[len];
          for(int i=0; i<len; i++) {
              ObjectIdentifier oid=((EPMDocument)epmdocs.get(i+from)).getPersistInfo().getObjectIdentifier();
              oids[i]=oid.getId();
              // Every input document gets a list up front, so a row's role A id always finds a
              // list.
              linksById.put (oid, new ArrayList(20));
          }
          from+=CHUNK_SIZE;
          for(int l=0; l<linkClasses.length; l++) {
              for(int t=0; t<iterationClasses.length; t++) {
                  // member links are only looked up towards EPMDocumentMasters
                  if(masterClasses[t]==EPMDocumentMaster.class || linkClasses[l]!=EPMMemberLink.class) {
                      QuerySpec qs=new QuerySpec();
                      int midx=qs.addClassList (masterClasses[t], true);
                      int lidx=addLinkCondition (qs, linkClasses[l], oids);
                      qs.appendAnd();
                      qs.appendWhere (new SearchCondition (linkClasses[l], "roleBObjectRef.key.id", masterClasses[t],
                                                           "thePersistInfo.theObjectIdentifier.id"), lidx, midx);
                      qs.setAdvancedQueryEnabled(true);
                      cqs.addComponent (qs);
                      if(withIterations) {
                          QuerySpec iqs=new QuerySpec();
                          int iidx=iqs.appendClassList (iterationClasses[t], true);
                          int ilidx=addLinkCondition (iqs, linkClasses[l], oids);
                          iqs.appendAnd();
                          // The iteration query joins the link's role B, which is a master id, to
                          // the iteration's master, so every iteration the config spec keeps for
                          // that master is returned.
                          iqs.appendWhere (new SearchCondition (linkClasses[l], "roleBObjectRef.key.id", iterationClasses[t],
                                                                "masterReference.key.id"), ilidx, iidx);
                          QuerySpec configured=cs.appendSearchCriteria (iqs);
                          configured.setAdvancedQueryEnabled(true);
                          cqs.addComponent (configured);
                      }
                  }
              }
          }
      } while(from<epmdocs.size());
      cqs.setAdvancedQueryEnabled(true);
      QueryResult qr=PersistenceHelper.manager.find (cqs);
      while(qr.hasMoreElements()) {
          Persistable[] row=(Persistable[])qr.nextElement();
          Workable iteration=null;
          Mastered master=null;
          if(row[0] instanceof Iterated)
              iteration=(Workable)row[0];
          else
              master=(Mastered)row[0];
          EPMDependencyLink link=(EPMDependencyLink)row[1];
          ObjectIdentifier roleA=(ObjectIdentifier)((ObjectToObjectLink)link).getRoleAObjectId();
          Persistable[] pair=new Persistable[2];
          // The link's role B is filled with the master in both cases, so callers can read it
          // without a fetch; an iteration row keeps the iteration as the paired object.
          if(iteration==null) {
              ((ObjectToObjectLink)link).setRoleBObject (master);
              pair[1]=master;
          } else {
              ((ObjectToObjectLink)link).setRoleBObject (iteration.getMaster());
              pair[1]=iteration;
          }
          pair[0]=link;
          ((List)linksById.get(roleA)).add(pair);
      }
      Map result=new HashMap(epmdocs.size());
      for(int i=0; i<epmdocs.size(); i++) {
          EPMDocument doc=(EPMDocument)epmdocs.get(i);
          List links=(List)linksById.get(doc.getPersistInfo().getObjectIdentifier());
          if(links.size()>0) {
              Map byLink=new HashMap(links.size());
              for(int j=0; j<links.size(); j++) {
                  Persistable[] pair=(Persistable[])links.get(j);
                  EPMDependencyLink link=(EPMDependencyLink)pair[0];
                  // an iteration takes precedence over a master for the same link
                  if(pair[1] instanceof Iterated || !byLink.containsKey(link.getPersistInfo().getObjectIdentifier()))
                      byLink.put (link.getPersistInfo().getObjectIdentifier(), pair);
              }
              List values=new ArrayList(byLink.size());
              for(Iterator iter=byLink.entrySet().iterator(); iter.hasNext();) {
                  values.add (((Map.Entry)iter.next()).getValue());
              }
              // Results are keyed by CAD name; documents with no links get no entry.
              result.put (doc.getCADName(), values);
          }
      }
      return result;
  }

  /**
   * Adds the link class as selectable with its role A restricted to the ids, and returns the
   * link's class index for the join that follows.
   */
  protected static int addLinkCondition (QuerySpec qs, Class linkClass, long[] oids) throws WTException {
      int lidx=qs.addClassList (linkClass, true);
      qs.appendWhere (new SearchCondition (linkClass, "roleAObjectRef.key.id", oids), lidx, -1);
      return lidx;
  }

  public static IBAHolder[] lookupIBAs (Collection objs) throws WTException {
      if(objs!=null) {
          IBAHolder[] holders=new IBAHolder[objs.size()];
          // Each element must be a Persistable for the array copy and an IBAHolder for the cast;
          // null input returns null.
          Persistable[] persistables=(Persistable[])objs.toArray(new Persistable[objs.size()]);
          for(int i=0; i<persistables.length; i++) {
              holders[i]=(IBAHolder)persistables[i];
          }
          return lookupIBAs (holders);
      }
      return null;
  }

  public static IBAHolder[] lookupIBAs (IBAHolder[] holders) throws WTException {
      try {
          for(int i=0; i<holders.length; i++) {
              IBAHolder holder=holders[i];
              DefaultAttributeContainer container=(DefaultAttributeContainer)holder.getAttributeContainer();
              // A holder without a container gets an empty DefaultAttributeContainer, so the
              // constraint can be set on every holder before the single bulk refresh.
              if(container==null) {
                  container=new DefaultAttributeContainer();
                  holder.setAttributeContainer (container);
              }
              container.setConstraintParameter (EDIT_IBAS);
          }
          // One service call refreshes all holders; its returned array is passed back to the
          // caller.
          return IBAValueHelper.service.refreshAttributeContainer (holders);
      } catch (RemoteException re) {
          throw new WTException (re);
      } catch (WTPropertyVetoException wpve) {
          throw new WTException (wpve);
      }
  }

  public static HashMap lookupAttrDefs (String[] hids) throws WTException {
      try {
          // Definitions are paired with hids by position, so the returned array must line up with
          // the hids array. Any failure is wrapped in WTException.
          AbstractAttributeDefinition[] defs=IBAModel.getIBADefinitionByHid (hids);
          int len=defs.length;
          HashMap map=new HashMap(len);
          for(int i=0; i<len; i++) {
              map.put (hids[i], defs[i]);
          }
          return map;
      } catch (Exception e) {
          throw new WTException (e);
      }
  }

  public static List lookupContainers (String[] names) throws WTException {
      List containers=new ArrayList(names.length);
      // An empty name array returns an empty list without querying; otherwise containers are
      // matched on name against the whole array.
      if(names.length>0) {
          QuerySpec qs=new QuerySpec(WTContainer.class);
          qs.appendWhere (new SearchCondition (WTContainer.class, "containerInfo.name", names, true), 0, -1);
          QueryResult qr=PersistenceHelper.manager.find (qs);
          while(qr.hasMoreElements()) {
              containers.add ((WTContainer)qr.nextElement());
          }
      }
      return containers;
  }

  public static Map lookupOrganizations (Collection names) throws WTException {
      // A null collection gives an empty immutable map; otherwise the names are copied into an
      // array.
      if(names!=null)
          return lookupOrganizations ((String[])names.toArray(new String[names.size()]));
      return Collections.EMPTY_MAP;
  }

  public static Map lookupOrganizations (String[] names) throws WTException {
      // Maps each organization name to its organization; if names repeat among results, the last
      // row wins. An empty array skips the query.
      Map organizations=new HashMap(names.length);
      if(names.length>0) {
          QuerySpec qs=new QuerySpec(WTOrganization.class);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (WTOrganization.class, "name", names, true), 0, -1);
          QueryResult qr=PersistenceHelper.manager.find (qs);
          while(qr.hasMoreElements()) {
              WTOrganization organization=(WTOrganization)qr.nextElement();
              organizations.put (organization.getName(), organization);
          }
      }
      return organizations;
  }

  public static EPMDocument lookupTopGeneric (EPMFamilyTable familyTable) {
      // Returns the argument only when it is also an EPMDocument, otherwise null; no query is run.
      if(familyTable instanceof EPMDocument)
          return (EPMDocument)familyTable;
      return null;
  }

  /**
   * Keeps the EPMDocument elements in their order; null input gives an empty immutable list.
   */
  public static List lookupTopGeneric (List objs) {
      if(objs==null)
          return Collections.EMPTY_LIST;
      int size=objs.size();
      List generics=new ArrayList(size);
      for(int i=0; i<size; i++) {
          Object obj=objs.get(i);
          if(obj instanceof EPMDocument)
              generics.add (obj);
      }
      return generics;
  }

  public static QueryResult getBuildRules (Iterated iterated) throws WTException {
      QuerySpec qs=new QuerySpec(EPMBuildRule.class);
      // build sources are on role A of the rule
      String role=(iterated instanceof BuildSource)?"roleAObjectRef":"roleBObjectRef";
      qs.appendWhere (new SearchCondition (EPMBuildRule.class, role+".key.branchId", "=",
                                           new Long(VersionControlHelper.getBranchIdentifier(iterated))), 0, -1);
      return PersistenceHelper.manager.find (qs);
  }

  public static ObjectIdentifier assignUniqueIdentifier (Persistable persistable) throws WTException {
      try {
          // A new id from the object manager and the object's runtime class make the identifier.
          // Only the in-memory PersistInfo is replaced; nothing is stored here.
          long id=PersistentObjectManager.newId();
          Class cl=persistable.getClass();
          ObjectIdentifier oid=new ObjectIdentifier(cl, id);
          persistable.setPersistInfo (new PersistInfo(oid));
          return oid;
      } catch (PersistenceException pe) {
          throw new WTException (pe);
      }
  }

  /**
   * A null spec is ignored. The checked-out filter is applied first, then checkout links and
   * update counters are outer-joined to the document. Modified means a counter above 0 or no
   * checkout link; otherwise the same group is negated. Example: checkout link present and counter
   * 0 is unmodified, counter 3 is modified, and no checkout link is modified.
   */
  public static void addModifiedFilterToQuerySpec (QuerySpec qs, Class docClass, int docIdx, boolean modified,
                                                   EPMWorkspace workspace)
          throws WTException {
      if(qs==null)
          return;
      addCheckedOutFilterToQuerySpec (qs, docClass, docIdx, workspace);
      Class coClass=CheckoutLink.class;
      int coIdx=qs.addClassList (coClass, false);
      Class ucClass=EPMUpdateCounter.class;
      int ucIdx=qs.addClassList (ucClass, false);
      // AND is added only when conditions already exist, so the new joins chain onto the filter
      // above.
      if(qs.getConditionCount()>0)
          qs.appendAnd();
      SearchCondition sc=new SearchCondition(new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id"),
                                             "=", new ClassAttribute(coClass, "roleBObjectRef.key.id"));
      try {
          sc.setOuterJoin(2);
      } catch (WTPropertyVetoException wpve) {
          throw new WTException (wpve);
      }
      qs.appendWhere (sc, docIdx, coIdx);
      qs.appendAnd();
      SearchCondition sc2=new SearchCondition(new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id"),
                                              "=", new ClassAttribute(ucClass, "trackableReference.key.id"));
      try {
          sc2.setOuterJoin(2);
      } catch (WTPropertyVetoException wpve) {
          throw new WTException (wpve);
      }
      qs.appendWhere (sc2, docIdx, ucIdx);
      qs.appendAnd();
      // modified: positive update counter or no checkout link
      if(!modified)
          qs.appendNot();
      qs.appendOpenParen();
      qs.appendWhere (new SearchCondition (ucClass, "counter", ">", 0), new int[] { ucIdx, -1 });
      qs.appendOr();
      qs.appendWhere (new SearchCondition (new ClassAttribute(coClass, "roleBObjectRef.key.id"), "IS NULL"),
                      coIdx, coIdx);
      qs.appendCloseParen();
  }

  /**
   * Keeps documents in the WORKING, TO_DELETED, PRIVATE_TO_DELETED or TO_CHECKED_IN states. When
   * the workspace has a folder, CHECKED_IN documents whose branch is a member of that folder are
   * kept too. An AND is appended before the first new condition, so the spec must already hold a
   * condition.
   */
  public static void addCheckedOutFilterToQuerySpec (QuerySpec qs, Class docClass, int docIdx, EPMWorkspace workspace)
          throws WTException {
      if(qs==null)
          return;
      long folderId=-1L;
      // Without a workspace or folder, folderId stays -1 and both the folder join and the
      // CHECKED_IN case are left out.
      if(workspace!=null && workspace.getFolderReference()!=null)
          folderId=((ObjectIdentifier)workspace.getFolderReference().getKey()).getId();
      Class fmClass=IteratedFolderMemberLink.class;
      int fmIdx=-1;
      if(folderId>0L) {
          fmIdx=qs.addClassList (fmClass, false);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (fmClass, "roleBObjectRef.key.branchId", docClass, "iterationInfo.branchId"),
                          fmIdx, docIdx);
      }
      qs.appendAnd();
      qs.appendOpenParen();
      qs.appendWhere (new SearchCondition (docClass, "checkoutInfo.state", "=", WorkInProgressState.WORKING), docIdx, docIdx);
      qs.appendOr();
      qs.appendWhere (new SearchCondition (docClass, "checkoutInfo.state", "=", WorkInProgressState.TO_DELETED), docIdx, docIdx);
      qs.appendOr();
      qs.appendWhere (new SearchCondition (docClass, "checkoutInfo.state", "=", WorkInProgressState.PRIVATE_TO_DELETED),
                      docIdx, docIdx);
      qs.appendOr();
      qs.appendWhere (new SearchCondition (docClass, "checkoutInfo.state", "=", WorkInProgressState.TO_CHECKED_IN), docIdx, docIdx);
      if(folderId>0L) {
          // checked in documents in the workspace folder
          qs.appendOr();
          qs.appendOpenParen();
          qs.appendWhere (new SearchCondition (docClass, "checkoutInfo.state", "=", WorkInProgressState.CHECKED_IN), docIdx,
                          docIdx);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (fmClass, "roleAObjectRef.key.id", "=", folderId), fmIdx, -1);
          qs.appendCloseParen();
      }
      qs.appendCloseParen();
  }

  /**
   * A second alias of the document class is outer-joined as the predecessor. Unmodified: no
   * predecessor or a predecessor on another branch, and latest iteration. Modified: the negation,
   * that is a same-branch predecessor or not latest. Example: A.2 latest with predecessor A.1 is
   * modified; a latest first iteration of a new branch is unmodified.
   */
  public static void addModifiedInSBFilterToQuerySpec (QuerySpec qs, Class docClass, int docIdx, boolean modified)
          throws WTException {
      if(qs==null)
          return;
      Class predClass=docClass;
      int predIdx=qs.appendClassList (predClass, false);
      if(qs.getConditionCount()>0)
          qs.appendAnd();
      // outer join to the predecessor iteration
      SearchCondition sc=new SearchCondition(new ClassAttribute(docClass, "iterationInfo.predecessor.key.id"),
                                             "=", new ClassAttribute(predClass, "thePersistInfo.theObjectIdentifier.id"));
      try {
          sc.setOuterJoin(2);
      } catch (WTPropertyVetoException wpve) {
          throw new WTException (wpve);
      }
      qs.appendWhere (sc, docIdx, predIdx);
      qs.appendAnd();
      qs.appendOpenParen();
      if(!modified) {
          qs.appendOpenParen();
          qs.appendWhere (new SearchCondition (new ClassAttribute(predClass, "thePersistInfo.theObjectIdentifier.id"),
                                               "IS NULL"), predIdx, -1);
          qs.appendOr();
          qs.appendWhere (new SearchCondition (new ClassAttribute(docClass, "iterationInfo.branchId"), "<>",
                                               new ClassAttribute(predClass, "iterationInfo.branchId")), docIdx, predIdx);
          qs.appendCloseParen();
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (docClass, "iterationInfo.latest", "TRUE"), docIdx, docIdx);
      } else {
          qs.appendNot();
          qs.appendOpenParen();
          qs.appendWhere (new SearchCondition (new ClassAttribute(predClass, "thePersistInfo.theObjectIdentifier.id"),
                                               "IS NULL"), predIdx, -1);
          qs.appendOr();
          qs.appendWhere (new SearchCondition (new ClassAttribute(docClass, "iterationInfo.branchId"), "<>",
                                               new ClassAttribute(predClass, "iterationInfo.branchId")), docIdx, predIdx);
          qs.appendCloseParen();
          qs.appendOr();
          qs.appendWhere (new NegatedExpression (new SearchCondition (docClass, "iterationInfo.latest", "TRUE")), docIdx, docIdx);
      }
      qs.appendCloseParen();
  }

  public static void copyAndSaveEPMSepFamilyTables (Collection fts, Collection docs, ConfigSpec cs)
          throws WTException, WTPropertyVetoException {}

  /**
   * Returns null unless both fts and exOids are non-empty. For current sandbox family tables, it
   * follows checkout links from each working copy, document and family table alike, back to its
   * original copy, and returns rows of [current family table, original contained-in link].
   * Documents in exOids are left out.
   */
  public static QueryResult getPreviousContainedInLinksAndStuff (Collection fts, long[] exOids) throws WTException {
      QueryResult qr=null;
      if(fts!=null && !fts.isEmpty() && exOids!=null && exOids.length>0) {
          long[] oids=extractIds (fts);
          QuerySpec qs=new QuerySpec();
          Class docClass=EPMDocument.class;
          Class ftClass=EPMSepFamilyTable.class;
          Class linkClass=EPMContainedIn.class;
          Class coClass=CheckoutLink.class;
          // Only the current family table and the previous link are selectable, so rows hold those
          // two in that order.
          int docIdx=qs.appendClassList (docClass, false);
          int linkIdx=qs.appendClassList (linkClass, false);
          int ftIdx=qs.appendClassList (ftClass, true);
          int prevDocIdx=qs.appendClassList (docClass, false);
          int prevLinkIdx=qs.appendClassList (linkClass, true);
          int prevFtIdx=qs.appendClassList (ftClass, false);
          int docCoIdx=qs.appendClassList (coClass, false);
          int ftCoIdx=qs.appendClassList (coClass, false);
          // current links
          qs.appendWhere (new SearchCondition (new ClassAttribute(linkClass, "roleAObjectRef.key.id"), "=",
                                               new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id")), linkIdx, docIdx);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (new ClassAttribute(linkClass, "roleBObjectRef.key.id"), "=",
                                               new ClassAttribute(ftClass, "thePersistInfo.theObjectIdentifier.id")), linkIdx,
                          ftIdx);
          qs.appendAnd();
          // links between the original copies
          qs.appendWhere (new SearchCondition (new ClassAttribute(linkClass, "roleAObjectRef.key.id"), "=",
                                               new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id")), prevLinkIdx, prevDocIdx);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (new ClassAttribute(linkClass, "roleBObjectRef.key.id"), "=",
                                               new ClassAttribute(ftClass, "thePersistInfo.theObjectIdentifier.id")), prevLinkIdx,
                          prevFtIdx);
          qs.appendAnd();
          // working copy to original copy of the documents
          qs.appendWhere (new SearchCondition (new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id"), "=",
                                               new ClassAttribute(coClass, "workingCopy")), docIdx, docCoIdx);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (new ClassAttribute(coClass, "originalCopy"), "=",
                                               new ClassAttribute(docClass, "thePersistInfo.theObjectIdentifier.id")), docCoIdx, prevDocIdx);
          qs.appendAnd();
          // working copy to original copy of the family tables
          qs.appendWhere (new SearchCondition (new ClassAttribute(ftClass, "thePersistInfo.theObjectIdentifier.id"), "=",
                                               new ClassAttribute(coClass, "workingCopy")), ftIdx, ftCoIdx);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (new ClassAttribute(coClass, "originalCopy"), "=",
                                               new ClassAttribute(ftClass, "thePersistInfo.theObjectIdentifier.id")), ftCoIdx, prevFtIdx);
          qs.appendAnd();
          qs.appendWhere (new SearchCondition (linkClass, "roleBObjectRef.key.id", oids), linkIdx);
          qs.appendAnd();
          qs.appendWhere (new NegatedExpression (new SearchCondition (linkClass, "roleAObjectRef.key.id", exOids)),
                          linkIdx);
          qr=PersistenceHelper.manager.find (qs);
      }
      return qr;
  }

  public static QueryResult lookupParamMaps (final Collection objects)
          throws WTException {
    // Matches parameter maps whose IBA holder is one of the objects.
    final long[] oids = extractIds (objects);
    final QuerySpec queryspec = new QuerySpec (EPMParameterMap.class);
    queryspec.appendSearchCondition (new SearchCondition (EPMParameterMap.class,
						      "theIBAHolderReference.key.id", oids));
    return PersistenceHelper.manager.find (queryspec);
  }

  public static QueryResult lookupEPMIDSpaceRecords (EPMIDGroup[] groups)
          throws WTException {

    // The group array is wrapped as a list so the plain extractIds can read the group ids.
    final long[] oids = extractIds (java.util.Arrays.asList (groups));
    final QuerySpec queryspec = new QuerySpec (EPMIDSpaceRecord.class);
    queryspec.appendSearchCondition (new SearchCondition (EPMIDSpaceRecord.class,
                "groupReference.key.id", oids));
    
    return PersistenceHelper.manager.find (queryspec);
  }

  public static QueryResult lookupEPMUnitInfos (final Collection objects)
          throws WTException {
    final long[] oids = extractIds (objects);
    final QuerySpec queryspec = new QuerySpec (EPMParameterUnitInfo.class);
    queryspec.appendSearchCondition (new SearchCondition (EPMParameterUnitInfo.class,
                "theIBAHolderReference.key.id", oids));
    return PersistenceHelper.manager.find (queryspec);
  }

  public static QueryResult lookupEPMParameterUnitInfoAndParameterMap (final Collection objects)
          throws WTException {
    final long[] oids = extractIds (objects);
    final QuerySpec queryspec = new QuerySpec (EPMParameterData.class);
    // Queries EPMParameterData by holder rather than either of the two specific types.
    queryspec.appendSearchCondition (new SearchCondition (EPMParameterData.class,
                "theIBAHolderReference.key.id", oids));
    return PersistenceHelper.manager.find (queryspec);
  }

}

/*
 * Validation and query helpers for structure links between versioned objects, run on the server.
 * validateRoleObjectContainers is the main entry point. It takes the BinaryLink members of a
 * collection and, when the on-demand flag is set, checks that each link's role objects share an
 * organization container. It then checks the exchange, organization and library/product container
 * rules in memory. It can also check project rules, which may run union queries against sandbox
 * checkout links and shared container maps; any link those queries leave unexplained raises an
 * error. Other helpers build ID-filtered link queries, inflate role objects held as map values and
 * dispatch vetoable events, and all of them share only static flags read from local properties at
 * class load. Where role A of a link is itself a link, the checks use that inner link's role A
 * object instead.
 */
package wt.vc.struct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.inf.sharing.SharedContainerMap;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxCheckoutLink;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlServerHelper;

public final class StructServerHelper
{
  public static final String SANDBOX_CHECKIN_KEY = "StandardStructService:SandboxCheckinKey";
  /**
   * Set once in the static initializer from InstalledProperties.
   */
  public static final boolean PROJECTLINK_INSTALLED;
  /**
   * Read from wt.vc.struct.copyDescribeLinkOnRevise, defaulting to true when the property is
   * absent.
   */
  protected static final boolean COPY_LINK_ON_REVISE;
  protected static final Object PRE_INSERT_ITERATION_KEY = new Object();
  /**
   * True when either of two container properties is true. Every validateInSameOrg overload returns
   * at once when it is false, and validateRoleObjectContainers skips the organization pass.
   */
  protected static final boolean ON_DEMAND;
  private static final String RESOURCE = "wt.vc.struct.structResource";
  private static final Logger logger = LogR.getLogger(StructServerHelper.class.getName());
  
  /**
   * Runs the full validation, project checks included.
   */
  public static void validateRoleObjectContainers(final WTCollection pLinks) throws WTException {
      
      validateRoleObjectContainers(pLinks, true);
      
  }
  
  /**
   * Sends the event through the default ManagerService, which may veto it. If no service is
   * available, the event key is logged and INTERNAL_ERROR is thrown, so callers never continue
   * silently without dispatch.
   */
  protected static void dispatchEvent(final KeyedEvent pEvent) throws WTException {
      
      final ManagerService service = ManagerServiceFactory.getDefault(); 
      if (service != null) {
          service.dispatchVetoableMultiObjectEvent(pEvent, pEvent.getEventKey());
      } else {
          logger.error("Unable to dispatch the event " + pEvent.getEventKey() 
                  + ". Can not find the ManagerService.");
          throw new WTException(RESOURCE, "INTERNAL_ERROR", null);
      }
      
  }
  
  /**
   * Returns one query for links whose role A id is among pLinkIDs. A second query filtered on role
   * B ids is added only for describe-link classes, so the list has one or two entries, each
   * selecting the same six columns.
   */
  protected static List/*<QuerySpec>*/ getCopyLinksForNewIterationQuerySpec(
          final Class pClass, final long[] pLinkIDs) throws WTException {
      
      final List querySpecs = new ArrayList(2);
      querySpecs.add(getCopyLinksForNewIterationQuerySpec(pClass, pLinkIDs, "roleAObjectRef.key.id"));
      
      // another querySpec is needed for the objects in roleBObjectRef,
      // if pClass is IteratedDescribeLink.class or its sub-class.
      if (IteratedDescribeLink.class.isAssignableFrom(pClass)) {
          querySpecs.add(getCopyLinksForNewIterationQuerySpec(pClass, pLinkIDs, "roleBObjectRef.key.id"));
      }
      
      return querySpecs;
      
  }
  
  /**
   * Builds the six-column select and then appends the ID filter on the named role attribute.
   */
  private static QuerySpec getCopyLinksForNewIterationQuerySpec(final Class pClass, final long[] pLinkIDs, final String pAttribute)
      throws WTException {
      
      // initialize this QuerySpec
      final QuerySpec qs = getInitializedCopyLinksForNewIterationQuerySpec(pClass);
      
      // append the whereClause
      appendCopyLinksForNewIterationWhereCondition(qs, pClass, pLinkIDs, pAttribute);
      
      return qs;
      
  }
  
  /**
   * Index 0 is the position of pClass in the class list, because it is the first and only class
   * appended by the initializer.
   */
  private static void appendCopyLinksForNewIterationWhereCondition(
          final QuerySpec pQuerySpec, final Class pClass, final long[] pLinkIDs, final String pAttribute)
      throws WTException {
      
      // append the whereClause
      pQuerySpec.appendWhere(getCopyLinksForNewIterationSearchCondition(
          new ClassAttribute(pClass, pAttribute), pLinkIDs), new int[]{ 0 });
      
  }
  
  /**
   * Selects, in order, the role A classname and id, the role B classname and id, and the link's
   * own classname and id. Callers reading rows depend on this column order.
   */
  private static QuerySpec getInitializedCopyLinksForNewIterationQuerySpec(final Class pClass)
      throws WTException {
      
      final QuerySpec qs = new QuerySpec();
      
      final int linkIndex = qs.appendClassList(pClass, false);
      final int[] linkIndices = new int[]{ linkIndex };
      
      qs.appendSelect(new ClassAttribute(pClass, "roleAObjectRef.key.classname"), linkIndices, false);
      qs.appendSelect(new ClassAttribute(pClass, "roleAObjectRef.key.id"), linkIndices, false);
      qs.appendSelect(new ClassAttribute(pClass, "roleBObjectRef.key.classname"), linkIndices, false);
      qs.appendSelect(new ClassAttribute(pClass, "roleBObjectRef.key.id"), linkIndices, false);
      qs.appendSelect(new ClassAttribute(pClass, "thePersistInfo.theObjectIdentifier.classname"), linkIndices, false);
      qs.appendSelect(new ClassAttribute(pClass, "thePersistInfo.theObjectIdentifier.id"), linkIndices, false);
    
      return qs;
      
  }
  
  /**
   * Uses an equality test when every entry is the same value and an IN list otherwise. For
   * example, {5,5,5} gives id = 5 and {5,7} gives id IN (5,7). An empty array leaves singleID true
   * with linkID -1, giving an equality test against -1.
   */
  private static SearchCondition getCopyLinksForNewIterationSearchCondition(
          final ClassAttribute pAttribute, final long[] pLinkIDs) throws WTException {
      
      // if there is only one distinct candidate link-value specified then 
      // we can use an Attribute.Value Condition instead of WHERE id IN (...);
      // Optimize by recording the first link ID and checking it the other
      // candidate values to validate the assumption that we only have one 
      // distinct value in the array that was passed in.
      boolean singleID = true;
      long linkID = (pLinkIDs != null && pLinkIDs.length>0) ? pLinkIDs[0] : -1;
      for ( int i=0; i<pLinkIDs.length; i++ ) {
          if (pLinkIDs[i] != linkID) {
              singleID = false;
              break;
          }
      }
      
      return (singleID ?
              new SearchCondition(pAttribute, SearchCondition.EQUAL, new ConstantExpression(new Long((linkID)))) :
              new SearchCondition(pAttribute, SearchCondition.IN, getArrayExpression(pLinkIDs))
      );
      
  }
  
  /**
   * Bind optimization is turned on only for arrays of more than one element. A veto from the
   * setter is rethrown wrapped in a WTException.
   */
  protected static ArrayExpression getArrayExpression(final long[] pLinkIDs)
  throws WTException{
      final ArrayExpression arrayExpn = new ArrayExpression(pLinkIDs); 
      try {
          if(pLinkIDs.length>1){
              arrayExpn.setBindOptimizationEnabled(true);
          }else {
              arrayExpn.setBindOptimizationEnabled(false);
          }
      } catch ( WTPropertyVetoException e ) {
          throw new WTException ( e );
      }
      return arrayExpn;
  }
  
  /**
   * Inflates the role-objects held as values of a Map.
   * 
   * @param pLinksAndRoleObjects map of links to their role-objects
   * @param pLinksAndRoleObjectsSize passed as the second argument to the
   * WTKeyedHashMap created when pLinksAndRoleObjects is not a WTKeyedMap;
   * ignored if &lt;0
   * @return a WTKeyedMap with the same links and role objects as pLinksAndRoleObjects
   */
  protected static WTKeyedMap inflateLinksAndRoleObjects(
          final Map pLinksAndRoleObjects, 
          final int pLinksAndRoleObjectsSize) throws WTException {
      
      return inflateLinksAndRoleObjects(pLinksAndRoleObjects, pLinksAndRoleObjectsSize, false);
      
  }
  
  /**
   * Inflates the role-objects held as values of a Map.
   * 
   * @param pLinksAndRoleObjects map of links to their role-objects
   * @param pLinksAndRoleObjectsSize passed as the second argument to the
   * WTKeyedHashMap created when pLinksAndRoleObjects is not a WTKeyedMap;
   * ignored if &lt;0
   * @param createWTSet if true, an equivalent WTSet containing role-objects
   * will be created for every entry of pLinksAndRoleObjects when it is copied
   * into a new WTKeyedMap, and put there with the same key.
   * @return a WTKeyedMap with the same links and role objects as pLinksAndRoleObjects
   */
  protected static WTKeyedMap inflateLinksAndRoleObjects(
          final Map pLinksAndRoleObjects, 
          final int pLinksAndRoleObjectsSize, 
          final boolean createWTSet) throws WTException {
      
      // first copy pLinksAndRoleObjects into a populated WTKeyedMap, if it 
      // is not already one.
      WTKeyedMap contentsAndLinks = null;
      if (pLinksAndRoleObjects instanceof WTKeyedMap) {
          
          contentsAndLinks = (WTKeyedMap)pLinksAndRoleObjects;
          
      } else {
          
          // A negative size hint selects the one-argument constructor; otherwise the hint is
          // passed through as the second argument.
          if (pLinksAndRoleObjectsSize < 0) {
              contentsAndLinks = new WTKeyedHashMap(
                  WTKeyedHashMap.getInitialCapacity(pLinksAndRoleObjects.size()));
          } else {
              contentsAndLinks = new WTKeyedHashMap(
                  WTKeyedHashMap.getInitialCapacity(pLinksAndRoleObjects.size()), 
                  pLinksAndRoleObjectsSize);
          }
          
          Map.Entry mapEntry;
          // Each value must be a WTList. With createWTSet it is wrapped in a new WTHashSet, which
          // drops duplicate role objects.
          for (final Iterator i=pLinksAndRoleObjects.entrySet().iterator(); i.hasNext();) {
              mapEntry = (Map.Entry)i.next();
              
              // if WTSets are needed, then perform the casting at this time
              Object value =
              (createWTSet ?
                      new WTHashSet((WTList)mapEntry.getValue()) :
                      (WTList)mapEntry.getValue()
              );
              
              contentsAndLinks.put(mapEntry.getKey(), value);
          }
          
      }
      
      // inflate the role-objects within contentsAndLinks
      final WTCollection contents = new WTArrayList(contentsAndLinks.size());
      // All role objects from every value are gathered into one collection so that a single
      // restore call can inflate them together instead of one map entry at a time.
      final Iterator itr = contentsAndLinks.values().iterator();
      while(itr.hasNext()) {
          contents.connectAll(createWTSet ? (WTSet)itr.next() : (WTList)itr.next());
      }
      // The restore is skipped when CollectionsHelper already reports the collection inflated.
      if (!CollectionsHelper.isInflated(contents)) {
          CollectionsServerHelper.manager.restore(contents);
      }
      
      return contentsAndLinks;
      
  }
  
  /**
   * Convenience overload with no size hint and list-valued results.
   */
  protected static WTKeyedMap inflateLinksAndRoleObjects(
          final Map pLinksAndRoleObjects) throws WTException {
      
      return inflateLinksAndRoleObjects(pLinksAndRoleObjects, -1);
      
  }
  
  /**
   * Convenience overload with no size hint.
   */
  protected static WTKeyedMap inflateLinksAndRoleObjects(
          final Map pLinksAndRoleObjects, 
          final boolean createWTSet) throws WTException {
      
      return inflateLinksAndRoleObjects(pLinksAndRoleObjects, -1, createWTSet);
      
  }  
  
  /**
   * Checks each entry's key against its value using the pairwise overload; the first mismatch
   * throws.
   */
  protected static void validateInSameOrg(final WTValuedMap pLinksAndRoleObjects) 
  throws WTException {
      
      if (!ON_DEMAND) {
          return;
      }
      
      WTValuedMap.WTValuedEntry mapEntry;
      for (final Iterator i=pLinksAndRoleObjects.entrySet().iterator(); i.hasNext();) {
          mapEntry = (WTValuedMap.WTValuedEntry)i.next();
          validateInSameOrg(
              mapEntry.getKeyAsPersistable(), mapEntry.getValueAsPersistable());
      }
      
  }
  
  /**
   * Members that are not BinaryLinks are skipped; each link's role A is compared with its role B.
   */
  protected static void validateInSameOrg(final WTCollection pRoleObjects) 
  throws WTException {
  
      if (!ON_DEMAND) {
          return;
      }
  
      final Iterator links = pRoleObjects.persistableIterator();
      Persistable link;
      while (links.hasNext()) {
          link = (Persistable)links.next();
          if (!(link instanceof BinaryLink)) {
              continue;
          }
          validateInSameOrg(((BinaryLink)link).getRoleAObject(), ((BinaryLink)link).getRoleBObject());
      }
      
  }
  
  /**
   * When the sizes match, the set is taken to cover every map entry and the whole map is checked.
   * Otherwise a smaller map is built with one entry per query key of pRoleObjects, and only that
   * map is checked.
   */
  protected static void validateInSameOrg(final WTValuedMap pLinksAndRoleObjects, final WTSet pRoleObjects) 
  throws WTException {
  
      if (!ON_DEMAND) {
          return;
      }
      
      if (pLinksAndRoleObjects.size() == pRoleObjects.size()) {
          
          validateInSameOrg(pLinksAndRoleObjects);
          return;
          
      } else {
          
          final WTValuedMap trimmedMap = 
          new WTValuedHashMap(
              WTValuedHashMap.getInitialCapacity(pLinksAndRoleObjects.size()));
            
          Persistable object;
          QueryKey objectKey;
          Iterator objectKeys = pRoleObjects.queryKeyIterator();
          while (objectKeys.hasNext()) {
              
              objectKey = (QueryKey)objectKeys.next();
              // The value stored is whatever the map's getPersistable returns for the role
              // object's query key.
              object = pLinksAndRoleObjects.getPersistable((QueryKey)objectKey);
              trimmedMap.put(objectKey, object);
              
          }
          validateInSameOrg(trimmedMap);
          return;
          
      }
      
  }
  
  /**
   * Passes silently when either object is not WTContained, or when neither has an organization
   * container. It throws resource message 13, naming both objects, when exactly one has an
   * organization or the two organizations differ.
   */
  protected static void validateInSameOrg(final Persistable pLink, final Persistable pRoleObject) 
  throws WTException {
  
      if (!ON_DEMAND) {
          return;
      }
      
      if (!(pLink instanceof WTContained)) {
          return;
      }
      if (!(pRoleObject instanceof WTContained)) {
          return;
      }
      
      boolean differentOrgs = false;
      // Access enforcement is switched off so the organization lookups do not depend on the
      // current user's rights. The previous setting is kept for restoration.
      boolean systemReset = SessionServerHelper.manager.setAccessEnforced(false);
      try {
      final OrgContainer linkOrg = 
      WTContainerHelper.service.getOrgContainer((WTContained)pLink);
      final OrgContainer roleObjectOrg = 
      WTContainerHelper.service.getOrgContainer((WTContained)pRoleObject);
      
      final boolean linkOrgIsNull = (linkOrg == null);
      final boolean roleObjectOrgIsNull = (roleObjectOrg == null);
      // This early return still runs the finally block, so access enforcement is restored on every
      // path.
      if (linkOrgIsNull && roleObjectOrgIsNull) {
          return;
      }
      if ((!linkOrgIsNull && roleObjectOrgIsNull) ||
              (linkOrgIsNull && !roleObjectOrgIsNull) ||
              !linkOrg.equals(roleObjectOrg)) {
          differentOrgs = true;
      }
      } finally {
      // Restoring here also covers exceptions thrown by the container lookups.
      SessionServerHelper.manager.setAccessEnforced(systemReset);
      }
      
      // The exception is built after access enforcement is restored, so building the display
      // identifiers runs under the caller's normal access rules.
      if (differentOrgs) {
          
          final Object argumentArray[] = {
              IdentityFactory.getDisplayIdentifier(pLink),
              IdentityFactory.getDisplayIdentifier(pRoleObject)};
          final WTException e = new WTException(RESOURCE, "13", argumentArray);
          throw e;
          
      }
      
  }
  
  /**
   * Only BinaryLink members are validated. The order is: the organization pass when ON_DEMAND is
   * set, then the in-memory container rules, then the optional project rules, which may query the
   * database. The first failing link aborts with an exception.
   */
  public static void validateRoleObjectContainers(final WTCollection pLinks, final boolean pCheckProjectValidations) throws WTException {
      
      if (ON_DEMAND) {
          doOrgValidations(pLinks.subCollection(BinaryLink.class));
      }
      noDBValidateRoleObjectContainers(pLinks.subCollection(BinaryLink.class));
      
      if (pCheckProjectValidations) {
          doProjectLinkValidations(pLinks.subCollection(BinaryLink.class));
      }    
  }
  
  /**
   * Compares each link's role B with its role A, or with the role A of the inner link when role A
   * is itself a link.
   */
  private static void doOrgValidations(final WTCollection pLinks) throws WTException {
      final Iterator iter = pLinks.persistableIterator();
      while ( iter.hasNext() )
      {
          final BinaryLink link = ( BinaryLink ) iter.next();
          Persistable roleA = (Persistable)link.getRoleAObject();
          final Persistable roleB = (Persistable)link.getRoleBObject();
          if ( roleA instanceof BinaryLink ) {
              roleA = ((BinaryLink) roleA).getRoleAObject();
          }
          
          validateInSameOrg(roleA, roleB);
      }
      
  }
  
  /**
   * Classifies each link by whether its role A and role B live in a container whose referenced
   * class is Project2 or a supertype of it. Role B in a project with role A outside one fails
   * immediately. Both roles in different projects fail as well. Role A in a project with role B in
   * a library or product container is held back for a database check, and any link the check does
   * not clear fails with messages 21 to 23.
   */
  private static void doProjectLinkValidations(final WTCollection pLinks) throws WTException {
      final WTCollection pdmLinks = new WTHashSet();
      final Iterator iter = pLinks.persistableIterator();
      while ( iter.hasNext() )
      {
          final BinaryLink link = ( BinaryLink ) iter.next();
          Persistable roleA = (Persistable)link.getRoleAObject();
          final Persistable roleB = (Persistable)link.getRoleBObject();
          if ( roleA instanceof BinaryLink ) {
              roleA = ((BinaryLink) roleA).getRoleAObject();
          }
          
          final boolean isProjA =
          ( roleA instanceof WTContained ) ?
                  ((WTContained) roleA).getContainerReference().getReferencedClass().
                  isAssignableFrom(Project2.class) :
                      false;
                  final boolean isProjB =
                  ( roleB instanceof WTContained ) ?
                          ((WTContained) roleB).getContainerReference().getReferencedClass().
                          isAssignableFrom(Project2.class) :
                              false;
                          if(isProjA || isProjB){
                              // When this branch is not taken, isProjA is true, so role A is
                              // WTContained and the casts below are sound. Role B is cast as well,
                              // but only after it has passed an instanceof WTContained check.
                              if(!isProjA && isProjB){
                                  throwException( link, "7", "8", "9" );
                              } else {
                                  // Role B that is not WTContained counts as not in the same
                                  // container.
                                  final boolean sameContainer = (roleB instanceof WTContained) &&
                                  ((WTContained) roleA).getContainerReference().
                                  equals(((WTContained) roleB).getContainerReference());
                                  if(isProjA && isProjB && !sameContainer){
                                      throwException( link, "7", "8", "9" );
                                  }else if(isProjA && isProjB && sameContainer){
                                      // both roles in the same project: nothing more to check
                                  }else{
                                      // When role A is in a project and role B is neither in a
                                      // project nor in a library or product container, no rule
                                      // applies and the link passes.
                                      if(isProjA && isInPDMContainer(roleB)){
                                          pdmLinks.add(link);
                                      }
                                  }
                              }
                          }
      }
      // One UNION ALL statement combines the checkout queries and the sharing queries, so all
      // candidate links are cleared in a single database round trip.
      if(pdmLinks.size()>0){
          final List qss = new ArrayList();
          getPDMCheckoutValidationQuerySpecs(pdmLinks, qss);
          getSharedValidationQuerySpecs(pdmLinks, qss);
          final StatementSpec stmtSpec = VersionControlServerHelper.getStatementSpec(qss, (SetOperator)SetOperator.UNION_ALL);
          // Removes from pdmLinks every link whose role B matches a returned row.
          updateFurtherValidationLinks(pdmLinks, PersistenceServerHelper.manager.query(stmtSpec));
      }
      // Any link still present was neither checked out to nor shared with its project.
      // throwException always throws, so only the first remaining link is reported.
      final Iterator iter2 = pdmLinks.persistableIterator();
      while ( iter2.hasNext() )
      {
          final BinaryLink link = ( BinaryLink ) iter2.next();
          throwException(link, "21", "22", "23");
      }
      
  }
  
  /**
   * For each project and each role B class, adds a query for iterations of those masters that a
   * SharedContainerMap targets at the project. The map may match either the exact object id or the
   * iteration's branch. The selected column matches role B's own id kind: the iteration id when
   * role B is an iteration, the master id when it is a master.
   */
  private static void getSharedValidationQuerySpecs(final WTCollection pPDMLinks, final List pQSS) throws WTException {
      
      Iterator classes;
      QuerySpec qs;
      WTSet roleObjects;
      WTKeyedMap projectsAndRoleBObjects = getRoleAProjectRoleBObjectsCollectionMap(pPDMLinks);
      for (final Iterator i=projectsAndRoleBObjects.entrySet().iterator(); i.hasNext();) {
          WTKeyedMap.WTEntry projectsAndRoleObjects =
              (WTKeyedMap.WTEntry)i.next();
          
          long projectID = ((ObjectIdentifier)projectsAndRoleObjects
                  .getKeyAsReference().getKey()).getId();
          roleObjects = (WTSet)projectsAndRoleObjects.getValue();
          classes = roleObjects.classIterator();
          while(classes.hasNext()){
              final Class pClass = (Class)classes.next();
              final Class itrClass = getIterationClass(pClass);
              
              // Computed for the class being queried, so each query is limited to masters of that
              // class.
              long masterIDs[] = getMasterIds(pClass, roleObjects);
              
              qs = new QuerySpec();
              int objIdx = qs.appendClassList(itrClass, false);
              int sharedcontMapIdx = qs.appendClassList(SharedContainerMap.class, false);
              
              if(Iterated.class.isAssignableFrom(pClass)){
                  qs.appendSelect(new ClassAttribute(itrClass, "thePersistInfo.theObjectIdentifier.id"), new int[]{objIdx}, false);
              } else {
                  qs.appendSelect(new ClassAttribute(itrClass, "masterReference.key.id"), new int[]{objIdx}, false);
              }
              qs.appendOpenParen();
              qs.appendWhere(new SearchCondition(new ClassAttribute( SharedContainerMap.class, "sharedObjectRef.key.id" ), "=", new ClassAttribute(itrClass, "thePersistInfo.theObjectIdentifier.id")), new int[]{ sharedcontMapIdx,objIdx });
              qs.appendOr();
              qs.appendWhere(new SearchCondition(new ClassAttribute( SharedContainerMap.class, "sharedVersionRef.key.branchId" ), "=", new ClassAttribute(itrClass, "iterationInfo.branchId")), new int[]{ sharedcontMapIdx,objIdx });
              qs.appendCloseParen();
              qs.appendAnd();
              qs.appendWhere(new SearchCondition(SharedContainerMap.class, "targetContainerRef.key.id", new long[]{projectID}), new int[]{ sharedcontMapIdx });
              qs.appendAnd();
              qs.appendWhere(new SearchCondition(itrClass, "masterReference.key.id", masterIDs), new int[]{ objIdx });
              pQSS.add(qs);
          }
          
      }
      
  }
  
  /**
   * Groups role B objects into sets keyed by the container reference of each link's role A, after
   * unwrapping a nested link. Role A must be WTContained, which holds for links that passed the
   * project test on role A.
   */
  private static WTKeyedMap getRoleAProjectRoleBObjectsCollectionMap(final WTCollection pLinks) throws WTException {
      
      WTKeyedMap projectsAndRoleBObjects = new WTKeyedHashMap();
      WTContainerRef projectRef;
      WTSet roleBObjects;
      
      final Iterator iter = pLinks.persistableIterator();
      while ( iter.hasNext() )
      {
          final BinaryLink link = ( BinaryLink ) iter.next();
          Persistable roleA = (Persistable)link.getRoleAObject();
          if ( roleA instanceof BinaryLink ) {
              roleA = ((BinaryLink) roleA).getRoleAObject();
          }
          
          projectRef = ((WTContained) roleA).getContainerReference();
          
          roleBObjects = (projectsAndRoleBObjects.get(projectRef) != null)
          ? (WTSet)projectsAndRoleBObjects.get(projectRef)
                  : new WTHashSet();
      
          roleBObjects.add(link.getRoleBObject());
          
          // Putting the set back is needed only for a newly created set; an existing set was
          // already updated in place.
          projectsAndRoleBObjects.put(projectRef, roleBObjects);
          
      }

      return projectsAndRoleBObjects;
      
  }
  
  /**
   * Collects the master of each object of pClass, taking Mastered objects directly and the master
   * of Iterated ones. The set removes duplicates, so two iterations of one master contribute a
   * single id.
   */
  private static long[] getMasterIds(final Class pClass, final WTCollection pObjects) throws WTException {
      
      final WTSet masterCol1 = new WTHashSet();
      final Iterator itr1 = pObjects.subCollection(pClass).persistableIterator();
      while(itr1.hasNext()){
          final Object obj = (Object)itr1.next();
          if(obj instanceof Mastered){
              masterCol1.add((Mastered)obj);
          }else{
              masterCol1.add(((Iterated)obj).getMaster());
          }
      }
      return masterCol1.toIdArray();
      
  }
  
  /**
   * Iterated classes are returned unchanged. For a master class, the class on the other side of
   * its iteration role is found by introspection, and introspection failures are wrapped in a
   * WTException.
   */
  private static Class getIterationClass(final Class pClass) throws WTException {
      
      try{
          return (Iterated.class.isAssignableFrom(pClass)) ? pClass : WTIntrospector.getClassInfo(pClass)
          .getOtherSideRole("iteration").getValidClass();
      } catch ( WTIntrospectionException e ) {
          throw new WTException(e);
      }
      
  }
  
  /**
   * For each project and each role B class, adds a query for iterations held in that project
   * container whose branch is referenced as role B of a SandboxCheckoutLink. Hidden objects are
   * excluded by the sandbox filter. Iterated role objects select the checkout link's role A id;
   * master role objects select the master id, so the row can be compared with role B's id.
   */
  private static void getPDMCheckoutValidationQuerySpecs(final WTCollection pLinks, final List pQSS) throws WTException {
      
      Iterator classes;
      QuerySpec qs;
      WTSet roleObjects;
      WTKeyedMap projectsAndRoleBObjects = getRoleAProjectRoleBObjectsCollectionMap(pLinks);
      for (final Iterator i=projectsAndRoleBObjects .entrySet().iterator(); i.hasNext();) {
          WTKeyedMap.WTEntry projectsAndRoleObjects =
              (WTKeyedMap.WTEntry)i.next();
          
          long projectID = ((ObjectIdentifier)projectsAndRoleObjects
                  .getKeyAsReference().getKey()).getId();
          roleObjects = (WTSet)projectsAndRoleObjects.getValue();
          classes = roleObjects.classIterator();
          while(classes.hasNext()){
              final Class pClass = (Class)classes.next();
              final Class itrClass = getIterationClass(pClass);
              
              long masterIDs[] = getMasterIds(pClass, roleObjects);
              
              qs = new QuerySpec();
              int objIdx = qs.appendClassList(itrClass, false);
              int sandLinkIdx = qs.appendClassList(SandboxCheckoutLink.class, false);
              
              if(Iterated.class.isAssignableFrom(pClass)){
                  qs.appendSelect(new ClassAttribute( SandboxCheckoutLink.class, "roleAObjectRef.key.id" ), new int[]{sandLinkIdx}, false);
              } else {
                  qs.appendSelect(new ClassAttribute(itrClass, "masterReference.key.id"), new int[]{objIdx}, false);
              }
              qs.appendWhere(new SearchCondition(new ClassAttribute( SandboxCheckoutLink.class, "roleBObjectRef.key.branchId" ), "=", new ClassAttribute(itrClass, "iterationInfo.branchId")), new int[]{ sandLinkIdx,objIdx });
              qs.appendAnd();
              qs.appendWhere(new SearchCondition(itrClass, "masterReference.key.id", masterIDs), new int[]{ objIdx });
              
              qs.appendAnd();
              qs.appendWhere(new SearchCondition(itrClass, "containerReference.key.id", new long[]{projectID}), new int[]{ objIdx });
              SandboxHelper.addHiddenObjectFilter(qs, itrClass, objIdx, LogicalOperator.AND);
              pQSS.add(qs);
          }
          
      }
      
  }
  
  /**
   * Reads the first column of each row as an id and removes every link whose role B object has
   * that id. Scanning stops once no links remain. A row matching no link removes nothing.
   */
  private static void updateFurtherValidationLinks(final WTCollection pLinks, final QueryResult pQR) throws WTException {
      
      while(pQR.hasMoreElements()){
          final Object objRef[] = (Object [])pQR.nextElement();
          final Number rb = (Number)(objRef[0]);
          final long rbID = rb.longValue();
          final WTSet rbLinks = new WTHashSet();
          final Iterator iter2 = pLinks.persistableIterator();
          while(iter2.hasNext()){
              final BinaryLink blookup = (BinaryLink)iter2.next();
              if(rbID == PersistenceHelper.getObjectIdentifier(blookup.getRoleBObject()).getId()){
                  rbLinks.add(blookup);
              }
          }
          final Iterator iter3 = rbLinks.persistableIterator();
          while(iter3.hasNext()){
              pLinks.remove(iter3.next());
          }
          if(pLinks.size()==0){
              break;
          }
      }
      
  }
  
  /**
   * Applies, to each link in turn, the exchange container rule (messages 14 to 16), the
   * organization container rule (messages 17 to 19) and the library/product rule. None of these
   * run a query.
   */
  private static void noDBValidateRoleObjectContainers(final WTCollection pLinks) throws WTException {
      
      final Iterator iter = pLinks.persistableIterator();
      while ( iter.hasNext() )
      {
          final BinaryLink link = ( BinaryLink ) iter.next();
          
          doContainerValidation(link, ExchangeContainer.class, "14", "15", "16" );
          doContainerValidation(link, OrgContainer.class, "17", "18", "19" );
          validateBothRolesInPDMContainer(link);
      }
      
  }
  
  /**
   * Throws message 20 when role A, after unwrapping, is in a library or product container but role
   * B is not. The reverse case passes.
   */
  private static void validateBothRolesInPDMContainer(final BinaryLink pLink) throws WTException {
      
      Persistable roleA = (Persistable)pLink.getRoleAObject();
      if ( roleA instanceof BinaryLink ) {
          roleA = ((BinaryLink) roleA).getRoleAObject();
      }
      if(isInPDMContainer(roleA) && !isInPDMContainer(pLink.getRoleBObject())){
          final Object argArray[] = {
                  IdentityFactory.getDisplayIdentity(roleA),
                  IdentityFactory.getDisplayIdentity(pLink.getRoleBObject())};
          final WTException e = new WTException(RESOURCE, "20", argArray);
          throw e;
      }
      
  }
  
  /**
   * Objects that are not WTContained are never counted as being in such a container.
   */
  private static boolean isInPDMContainer(final Object pPersistible) throws WTException {
      
      return ((pPersistible instanceof WTContained) &&
              (((WTContained) pPersistible).getContainerReference().getReferencedClass().
          isAssignableFrom(WTLibrary.class) ||
              ((WTContained) pPersistible).getContainerReference().getReferencedClass().
          isAssignableFrom(PDMLinkProduct.class)));
      
  }
  
  
  /**
   * Tests both directions: role B in a container of the given class whose container differs from
   * role A's, and then the same with the roles swapped.
   */
  private static void doContainerValidation(final BinaryLink pLink, final Class pContainerClass, final String pRes1, final String pRes2, final String pRes3) 
  throws WTException {
      
      if ( areBothRolesInDifferentContainers( pLink, pContainerClass, true ) ||
              areBothRolesInDifferentContainers( pLink, pContainerClass, false ))
      {
          throwException( pLink, pRes1, pRes2, pRes3 );
      }
      
  }
  /**
   * Never returns normally. The message key follows the link type, tested in the order usage,
   * reference, describe, so the first matching type wins. Other link types get a WTException built
   * from the two identities alone. The identities use the link's own role A, even when that role
   * is a nested link.
   */
  private static void throwException(final BinaryLink pLink, final String pRes1, final String pRes2, final String pRes3) throws WTException {
      final Object argArray[] = {
              IdentityFactory.getDisplayIdentity(pLink.getRoleAObject()),
              IdentityFactory.getDisplayIdentity(pLink.getRoleBObject())};
      if ( pLink instanceof IteratedUsageLink )
      {
          final WTException e = new WTException( RESOURCE, pRes1, argArray );
          throw e;
      }
      if ( pLink instanceof IteratedReferenceLink )
      {
          final WTException e = new WTException( RESOURCE, pRes2, argArray );
          
          throw e;
          
      }
      if ( pLink instanceof IteratedDescribeLink )
      {
          final WTException e = new WTException( RESOURCE, pRes3, argArray );
          
          throw e;
          
      }
      throw new WTException( argArray );
  }
  
  
  
  
  /**
   * With pRoleIsB true, role B is the role whose container class is tested. For example, if role B
   * sits in a container whose referenced class is assignable from pContainerClass and role A,
   * after unwrapping, is WTContained in another container, the result is true. Any non-WTContained
   * role makes the result false.
   */
  private static boolean areBothRolesInDifferentContainers(final BinaryLink pLink, final Class pContainerClass, final boolean pRoleIsB) throws WTException {
      
      Persistable roleA = (Persistable)pLink.getRoleAObject();
      if ( roleA instanceof BinaryLink ) {
          roleA = ((BinaryLink)roleA).getRoleAObject();
      }
      final Persistable modifiedRole = pRoleIsB ?
              (Persistable)pLink.getRoleBObject() : roleA;

              final Persistable otherRole = pRoleIsB ?
                      roleA : (Persistable)pLink.getRoleBObject();
                      final boolean bothAreApplicable = (modifiedRole instanceof WTContained) &&
                      ((WTContained) modifiedRole).getContainerReference().getReferencedClass().
                      isAssignableFrom(pContainerClass) &&
                      (otherRole instanceof WTContained);
                      return bothAreApplicable &&
                      !((WTContained) modifiedRole).getContainerReference().
                      equals(((WTContained) otherRole).getContainerReference());
  }
  
  static {
      // Evaluated once at class load, like the two flags below.
      PROJECTLINK_INSTALLED = InstalledProperties.isInstalled("Windchill.ProjectLink");
      try {
          WTProperties localProperties = WTProperties.getLocalProperties();
          COPY_LINK_ON_REVISE = (new Boolean(WTProperties.getLocalProperties().
          getProperty("wt.vc.struct.copyDescribeLinkOnRevise", "true"))).booleanValue();
          // The non-short-circuit operator reads both properties, and either one being true
          // enables the organization checks.
          ON_DEMAND = localProperties.getProperty("wt.inf.container.onDemand", false) |
          localProperties.getProperty("wt.inf.container.restrictCrossOrgDataUse", false);
      } catch (IOException e) {
          // A failure to read local properties stops the class from loading, so the final flags
          // are never left unset.
          throw new ExceptionInInitializerError(e);
      }
  }
  
}

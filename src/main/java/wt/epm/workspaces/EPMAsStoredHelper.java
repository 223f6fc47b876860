/*
 * Builds and queries as-stored configurations, which tie owner EPM documents to the documents they
 * depend on through EPMAsStoredMember links. Creation keeps only owners for which as-stored
 * creation applies. It then traces dependencies, either with a DependencyGraph under a ConfigSpec
 * or by repeated link queries against a workspace checkpoint, swaps working copies for originals,
 * and hands owners and members to the baseline service. Copying runs a stored database call inside
 * a transaction, with parameters shaped for each datastore, and inflates the returned identifiers.
 * The remaining methods answer owner, member and substitute queries, and filter and validate
 * member vectors before a configuration is built.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.PostgreSQL;
import wt.dataservice.SQLServer;
import wt.doc.WTDocument;
import wt.enterprise.CopyObjectInfo;
import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.structure.DependencyGraph;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.IdOidObject;
import wt.fc.IdOidObjectList;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.OidObjectList;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.pds.InflateSpec;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pds.StatementSpec;
import wt.pds.oracle81.ArrayStatementParameter;
import wt.pom.DataServicesRegistry;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Versioned;
import wt.vc.baseline.Baselineable;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMAsStoredHelper
{
  private static final String	RESOURCE=	"wt.epm.util.EPMResource";
  private static final EPMLogger	logger=		EPMLogger.getLogger(EPMAsStoredHelper.class);
  /**
   * Read and written only inside the synchronized createCopyFunction; it is set after the script
   * succeeds, so a failed run is retried on the next PostgreSQL copy.
   */
  private static volatile boolean	copyFunctionCreated=	false;

  /**
   * Removes, in place, every non-persistent entry from both vectors, plus any repeat that has the
   * same object identifier as a kept entry and that PersistenceHelper.isEquivalent judges equal to
   * it. An entry of newMembers is also dropped when an equivalent object with its identifier is
   * already in members. Same-identifier entries that are not equivalent are all kept. The type
   * argument is not read.
   */
  private static void filterMembers(
    EPMConfigurationType	type,
    Vector 		members,
    Vector 		newMembers)
    throws WTException
  {
    // if there are duplicate means there are objects of different versions;
    // or same object but one has reference and other doesn't

    int 	size=members.size();
    int 	newSize=newMembers.size();
    int		total=size+newSize;
    HashMap persistentMap=new HashMap(size);	// [object identifier/object]
    HashMap newMap=new HashMap(newSize);
    Baselineable 	member;
    Baselineable 	newMember;
    Baselineable 	existingMember;
    ObjectIdentifier	objectIdentifier;
    int 	index;

    // remove duplicates and non-persistent objects from members
    for(index=size-1; index>=0; index--)
      {
	// Walking from the end lets remove(index) delete without shifting entries still to be visited.
	// Example: [A, B, A'] with A' equivalent to A keeps A' at index 2, then finds it again at
	// index 0 and removes A, leaving [B, A'].
	member=(Baselineable)members.get(index);
	objectIdentifier=PersistenceHelper.getObjectIdentifier(member);

	if (PersistenceHelper.isPersistent(member))
	  {
	    // Identical persistent object can appear in the list few times,
	    // in this case we keep only one occurrence.
	    // Identical means same object identifier and same attributes.
	    if ((existingMember=(Baselineable)
		 persistentMap.put(objectIdentifier, member)) != null)
	      {
	        if (PersistenceHelper.isEquivalent(existingMember, member))
	     	  members.remove(index);
	      }
	  }
	else
        {
	  members.remove(index);
        }
      }

    // remove duplicates and non-persistent objects from newMembers
    for(index=newSize-1; index>=0; index--)
      {
	newMember=(Baselineable)newMembers.get(index);
	objectIdentifier=PersistenceHelper.getObjectIdentifier(newMember);

	// there is already are identical persistent object then there is no point to add the new object
	existingMember=(Baselineable)persistentMap.get(objectIdentifier);

	if (PersistenceHelper.isPersistent(newMember))
	  {
	    // Only new members with no counterpart in members are deduplicated among themselves; the
	    // else branch drops one only when it is equivalent to that member.
	    if (existingMember == null)
	      {
		// Identical persistent object can appear in the list few times,
		// in this case we keep only one occurrence.
	        // Identical means same object identifier and same attributes.
		if ((existingMember=(Baselineable)
			newMap.put(objectIdentifier, newMember)) != null)
	      	  {
	            if (PersistenceHelper.isEquivalent(existingMember, newMember))
		      newMembers.remove(index);
	      	  }
	      }
	    else if (PersistenceHelper.isEquivalent(existingMember, newMember))
	      newMembers.remove(index);
	  }
	else
        {
	  newMembers.remove(index);
        }
      }
  }

  /**
   * Checks, in this order, throwing at the first failure with message keys 89, 90, 91 and 95:
   * every member is an EPMDocument; every new member is an EPMDocument or WTDocument; no entry of
   * either vector is a working copy; and no member is already an owner link target, as reported by
   * extractsOwners. The type argument is not read.
   */
  private static void validateMembers(
    EPMConfigurationType	type,
    Vector 		members,
    Vector 		newMembers)
    throws WTException
  {
    int 	size=members.size();
    int 	newSize=newMembers.size();
    int		total=size+newSize;
    // Members then new members, so the working-copy check covers both; each entry is cast to
    // Workable.
    ArrayList 	all=new ArrayList(members);
    int 	index;

    all.addAll(newMembers);

    // validate owners for type
    boolean 	success=true;
    Baselineable 	member;
    for(index=0; index<size; index++)
      {
        member=(Baselineable)members.get(index);
        if (!(member instanceof EPMDocument))
    	  success=false;
        }
    if (success == false)
      throw new WTException(RESOURCE, "89", new Object[0]);

    // validate newMembers for type
    success=true;
    for(index=0; index<newSize; index++)
        {
    	  member=(Baselineable)newMembers.get(index);
    	  if (!(member instanceof EPMDocument) && !(member instanceof WTDocument))
    	    {
    	      success=false;
    	      break;
        }
      }
    if (success == false)
      throw new WTException(RESOURCE, "90", new Object[0]);

    // neither owner nor its newMember can be working copies
    success=true;
    for(index=0; index<total; index++)
      if (WorkInProgressHelper.isWorkingCopy((Workable)all.get(index)))
    	{
    	  success=false;
    	  break;
        }
    if (success == false)
      throw new WTException(RESOURCE, "91", new Object[0]);

    // owners must not already own an as-stored configuration
    if (extractsOwners(members).size() > 0)
      throw new WTException(RESOURCE, "95", new Object[0]);
  }

  /**
   * Returns two results. Index 0 holds the given objects that are linked to config by a link
   * flagged substitute. Index 1 holds the given objects with no link to config at all. Objects
   * linked by a non-substitute link are removed from the map without being added to either result.
   * Example: given {A, B, C} with A substitute and B non-substitute, the results are [A] and [C].
   */
  public static QueryResult[] findSubstitutes(EPMAsStoredConfig config, QueryResult members)
    throws WTException, WTPropertyVetoException {
    ObjectVector substitutes = new ObjectVector();
    ObjectVector nonSubstitutes = new ObjectVector();

    // Query all members of the configuration once and split the given objects
    int size = members.size();
    HashMap memberMap = new HashMap(size);

    // Rewinds the result so every element is read even if the caller has already advanced it;
    // objects are keyed by identifier, so repeats collapse to one.
    members.reset();
    while (members.hasMoreElements()) {
      Persistable member = (Persistable) members.nextElement();
      memberMap.put(PersistenceHelper.getObjectIdentifier(member), member);
    }

    QuerySpec querySpec = new QuerySpec();
    int memberIndex = querySpec.appendClassList(EPMAsStoredMember.class, true);
    // Fetches every link whose role A is this configuration, in one query.
    querySpec.appendWhere(new SearchCondition(EPMAsStoredMember.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(config).getId()), new int[] { memberIndex });

    QueryResult queryResult = PersistenceHelper.manager.find((StatementSpec) querySpec);
    while (queryResult.hasMoreElements()) {
      EPMAsStoredMember mbr = (EPMAsStoredMember)((Persistable[])queryResult.nextElement())[0];

      // Removing the entry means each given object is classified once; whatever is left in the map
      // afterwards had no link.
      Object persistable = memberMap.remove(mbr.getRoleBObjectRef().getKey());
      if ((persistable != null) && (mbr.isSubstitute())) {
        substitutes.addElement(persistable);
      }
    }

    for (Iterator it = memberMap.values().iterator(); it.hasNext(); ) {
      nonSubstitutes.addElement(it.next());
    }
    QueryResult sub = new QueryResult(substitutes);
    QueryResult non = new QueryResult(nonSubstitutes);
    return new QueryResult[] { sub, non };
  }

  /**
   * Only EPMDocuments can own a configuration. The navigation follows theEPMAsStoredConfig role
   * and keeps only links flagged owner. It yields null for any other type or when no owner link
   * exists, and throws when more than one exists.
   */
  public static EPMAsStoredConfig getAsStoredConfig(Baselineable baselineable)
    throws WTException
  {
    if (baselineable instanceof EPMDocument)
      {
        QuerySpec qs=new QuerySpec();
        qs.addClassList(EPMAsStoredConfig.class, true);
        int	aliasIndex=qs.addClassList(EPMAsStoredMember.class, false);
        qs.appendWhere(
    	  new SearchCondition(
    	    EPMAsStoredMember.class,
    	    "owner",
    	    "TRUE"),
    	  new int[]{aliasIndex});
        QueryResult	qr=
    	  PersistenceHelper.manager.navigate(
    	    baselineable,
    	    "theEPMAsStoredConfig",
    	    qs);
        int size=qr.size();
        if (size == 0) return null;
        if (size > 1)
          throw new WTException("Internal Error: More than 1 owner link for a document found");
        return (EPMAsStoredConfig)qr.nextElement();
      }
    return null;
  }

  /**
   * Navigates from the configuration to its Baselineable role, keeping only links whose owner flag
   * is TRUE.
   */
  public static QueryResult getOwners(EPMAsStoredConfig config)
      throws WTException {
    QuerySpec qs=new QuerySpec(Baselineable.class, EPMAsStoredMember.class);
    qs.appendWhere(
      new SearchCondition(EPMAsStoredMember.class, "owner",
        "TRUE"),
          new int[]{1});

    return PersistenceHelper.manager.navigate(
      config,
      "theBaselineable",
      qs);
    }

  /**
   * Returns the EPMDocuments among the given members that are already the role-B target of an
   * owner link. validateMembers treats any result as a reason to reject a new configuration.
   */
  public static QueryResult extractsOwners(List members) throws WTException
  {
    QuerySpec 	qs=new QuerySpec();
    int 	aliasOwner=qs.addClassList(EPMDocument.class, true);
    int 	aliasMember;
    String	idB="roleBObjectRef.key.id";
    QueryResult	qr;

    qs.addClassList(EPMAsStoredMember.class, false);
    // Index 1 matches the second addClassList call, the link class; index 0 is the selected
    // EPMDocument.
    aliasMember=1;

    // extract only members with passed members
    long[]	memberIds=EPMQueryHelper.extractIds(members);
    WhereExpression	cwe=
      EPMQueryHelper.buildExpression(
        EPMAsStoredMember.class,
        idB,
        memberIds);
    qs.appendWhere(cwe, new int[]{aliasMember});
    qs.appendAnd();

    // extract only owners
    qs.appendWhere(
      new SearchCondition(
        EPMAsStoredMember.class,
        "owner",
        "TRUE"),
      new int[]{aliasMember});
    qs.appendAnd();

    // join EPMDocuments to members to verify owners
    qs.appendWhere(
      new SearchCondition(
        EPMDocument.class, "thePersistInfo.theObjectIdentifier.id",
        EPMAsStoredMember.class, idB),
      new int[]{aliasOwner, aliasMember});

    qr=PersistenceHelper.manager.find((StatementSpec)qs);

    // Column 0 is the owner EPMDocument, the only class added with selection on.
    qr=EPMQueryHelper.extractObjects(qr, 0);

    return qr;
  }

/**
 * Navigates to every Baselineable whose link has substitute FALSE; the owner flag is not filtered.
 */
private static QueryResult getMembers(EPMAsStoredConfig config)
      throws WTException {
    QuerySpec qs=new QuerySpec();
    qs.addClassList(Baselineable.class, true);
    int	aliasIndex=qs.addClassList(EPMAsStoredMember.class, false);
    qs.appendWhere(
      new SearchCondition(
        EPMAsStoredMember.class,
        "substitute",
        "FALSE"),
          new int[]{aliasIndex});

    return PersistenceHelper.manager.navigate(
      config,
      "theBaselineable",
      qs);
    }

  /**
   * Returns {@link Map} of owners (EPMDocuments, one per branch)
   * already connected to an EPMAsStoredConfig.
   * @param branchIds branch ids of owners.
   * @return {@link Map} of Long(branchId)/{@link List} of EPMDocuments
   **/
  public static Map findOwnerIterations(long[] branchIds)
    throws WTException
  {
    HashMap	iterationsMap=new HashMap();
    QuerySpec	qs;
    QueryResult	qr;
    EPMDocument	iteration;
    Long	branchId;
    ArrayList	iterations;
    int		index;

    // An empty array skips the query and yields an empty map.
    if (branchIds.length > 0)
      {
        qs=new QuerySpec();
        index=qs.addClassList(EPMDocument.class, true);
        qs.appendWhere(
          EPMQueryHelper.buildExpression(
            EPMDocument.class,
            "iterationInfo.branchId",
            branchIds),
          new int[]{index});
        qs.appendAnd();
        // The false flag on the reference classname condition selects documents whose as-stored
        // reference is set, that is, the documents the javadoc calls already connected.
        qs.appendWhere(
          new SearchCondition(
            EPMDocument.class,
            "asStoredConfigReference.key.classname",
            false),
          new int[]{index});
        qr=EPMQueryHelper.extractObjects(PersistenceHelper.manager.find((StatementSpec)qs), 0);
        while (qr.hasMoreElements())
          {
            iteration=(EPMDocument)qr.nextElement();
            // A branch can have several connected iterations, so each key maps to a list that
            // grows in query order.
            branchId=new Long(iteration.getBranchIdentifier());
            if ((iterations=(ArrayList) iterationsMap.get(branchId)) == null)
              {
                iterations=new ArrayList();
                iterationsMap.put(branchId, iterations);
              }
            iterations.add(iteration);
          }
      }
    return iterationsMap;
  }

  /**
   * Copies the as-stored configurations of each original onto its copy by calling the database
   * routine EPMWorkspacePK.CopyEPMAsStoredConfig inside one transaction. It then loads the created
   * configurations from the (classname, id) pairs the routine returns. The copies are first
   * validated as owners and must all have different masters. useOriginal travels to the routine as
   * 1 or 0.
   */
  public static QueryResult copyEPMAsStoredConfig(
    CopyObjectInfo[]	info,
    boolean		useOriginal)
    throws WTException
  {
    if (logger.isDebugEnabled())
      {
        logger.debug("copyEPMAsStoredConfig: "+info.length);
        for(int i=0; i<info.length; i++)
          logger.debug("copyEPMAsStoredConfig: [original]"+EPMLogHelper.toString(info[i].getOriginal()+" [copy]"+info[i].getCopy()));
      }
    Vector 			masters;
    ObjectIdentifier 	original;
    ObjectIdentifier 	copy;
    Object[][]		srcIds;
    Object[][]		tgtIds;
    IdOidObjectList 	masterIds=null;
    StatementParameter	outParam;
    StatementParameter[]	args;
    Datastore		datastore;
    StatementParameterFactory	spf;
    int			index;
    Object[]		ids;
    Transaction 	tx=null;

    try
      {
	// tx is cleared only after commit, so the finally block rolls back on every exception path.
	tx=new Transaction();
	tx.start();

    	outParam=null;

        // prepare parameters for call
        srcIds=new Object[info.length][2];
        tgtIds=new Object[info.length][2];

        masters=new Vector(info.length);
        for(index=0; index<info.length; index++)
          {
            original=PersistenceHelper.getObjectIdentifier(info[index].getOriginal());
            copy=PersistenceHelper.getObjectIdentifier(info[index].getCopy());

            // Each row is {classname, Long id}, the shape the array parameters carry to the
            // routine.
            srcIds[index]=new Object[]{original.getClassname(), new Long(original.getId())};
            tgtIds[index]=new Object[]{copy.getClassname(), new Long(copy.getId())};

            masters.addElement(info[index].getCopy());

            IdOidObject	masterId;
            try
              {
                // Pairs the original's numeric id with the copy; only the SQL Server branch sends
                // this list instead of tgtIds. With an empty info array the list stays null.
                masterId=IdOidObject.newIdOidObject(original.getId(), copy);
              }
            catch(WTPropertyVetoException e)
              {
                throw new WTException(e);
              }
	    if (masterIds == null)
	      masterIds=new IdOidObjectList();
	    masterIds.add(masterId);
          }

    	// The copies are checked as owners with no new members, so each must be a non-working-copy
    	// EPMDocument that owns no configuration yet.
    	validateMembers(
    	  EPMConfigurationType.AS_CHECKED_IN, masters, new Vector(1));

    	// Fails with key 94 when two copies share a master, such as two iterations of one
    	// document.
    	validateMasters(masters);

        // prepare call parameters
        datastore=DataServiceFactory.getDefault().getDatastore();
        spf=StatementParameterFactory.getInstance();
        args=new StatementParameter[3];
        // PostgreSQL gets the (classname, id) pairs as "classname:id" strings and returns the new
        // configurations the same way.
        if (datastore instanceof SQLServer)
          {
            // SQL Server receives the source pairs as an OidObjectList-typed parameter and the
            // master id list, and returns an OidObjectList.
            args[0]=
	      spf.newStatementParameter(
	        srcIds,
	        WTIntrospector.getClassInfo(OidObjectList.class));
            args[1]=spf.newStatementParameter(masterIds);
            args[2]=spf.newStatementParameter(new Integer(useOriginal?1:0));
            outParam=spf.newStatementParameter(null, WTIntrospector.getClassInfo(OidObjectList.class));
          }
        else if (datastore instanceof Oracle)
          {
            // Oracle binds both pair arrays and the result as the OID_OBJECT_LIST array type of
            // OID_OBJECT elements.
            args[0]=spf.newArrayStatementParameter("OID_OBJECT_LIST", srcIds, "OID_OBJECT");
            args[1]=spf.newArrayStatementParameter("OID_OBJECT_LIST", tgtIds, "OID_OBJECT");
            args[2]=spf.newStatementParameter(new Integer(useOriginal?1:0));
            outParam=new ArrayStatementParameter("OID_OBJECT_LIST", null, "OID_OBJECT");
          }
        else if (datastore instanceof PostgreSQL)
          {
            // Makes sure the routine exists before its first call.
            createCopyFunction();
            args[0]=spf.newStatementParameter(srcIds);
            args[1]=spf.newStatementParameter(tgtIds);
            args[2]=spf.newStatementParameter(new Integer(useOriginal?1:0));
            outParam=spf.newStatementParameter(null, java.sql.Types.ARRAY);
          }

        ids=(Object[])PersistentObjectManager.getPom().executeCall("EPMWorkspacePK.CopyEPMAsStoredConfig", args, outParam);

    	if (ids == null)
    	  ids=new Object[0];
    	else if (ids instanceof String[])
    	  {
    	    // PostgreSQL returns strings, which are split at the last colon, so a value like
    	    // "x.Y:42" becomes {"x.Y", 42L} and earlier colons stay in the class name.
    	    Object[] pairs=new Object[ids.length];
    	    for(index=0; index<ids.length; index++)
    	      {
    	        String oid=(String)ids[index];
    	        pairs[index]=new Object[]{oid.substring(0, oid.lastIndexOf(':')), Long.valueOf(oid.substring(oid.lastIndexOf(':')+1))};
    	      }
    	    ids=pairs;
    	  }

	tx.commit();
	tx=null;

        if (ids == null)
          return new QueryResult();

    	// The InflateSpec turns the returned pairs into the persisted configuration objects.
    	return PersistenceHelper.manager.find(new InflateSpec(ids));
      }
    catch(WTPropertyVetoException e)
      {
        throw new WTException(e);
      }
    finally
      {
        if (tx != null) tx.rollback();
      }
  }

  /**
   * Loads EPMWorkspacePK.sql from the classpath beside this class and runs it as DDL. Statements
   * are separated by blank lines, including lines that hold only whitespace; trimming first
   * prevents an empty leading or trailing statement. Example: "A;\n\nB;" runs as two statements.
   */
  private static synchronized void createCopyFunction()
    throws WTException
  {
    if (copyFunctionCreated)
      return;
    try (java.io.InputStream in=EPMAsStoredHelper.class.getResourceAsStream("EPMWorkspacePK.sql"))
      {
        String script=new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        DataServicesRegistry.getDefault().getPdsFor(DataServicesRegistry.DEFAULT).executeDDL(Arrays.asList(script.trim().split("\\n\\s*\\n")));
        copyFunctionCreated=true;
      }
    catch (java.io.IOException | java.sql.SQLException e)
      {
        throw new WTException(e);
      }
  }

  /**
   * Filtering first means validation sees only persistent, deduplicated entries.
   */
  protected static void filterAndValidateMembers(
    EPMConfigurationType	type,
    Vector 			members,
    Vector 			newMembers)
    throws WTException
  {
    filterMembers(type, members, newMembers);
    validateMembers(type, members, newMembers);
  }

  /**
   * Returns a bare owner-flag condition for callers to attach to their own query specs.
   */
  public static WhereExpression getOwnerWhereExpression(boolean isOwner)
    throws WTException
  {
    return
      new SearchCondition(
        EPMAsStoredMember.class,
        "owner",
        (isOwner?"TRUE":"FALSE"));
  }

  /**
   * Fails with key 94 as soon as two entries share a master reference key; one entry per master is
   * allowed.
   */
  private static void validateMasters(Vector members)
      throws WTException {
    HashMap	documents=new HashMap(members.size());
    ArrayList	iterations=new ArrayList(members);
    Iterated	iterated;
    boolean	success=true;

    for(int i=0; i<members.size(); i++)
      {
        iterated=(Iterated)iterations.get(i);
        if (documents.put(
          (ObjectIdentifier)iterated.getMasterReference().getKey(),
          iterated) != null)
          {
            success=false;
            break;
          }
      }

    if (success == false)
      throw new WTException(RESOURCE, "94", new Object[0]);
  }

   /**
    * Workspace variant: dependencies are traced through the workspace checkpoint, and no solution
    * filtering is applied.
    */
   public static EPMAsStoredConfig createEPMAsStoredConfig(
    Collection config, boolean useOriginal, EPMWorkspace workspace)
    throws WTException, WTPropertyVetoException
  {
    return createEPMAsStoredConfigInternal(config, useOriginal, workspace, false);
  }

  /**
   * ConfigSpec variant: dependencies come from a DependencyGraph, useOriginal is false, and
   * removeComponents filters members by solution.
   */
  public static EPMAsStoredConfig createEPMAsStoredConfig(
    Collection config, ConfigSpec configSpec, boolean removeComponents)
    throws WTException, WTPropertyVetoException
  {
	  return createEPMAsStoredConfigInternal(config, false, configSpec, removeComponents);
  }

  /**
   * param chooses the tracing path. The result is null when no owner qualifies. It is also null
   * when useOriginal is false and only one object remains; for example, one owner with no
   * dependencies gives 1 + 0 = 1, so no configuration is created.
   */
  private static EPMAsStoredConfig createEPMAsStoredConfigInternal(
  Collection config, boolean useOriginal, Object param, boolean removeComponents)
  throws WTException, WTPropertyVetoException{

	EPMAsStoredConfig asStoredConfig = null;

	List owners = filterOwners(config);
	long startTime = logger.starttiming("Tracing dependencies ...");
	List members = null;
	if (param instanceof ConfigSpec) {
		DependencyGraph graph = new DependencyGraph((ConfigSpec)param);
		members = graph.traceDependencies(owners, false);
	} else {
		members = traceDependencies(owners, (EPMWorkspace)param);
	}
	logger.elapsedTime("Tracing dependencies is done ", startTime);

	// Keeps only EPMDocuments and WTDocuments, with working copies replaced by their originals.
	members = filterMembers(members);
	if (owners.size() > 0) {
		if (removeComponents) {
			// The first owner's container is the reference, and members from another solution are
			// dropped.
			members = filterSBMembers(
				members, ((WTContained)owners.get(0)).getContainerReference());
		}
		// The workspace trace puts its seeds in the result, so owners are taken out before they
		// are passed as separate owner and member vectors.
		members.removeAll(owners);
		if (!useOriginal && (owners.size() + members.size()) == 1) {
			return null;
		}
		asStoredConfig = EPMBaselineHelper.service.createEPMAsStoredConfig(
			EPMConfigurationType.AS_CHECKED_IN, new Vector(owners), new Vector(members));
	}
	return asStoredConfig;
}


/**
 * Query text per link class, built on first use; it depends only on the class, so it is reused for
 * every round.
 */
private static Map checkDependenciesCache = new HashMap();
private static Class[] linkClasses =
	new Class[] {
	EPMMemberLink.class,
	EPMReferenceLink.class,
	EPMVariantLink.class};

/**
 * Breadth-first closure over the three link kinds, working on ids. Each round finds documents that
 * belong to the workspace checkpoint and whose master is the role-B target of a link from a
 * current seed. Ids not already collected become the next round's seeds, and the loop ends when a
 * round finds nothing new. A null or empty seed collection, or a null workspace, yields an empty
 * list.
 */
private static List traceDependencies(Collection seeds, EPMWorkspace workspace)
throws WTException {
	long startTime = logger.starttiming("traceDependencies() is started ...");
	WTSet result = new WTHashSet();
	if (seeds != null && seeds.size() > 0 && workspace != null) {
		EPMCheckpoint checkpoint = workspace.getCheckpoint();
		result.addAll(seeds);
		int depth = 0;
		while (seeds.size() > 0) {
		if (logger.isDebugEnabled()) {
			logger.debug("Iteration #" + depth++);
			logger.debug(" Seeds = %s", seeds);
			logger.debug(" result = ", result);
		}
		Collection newSeeds = new HashSet();
		for (int index = 0; index < linkClasses.length; index++) {
			Class linkClass = linkClasses[index];
			String header = (String)checkDependenciesCache.get(linkClass);
			if (header == null) {
			// Reads as: checkpoint member rows tie child to the checkpoint, and the link's role-B
			// master must be the child's master. The result is the checkpoint's iteration of each
			// document a seed links to.
			header =
				new StringBuilder()
					.append("SELECT distinct child.id ")
					.append("  FROM wt.epm.EPMDocument child, ")
					.append("       wt.vc.baseline.BaselineMember no descendants memLink, ")
					.append(linkClass.getName())
					.append(" depLink ") 
					.append(" WHERE (memLink.aid = :ch) ")
					.append("       AND depLink.aid in (:ids) ")
  					.append("       AND (child.id = memLink.bid) ")
					.append("       AND child.mid = depLink.bid ")
				.toString();
			checkDependenciesCache.put(linkClasses[index], header);
			}

			logger.elapsedTime("Creating query ", startTime);

			Query query = new Query(header);
			// Authorization is off while tracing; the final load at the end turns it on, so only
			// readable documents are returned.
			query.setUseAuthorization(false);
			query.setParam("ids", seeds);
			query.setParam("ch", Long.valueOf(checkpoint.getPersistInfo().getObjectIdentifier().getId()));
			logger.elapsedTime("Executing query ", startTime);
			List res = query.executeList("child.id");
			logger.elapsedTime("Query is executed ", startTime);
			if (res != null && res.size() > 0) {
			Iterator iterator = res.iterator();
			while (iterator.hasNext()) {
				Number id = (Number)iterator.next();
				// Only identifiers newly added to result become seeds, so documents reached twice
				// are not re-queried.
				if (result.add(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, id.longValue()))) {
				newSeeds.add(id);
				}
			}
			}
			logger.elapsedTime("Result is processed ", startTime);
		}
		seeds = newSeeds;
		logger.debug(" newSeeds = %s", seeds);
		}
	}
	List res = new ArrayList();
	if (result.size() > 0) {
		// Loads every collected identifier, seeds included, as EPMDocument objects.
		String header = "SELECT d  FROM wt.epm.EPMDocument d WHERE d IN (:ids)";
		Query query = new Query(header);
		query.setUseAuthorization(true);
		query.setParam("ids", result);
		res = query.executeList("d");
	}
		logger.elapsedTime("traceDependencies() is done ", startTime);
		return res;
	}


/**
 * Keeps, in the order given, the EPMDocuments for which willCreateAsStored accepts their container
 * and authoring application; any other object is dropped.
 */
private static List filterOwners(Collection owners) throws WTException {
	// Return new list with verified owners
	List result = new ArrayList();
	Iterator iterator = owners.iterator();
	while (iterator.hasNext()) {
		Object comp = iterator.next();
		if (comp instanceof EPMDocument) {
			EPMDocument doc = (EPMDocument)comp;
			if (EPMBaselineHelper.willCreateAsStored(
				doc.getContainerReference(), doc.getAuthoringApplication())) {
				result.add(comp);
			}
		}
	}
	
	return result;
}

	/**
	 * EPMDocuments come first, then WTDocuments; working copies are replaced in place by their
	 * originals, and other types are dropped.
	 */
	private static List filterMembers(List members)
	throws WTException {
		List result = new ArrayList();
		result.addAll(EPMHelper.filterObjects(members, EPMDocument.class));
		result.addAll(EPMHelper.filterObjects(members, WTDocument.class));
		int size = result.size();
		for (int index = 0; index < size; index++) {
		Workable member = (Workable)result.get(index);
		if (WorkInProgressHelper.isWorkingCopy(member)) {
			result.set(index, WorkInProgressHelper.service.originalCopyOf(member));
		}
		}
		return result;
	}

	/**
	 * Sandbox working copies are swapped for their originals before the container check, so the
	 * original's container decides whether the member stays.
	 */
	private static List filterSBMembers(List members, WTContainerRef owner)
	throws WTException {
		ArrayList newMembers = new ArrayList(members.size());
		Iterator iterator = members.iterator();
		while (iterator.hasNext()) {
		Versioned member = (Versioned)iterator.next();
		if (SandboxHelper.service.isWorkingCopy(member)) {
			member = SandboxHelper.service.getOriginalCopyOf(member);
		}
		WTContainerRef memberOwner = ((WTContained)member).getContainerReference();
		if (EPMContainerHelper.isSameSolution(memberOwner, owner)) {
				newMembers.add(member);
		}
		}
		return newMembers;
	}

	/**
	 * Walking backwards, drops each member whose own dependency trace yields nothing; the given
	 * list is changed and returned.
	 */
	private static List removeComponents(List members, DependencyGraph graph)
	throws WTException {
		for (int index = members.size() - 1; index >= 0; index--) {
		List list = Arrays.asList(members.get(index));
		if (graph.traceDependencies(list, false).size() == 0) {
			members.remove(index);
			}
		}
		return members;
	}

}

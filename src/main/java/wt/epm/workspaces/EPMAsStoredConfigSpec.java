package wt.epm.workspaces;

import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.sandbox.SandboxConfigSpec;
import wt.util.Evolvable;
import wt.util.LocalizableMessage;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;

/** Configuration specification based on an "as-stored" baseline.
 * <p>
 * A version qualifies if it is a member of the baseline. If latest substitutes
 * are allowed, a version whose master has no member in the baseline qualifies
 * as well: outside of a project when it is the latest iteration without a
 * one-off version id, inside a project when it is visible in that project.
 * <p>
 * The preferred container is a project container if one is found among the
 * candidate containers, otherwise the last container found.
 *
 */

public class EPMAsStoredConfigSpec implements ConfigSpec, Evolvable, java.io.Externalizable {
  private static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
  private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
  private static final String CLASSNAME = EPMAsStoredConfigSpec.class.getName();

  // set from the caller's value by the setter
  private boolean allowSubstitutes;


  /**
    * The preferred container is externalized together with the as-stored configurations.
    */

  private WTContainerRef preferredContainer;
  /**
   * Defaults to true here and when reading formats that do not store it.
   */
  private boolean allowLatestSubstitutes = true;
  /**
   * Vector of ObjectReference to as-stored configurations. Only element 0 is used by the queries
   * and by equals.
   */
  private java.util.Vector asStoredConfigRefs;
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 476140337186298725L;
  protected static final long OLD_FORMAT_VERSION_UID = -7330592305336011002L;
  /**
   * Not written by writeExternal.
   */
  private LatestConfigSpec latestConfigSpec;

  /**
   * Older externalization version without preferred container and
   * allowLatestSubstitutes; still readable.
   */
  public static final long R70_EXTERNALIZATION_VERSION_UID = -2253200138189088660L;

  /**
   * Older externalization version with preferred container but without
   * allowLatestSubstitutes; still readable.
   */
  public static final long X05_EXTERNALIZATION_VERSION_UID = 3142156648101712484L;
   /**
    * Writes this object using the current externalization version id.
    * @param ostream the output stream to which to write this object
    * @exception IOException if an IO error occurs writing to the stream
    **/
  public void writeExternal(java.io.ObjectOutput ostream) throws java.io.IOException {
    // The write order here (allowLatestSubstitutes, allowSubstitutes, the reference vector, then
    // the container) must match readVersion476140337186298725L exactly. Any other layout needs a
    // new version id, and the existing readers must stay so stored blobs still load.
    ostream.writeLong(EXTERNALIZATION_VERSION_UID); // store the new version # as the marker
    ostream.writeBoolean(allowLatestSubstitutes);
    ostream.writeBoolean(allowSubstitutes);
    ostream.writeObject(asStoredConfigRefs); //Vector of ObjectReference
    ostream.writeObject(preferredContainer);
  }

/**
   * Reads this object from the stream, starting with its externalization version id.
   * @param ostream the input stream from which to read the object's state
   * @exception IOException, ClassNotFoundException
*/
  public void readExternal(java.io.ObjectInput ostream ) throws java.io.IOException, ClassNotFoundException {
    // The first long is the version marker. Values that are neither current nor a known older one
    // raise InvalidClassException.
    long streamSIO = ostream.readLong();
    readVersion(this, ostream, streamSIO, false, false);
  }

  /**
   * Reads the state for the given externalization version. Older versions
   * request a rewrite of the blobbed object when read from PDS.
   */
  protected boolean readVersion(EPMAsStoredConfigSpec spec, java.io.ObjectInput ostream,
                            long streamSIO,
                            boolean lenient, boolean suppressException) throws java.io.IOException, ClassNotFoundException {

    boolean success = true;

    if (streamSIO == EXTERNALIZATION_VERSION_UID) {
        success = readVersion476140337186298725L(ostream, streamSIO, suppressException);
    }
    else {
       // Older formats read from PDS ask for the blob to be rewritten, so it is stored again in
       // the current layout.
       success = readOldVersion(ostream, streamSIO, lenient, suppressException);
       if (ostream instanceof PDSObjectInput)
          wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
       }
    return success;
  }

  /** Handle the older external formats of EPMAsStoredConfigSpec.
  **/

  private boolean readOldVersion(java.io.ObjectInput ostream, long streamSIO, boolean lenient, boolean suppressException) throws java.io.IOException, ClassNotFoundException {
    boolean success = true;
    // The R70 layout: no preferred container and no allowLatestSubstitutes.
    if (streamSIO == R70_EXTERNALIZATION_VERSION_UID) {

       // Set to true, matching the field initializer, so old blobs behave as newly built specs.
       allowLatestSubstitutes = true;  //not persisted in this format, fill in with default value
       allowSubstitutes = ostream.readBoolean();
       asStoredConfigRefs = (Vector) ostream.readObject();
    }
    else if (streamSIO == X05_EXTERNALIZATION_VERSION_UID)           {  // add preferredContainer to external format
       allowLatestSubstitutes = true;  //not persisted in this format, fill in with default value
       allowSubstitutes = ostream.readBoolean();
       asStoredConfigRefs = (Vector) ostream.readObject();
       preferredContainer = (WTContainerRef) ostream.readObject();
    }
    else
       throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +  streamSIO+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

    return success;
  }

  public boolean isAllowSubstitutes() {
    return allowSubstitutes;
  }


  public void setAllowSubstitutes(boolean allowSubstitutes) throws WTPropertyVetoException {
      this.allowSubstitutes = allowSubstitutes;
  }

  public boolean isAllowLatestSubstitutes() {
    return allowLatestSubstitutes;
  }

  public void setAllowLatestSubstitutes(boolean allowLatestSubstitutes) throws WTPropertyVetoException {
    this.allowLatestSubstitutes = allowLatestSubstitutes;
  }
  /**
    * Appends search criteria to a copy of the specified query spec and returns
    * the resulting query spec.  The resulting query spec includes
    * additional search conditions needed to find the objects that
    * satisfy the configuration specification.
    *
    * @param spec base query specification
    *
    * @return the resulting query spec.
    *
    * @exception WTException
    * @exception QueryException
    */
  public QuerySpec appendSearchCriteria(QuerySpec spec) throws
  WTException, QueryException {

    // The container is derived lazily because specs built directly or read from older formats may
    // lack it. Its project status picks the substitute rule below.
    if ( preferredContainer == null ) {
        setPreferredContainer();
    }

    // Conditions are added to a clone, so the caller's spec is left unchanged.
    QuerySpec querySpec = (QuerySpec) spec.clone();
    querySpec.setAdvancedQueryEnabled(true);

    // the boolean expression (conditions) need to be grouped
    //
    if ( querySpec.getConditionCount() > 0)
       querySpec.appendAnd();

    // The parenthesis groups the whole criterion, so the caller's conditions AND with (in baseline
    // OR substitute) rather than only with the first term.
    querySpec.appendOpenParen();

    // must be direct refers link in the as-stored baseline
    querySpec.appendWhere(new SearchCondition(new ClassAttribute(querySpec.getClassAt(0), DATABASE_ID), "IN", inBaseline()), new int[] {0});

    //////// masters that are NOT in this spec's as-stored config must be satisfied
    //////// by the latest version that is visible within the container context of this
    //////// spec.
    if (allowLatestSubstitutes) {
        querySpec.appendOr() ;
        querySpec.appendOpenParen();

        // no version of the same master in the baseline
        querySpec.appendWhere(new wt.query.NegatedExpression(masterExistsInBaseline(querySpec.getClassAt(0), querySpec.getFromClause().getTableExpressionAt(0), querySpec.getFromClause().getAliasAt(0), new ClassAttribute(querySpec.getClassAt(0), MASTER_ID))), new int[] {});
        // Joins "no version of this master in the baseline" with the visibility test below; both
        // must hold for a substitute.
        querySpec.appendAnd();

        // see if it in the project
        if (! EPMContainerHelper.isProject(preferredContainer)) {
            // not a project so find latest
            querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0) , "iterationInfo.latest", "TRUE"), new int[] {0});
            // Outside a project, the substitute must be the latest iteration and have no one-off
            // version id.
            querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0) , "oneOffVersionInfo.identifier.oneOffVersionId", true), new int[] {0});
        } else {
            // a project so find latest within the context of the project ...
            querySpec.appendWhere(new SearchCondition(new ClassAttribute(querySpec.getClassAt(0), DATABASE_ID), "IN", inProject(preferredContainer, querySpec.getClassAt(0)) ), new int[] {0});
        }

        // Closes the substitute group opened above.
        querySpec.appendCloseParen();
    }
    //////////

    querySpec.appendCloseParen();

    return querySpec;
  }


    /**
    * Processes the specified query result with a latest configuration
    * specification and returns the resulting query result.
    *
    * @param queryResults parent results + additional search condition.
    *
    * @exception WTException
    * @see ConfigSpec
    * @see LatestConfigSpec
    */
  public QueryResult process(QueryResult queryResults) throws WTException {

        // Not externalized, so it is rebuilt on first use after reading from a stream.
        if (latestConfigSpec == null) {
           latestConfigSpec = new LatestConfigSpec();
        }
        return( latestConfigSpec.process(queryResults));
  }


    /**
    * Generate a new EPMAsStoredConfigSpec from the as-stored configuration of the given document,
    * or null if the document has none.
    */

  public static EPMAsStoredConfigSpec newEPMAsStoredConfigSpec(EPMDocument fresh) throws WTPropertyVetoException, WTException {
     // see if the document has an as-stored configuration
     EPMAsStoredConfigSpec configSpec = null;
     EPMAsStoredConfig config = EPMAsStoredHelper.getAsStoredConfig(fresh);
     // A document without an as-stored configuration yields null, not a spec.
     if (config != null) {
        configSpec = new EPMAsStoredConfigSpec();
        configSpec.setAsStoredConfig(config);
        java.util.Collection parts = new java.util.Vector();
        parts.add(fresh);
        // The preferred container comes from the given document's own container.
        configSpec.setPreferredContainer(getContainers(parts));
     }


     return configSpec;
  }


   /**
    * Generate a new EPMAsStoredConfigSpec for the given as-stored configuration.
    */

  public static EPMAsStoredConfigSpec newEPMAsStoredConfigSpec(EPMAsStoredConfig config) throws WTPropertyVetoException, WTException {

        EPMAsStoredConfigSpec configSpec = new EPMAsStoredConfigSpec();
        configSpec.setAsStoredConfig(config);
        // The preferred container comes from the documents owning the configuration.
        configSpec.setPreferredContainer();

     return configSpec;
  }


   /**
    * Generate a new EPMAsStoredConfigSpec from the as-stored configurations owned by the given documents.
    */

  public static EPMAsStoredConfigSpec newEPMAsStoredConfigSpec(java.util.List baselineMembers) throws WTPropertyVetoException, WTException {

        EPMAsStoredConfigSpec configSpec = new EPMAsStoredConfigSpec();
        // Throws WTException when none of the documents owns an as-stored configuration.
        configSpec.setAsStoredConfigRefs(baselineMembers);
        configSpec.setPreferredContainer(getContainers(baselineMembers));

     return configSpec;
  }



    /** Read the current externalization version of this object
    */
  private boolean readVersion476140337186298725L(java.io.ObjectInput indata, long localExternalizationVersion, boolean suppressException) throws java.io.IOException, ClassNotFoundException {
    boolean success = true;
    allowLatestSubstitutes = indata.readBoolean();
    allowSubstitutes = indata.readBoolean();
    asStoredConfigRefs = (Vector) indata.readObject();
    preferredContainer = (WTContainerRef) indata.readObject();
    return success;
  }
  public Object getRelationalConfigSpec() throws WTException
  {
      // With latest substitutes on, the spec is wrapped in RelationalConfigSpecBridge; otherwise
      // it is returned itself.
      return allowLatestSubstitutes ? (Object) (new RelationalConfigSpecBridge(this)) :
             (Object) this;
  }

  /**
   * Generates and returns a sub select expression that represents the as-stored baseline.
   */

    protected SubSelectExpression inBaseline() throws QueryException {
      QuerySpec querySpec = newSubSelect();
      int i0 = querySpec.appendClassList(BASELINE_MEMBER_LINK, false);
      querySpec.appendSelectAttribute(BASELINEABLE_ROLE, i0, false);
      // Only element 0 of the configurations is queried, so the vector must hold at least one
      // reference. An empty vector makes elementAt throw.
      ObjectReference ref = (ObjectReference) asStoredConfigRefs.elementAt(0); /* only the first configuration is used */
      SearchCondition c1 = new SearchCondition(BASELINE_MEMBER_LINK, EPMAS_STORED_CONFIG_ROLE, "=", ((ObjectIdentifier)ref.getKey()).getId());
      querySpec.appendWhere(c1, new int[] { i0 });
      return new SubSelectExpression(querySpec);
    }

  /**
   * Generates and returns an exists expression for a baseline member with the same master as the target.
   */

   protected ExistsExpression masterExistsInBaseline(Class masterClass, TableExpression targetTableExpression, String targetAlias, ClassAttribute masterRef) throws QueryException {
      QuerySpec querySpec = newSubSelect();

      // select null from the member link and the target class where
      // the master matches the outer target and
      // the version is a member of the baseline

      int i0 = querySpec.appendClassList(BASELINE_MEMBER_LINK, false);
      int i1 = querySpec.appendClassList(masterClass, false);
      // EXISTS looks only at whether a row exists, so NULL is selected.
      querySpec.appendSelect(KeywordExpression.NULL, new int[] { i1 }, false);

      ObjectReference ref = (ObjectReference) asStoredConfigRefs.elementAt(0);
      long configSpecId = ((ObjectIdentifier)ref.getKey()).getId();
      SearchCondition c1 = new SearchCondition(BASELINE_MEMBER_LINK, EPMAS_STORED_CONFIG_ROLE, "=", configSpecId);
      querySpec.appendWhere(c1, new int[] { i0 });

      querySpec.appendAnd();

      // Pairs the subselect's table with the outer query's table and alias. This makes the EXISTS
      // correlated: it runs for each outer row's master.
      TableExpression[] tabs = new TableExpression[] { querySpec.getFromClause().getTableExpressionAt(i1), targetTableExpression };
      String[] aliases = new String[] { querySpec.getFromClause().getAliasAt(i1), targetAlias };
      querySpec.appendWhere(new SearchCondition(new ClassAttribute(masterClass, MASTER_ID), "=", masterRef), tabs, aliases);

      // join using database ids.

      querySpec.appendAnd();

      // A row exists only when a baseline member link points at a version sharing the outer row's
      // master.
      c1 = new SearchCondition(new ClassAttribute(BASELINE_MEMBER_LINK, BASELINEABLE_ROLE), "=", new ClassAttribute(masterClass, DATABASE_ID));
      querySpec.appendWhere(c1, new int[] { i0, i1 } );

      return new ExistsExpression(querySpec);
  }


    protected QuerySpec newSubSelect() throws QueryException {
      QuerySpec subSelect = new QuerySpec();
      try {
        // A separate alias prefix keeps subselect aliases apart from those of the enclosing query.
        subSelect.getFromClause().setAliasPrefix("K");
      }
      catch (WTPropertyVetoException e) {
        throw new QueryException(e);
      }
      return subSelect;
    }



  public EPMAsStoredConfigSpec()
       throws wt.util.WTPropertyVetoException
  {

  }
  public boolean equals(Object obj) {

    if (!(obj instanceof EPMAsStoredConfigSpec))
      return false;

    EPMAsStoredConfigSpec spec = (EPMAsStoredConfigSpec) obj;
    // Only the first references are compared. This may also set preferredContainer on both specs,
    // which queries the database; a WTException then surfaces as a RuntimeException.
    boolean same = ((ObjectReference) asStoredConfigRefs.elementAt(0)).equals((ObjectReference) spec.asStoredConfigRefs.elementAt(0));
    logger.debug("equals: same as-stored baseline reference=" + same);

    if (same) {
       try {
          if ( preferredContainer == null)
            setPreferredContainer();

          if (spec.preferredContainer == null)
             spec.setPreferredContainer();

        // Containers are compared only by whether each is a project, not by identity.
        same = (EPMContainerHelper.isProject(preferredContainer) ==
       	        EPMContainerHelper.isProject(spec.preferredContainer));
       }
       catch (WTException wte) {
         throw new  RuntimeException(wte);
       }
    }
    if (same) {
       same = isAllowLatestSubstitutes() == spec.isAllowLatestSubstitutes();
       logger.debug( "equals: same allowLatestSubstitutes=" + same);
    }
    if (same) {
       same = isAllowSubstitutes() == spec.isAllowSubstitutes();
       logger.debug("equals: same allowSubstitutes=" + same);
    }
    logger.debug("equals returns " + same);
    return same;
  }

  public int hashCode() {
    if (asStoredConfigRefs == null || asStoredConfigRefs.isEmpty())
      return 0;
    return asStoredConfigRefs.elementAt(0).hashCode();
  }


  private void setAsStoredConfigRefs(java.util.List seeds) throws WTException {
    // The set comes from a HashSet, so with several owning configurations, which one lands at
    // element 0 (the one the queries use) follows set iteration order.
    asStoredConfigRefs =  new java.util.Vector( getConfigsForSeeds(seeds)); // may need to support more than a single baseline ...
  }
  private void setAsStoredConfig( EPMAsStoredConfig asStoredConfig) throws WTPropertyVetoException, WTException {
    try {
      // A null or non-persistent configuration goes to the catch below and is reported as a
      // property veto.
      if (asStoredConfig == null || !PersistenceHelper.isPersistent(asStoredConfig)) throw new WTException();
      ObjectReference ref = ObjectReference.newObjectReference(asStoredConfig);
      if (asStoredConfigRefs == null)
         asStoredConfigRefs =  new java.util.Vector();
      asStoredConfigRefs.add(ref);

    } catch(WTException wte) {
      Object pdn[] = { new PropertyDisplayName(CLASSNAME,"asStoredConfig") };
      // The message key depends only on whether the argument was null.
      String msg = asStoredConfig == null ? "22" : "7";
      LocalizableMessage current = null;
      if (asStoredConfigRefs != null) // attempt to report a more meaningful error ...
        try {
          // The current value is looked up for the message only when exactly one reference exists.
          // Lookup failures are ignored and leave it null.
          if (asStoredConfigRefs.size() == 1) {
            ObjectReference ref = ( ObjectReference) asStoredConfigRefs.firstElement();
            ref.refresh();
            current = IdentityFactory.getDisplayIdentifier(ref.getObject());
          }
      } catch (WTException wte2) { }

      throw new WTPropertyVetoException(wt.fc.fcResource.class.getName(), msg,
              pdn, new PropertyChangeEvent(this, "EPMAsStoredConfig", current
             , ((asStoredConfig == null) ? null : wt.identity.IdentityFactory.getDisplayIdentifier(asStoredConfig))) );
    }
  }
    public static Set getConfigsForSeeds(List seedDocs) throws WTException {
        try {

            QuerySpec qs = new QuerySpec();
            // Selects the class name and id of role A (the configuration) from member links whose
            // role B is a seed and that are marked owner.
            int r = qs.addClassList(EPMAsStoredMember.class, false);
            ClassAttribute roleC = new ClassAttribute(
                    EPMAsStoredMember.class, "roleAObjectRef.key.classname");
            ClassAttribute roleR = new ClassAttribute(EPMAsStoredMember.class,
                                                      EPMAS_STORED_CONFIG_ROLE);
            qs.appendSelect(roleC, new int[] {r}, false);
            qs.appendSelect(roleR, new int[]{r}, false);
            long[] seedIds = EPMQueryHelper.
                             extractIds(seedDocs); //okay since we know seeds are EPMDocuments
            qs.appendWhere(
                    EPMQueryHelper.
                    buildExpression(EPMAsStoredMember.class, BASELINEABLE_ROLE, seedIds),
                    new int[] {r});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(EPMAsStoredMember.class, "owner", "TRUE"),
                           new int[] {r});

            // A HashSet, so seeds sharing one owning configuration yield a single reference.
            Set asStoredConfigRefs = new HashSet();
            Class asStoredConfigClass;
            long asStoredConfigId;
            QueryResult asStoredResult = PersistenceHelper.manager.find((StatementSpec)qs);
            while (asStoredResult.hasMoreElements()) {
                Object[] asStoredConfigInfo = (Object[])asStoredResult.nextElement();
                //the set weeds out duplicate configs
                asStoredConfigClass =
                        Class.forName( (String) asStoredConfigInfo[0]);
                // The id column comes back as BigDecimal and is narrowed to long.
                asStoredConfigId = ( (BigDecimal)
                                     asStoredConfigInfo[1]).
                                   longValue();
                asStoredConfigRefs.add(
                        ObjectReference.newObjectReference(
                                ObjectIdentifier.newObjectIdentifier(
                                            asStoredConfigClass,
                                            asStoredConfigId)));
            }
            // No owning configuration for any seed is an error listing the seeds' display
            // identities.
            if (asStoredConfigRefs.isEmpty()) {
                List modelDocNumbers = new ArrayList();
                for (Iterator iter = seedDocs.iterator(); iter.hasNext(); ) {
                    // Every seed must be an EPMDocument or this cast fails.
                    EPMDocument doc = (EPMDocument) iter.next();
                    modelDocNumbers.add(doc.getDisplayIdentity());
                }
                Object[] args = {new LocalizableMessageCollection(
                        modelDocNumbers)};
                throw new WTException(EPMRESOURCE, EPMResource.NO_AS_STORED_CONFIGURATION, args);
            }
            return asStoredConfigRefs;
        } catch (ClassNotFoundException cnfe) {
            throw new WTException(cnfe);
        }
    }




  /**
   * Generates and returns a sub select expression that represents the versions visible in the given project.
   */

    private SubSelectExpression inProject(WTContainerRef projectRef, Class masterClass) throws WTException {
      try {
        QuerySpec subSelect = new QuerySpec();
        int c1 = subSelect.addClassList(masterClass, false);
        subSelect.appendSelectAttribute(DATABASE_ID, c1, false);

        SandboxConfigSpec configSpec = SandboxConfigSpec.newSandboxConfigSpec(projectRef, true, true, null);
        subSelect = (QuerySpec)configSpec.appendSearchCriteria( subSelect);
        return new SubSelectExpression(subSelect);
      }
      catch (WTPropertyVetoException propertyVeto ) {
         throw new WTException(propertyVeto);
      }
  }



/* ********************************************* Private Utilities ********** */


  // Derive the preferred container from the owners of the as-stored configurations
  private void setPreferredContainer() throws WTException {
      // The container is derived from the documents owning the configurations, so the references
      // must already be set.
      if (asStoredConfigRefs == null) {
          throw new WTException("Internal Error: as-stored configuration is null.");
      }
      setPreferredContainer(getOwnerContainers(asStoredConfigRefs));
  }


  // Prefer a ProjectContainer, otherwise take the last container
  private void setPreferredContainer(java.util.Collection containers) throws WTException {

    // An empty collection is rejected; a preferred container is always required.
    if (containers.size() == 0)
       throw new WTException("Internal Error: no container");

    WTContainerRef containerRef = null;
    java.util.Iterator ref = containers.iterator();
    // The first project container wins. Otherwise the last one iterated is taken, in the set's
    // iteration order.
    while (ref.hasNext()) {
        containerRef = (WTContainerRef) ref.next();
        // See if passed Id is for a ProjectContainer
        if (EPMContainerHelper.isProject(containerRef)) {
            preferredContainer = containerRef;
            break;
        }
    }
    // A container already set is kept unless a project container is found.
    if (preferredContainer == null) {
        preferredContainer = containerRef;
    }
  }

  /**
   * One container per document; the set drops repeats.
   */
  protected static WTSet getContainers(java.util.Collection parts) throws WTException {

    WTSet containers = new WTHashSet();
    java.util.Iterator ref = parts.iterator();
    WTContainerRef pContainerRef;
    while (ref.hasNext()) {
       pContainerRef = WTContainerHelper.getContainerRef((EPMDocument) ref.next());
       containers.add(pContainerRef);
    }

    return containers;
  }


    private static WTSet getOwnerContainers(Collection asStoredConfigs) throws
            WTException {
        // select the containers of the documents owning the as-stored configurations
        QuerySpec qs = new QuerySpec();
        int m = qs.addClassList(EPMDocument.class, false);
        int r = qs.addClassList(EPMAsStoredMember.class, false);
        ClassAttribute classRef = new ClassAttribute(EPMDocument.class,
                "containerReference.key.classname");
        ClassAttribute idRef = new ClassAttribute(EPMDocument.class,
                "containerReference.key.id");
        qs.appendSelect(classRef, new int[] {m}, false);
        qs.appendSelect(idRef, new int[] {m}, false);

        qs.appendWhere(EPMQueryHelper.buildExpression(
                EPMAsStoredMember.class, EPMAS_STORED_CONFIG_ROLE,
                extractIds(asStoredConfigs)), new int[] {r});
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(EPMAsStoredMember.class,
                "owner",
                "TRUE"), new int[] {r});
        qs.appendAnd();
        SearchCondition sc = new SearchCondition(EPMDocument.class, DATABASE_ID,
                EPMAsStoredMember.class,
                BASELINEABLE_ROLE);
        // Joins each document to the member link that names it as role B.
        qs.appendWhere(sc, new int[] {m, r});

        WTSet containers = new WTHashSet();
        QueryResult containerResults = PersistenceHelper.manager.find((StatementSpec) qs);
        while (containerResults.hasMoreElements()) {
            Object[] containerInfo = (Object[]) containerResults.nextElement();
            // The reference is built from the selected columns starting at index 0, so keep the
            // class-name-then-id select order.
            containers.add(WTContainerRef.newWTContainerRef(containerInfo, 0));
        }
        return containers;
    }

    /**
     * Elements must be ObjectReference with ObjectIdentifier keys; ids follow iteration order.
     */
    private static long[] extractIds(Collection asStoredConfigRefs) throws WTException {
        long[] ids = new long[asStoredConfigRefs.size()];
        Iterator iter = asStoredConfigRefs.iterator();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((ObjectIdentifier)
                    ( (ObjectReference) iter.next()).getKey())
                    .getId();
        }
        return ids;
    }

  private final static Class BASELINE_MEMBER_LINK = wt.epm.workspaces.EPMAsStoredMember.class;
  /**
   * Role A of the member link is the as-stored configuration.
   */
  private final static String EPMAS_STORED_CONFIG_ROLE = "roleAObjectRef.key.id";
  /**
   * Role B of the member link is the member version.
   */
  private final static String BASELINEABLE_ROLE = "roleBObjectRef.key.id";
  private final static String DATABASE_ID = "thePersistInfo.theObjectIdentifier.id";
  private final static String MASTER_ID = "masterReference.key.id";
  private static final EPMLogger logger = EPMLogger.getLogger(EPMAsStoredConfigSpec.class);
}

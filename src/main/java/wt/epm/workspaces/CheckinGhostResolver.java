/*
 * Sorts the EPM documents of a check-in payload into real parents and placeholders, then queries
 * each placeholder reached from a parent through a dependency link and registers it as a tuple
 * with the inherited resolver. After resolve(), each tuple in the ignore set is cleaned up. Its
 * link is deleted, its placeholder id leaves the payload, and the placeholder itself is deleted
 * unless its CAD name is still used by others. Each affected parent's missing-dependents flag is
 * brought in line with the resolver's missing set. The inner tuple class holds one parent, link,
 * placeholder id and CAD name and answers the superclass's questions from them.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMAuthoringAppVersion;
import wt.epm.EPMDocument;
import wt.epm.EPMGhostResolver;
import wt.epm.query.Query;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.util.EPMHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Participants and tuples are registered with the inherited resolver state, then resolve() runs,
 * and the missing, used and ignore getters are read only after it.
 */
public class CheckinGhostResolver 
   extends EPMGhostResolver
{
  public CheckinGhostResolver(EPMWorkspace wsp,
                              EPMGhostResolverDelegate delegate)
  {
    // Workspace and delegate go straight to the superclass; the outer class keeps no fields of its
    // own.
    super(wsp, delegate);
  }

  
  //
  // overrides superclass behavior to know about placeHolders
  //
  public WTKeyedMap processGhosts(WTKeyedMap payload)
    throws WTException
  {
    // Only EPMDocument keys take part; any other payload entries pass through and stay in the
    // returned map.
    Collection c = 
      EPMHelper.filterObjects(payload.keySet(), EPMDocument.class);
    
    Collection placeHolders = new ArrayList(c.size());
    for (Iterator it = c.iterator(); it.hasNext(); )
    {
      EPMDocument doc = (EPMDocument) it.next();
      if (!doc.isPlaceHolder()) 
      {
        // Each non-placeholder document becomes an operation participant, a candidate parent for
        // the query below.
        addOperationParticipant(doc);
        continue;
      }
      placeHolders.add(doc);
    }

    // The query runs only with at least one placeholder and at least one parent; otherwise no
    // tuples are added before resolve().
    if ((placeHolders.size() > 0) && (getOperationParticipant().size() > 0))
    {
      // Query rows return only p.id, so parents are indexed by numeric id to map each row back to
      // the in-memory parent object.
      Map parentMap = indexById(getOperationParticipant());
      // One query per link class from getLinks(): the class name is spliced into the join so p
      // reaches master m through that link type, and m reaches its iterations g, kept only where g
      // is a placeholder.
      for (Iterator lit = Arrays.asList(getLinks()).iterator(); lit.hasNext(); )
      {
        Query q = new Query("select p.id, l, g.id, m.CADName " + 
                            "  from wt.epm.EPMDocument p, " +
                            "       wt.epm.EPMDocumentMaster m, " +
                            "       wt.epm.EPMDocument g, " + 
                            "       (p, " + ((Class) lit.next()).getName() + " l, m), " +
                            "       (m, wt.epm.MasterIteration mi, g) " +
                            " where p in (:parents) and g.placeHolder = true");
        q.setParam("parents", getOperationParticipant());
        for (Iterator it = q.executeList().iterator(); it.hasNext(); )
        {
          Object[] row = (Object[]) it.next();
          // longValue() boxes to Long, matching the Long keys built in indexById; a key of another
          // boxed type would not be found.
          EPMDocument parent     = (EPMDocument) parentMap.get(((Number) row[0]).longValue());
          EPMDependencyLink link = (EPMDependencyLink) row[1];
          Number id              = (Number) row[2];
          String cadName         = (String) row[3];
          addGhostTuple(new CheckinGhostTuple(parent, link, id, cadName));
        }
      }
    }

    // resolve() must come after all tuples are added, since the missing, used and ignore sets read
    // below come out of it.
    resolve();
    // npayload is the same map object as payload, so the removals below also change the caller's
    // map.
    WTKeyedMap npayload = payload;

    Set missing = getMissingDependents();

    // cache a set of still used ghost names
    Set stillUsed = getUsedByOthers();
    
    // delete ghost identifiers left,
    // and update missing dependents
    Collection toBeRemoved = getIgnore();

    WTSet parentsToBeUpdated = new WTHashSet(toBeRemoved.size());
    WTSet ghostsToBeDeleted = new WTHashSet(toBeRemoved.size());
  
    for (Iterator it = toBeRemoved.iterator(); it.hasNext();)
    {
      CheckinGhostTuple gt = (CheckinGhostTuple) it.next();

      ghostsToBeDeleted.add(gt.getDependency());

      ObjectIdentifier gId = gt.getGhostId();
      npayload.remove(gId);
      // A placeholder whose CAD name another user still needs leaves the payload but is kept in
      // the database.
      if (!stillUsed.contains(gt.getGhostCadName()))
        ghostsToBeDeleted.add(gId);

      EPMDocument parent   = gt.getParent();
      // The flag becomes whether the parent's CAD name is in the missing set; e.g. stored true and
      // computed true means no write, while true to false or false to true marks the parent for
      // saving.
      boolean partialParent = missing.contains(parent.getCADName());
      if (parent.isMissingDependents() != partialParent)
      {
        try
        {
          parent.setMissingDependents(partialParent);
        }
        catch (WTPropertyVetoException ve)
        {
          // The veto is wrapped so WTException stays the only checked exception of this method.
          throw new WTException(ve);
        }
        parentsToBeUpdated.add(parent);
      }
    }
  
    // update parents if necessary
    if (parentsToBeUpdated.size() > 0)
    {
      // Changed parents are connected to the payload key set, then all are saved in one batch
      // call.
      npayload.wtKeySet().connectAll(parentsToBeUpdated, false);
      PersistenceHelper.manager.save(parentsToBeUpdated);
    }

    if (ghostsToBeDeleted.size() > 0)
      PersistenceHelper.manager.delete(ghostsToBeDeleted);

    return npayload;
  }

  /**
   * Builds a map from each parent's object identifier id to the parent; if two parents share an
   * id, the last one wins.
   */
  private Map<Long, EPMDocument> indexById(Collection parents)
    throws WTException
  {
    Map ret = new HashMap(parents.size());
    for (Iterator it = EPMHelper.persistableIterator(parents); it.hasNext(); )
    {
      EPMDocument parent = (EPMDocument) it.next();
      ret.put(parent.getPersistInfo().getObjectIdentifier().getId(),
              parent);
    }
    
    return ret;
  }

  //
  // internals
  //
  private class CheckinGhostTuple extends EPMGhostResolver.GhostTuple
  {
    private EPMDocument parent;
    private EPMDependencyLink dependency;
    private ObjectIdentifier ghostId;
    private String ghostCadName;

    CheckinGhostTuple(EPMDocument parent, EPMDependencyLink dependency,
                      Number id, String cadName)
      throws WTException
    {
      // Used for query rows: the raw numeric ghost id becomes an EPMDocument object identifier.
      this(parent, dependency, 
           ObjectIdentifier.newObjectIdentifier(EPMDocument.class,
                                                id.longValue()),
           cadName);
    }
    
    CheckinGhostTuple(EPMDocument parent, EPMDependencyLink dependency,
                      ObjectIdentifier ghostId, String ghostCadName)
      throws WTException
    {
      this.parent        = parent;
      this.dependency    = dependency;
      this.ghostId       = ghostId;
      this.ghostCadName  = ghostCadName;
    }
    
    public EPMDocument getParent()
    { return parent;}

    /**
     * Returns null instead of throwing when the tuple has no parent.
     */
    public String getParentCadName()
    { return (parent == null) ? null : parent.getCADName(); }

    public boolean isParentMissingDependents()
      throws WTException
    { return (
        (parent != null) && (parent.isMissingDependents())
    ); }
    
    public EPMAuthoringAppVersion getAuthoringAppVersion()
      throws WTException
    { return (parent == null) ? null : parent.getAuthoringAppVersion(); }

    public ObjectIdentifier getGhostId()
    { return ghostId;}


    public String getGhostCadName()
    { return ghostCadName;}


    /**
     * True whenever a ghost identifier was supplied to the constructor.
     */
    public boolean isGhostExist()
    { return (ghostId != null); }
    
    public EPMDependencyLink getDependency()
    { return dependency;}


    public String getUniqueId()
      throws WTException
    { return dependency.getUniqueNDId();}


    public boolean isReference()
      throws WTException
    { return (dependency instanceof EPMReferenceLink); }


    public boolean isRequired()
      throws WTException
    { return dependency.isRequired(); }


    protected EPMReferenceType getReferenceType()
      throws WTException
    {
      // Only reference links carry a reference type; any other dependency link yields null.
      return (isReference()) ? 
        ((EPMReferenceLink) dependency).getReferenceType() : null;
    }


    public TypeDefinitionReference getTypeDefinitionReference()
      throws WTException
    { return parent.getTypeDefinitionReference(); }


    public WTContainer getParentContainer()
      throws WTException
    { return parent.getContainer(); }

  }
  
  
}

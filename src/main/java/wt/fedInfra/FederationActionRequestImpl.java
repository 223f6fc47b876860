package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fedInfra.schema.federationAction.jaxb.FedAction;
import wt.fedInfra.schema.federationAction.jaxb.FedActionError;
import wt.fedInfra.schema.federationAction.jaxb.FedActions;
import wt.fedInfra.schema.federationAction.jaxb.FedObject;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionObject;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;

/**
 * This class represents the package details for the list of objects that are received or to be sent for carrying out certain actions
 */
public class FederationActionRequestImpl implements FederationActionRequest
{

  /**
   * Contains the list of actions
   */
  protected FedActions federationActions;
  /**
   * list of actions cursor
   */
  private Iterator<FedAction> actionIterator;
  /**
   * current action in the list of all actions
   */
  private FedAction currentAction;
  /**
   * list of errors cursor
   */
  private Iterator<FedActionError> errorIterator;
  /**
   * current action error in the list of all actions errors
   */
  private FedActionError currentActionError;

  /**
   * Flag for a request being sent again; only stored and returned here.
   */
  private boolean resend;
  /**
   * A boolean flag used to indicate if the request is a preview.
   */
  private boolean isPreview;
  /**
   * String - lock type
   */
  private String lockType;
  /**
   * A dictionary of named attributes carried along with the request
   */
  private Map<String, Object> attributeMap = new HashMap<>();

  @Override
  public Object getAttribute(String key)
  {
    return attributeMap.get(key);
  }

  @Override
  public Set<String> getAttributeNames()
  {
    // Returns the live key set, so removing from it removes attributes.
    return attributeMap.keySet();
  }

  @Override
  public void setAttribute(String key, Object value)
  {
    attributeMap.put(key, value);
  }

  @Override
  public boolean isPreview()
  {
    return isPreview;
  }

  @Override
  public void setPreview(boolean p)
  {
    isPreview = p;
  }

  @Override
  public String getLockType()
  {
    return lockType;
  }

  @Override
  public void setLockType(String lockType)
  {
    this.lockType = lockType;
  }

  /**
   * Default Constructor for this class.
   */
  public FederationActionRequestImpl()
  {
    // Always true at this point because field initialisers run first; the later null checks guard
    // subclasses that may clear the field.
    if (null == federationActions)
    {
      federationActions = new FedActions();
    }
  }

  /**
   * Returns a string representing the name of the repository to which send the actions given in this class
   * 
   * @return String
   */
  @Override
  public String getTargetRepository()
  {
    return federationActions.getTargetRepository();
  }

  /**
   * Returns a string representing the name of the repository from which the actions were sent.
   * 
   * @return String
   */
  @Override
  public String getSourceRepository()
  {
    return federationActions.getSourceRepository();
  }

  /**
   * Returns an unmodifiable list of FedAction objects.
   *
   * @return List&lt;FedAction&gt;
   */
  @Override
  public List<FedAction> getActionListAsReadyOnly()
  {
    if (null == federationActions)
    {
      return null;
    }
    // A read-only view; later addAction calls still show through it.
    return Collections.unmodifiableList(federationActions.getAction());
  }

  /**
   * Advances to the next FedAction in the list of FedAction objects and returns it, or null when there are no more
   * 
   * @return FedAction
   */
  @Override
  public FedAction getNextAction()
  {
    if (null == federationActions)
    {
      return null;
    }
    // The iterator is created lazily on first call and never reset, so a full pass can be made
    // only once; adding actions after iteration starts may throw ConcurrentModificationException
    // from the list.
    if (null == actionIterator)
    {
      actionIterator = federationActions.getAction().iterator();
    }
    if (actionIterator.hasNext())
    {
      currentAction = actionIterator.next();
    }
    else
    {
      currentAction = null;
    }
    // Returns null once the list is exhausted, which also clears the current action.
    return ((currentAction != null) ? currentAction : null);
  }

  /**
   * Returns the current FedAction object in the list of FedAction objects The current FedAction is the FedAction under which the objects are grouped in the FedAction objects
   * hierarchy
   * 
   * @return FedAction
   */
  @Override
  public FedAction getCurrentAction()
  {
    return currentAction;
  }

  /**
   * Advances to the next FedActionError in the list of FedActionError objects and returns it, or null when there are no more
   *
   * @return FedActionError
   */
  @Override
  public FedActionError getNextError()
  {
    if (null == federationActions)
    {
      return null;
    }
    // Error cursor is independent of the action cursor and likewise one pass only.
    if (errorIterator == null)
    {
      errorIterator = federationActions.getActionError().iterator();
    }
    if (errorIterator.hasNext())
    {
      currentActionError = errorIterator.next();
    }
    else
    {
      currentActionError = null;
    }
    return ((currentActionError != null) ? currentActionError : null);
  }

  /**
   * Returns a list of FedPackage objects.
   *
   * @return List&lt;FedPackage&gt;
   */
  @Override
  public List<FedPackage> getObjectsForCurrentAction()
  {
    // Null when no current action, including after iteration ends.
    List<FedPackage> objList = null;
    if (currentAction != null)
    {
      objList = currentAction.getPackage();
    }
    return objList;
  }

  /**
   * Returns a list of FedPackage objects.
   *
   * @return List&lt;FedPackage&gt;
   */
  @Override
  public List<FedPackage> getObjectsForCurrentError()
  {
    List<FedPackage> objList = null;
    if (currentActionError != null)
    {
      objList = currentActionError.getPackage();
    }
    return objList;
  }

  /**
   * Adds an action of the given type with the corresponding packages.
   * 
   * @param actionType
   * @param packageList
   *          A collection of individual objects that are specific to this action.
   */
  public void addAction(String actionType, List<FedPackage> packageList)
  {
    if (null == federationActions)
    {
      federationActions = new FedActions();
    }

    FedAction fedAction = new FedAction();
    fedAction.setActionType(actionType);
    // The list is copied into the action, so later changes to packageList are not seen.
    fedAction.getPackage().addAll(packageList);
    federationActions.getAction().add(fedAction);
  }

  public void addLocatableAction(String actionType, List<LocatableFedActionPackage> packageList)
  {
    if (null == federationActions)
    {
      federationActions = new FedActions();
    }

    FedAction fedAction = new FedAction();
    fedAction.setActionType(actionType);
    // Locatable actions carry packages in getLocatablePackage, not getPackage, so
    // getObjectsForCurrentAction returns an empty list for them.
    fedAction.getLocatablePackage().addAll(packageList);
    federationActions.getAction().add(fedAction);

  }

  /**
   * Creates an instance of FedPackage holding a FedObject for each given ufid.
   * 
   * @param pkgUfid
   * @param objectList
   *          a collection of ufids for FedObjects that are part of the package
   * @return FedPackage
   */
  public static FedPackage createFedPackage(String pkgUfid, Collection<String> objectList)
  {
    FedPackage fedPkg = new FedPackage();
    fedPkg.setUfid(pkgUfid);

    // Duplicate ufids produce duplicate FedObjects.
    for (String objUfid : objectList)
    {
      FedObject fedObj = new FedObject();
      fedObj.setUfid(objUfid);
      fedPkg.getObject().add(fedObj);
    }

    return fedPkg;
  }

  public static LocatableFedActionPackage createLocatablePackage(String pkgName, Collection<String> objectList)
  {
    LocatableFedActionPackage locPkg = new LocatableFedActionPackage();
    locPkg.setPkgName(pkgName);

    for (String locObjId : objectList)
    {
      LocatableFedActionObject fedObj = new LocatableFedActionObject();
      fedObj.setLocalId(locObjId);
      locPkg.getObject().add(fedObj);
    }

    return locPkg;
  }

  public static LocatableFedActionPackage createBACLocatablePackage(String pkgName, Map<String, ArrayList<String>> objectList)
  {
    LocatableFedActionPackage locPkg = new LocatableFedActionPackage();
    locPkg.setPkgName(pkgName);

    // Each local id is tagged with its map key as the object type; order follows the map's
    // iteration.
    for (String type : objectList.keySet())
    {
      ArrayList<String> objIds = objectList.get(type);
      for (int i = 0; i < objIds.size(); i++)
      {
        LocatableFedActionObject fedBacObj = new LocatableFedActionObject();
        fedBacObj.setLocalId(objIds.get(i));
        fedBacObj.setObjectType(type);
        locPkg.getObject().add(fedBacObj);
      }
    }
    return locPkg;
  }

  /**
   * Sets the target destination for the Federation Action Request
   *
   * @param repository
   * @see wt.ufid.Repository
   * @see #getTargetRepository
   */
  public void setTargetRepository(String repository)
  {
    federationActions.setTargetRepository(repository);
  }

  /**
   * Sets the origin of the Federation Action Request
   *
   * @param repository
   * @see wt.ufid.Repository
   * @see #getSourceRepository
   */
  public void setSourceRepository(String repository)
  {
    federationActions.setSourceRepository(repository);
  }

  @Override
  public boolean isResend()
  {
    return resend;
  }

  @Override
  public void setResend(boolean resend)
  {
    this.resend = resend;
  }
}

/*
 * Mirrors a document held by a remote federated source as a local WTDocument whose master,
 * attributes and content items come from the source service instead of local edits. getMaster
 * finds the master lazily: first through the stored reference, then by asking the source service
 * for the associated master and swapping in any persistent copy of it. preset, refresh and
 * postStore pull attributes and content lists from the source, and refresh and postStore then
 * reconcile the local content items in updateContentItems before reloading the object. The source
 * name and number live on the master, so their accessors go through getMaster, while update always
 * throws so that the proxy is never written back.
 */
package wt.federation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.introspection.WTIntrospector;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

@GenAsPersistable(
	superClass=WTDocument.class,
	interfaces={Federated.class},
	versions=-6310009598261854272L,
	properties={
		@GeneratedProperty(name="sourceAttributes", type=Hashtable.class,
			columnProperties=@ColumnProperties(columnType=ColumnType.BLOB))
	},
	foreignKeys={
		@GeneratedForeignKey(
			foreignKeyRole=@ForeignKeyRole(
				name="master",
				type=wt.federation.ProxyDocumentMaster.class,
				cascade=false,
				constraints=@PropertyConstraints(required=true),
				accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)
			),
			myRole=@MyRole(
				name="iteration",
				cascade=false,
				accessors=@PropertyAccessors(
					setAccess=SetAccess.PROTECTED,
					getAccess=GetAccess.PRIVATE
					)
				)
				
		)
	}
)
public class ProxyDocument extends _ProxyDocument
{
  static final long serialVersionUID = 1L;
  // Read once at class load from the local property wt.federation.verbose, default false; it only
  // gates diagnostic prints to standard output.
  private static boolean VERBOSE;
  // Cache filled by getMaster on its first successful lookup. Nothing in this class resets it once
  // set, so later calls skip the reference and the remote service.
  private Mastered master = null;
  // Filled by refresh and postStore just before updateContentItems. That method removes matched
  // entries from this list as it works and sets it to null when it finishes.
  private Vector sourceContentList;

  static 
  {
    try 
    {
      // A failure here becomes an ExceptionInInitializerError, so the class cannot be loaded at
      // all.
      VERBOSE =
	WTProperties.getLocalProperties().getProperty("wt.federation.verbose",
						      false);
    }
    catch (Throwable thrown) 
    {
      System.err.println("Error initializing " + CLASSNAME);
      thrown.printStackTrace(System.err);
      throw new ExceptionInInitializerError(thrown);
    }
  }

  public String getSourceName() 
  {
    try
    {
      // The first call may trigger a remote master lookup through getMaster.
      return ((ProxyDocumentMaster) getMaster()).getSourceName();
    }
    catch (NullPointerException npe)
    {
      // This occurs if getMaster returns null
      return null;
    }
    catch (ClassCastException e)
    {
      // Occurs if the mastered is not a ProxyDocumentMaster
      return null;
    }
  }

  public void setSourceName(String sName)
    throws WTPropertyVetoException 
  {
    // The value is written to the master object, not to this iteration.
    try
    {
      ((ProxyDocumentMaster) getMaster()).setSourceName(sName);
    }
    catch (ClassCastException e)
    {
      // Occurs if the mastered is not a ProxyDocumentMaster
    }
  }

  public String getSourceNumber() 
  {
    try
    {
      return ((ProxyDocumentMaster) getMaster()).getSourceNumber();
    }
    catch (NullPointerException npe)
    {
      // This occurs if getMaster returns null
      return null;
    }
    catch (ClassCastException e)
    {
      // Occurs if the mastered is not a ProxyDocumentMaster
      return null;
    }
  }

  public void setSourceNumber(String sNumber)
    throws WTPropertyVetoException 
  {
    try
    {
      ((ProxyDocumentMaster) getMaster()).setSourceNumber(sNumber);
    }
    catch (ClassCastException e)
    {
      // Occurs if the mastered is not a ProxyDocumentMaster
    }
  }

  /////////////////////////////////////////////////////
  // Master access
  /////////////////////////////////////////////////////
  public Mastered getMaster() 
  {
    // Return the cached master without any reference lookup or remote call.
    if (master != null) 
    {
      return (master);
    }
    try 
    {
      ObjectReference masterRef = getMasterReference();
      // if masterRef is not null the master is persistent
      if (masterRef != null) 
      {
	master = (Mastered) masterRef.getObject();
	return (master);
      }

      // Without a source service the result is null and nothing is cached, so a later call tries
      // again.
      FederatedService fedService = getService();
      if (fedService == null) 
      {
	return (null);
      }

      // Ask the source service for the associated master
      Hashtable params = new Hashtable();
      params.put("sourceObjectId", sourceObjectId);

      // Finds the class declared for the "master" role of this class (ProxyDocumentMaster in the
      // annotation above). The translation table turns it into the group name sent as masterClass
      // alongside sourceObjectId.
      Class oClass = (WTIntrospector.getClassInfo(this.getClass())).getOtherSideRole("master").getValidClass();  

      String groupIdentity =
      	((FederatedInfoEngineService) fedService).getTranslationTable()
      						.getGroupForClass(oClass);
      
      params.put("masterClass", groupIdentity);

      // A null URL means the service has no retrieveAssociatedMaster action; null is returned and
      // nothing is cached.
      String url =
	fedService.getActionURL("com.ptc.retrieveAssociatedMaster", params);
      if (url == null) 
      {
	return (null);
      }
      InfoEngineInputStream iestream =
	new InfoEngineInputStream((FederatedInfoEngineService) fedService);
      // The fetched object is cached before the persistence check, so it stays cached even if a
      // later step throws.
      master = (Mastered) iestream.readRemoteObject(url);
      if (master != null) 
      {
	// get the persistent instance of the master
	Mastered tempMaster =
	  (Mastered) FederationHelper.service.getPersistentInstance((Federated) master);
	if (tempMaster != null) 
	{
	  master = tempMaster;
	}
	else if ((((WTDocumentMaster) master).getDocType()) != null) 
	{
	  setDocType(((WTDocumentMaster) master).getDocType());
	}
      }
      return (master);
    }
    catch (Exception e) 
    {
      e.printStackTrace();
      return (null);
    }
  }


  /////////////////////////////////////////////////////
  // Component-specific methods
  /////////////////////////////////////////////////////
  public static ProxyDocument newProxyDocument()
    throws WTException 
  {
    ProxyDocument proxy = new ProxyDocument();
    proxy.initialize();
    return (proxy);
  }

  public static ProxyDocument newProxyDocument(WTDocumentMaster _master)
    throws WTException 
  {
    ProxyDocument proxy = new ProxyDocument();
    proxy.initialize(_master);
    return (proxy);
  }

  protected void initialize(WTDocumentMaster _master)
    throws WTException 
  {
    // Delegates to WTDocument initialization with the given master.
    super.initialize(_master);
  }
  
  public static ProxyDocument newProxyDocument(String name,
                                               String number,
                                               DocumentType documentType)
    throws WTException 
  {
    ProxyDocument proxy = new ProxyDocument();
    proxy.initialize(name, number, documentType);
    return (proxy);
  }

  protected void initialize(String name,
			    String number,
			    DocumentType type)
    throws WTException 
  {
    // Delegates to WTDocument initialization with a name, number and type.
    super.initialize(name, number, type);
  }


  /////////////////////////////////////////////////////
  // Implementation of interface Federated.
  /////////////////////////////////////////////////////
  public FederatedService getService()
    throws FederationServicesException 
  {
    try 
    {
      // Exceptions other than FederationServicesException are wrapped in one, the same pattern
      // used by every Federated method here.
      return (FederationHelper.service.getService(this));
    }
    catch (Exception e) 
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw new FederationServicesException(e);
    }
  }
  

  public void preset()
    throws FederationServicesException 
  {
    try
    {
      // Attributes are fetched before the revision-controlled preset runs.
      retrieveSourceAttributes();

      FederationUtilities.presetRevisionControlled(this);

    }
    catch (Exception e)
    {
      if (VERBOSE) 
      {
	System.out.println(CLASSNAME + ".preset: caught exception " + e);
      }
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }
  }
  

  public void refresh()
    throws FederationServicesException 
  {
    try
    {
      // The service refresh runs first. Local attributes and content are only reloaded if the
      // object is no longer stale afterwards; if it is still stale, nothing local changes.
      FederationServerHelper.service.refresh(this);

      if (!FederationServerHelper.isStale(this)) 
      {
	retrieveSourceAttributes();

	// Must be set before updateContentItems, which synchronizes on this list and reads it.
	sourceContentList =
	  FederationUtilities.retrieveSourceContents(sourceObjectId,
						     getService());

	// Sync the Windchill content items with the source contents
	updateContentItems();
	// Reload the stored state after the content changes made above.
	PersistenceHelper.manager.refresh(this, true, true);
      }
    }
    catch (Exception e) 
    {
      if (VERBOSE) 
      {
	System.out.println(CLASSNAME + ".refresh: caught exception " + e);
      }
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }
  }
  

  public void refreshIfStale()
    throws FederationServicesException 
  {
    // Skips the whole refresh, including its remote calls, when the object is not stale.
    if (FederationServerHelper.isStale(this)) 
    {
      refresh();
    }
  }


  public void update()
    throws FederationServicesException 
  {
    // Always fails: proxies are read-only, and the class name is passed as the message parameter.
    Object [] params = {this.getClass().getName()};
    throw new FederationServicesException(null, 
					  "wt.federation.federationResource", 
					  federationResource.PROXY_UPDATE_NOT_ALLOWED, params);
  }
  
  public void prepareForStore()
    throws FederationServicesException 
  {
    try 
    {
      // This may trigger the remote master lookup. A federated master that is not yet persistent
      // is stored first, so the master set on this document refers to a stored object.
      Mastered mastered = getMaster();
      if (mastered instanceof Federated
	  && !PersistenceHelper.isPersistent(mastered))
      {
	FederationHelper.service.storeProxy((Federated) mastered);
	setMaster(mastered);
      }
      else
      {
	setMaster(mastered);
      }
    }
    catch (Exception e) 
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }
  }

  public QueryResult findLinks(Class targetClass, 
			       String roleName, 
			       Persistable context)
    throws FederationServicesException 
  {
    try 
    {
      // Delegates the link search to the federation service with this proxy as the source object.
      return (FederationHelper.service.findObjects(targetClass, this, roleName, context));
    }
    catch(Exception e) 
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }    
  }


  public QueryResult navigate(String roleName, Class targetClass, boolean recursive)
    throws FederationServicesException 
  {
    try 
    {
      // Delegates navigation by role name and target class to the federation service.
      return (FederationHelper.service.navigate(this, roleName, targetClass, recursive));
    }
    catch(Exception e) 
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    } 
  }


  public QueryResult navigate(String roleName, QuerySpec spec, boolean recursive)
    throws FederationServicesException 
  {
    try 
    {
      // Same as the other navigate, but the targets are chosen by a query spec.
      return (FederationHelper.service.navigate(this, roleName, spec, recursive));
    }
    catch(Exception e) 
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }  
  }


  public void postStore()
    throws FederationServicesException 
  {
    // Sync up the content items with the source.
    sourceContentList = FederationUtilities.retrieveSourceContents(sourceObjectId, getService());
    updateContentItems();
    try
    {
      PersistenceHelper.manager.refresh(this, true, true);      
    }
    catch (Exception e)
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }    
  }

  // Reads the fields in a fixed order that must match the order they were written. The superclass
  // readExternal runs first unless this call is an override.
  boolean readVersion_6310009598261854272L(ObjectInput input, long version, boolean isOverride)
    throws IOException, ClassNotFoundException
  {
    //if isOverride, this code is an override to the super class
    if (!isOverride)
    {
      //If there isn't an override, then we call the super class's
      //readExternal method
      super_readExternal_ProxyDocument(input);
    }

    expirationTime = input.readLong();
    refreshTime = input.readLong();
    serviceId = (ServiceIdentifier)input.readObject();
    sourceAttributes = (Hashtable)input.readObject();
    sourceObjectId = (String)input.readObject();
    sourceURL = (String)input.readObject();

    return true;
  }
  // Starts with no service or source id, refreshTime 0 and expirationTime -1.
  public ProxyDocument()
    throws WTException 
  {
    super.initialize();
    serviceId = null;
    sourceObjectId = null;
    refreshTime = 0L;
    expirationTime = -1L;
  }
  // Replaces sourceAttributes with the source's current values. With no service or no
  // sourceObjectId, the existing table is kept.
  private void retrieveSourceAttributes()
    throws FederationServicesException 
  {
    try
    {
      FederatedService fedService = getService();
      if (fedService == null) 
      {
	//if there is no source service, do nothing
	return;
      }
      if (sourceObjectId == null) 
      {
	//if there is no source object id, do nothing
	return;
      }

      sourceAttributes = fedService.retrieveAttributes(sourceObjectId);
    }
    catch (Exception e)
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }
  }
  
  // Makes the local content items match sourceContentList. Each local item is matched to a source
  // item with the same source; matches are synced, unmatched local items are deleted, and leftover
  // source items are added. For example, local {A, B} against source {A', C} syncs A with A',
  // deletes B and adds C.
  private void updateContentItems()
    throws FederationServicesException 
  {
    if (VERBOSE)
      System.out.println("entering ProxyDocument.updateContentItems");
    try
    {
      // Locks the list that the loops below consume.
      synchronized (sourceContentList)
	{
	  ContentHolder docHolder = ContentHelper.service.getContents(this);
	  // The primary item is appended to the same list so it is reconciled like the others.
	  Vector contents = ContentHelper.getContentList(docHolder);
	  if (docHolder instanceof FormatContentHolder)
	  {
	    ContentItem primary = ContentHelper.getPrimary((FormatContentHolder) docHolder);
	    if (primary != null)
	    {
	      contents.addElement(primary);
	    }
	  }

	  Enumeration wcEE = contents.elements();
	  // An empty source list deletes every local item, including the primary.
	  if (sourceContentList == null || sourceContentList.size() == 0)
	  {
	    // the source has no content items;
	    // delete all the existing ones.
	    while (wcEE.hasMoreElements())
	    {
	      ContentItem urlData = (ContentItem) wcEE.nextElement();
	      if (VERBOSE)
		System.out.println("ProxyDocument.updateContentItems: deleting content item " + urlData);
	      ContentServerHelper.service.deleteContent(docHolder, urlData);
	    }
	    return;
	  }

	  int contentsCount = sourceContentList.size();
	  for (; wcEE.hasMoreElements(); )
	  {
	    ContentItem wcCI = (ContentItem) wcEE.nextElement();
	    boolean obsolete = true;
	    // Scans backwards so that removing index i does not shift any index still to be visited.
	    // Decrementing contentsCount keeps the bound in step with the list.
	    for (int i = contentsCount - 1; i >= 0; i--)
	    {
	      ContentItem sourceCI = (ContentItem) sourceContentList.elementAt(i);
	      if (FederationHelper.haveSameSource(sourceCI, wcCI))
	      {
		if (VERBOSE)
		  System.out.println("ProxyDocument.updateContentItems: updating content item " + wcCI);
		obsolete = false;
		FederationHelper.service.syncObjects(sourceCI, wcCI);
		// Removing the match prevents a second local item from pairing with it and keeps it from
		// being added as new below.
		sourceContentList.removeElementAt(i);
		contentsCount--;
		break;
	      }
	    }
	    if (obsolete)
	    {
	      if (VERBOSE)
		System.out.println("ProxyDocument.updateContentItems: deleting content item " + wcCI);
	      ContentServerHelper.service.deleteContent(docHolder, wcCI);
	    }
	  }

	  //now add the new content items to the doc's container
	  for (wcEE = sourceContentList.elements(); wcEE.hasMoreElements(); )
	  {
	    ContentItem newCI = (ContentItem) wcEE.nextElement();
	    // Only URLData items can be added; other leftover source items are skipped, with a message
	    // when verbose.
	    if (newCI instanceof URLData)
	    {
	      if (VERBOSE)
		System.out.println("ProxyDocument.updateContentItems: adding content item");
	      ContentServerHelper.service.updateContent(docHolder, (URLData) newCI);
	    }
	    else
	    {
	      if (VERBOSE)
		System.out.println("ProxyDocument.updateContentItems: content item not URLData");
	    }
	  }
	  // Runs once, after all deletes and adds.
	  ContentServerHelper.service.updateHolderFormat((FormatContentHolder) docHolder);
	  // Marks the list as consumed; the next refresh or postStore fetches a new one.
	  sourceContentList = null;
	}
    }
    catch (Exception e)
    {
      if (e instanceof FederationServicesException) 
      {
	throw (FederationServicesException) e;
      }
      throw(new FederationServicesException(e));
    }
    if (VERBOSE)
      System.out.println("exiting ProxyDocument.updateContentItems");
  }

}

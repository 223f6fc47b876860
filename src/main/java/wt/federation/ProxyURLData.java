/*
 * Represents a content item from a federated source as a URLData that implements Federated, so it
 * can be attached to a content holder like any URL item. Its lifecycle hooks (preset, refresh,
 * refreshIfStale, prepareForStore, postStore) do nothing, and update always throws. getService,
 * findLinks and both navigate methods pass straight to the federation service, wrapping any other
 * exception in a FederationServicesException.
 */
package wt.federation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Hashtable;

import wt.content.ContentHolder;
import wt.content.URLData;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTProperties;

@GenAsPersistable(
	superClass=URLData.class,
	interfaces={Federated.class},
	versions=-4580861396721546074L,
	properties={
		@GeneratedProperty(name="sourceAttributes", type=Hashtable.class,
			columnProperties=@ColumnProperties(columnType=ColumnType.BLOB))
	}
)
public class ProxyURLData extends _ProxyURLData
{
  static final long serialVersionUID = 1L;
  // Read once at class load from wt.federation.verbose, default false.
  private static boolean VERBOSE;

  static 
  {
    try 
    {
      VERBOSE =
	WTProperties.getLocalProperties().getProperty("wt.federation.verbose",
						      false);
    }
    catch (Throwable thrown) 
    {
      // A failure to read the property makes the class unloadable through
      // ExceptionInInitializerError.
      System.err.println("Error initializing " + CLASSNAME);
      thrown.printStackTrace(System.err);
      throw new ExceptionInInitializerError(thrown);
    }
  }

  // The no-argument constructor has already initialized with a null holder. This second initialize
  // binds the item to the given holder.
  public static ProxyURLData newProxyURLData(ContentHolder holder)
    throws WTException 
  {
    ProxyURLData newProxyURLData = new ProxyURLData();
    newProxyURLData.initialize(holder);
    return(newProxyURLData);
  }

  protected void initialize(ContentHolder holder)
    throws WTException 
  {
    super.initialize(holder);
  }

  public FederatedService getService()
    throws FederationServicesException 
  {
    try 
    {
      return (FederationHelper.service.getService(this));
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
  
  // Does nothing: the item holds no source attributes to fetch.
  public void preset()
    throws FederationServicesException 
  {
  }

  // Does nothing; neither does refreshIfStale, so the item never reloads itself from the source.
  public void refresh()
    throws FederationServicesException 
  {
  }
  
  public void refreshIfStale()
    throws FederationServicesException 
  {
  }

  public void update()
    throws FederationServicesException 
  {
    // Always fails, with the class name as the message parameter, because proxies are read-only.
    Object [] params = {this.getClass().getName()};
    throw new FederationServicesException(null, 
					  "wt.federation.federationResource", 
					  federationResource.PROXY_UPDATE_NOT_ALLOWED, params);
  }
  
  public void prepareForStore()
    throws FederationServicesException 
  {
  }

  public QueryResult findLinks(Class targetClass, 
			       String roleName, 
			       Persistable context)
    throws FederationServicesException 
  {
    try 
    {
      // Delegates the link search to the federation service with this item as the source object.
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
  }

  // Reads the fields in the fixed written order. The superclass readExternal runs first unless
  // this call is an override.
  boolean readVersion_4580861396721546074L(ObjectInput input, long version, boolean isOverride)
    throws IOException, ClassNotFoundException
  {
    //if isOverride, this code is an override to the super class
    if (!isOverride)
    {
      //If there isn't an override, then we call the super class's
      //readExternal method
      super_readExternal_ProxyURLData(input);
    }

    expirationTime = input.readLong();
    refreshTime = input.readLong();
    serviceId = (ServiceIdentifier)input.readObject();
    sourceAttributes = (Hashtable)input.readObject();
    sourceObjectId = (String)input.readObject();
    sourceURL = (String)input.readObject();

    return true;
  }
  public ProxyURLData()
    throws WTException 
  {
    // Initializes with no holder; newProxyURLData supplies the holder afterwards.
    super.initialize(null);
    serviceId = null;
    sourceObjectId = null;
    refreshTime = 0L;
    expirationTime = -1L;
  }
}

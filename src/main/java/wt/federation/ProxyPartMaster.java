/*
 * Represents a part master held by a federated source as a local WTPartMaster that keeps the
 * source name, number and an attribute table fetched from the source service. The attribute table
 * maps each attribute name to a Vector of values and can be read by name or by name and index.
 * preset and refresh reload that table through the source service, and update always throws.
 * prepareForStore and postStore do nothing, and link queries are passed straight to the federation
 * service.
 */
package wt.federation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.part.WTPartMaster;
import wt.query.QuerySpec;
import wt.util.WTException;

@GenAsPersistable(
	superClass=WTPartMaster.class,
	interfaces={Federated.class},
	versions=-4925924464311653519L,
	properties={
		@GeneratedProperty(name="sourceName", type=String.class),
		@GeneratedProperty(name="sourceNumber", type=String.class),
		@GeneratedProperty(name="sourceAttributes", type=Hashtable.class,
			columnProperties=@ColumnProperties(columnType=ColumnType.BLOB))
	}
)
public class ProxyPartMaster extends _ProxyPartMaster
{
  static final long serialVersionUID = 1L;

  // Builds a proxy master with the source's name and number as the part master's name and number.
  public static ProxyPartMaster newProxyPartMaster(String sourceName,
                                                  String sourceNumber)
    throws WTException 
  {
    ProxyPartMaster proxyMaster = new ProxyPartMaster();
    proxyMaster.initialize(sourceName, sourceNumber);
    return (proxyMaster);
  }

  // The sourceName and sourceNumber fields are cleared while the arguments become the part
  // master's name and number. The empty table lets the attribute lookups work before any fetch.
  protected void initialize(String sourceName, String sourceNumber)
    throws WTException 
  {
    this.sourceName = null;
    this.sourceNumber = null;
    sourceAttributes = new Hashtable(); // start with an empty table
    try
    {
      setName(sourceName);
      setNumber(sourceNumber);
    }
    catch (Exception e)
    {
      // Any other exception is wrapped in a WTException.
      if (e instanceof WTException) 
      {
	throw (WTException) e;
      }
      throw(new WTException(e));
    }
  }
  
  public Vector getAttributeValues(String attrName) 
  {
    // Returns the Vector stored under the name, or null if the name is absent.
    return ((Vector) sourceAttributes.get(attrName));
  }

  public String getAttributeValueAt(String attrName, int index) 
  {
    Vector attrValues = getAttributeValues(attrName);
    // Returns null when there are no values or the index is past the end. For example, with values
    // ["a", "b"], index 1 gives "b" and index 2 gives null.
    if (attrValues != null && index < attrValues.size()) 
    {
      return ((String) attrValues.elementAt(index));
    }
    return (null);
  }


  /////////////////////////////////////////////////////
  // Implementation of Federated interface
  /////////////////////////////////////////////////////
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


  public void preset()
    throws FederationServicesException 
  {
    retrieveSourceAttributes();
  }

  public void refresh()
    throws FederationServicesException 
  {
    // Unlike ProxyDocument, the attributes are reloaded after the service refresh without any
    // staleness check.
    FederationServerHelper.service.refresh(this);
    retrieveSourceAttributes();
  }

  public void refreshIfStale()
    throws FederationServicesException 
  {
    // The staleness check and any refresh are left entirely to the server-side service.
    FederationServerHelper.service.refreshIfStale(this);
  }

  public void update()
    throws FederationServicesException 
  {
    Object [] params = {this.getClass().getName()};
    throw new FederationServicesException(null, 
					  "wt.federation.federationResource", 
					  federationResource.PROXY_UPDATE_NOT_ALLOWED, params);
  }

  // Nothing needs preparing: a master has no master of its own to store first.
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
  
  public QueryResult navigate(String roleName, 
                              Class targetClass, 
                              boolean recursive)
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

  public QueryResult navigate(String roleName, 
                              QuerySpec spec, 
                              boolean recursive)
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

  // Reads the fields in the fixed written order, including sourceName and sourceNumber between
  // sourceAttributes and sourceObjectId.
  boolean readVersion_4925924464311653519L(ObjectInput input, long version, boolean isOverride)
    throws IOException, ClassNotFoundException
  {
    //if isOverride, this code is an override to the super class
    if (!isOverride)
    {
      //If there isn't an override, then we call the super class's
      //readExternal method
      super_readExternal_ProxyPartMaster(input);
    }

    expirationTime = input.readLong();
    refreshTime = input.readLong();
    serviceId = (ServiceIdentifier)input.readObject();
    sourceAttributes = (Hashtable)input.readObject();
    sourceName = (String)input.readObject();
    sourceNumber = (String)input.readObject();
    sourceObjectId = (String)input.readObject();
    sourceURL = (String)input.readObject();

    return true;
  }
  // Starts with no service or source id, refreshTime 0 and expirationTime -1.
  public ProxyPartMaster()
    throws WTException 
  {
    super.initialize();
    serviceId = null;
    sourceObjectId = null;
    refreshTime = 0L;
    expirationTime = -1L;
  }
  // Replaces sourceAttributes with the source's values. With no service or no sourceObjectId, the
  // existing table is kept.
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
  
}

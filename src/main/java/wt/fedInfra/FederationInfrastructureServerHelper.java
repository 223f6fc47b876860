/*
 * Builds FederationActionRequest objects for an action type, stamped with the local repository as
 * source, and exposes the server-side federation service. Locatable delete and absent types carry
 * objects by local persisted id in one LocatableFedActionPackage; other types carry ufid strings
 * in one FedPackage. The BAC builders add an action only for the BAC locatable delete type,
 * otherwise returning a request with a source repository and no actions.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.fc.collections.WTCollection;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;
import wt.services.ServiceFactory;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.ufid.UfidException;

/**
 * Helper class giving access to FederationInfrastructureSvrService and building federation action requests
 * 
 * @see wt.services.ServiceFactory
 */
public class FederationInfrastructureServerHelper
{
  /**
   * The reference to the service implementing this interface
   */
  public static final FederationInfrastructureSvrService service = ServiceFactory.getService(FederationInfrastructureSvrService.class);

  public FederationInfrastructureServerHelper()
  {
  }

  public static FederationActionRequest createFedActionRequest(String actionType, WTCollection objects) throws UfidException
  {
    FederationActionRequestImpl fedActionRequest = new FederationActionRequestImpl();
    Repository localRepository = FederatableServerHelper.getLocalRepository();
    // The source repository is the local repository guid and last known domain joined by "|".
    fedActionRequest.setSourceRepository(localRepository.getGuid() + "|" + localRepository.getLastKnownDomain());

    // These two action types identify objects by local object id rather than by ufid.
    if ("RequestLocatableDelete".equals(actionType) || "RequestLocatableAbsent".equals(actionType))
    {
      LocatableFedActionPackage locatablePackage = FederationActionRequestImpl.createLocatablePackage("LocPackage", getObjIds(objects));
      fedActionRequest.addLocatableAction(actionType, Arrays.asList(locatablePackage));
    }
    else
    {
      // Only the map's values are used, so package order follows the map returned by the ufid
      // service.
      Collection<Ufid> ufids = FederatableServerHelper.service.getUfids(objects).values();
      List<String> list = new ArrayList<>();
      for (Ufid ufid : ufids)
      {
        // Each ufid becomes "objectId|guid|domain"; e.g. object id 123, guid G and domain D give
        // "123|G|D".
        list.add(ufid.getObjectId() + "|" + ufid.getGuid() + "|" + ufid.getDomain());
      }
      FedPackage fedPackage = FederationActionRequestImpl.createFedPackage("FedPackage", list);
      fedActionRequest.addAction(actionType, Arrays.asList(fedPackage));
    }
    
    return fedActionRequest;
  }

  public static FederationActionRequest createFedBACActionRequest(String actionType, Map<String, ArrayList<String>> allBACObjectIds) throws UfidException
  {
    FederationActionRequestImpl fedActionRequest = new FederationActionRequestImpl();
    Repository localRepository = FederatableServerHelper.getLocalRepository();
    fedActionRequest.setSourceRepository(localRepository.getGuid() + "|" + localRepository.getLastKnownDomain());

    // For any other action type the request carries no action.
    if ("RequestBACLocatableDelete".equals(actionType))
    {
      LocatableFedActionPackage bacPackage = FederationActionRequestImpl.createBACLocatablePackage("BACPackage", allBACObjectIds);
      fedActionRequest.addLocatableAction(actionType, Arrays.asList(bacPackage));
    }
    
    return fedActionRequest;
  }

  public static FederationActionRequest createFedBACDeleteActionRequest(String actionType,WTCollection allObjects) throws UfidException{
    FederationActionRequestImpl fedActionRequest = new FederationActionRequestImpl();
    Repository localRepository = FederatableServerHelper.getLocalRepository();
    fedActionRequest.setSourceRepository(localRepository.getGuid() + "|" + localRepository.getLastKnownDomain());
    // Like createFedBACActionRequest, but reads ids from persisted objects through getObjIds
    // instead of a map of ids grouped by type, so no object type is set.
    if ("RequestBACLocatableDelete".equals(actionType))
    {
      LocatableFedActionPackage locatablePackage = FederationActionRequestImpl.createLocatablePackage("LocPackage", getObjIds(allObjects));
      fedActionRequest.addLocatableAction(actionType, Arrays.asList(locatablePackage));
    }
    return fedActionRequest;
    
  }
  
  private static Collection<String> getObjIds(WTCollection objects)
  {
    List<String> objIds = new ArrayList<>(objects.size());
    // Members are cast to ObjectReference; keys that are ObjectIdentifiers use their string value,
    // any other key falls back to toString.
    for (ObjectReference ref : (Iterable<ObjectReference>) objects)
    {
      QueryKey queryKey = ref.getKey();
      if (queryKey instanceof ObjectIdentifier)
      {
        ObjectIdentifier objId = (ObjectIdentifier) queryKey;
        objIds.add(objId.getStringValue());
      }
      else
      {
        objIds.add(queryKey.toString());
      }
    }
    return objIds;
  }


}

package wt.federation;

import wt.query.QuerySpec;

public interface QuerySpecTranslator {

   public void setService(FederatedService service);

   public String translateQuerySpec(QuerySpec querySpec) throws FederationServicesException;
}

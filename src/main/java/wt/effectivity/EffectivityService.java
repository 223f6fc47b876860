package wt.effectivity;

import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.fc.QueryResult;
import wt.util.WTException;

public interface EffectivityService {

    QueryResult getEffectivities(EffectivityHolder eHolder) throws WTException;

    TransactionResult persistEffectivityBatch(TransactionContainer tc) throws WTException;

    ConfigurationItem findConfigurationItem(String name) throws WTException, ConfigItemNotFoundException;

    QueryResult getEffectivities(ConfigurationItem ec) throws WTException;

    WTProductInstance getWTProductInstance(String configItemId, String serialNumber) throws WTException;
}

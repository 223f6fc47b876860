package wt.epm.supportingdata;

import wt.epm.EPMApplicationType;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface EPMSupportingDataService {

    QueryResult getSupportingData(EPMSupportingDataHolder epmSupportingDataHolder) throws WTException;

    EPMSupportingData getSupportingData(EPMSupportingDataHolder epmSupportingDataHolder, EPMApplicationType type, String name) throws WTException;

    WTKeyedMap getSupportingData(WTCollection holders) throws WTException;
}

package wt.configurablelink;

import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

public class DefaultConfigLinkTableItemDelegate implements ConfigLinkTableItemDelegate {

    public QueryResult process(QueryResult otherSideObjects) throws WTException {
        return ConfigHelper.service.filteredIterationsOf(otherSideObjects, new LatestConfigSpec());
    }
}

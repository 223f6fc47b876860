package wt.vc.struct;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;

public interface StructService {

    QueryResult navigateUses(Iterated iteration) throws WTException;

    WTKeyedMap navigateUsesToIteration(WTCollection iterations, ConfigSpec[] configSpecs) throws WTException;
}

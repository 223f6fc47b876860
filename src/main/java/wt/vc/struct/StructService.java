package wt.vc.struct;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public interface StructService {

    QueryResult navigateUses(Iterated iteration) throws WTException;

    QueryResult navigateUses(Iterated iteration, boolean onlyOtherSide) throws WTException;

    WTKeyedMap navigateUses(WTCollection iterations, boolean onlyOtherSide) throws WTException;

    WTKeyedMap navigateUsesToIteration(WTCollection iterations, ConfigSpec[] configSpecs) throws WTException;

    WTKeyedMap navigateUsesToIteration(WTCollection iterations, boolean onlyOtherSide, ConfigSpec[] configSpecs) throws WTException;

    QueryResult navigateUsesToIteration(Iterated iteration, boolean onlyOtherSide, ConfigSpec[] configSpecs) throws WTException;

    QueryResult navigateUsedBy(Mastered master, boolean onlyOtherSide) throws WTException;

    QueryResult navigateUsedByToIteration(Iterated uses, Class linkClass, boolean onlyOtherSide, ConfigSpec configSpec) throws WTException;

    QueryResult navigateReferences(Iterated referencedBy, boolean onlyOtherSide) throws WTException;

    WTKeyedMap navigateUsedBy(WTCollection masters, Class linkClass, boolean onlyOtherSide) throws WTException;

    QueryResult navigateDescribedBy(Iterated describes, Class linkClass, boolean onlyOtherSide) throws WTException;

    QueryResult navigateDescribes(Iterated describedBy, Class linkClass, boolean onlyOtherSide) throws WTException;

    QueryResult navigateDescribes(Iterated describedBy, boolean onlyOtherSide) throws WTException;

    WTKeyedMap navigateDescribes(WTCollection describedBys, boolean onlyOtherSide) throws WTException;

    WTKeyedMap navigateDescribedBys(WTCollection describes, boolean onlyOtherSide) throws WTException;

    QueryResult navigateReferences(Iterated referencedBy, Class linkClass, boolean onlyOtherSide) throws WTException;

    QueryResult navigateReferencedBy(Mastered references, Class linkClass, boolean onlyOtherSide) throws WTException;
}

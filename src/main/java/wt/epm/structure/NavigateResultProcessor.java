package wt.epm.structure;

import wt.fc.ResultProcessor;
import wt.fc.collections.WTCollection;
import wt.query.QuerySpec;
import wt.util.WTException;

public interface NavigateResultProcessor extends ResultProcessor {

    void selectWhatToReturn(Relationship relationship, QuerySpec query) throws WTException;

    void addElement(Object object) throws WTException;

    int size();

    void clearPreviousResults();

    void processResults(WTCollection ids) throws WTException;

    Object getResults();
}

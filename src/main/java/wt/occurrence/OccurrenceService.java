package wt.occurrence;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface OccurrenceService {

    public QueryResult getUsesOccurrences(OccurrenceableLink link) throws WTException;

    public QueryResult getUsesOccurrences(PathOccurrence path) throws WTException;

    public QueryResult getUsesOccurrences(Vector links) throws WTException;

    public WTKeyedMap getUsesOccurrences(WTCollection links) throws WTException;

    public QueryResult getOccurrences(Vector links) throws WTException;

    public WTKeyedMap getUsesOccurrenceData(WTCollection occurrences) throws WTException;

    public void saveUsesOccurrenceAndData(WTKeyedMap occurrencesToData) throws WTException;

    public void saveUsesOccurrenceAndData(WTKeyedMap occurrencesToData, WTCollection occurrencesToDelete) throws WTException;

    public void setSkipValidation(boolean skipValidation) throws WTException;

    public Map lookupMatchingUsesOccurrenceIdentifiers(Set usesOccurrenceGlobalIds) throws WTException;

    public long getNextSequence(boolean dataIdentifier) throws WTException;
}

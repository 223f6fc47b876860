package wt.folder.history;

import wt.fc.collections.WTCollection;
import wt.folder.Foldered;
import wt.util.WTException;

public class LocationHistoryHelper {

    public static void addLocationChangeRecord(WTCollection records, Foldered foldered) throws WTException {
        records.add(LocationChangeRecord.newLocationChangeRecord(foldered));
    }
}

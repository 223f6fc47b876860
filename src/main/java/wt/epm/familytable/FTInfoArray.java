package wt.epm.familytable;

import wt.fc.DatastoreArray;

public final class FTInfoArray implements DatastoreArray<Object[]>
{
}

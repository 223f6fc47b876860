package wt.epm.familytable;

import wt.fc.DatastoreArray;

public final class FTCellInfoArray implements DatastoreArray<Object[]>
{
}

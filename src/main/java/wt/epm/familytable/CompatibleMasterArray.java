package wt.epm.familytable;

import wt.fc.DatastoreArray;

public final class CompatibleMasterArray implements DatastoreArray<Object[]>
{
}

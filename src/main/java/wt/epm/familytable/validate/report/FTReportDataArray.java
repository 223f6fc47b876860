package wt.epm.familytable.validate.report;

import wt.fc.DatastoreArray;

public final class FTReportDataArray implements DatastoreArray<Object[]>
{
}

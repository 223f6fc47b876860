package wt.fc;

public final class TableOfDate implements DatastoreArray<java.sql.Timestamp>
{
}

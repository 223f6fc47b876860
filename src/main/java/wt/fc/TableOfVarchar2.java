package wt.fc;

public final class TableOfVarchar2 implements DatastoreArray<String>
{
}

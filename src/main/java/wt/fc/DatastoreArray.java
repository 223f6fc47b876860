package wt.fc;

public interface DatastoreArray extends DatastoreElement
{
}

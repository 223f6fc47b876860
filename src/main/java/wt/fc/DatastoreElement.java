package wt.fc;

public interface DatastoreElement
{
}

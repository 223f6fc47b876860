package wt.fc;

public interface DatastoreArray<E> extends DatastoreElement
{
}

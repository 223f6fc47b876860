package wt.fc;

public interface Link extends Persistable
{
}

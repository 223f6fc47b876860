package wt.clients.widgets;

public abstract class BaseCreator
{
    public abstract Object showAsModalCreatorDialog() throws ActionAbortedException;
}

package wt.clients.widgets;

public interface StatusBarHostInterface
{
    void push(int queue, StatusMessage statusMessage);

    void pop(int queue, StatusMessage statusMessage);

    void clear(int queue, StatusMessage statusMessage);
}

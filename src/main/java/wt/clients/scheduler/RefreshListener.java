package wt.clients.scheduler;

public interface RefreshListener {

    public void refreshList();
}

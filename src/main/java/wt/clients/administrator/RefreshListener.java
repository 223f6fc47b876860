package wt.clients.administrator;

public interface RefreshListener {

  public void refreshObject( Object refreshed );
}

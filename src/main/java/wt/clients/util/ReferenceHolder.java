package wt.clients.util;

public interface ReferenceHolder
{
	public Object getObject();

	public void setObject(Object object);
}

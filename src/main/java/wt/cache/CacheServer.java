/*
 * Declares an RMI remote interface for a cache server: get, put, update and remove calls on
 * entries, the last three taking an int ttl, plus registerSlave, reference and ping calls between
 * CacheServer objects; each may throw RemoteException.
 */
package wt.cache;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CacheServer extends Remote {

	public int registerSlave(CacheServer cacheServerImpl) throws RemoteException;

	public Object getEntry(Object key) throws RemoteException;

	public void putEntry(Object key, Object value, int ttl) throws RemoteException;

	public void updateEntry(Object key, Object oldValue, Object newValue, int ttl) throws RemoteException;

	public void removeEntry(Object key, int ttl) throws RemoteException;

	public void ping() throws RemoteException;

	public void reference(CacheServer toRegister) throws RemoteException;

}

package wt.cache;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messenger extends CacheManager
{
  public interface MessageReceiver
  {
    void receiveMessage( Object message);

    void receiveReset();
  }

  private static final ThreadLocal<Boolean> sending = new ThreadLocal<Boolean>();

  private final List<MessageReceiver> receivers = new CopyOnWriteArrayList<MessageReceiver>();

  public Messenger() throws RemoteException
  {
    super();
  }

  public void addReceiver( final MessageReceiver receiver)
  {
    receivers.add( receiver);
  }

  public void sendMessage( final Object message)
  {
    sending.set( Boolean.TRUE);
    try
    {
      remove( message);
    }
    finally
    {
      sending.remove();
    }
  }

  @Override
  protected void removeEntry( final Object key)
  {
    super.removeEntry( key);
    if (key != null && sending.get() == null)
    {
      for (final MessageReceiver receiver : receivers)
        receiver.receiveMessage( key);
    }
  }

  @Override
  public void reset() throws RemoteException
  {
    super.reset();
    for (final MessageReceiver receiver : receivers)
      receiver.receiveReset();
  }
}

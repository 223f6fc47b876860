package wt.util;

public interface AppletListener {

   public void start();

   public void stop();

   public void destroy();
}

package wt.clients.step;

import java.awt.Frame;
import java.util.Vector;

import wt.clients.gui.WTFolderBrowserDialog;

public class WTFolderBrowserDialogLink extends WTFolderBrowserDialog
{
   private final Vector listeners = new Vector();

   public WTFolderBrowserDialogLink(Frame parent, boolean modal)
   {
      super(parent, modal);
   }

   public synchronized void addListener(WTFolderBrowserListenerLink listener)
   {
      listeners.addElement(listener);
   }

   public void dispose()
   {
      boolean open = isDisplayable();
      super.dispose();
      if (open)
         fireEvent(new WTFolderBrowserEventLink(this, getFolderEntry() == null ? WTFolderBrowserEventLink.CANCEL : WTFolderBrowserEventLink.OK));
   }

   private void fireEvent(WTFolderBrowserEventLink event)
   {
      Vector targets;
      synchronized (this)
      {
         targets = (Vector) listeners.clone();
      }
      for (int i = 0; i < targets.size(); i++)
         ((WTFolderBrowserListenerLink) targets.elementAt(i)).folderBrowserEvent(event);
   }
}

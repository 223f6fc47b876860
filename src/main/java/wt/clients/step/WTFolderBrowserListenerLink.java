package wt.clients.step;

import java.util.EventListener;

public interface WTFolderBrowserListenerLink extends EventListener
{
   public void folderBrowserEvent(WTFolderBrowserEventLink event);
}

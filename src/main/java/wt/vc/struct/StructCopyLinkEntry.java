package wt.vc.struct;

import java.util.Iterator;

import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class StructCopyLinkEntry
{
  private final WTCollection links;

  public StructCopyLinkEntry(WTCollection links)
  {
    this.links = links;
  }

  public WTCollection getNonPersistentLinks() throws WTException
  {
    WTCollection nonPersistent = new WTArrayList();
    for (Iterator i = links.persistableIterator(); i.hasNext();)
    {
      ObjectToObjectLink link = (ObjectToObjectLink) i.next();
      if (!PersistenceHelper.isPersistent(link))
      {
        nonPersistent.add(link);
      }
    }
    return nonPersistent;
  }
}

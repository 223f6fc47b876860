package wt.util.resource;

import java.util.ListResourceBundle;

public class resourceCustomize extends ListResourceBundle
{
  private static final Object[][] contents = new Object[0][];

  public Object[][] getContents()
  {
    return contents;
  }
}

package wt.ixb.util;

import wt.folder.Folder;
import wt.session.SessionServerHelper;

/**
 * This class provides a mechanism for sorting arrays of persistent
 * <code>wt.folder.Folder</code> objects by container name and folder path.
 * See abstract class <code>CommonObjectSorter</code> for details.
 * 
 * @see CommonObjectSorter
 */
public class FolderPathSorter extends CommonObjectSorter {
  /**
   * Comparator is a required class for sorting. This is a private class and is
   * not required to be understood for the proper operation of this class.
   */
  private class FolderPathComparator extends CommonObjectComparator {
    /**
     * The comparison will be done based on the <code>String</code> value
     * returned by this method.
     */
    public String getCompareImageAsString(Object o) {
      // Anything that is not a Folder compares as the empty string.
      String s = "";
      if (o instanceof Folder) {
        final Folder folder = (Folder) o;
        s = "";
        // Access enforcement is switched off so the container name can be read even without read
        // permission on the container; the previous setting is restored in finally.
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
          s = folder.getContainerName();
        } finally {
          SessionServerHelper.manager.setAccessEnforced(flag);
        }
        // The compare image is container name, ": ", then folder path, so folders group by
        // container first and then sort by path within it.
        s = s + ": " + folder.getFolderPath();
      }
      return s;
    }
  }

  /**
   * Returns <code>FolderPathComparator</code> required to perform the
   * sorting
   */
  protected CommonObjectComparator getCommonObjectComparator() {
    return new FolderPathComparator();
  }
}

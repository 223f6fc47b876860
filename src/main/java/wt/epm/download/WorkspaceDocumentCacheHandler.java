package wt.epm.download;

import java.util.ArrayList;
import java.util.Iterator;

import wt.epm.EPMDocument;
import wt.epm.download.cache.document.DocumentCacheHandler;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The documents of one download: the EPM documents of the collection handed to it, read once.
 */
public class WorkspaceDocumentCacheHandler extends DocumentCacheHandler {
   private final EPMWorkspace workspace;
   private final WTCollection objects;

   public WorkspaceDocumentCacheHandler(EPMWorkspace workspace, WTCollection objects) {
      this.workspace = workspace;
      this.objects = objects;
   }

   public EPMWorkspace getWorkspace() {
      return workspace;
   }

   protected void init() throws WTException {
      if (documents == null) {
         startProfiler();
         documents = new ArrayList<EPMDocument>();
         for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof EPMDocument) {
               cacheObject((EPMDocument) o);
               documents.add((EPMDocument) o);
            }
         }
         stopProfiler();
         dump();
      }
   }
}

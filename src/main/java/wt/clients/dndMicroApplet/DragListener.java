/*
 * Serves as both drag source and data provider for drags started in the applet. When a drag
 * gesture is recognized it switches off the component's own drop target and starts the drag,
 * passing itself as the listener and the Transferable; dragDropEnd switches the drop target back
 * on. Flavors are chosen when they are asked for: a file list if a URL is set, and string plus
 * UTF-8 text/plain if a string was given or the JavaScript check says one exists. The file is
 * built only when a drop target first asks for it and is reused until the drag ends.
 */
package wt.clients.dndMicroApplet;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.ResourceBundle;

/*
 * This object implements a drag listener and a transferable for the
 * parent applet.
 *
 * The string and file data are only requested when the drop target asks
 * for them, so the source can determine which data flavors will be offered
 * without actually downloading the content.
 */
final class DragListener
implements DragGestureListener, DragSourceListener, Transferable {

  /**
   * Used both as the charset named in the text/plain flavor and to encode the bytes returned for
   * it, so the two always match.
   */
  private static final String STRING_ENCODING= "utf-8";

  private DnDMicroApplet applet;

  private Image    dragImage;
  private URL      urlDragSource;
  private String   dragFileName;
  private String   stringDragSource;
  private boolean  downloadOnDrag;
  private String   hasStringDataFunc;
  private String   getStringDataFunc;
  private String   idString;
  /**
   * Holds just idString and is built only when hasStringDataFunc is given; both JavaScript calls
   * pass this same array.
   */
  private String[] jsFuncArgs;

  /**
   * Holds at most one File per drag, and this list object itself is returned as the file-list
   * transfer data.
   */
  private ArrayList      downloadedFiles;
  /**
   * Offered when no string data is available; maxSourceFlavors adds the two text flavors and is
   * offered when hasStringData() is true.
   */
  private DataFlavor[]   minSourceFlavors;
  private DataFlavor[]   maxSourceFlavors;
  private DataFlavor     textFlavor;
  /**
   * Remembers whether the component's drop target must be switched back on in dragDropEnd.
   */
  private boolean        sourceDropWasActive;  //= sourceDropTarget.isActive()

  private ResourceBundle rb;

  DragListener(DnDMicroApplet applet,
	       Image dragImage,
	       URL urlDragSource, String dragFileName,
	       String stringDragSource, boolean downloadOnDrag,
	       String hasStringDataFunc,
	       String getStringDataFunc,
	       String idString) {

    this.applet= applet;

    this.dragImage= dragImage;
    this.urlDragSource= urlDragSource;
    this.dragFileName= dragFileName;
    this.stringDragSource= stringDragSource;
    this.downloadOnDrag= downloadOnDrag;
    this.hasStringDataFunc= hasStringDataFunc;
    this.getStringDataFunc= getStringDataFunc;
    this.idString= idString;
    if (hasStringDataFunc != null)
      jsFuncArgs= new String[] { idString };

    // Keys "0" and "1" of this bundle give the default file name prefixes when dragFileName is
    // null.
    rb= ResourceBundle.getBundle(RB.class.getName(), applet.getLocale());

    downloadedFiles= new ArrayList(1);

    // Must run after the fields above are set, because the flavor arrays depend on which sources
    // are non-null.
    initFlavors();

  } // constructor

  private void initFlavors() {
    // minSourceFlavors holds only the flavors that are known to be
    // available without asking the JavaScript function
    ArrayList flavors= new ArrayList(3);
    if (urlDragSource != null)
      flavors.add(DataFlavor.javaFileListFlavor);
    if (stringDragSource != null)
      addTextFlavors(flavors);

    minSourceFlavors= new DataFlavor[flavors.size()];
    minSourceFlavors= (DataFlavor[])flavors.toArray(minSourceFlavors);

    // Example: with a URL and a check function but no fixed string, min is [fileList] and max is
    // [fileList, string, text/plain].
    if (hasStringDataFunc != null) {
      addTextFlavors(flavors);
      maxSourceFlavors= new DataFlavor[flavors.size()];
      maxSourceFlavors= (DataFlavor[])flavors.toArray(maxSourceFlavors);
    } else {
      // no function to call to determine if source has string data available
      maxSourceFlavors= minSourceFlavors;
    }
  }

  private void addTextFlavors(ArrayList flavors) {

    flavors.add(DataFlavor.stringFlavor);

    // If building the flavor throws, the exception is ignored and textFlavor keeps its earlier
    // value, which is null on the first call.
    try {
      textFlavor=
	new DataFlavor("text/plain;charset=" + STRING_ENCODING);
    } catch (Exception badEncodingName) {}  // fall through

    flavors.add(textFlavor);
  }

  public void dragGestureRecognized(DragGestureEvent event) {

    // determine whether the source has a drop target so it can be restored
    // when the drag event ends

    DropTarget sourceDropTarget=event.getComponent().getDropTarget();
    // The component's own drop target is switched off so it does not take its own drag as a drop.
    if (sourceDropTarget != null) {
      sourceDropWasActive= sourceDropTarget.isActive();
      sourceDropTarget.setActive(false);
    } else
      sourceDropWasActive= false;

    // drag image offset relative to the drag origin

    Point dragOrigin= event.getDragOrigin();
    // Negating the origin puts the image's top-left at the component's top-left. Example: a press
    // at (12,5) gives the offset (-12,-5).
    Point imageOffset= new Point(-dragOrigin.x, -dragOrigin.y);

    // get initial drag action
    int dragAction = event.getDragAction();

    // The gesture's action is passed as both drop and user action, so the first cursor shows that
    // action as droppable.
    event.getDragSource().startDrag(event,
				    getCursorForAction(dragAction, dragAction),
				    dragImage, imageOffset,
				    this, this);
    
  } // dragGestureRecognized

  // Transferable implementation
  public DataFlavor[] getTransferDataFlavors() {
    // Runs on every flavor query, so the JavaScript check may be called many times in one drag.
    return (hasStringData()) ? maxSourceFlavors : minSourceFlavors;
  }

  private boolean hasStringData() {
    if (stringDragSource != null)
      return true;

    if (hasStringDataFunc == null)
      return false;

    try {
      String hasDataStr=
	(applet.callJavaScriptFunction(hasStringDataFunc, jsFuncArgs, false)
	 .toString());
      // Only the text "true", in any case, counts as yes; a null result throws while converting
      // and falls through to false.
      return hasDataStr.equalsIgnoreCase("true");

    } catch (Throwable throwable) {}

    return false;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    DataFlavor[] flavors = getTransferDataFlavors();
    for (int i= 0; i<flavors.length; i++)
      if (flavors[i].equals(flavor))
	return true;
    return false;
  }

  public Object getTransferData(DataFlavor flavor)
  throws UnsupportedFlavorException, IOException {
    // Supported flavors are found again here, so the JavaScript check runs once more before any
    // data is made.
    if (!isDataFlavorSupported(flavor))
      throw new UnsupportedFlavorException(flavor);

    if (DataFlavor.javaFileListFlavor.equals(flavor)) {
      // The lock makes sure concurrent requests in one drag create the file only once and then
      // share it.
      synchronized (downloadedFiles) {
	if (downloadedFiles.isEmpty()) {
	  downloadedFiles.add((downloadOnDrag)
			       ? downloadURLContentToFile()
	                       : createHyperLinkFile(urlDragSource));
	}
	return downloadedFiles;
      }
    }

    if (DataFlavor.stringFlavor.equals(flavor)) {
      return getStringDragData();
    }

    if (textFlavor != null && textFlavor.equals(flavor)) {
      // The stream carries the string encoded in STRING_ENCODING, which matches the charset the
      // flavor declares.
      return new ByteArrayInputStream(getStringDragData()
				      .getBytes(STRING_ENCODING));
    }

    throw new UnsupportedFlavorException(flavor);

  } // getTransferData

  private String getStringDragData() {
    if (stringDragSource != null)
      return stringDragSource;
    
    if (getStringDataFunc != null) {
      Object strData=
	applet.callJavaScriptFunction(getStringDataFunc, jsFuncArgs, false);
      // A null result from the JavaScript function becomes an empty string.
      return (strData == null) ? "" : strData.toString();
    }

    return "";
  } // getStringDragData

  private String getHyperlinkFilePrefix() {
    return (dragFileName != null) ? dragFileName : rb.getString("0");
  }

  private File createHyperLinkFile(URL url)
  throws IOException {
    File outFile= null;
    try {
      outFile= createTempFile(getHyperlinkFilePrefix(), ".url");

      FileOutputStream fileStream= null;
      OutputStreamWriter writer= null;
      try {
	fileStream= getFileOutputStream(outFile);
	writer= new OutputStreamWriter(fileStream);
	// Writes an Internet Shortcut with CRLF line ends, and the URL appears under both sections.
	writer.write("[DEFAULT]\r\n"+"BASEURL=" + url + "\r\n" +
		     "[InternetShortcut]\r\n"+"URL=" + url + "\r\n" );
      } finally {
	// Closing the writer closes the stream under it; closing fileStream again has no further
	// effect.
	if (writer != null)
	  writer.close();
	if (fileStream != null)
	  fileStream.close();
      }

    } finally {
      // Runs whether or not the writing succeeded; outFile is still null if creating the temp file
      // failed.
      FileOperation.stopTracking(outFile);
    }

    return outFile;
  } // createHyperLinkFile

  private File createTempFile(String prefix, String suffix)
  throws IOException {
    FileOperation op= new FileOperation(prefix, suffix);
    // Any exception the operation records is raised by handleExceptions just after, not thrown
    // from the privileged call.
    File tempFile= (File)AccessController.doPrivileged(op);
    handleExceptions(op);
    return tempFile;
  }

  private FileOutputStream getFileOutputStream(File file)
  throws IOException {
    // operation 1 opens a FileOutputStream on the file
    FileOperation op= new FileOperation(file, 1);
    FileOutputStream fileStream= (FileOutputStream)AccessController
      .doPrivileged(op);
    handleExceptions(op);
    return fileStream;
  }

  private void handleExceptions(FileOperation op) throws IOException {
    // An IOException is rethrown as it is; any other exception is wrapped in one that keeps only
    // its message.
    Exception exception= op.getException();
    if (exception instanceof IOException)
      throw (IOException)exception;
    if (exception != null)
      throw new IOException(exception.getMessage());
  }

  private File downloadURLContentToFile()
  throws IOException {
    File outFile= createTempFile(getFileNamePrefix(), getFileNameSuffix());
    // The shortcut points at the local file, and the download fills that file on a separate
    // thread. The shortcut is returned at once, so the drop does not wait and may happen before
    // the download ends.
    File hyperlinkFile= createHyperLinkFile(outFile.toURL());
    ContentDownloader downloader= new ContentDownloader(applet, urlDragSource,
					                outFile);
    // downloadedFiles is not managed
    new Thread(downloader).start();
    return hyperlinkFile;
  } // downloadURLContentToFile

  private String getFileNamePrefix() {
    if (dragFileName == null) {
      return rb.getString("1");
    }

    // Example: "report.pdf" gives prefix "report" and suffix ".pdf"; "README" gives "README" and
    // "".
    int i= dragFileName.lastIndexOf(".");
    if (i >= 0)
      return dragFileName.substring(0, i);
    return dragFileName;
  } // getFileNamePrefix

  private String getFileNameSuffix() {
    if (dragFileName == null) {
      // Unlike a split name, this default suffix has no leading dot.
      return "data";
    }

    int i= dragFileName.lastIndexOf(".");
    if (i >= 0)
      return dragFileName.substring(i);
    return "";
  } // getFileNameSuffix

  // DragSourceListener implementation

  public void dragEnter(DragSourceDragEvent event) {
    updateCursorForEvent(event);
  }
  /**
   * The cursor is left as it is; the next enter or over event sets it again.
   */
  public void dragExit(DragSourceEvent event) {}
  public void dragOver(DragSourceDragEvent event) {
    updateCursorForEvent(event);
  }
  public void dropActionChanged(DragSourceDragEvent event) {
    updateCursorForEvent(event);
  }

  public void dragDropEnd(DragSourceDropEvent event) {
    synchronized (downloadedFiles) {
      // A new list is made instead of clearing the old one, so the list already handed out as
      // transfer data keeps its file.
      downloadedFiles= new ArrayList(1);
    }

    if (sourceDropWasActive) {
      DropTarget sourceDropTarget=
	event.getDragSourceContext().getComponent().getDropTarget();
      // The drop target is looked up again from the event and switched on only if it was active
      // when the drag began.
      if (sourceDropTarget != null)
	sourceDropTarget.setActive(true);
    }
  }

  private void updateCursorForEvent(DragSourceDragEvent event) {
    event.getDragSourceContext().setCursor(getCursorForAction
					     (event.getDropAction(),
					      event.getUserAction()));
  }

  private Cursor getCursorForAction(int dropAction, int userAction) {
    // The user's action picks the cursor family when no drop is possible. Example: drop NONE with
    // user COPY gives DefaultCopyNoDrop, and drop MOVE gives DefaultMoveDrop.
    int workAction = (dropAction == DnDConstants.ACTION_NONE)
                        ? userAction
                        : dropAction;
    // Move is tested before copy and link, so a copy-or-move action shows the move cursor.
    if ((workAction & DnDConstants.ACTION_MOVE) != 0)
      return (dropAction == DnDConstants.ACTION_NONE)
	       ? DragSource.DefaultMoveNoDrop
	       : DragSource.DefaultMoveDrop;
    else if ((workAction & DnDConstants.ACTION_COPY) != 0)
      return (dropAction == DnDConstants.ACTION_NONE)
               ? DragSource.DefaultCopyNoDrop
               : DragSource.DefaultCopyDrop;
    else if ((workAction & DnDConstants.ACTION_LINK) != 0)
      return (dropAction == DnDConstants.ACTION_NONE)
	       ? DragSource.DefaultLinkNoDrop
	       : DragSource.DefaultLinkDrop;

    // else ACTION_NONE

    return DragSource.DefaultMoveNoDrop;
  } // getCursorForAction

}

/*
 * Writes an export into a jar, possibly split into numbered chunk jars. XML documents for exported
 * objects become entries named "TAG-<tag>-<n>.xml". Content from application data, external files
 * and image holders goes under CONTENTS with names made unique. Side files (manifest, import list,
 * container info) are written into the save directory, added to the jar and tracked in tempFiles,
 * which cleanTempDir later deletes along with the directory. A single lazily created IXBJarWriter
 * is shared by all store methods, initialize swaps in a fresh writer and per-chunk collections for
 * each chunk, and finalizeAdditionalInfo must run after the last document of a chunk so that its
 * lists are complete.
 */
package wt.ixb.publicforapps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.csm.navigation.ImageHolder;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContained;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.IXLogMessageListener;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.ImportPriorityComparator;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class ApplicationExportHandlerForJar extends ApplicationExportHandlerTemplate {
    private static final String RESOURCE = "wt.ixb.publicforapps.publicforappsResource";

    private static final String CLASSNAME = ApplicationExportHandlerForJar.class.getName();

    /**
     * Prefix for document entry names and for the container-info file name.
     */
    public static final String NAME_IS_TAG = "TAG";

    /**
     * Directory prefix on every name returned by computeUniqueFileName.
     */
    public static final String CONTENTS_DIR_NAME = "CONTENTS";

    /**
     * Current output jar; initialize replaces it with a numbered chunk name built from
     * simpleJarFileName and simpleJarFileExtension.
     */
    private File jarFile;

    /**
     * Created on first use by getJarWriter and set back to null by initialize, so it always writes
     * to the jarFile current at its creation.
     */
    private IXBJarWriter jarWriter;

    private File saveDir;

    /**
     * One counter serves both document entry names and duplicate-name suffixes, so the numbers
     * seen for each kind are not contiguous.
     */
    private int fileNum = 0;

    /**
     * Content names already used, stored without the CONTENTS prefix; initialize does not clear
     * it, so names stay unique across chunks.
     */
    private final HashSet contentFileNames = new HashSet();

    /**
     * Filled only for non-package exports; createManifest writes it and getObjectListForManifest
     * returns it.
     */
    private List manifestInfos = new LinkedList();

    /**
     * Files and directories removed by cleanUpTempFiles; the set is synchronized because several
     * store and finalize paths add to it.
     */
    private final Set<File> tempFiles = Collections.synchronizedSet(new HashSet<File>());

    /**
     * Container path mapped to a Vector of the document entry names stored for objects in that
     * container.
     */
    private Map containerMap = new HashMap();

    /**
     * ImportPriority keys mapped to sets of entry names; iteration order follows
     * ImportPriorityComparator and drives the order of importList.txt.
     */
    private TreeMap filesMap = new TreeMap(new ImportPriorityComparator());

    /**
     * Method context used to send progress messages to the client; taken in the server constructor
     * or lazily in storeLogMessage.
     */
    MethodContext cntx = null;

    private String simpleJarFileName = null;

    private String simpleJarFileExtension = null;

    /* uses the save file and save directory configured on the server */
    ApplicationExportHandlerForJar(IXBExpImpStatus status, Locale locale) //
            throws WTException {
        // The public constructor runs first with the server-configured jar and directory, then the
        // block below adds status, locale and logging settings.
        this(StandardIXBService.getSaveFileOnServer(), StandardIXBService.getSaveDirectoryOnServer());
        {
            cntx = MethodContext.getContext();
            exportResult = status;

            // A null locale falls back to a session attribute keyed by the current session id.
            if (locale == null) {
                locale = (Locale) SessionContext.getContext().get("wt.ixb.locale-" + SessionContext.getContext().getSessionId());
            }
            // Default level is 200; storeLogMessage drops any message whose level is below this
            // value.
            userLogLevel = IxbHndHelper.getIxbProperty("client.log.level", 200);
            setUserLocale(locale);
            processWritingInBackground = true;
        }
    }

    public File getJarFile() {
        return jarFile;
    }

    /**
     * Synchronized so that concurrent first calls create only one writer; any failure is logged
     * and rethrown as WTException.
     */
    public synchronized IXBJarWriter getJarWriter() throws WTException {
        if (jarWriter == null) {
            try {
                jarWriter = IxbHndHelper.getIXBJarWriterInstance(jarFile, getProcessWritingInBackground());
                jarWriter.setTidyJar(isCreateTidyJar());
            } catch (Exception e) {
                LogHelper.devExc(e, "ApplicatioExportHandlerforJar::getJarWriter");
                throw new WTException(e, "ApplicatioExportHandlerforJar::getJarWriter");
            }
        }
        return jarWriter;
    }

    protected File getSaveDir() {
        return saveDir;
    }

    /**
     * Any exception here, such as a null jar, is only logged, leaving the fields unset instead of
     * failing construction.
     */
    public ApplicationExportHandlerForJar(//
            final File jar,//
            final File saveDir) //
            throws WTException {
        try {
            jarFile = jar;
            simpleJarFileName = jarFile.getAbsolutePath();
            simpleJarFileExtension = "";
            // Only a dot in the file name itself, after the first character of the absolute path,
            // counts as an extension.
            // The base name and extension are kept so that initialize can build numbered chunk
            // names.
            int indx = simpleJarFileName.lastIndexOf(".");
            // Example: "/tmp/exp.jar" gives base "/tmp/exp" and extension ".jar"; "/tmp/a.b/exp"
            // has its last dot before the last separator and keeps no extension.
            if (indx > 0 && indx > simpleJarFileName.lastIndexOf(File.separatorChar)) {
                simpleJarFileName = simpleJarFileName.substring(0, indx);
                simpleJarFileExtension = jarFile.getAbsolutePath().substring(indx);
            }

            this.saveDir = saveDir;
            processWritingInBackground = true;
        } catch (Exception ex) {
            LogHelper.devExc(ex, "ApplicationExportHandlerForJar");
        }
    }

    /**
     * A null stream adds nothing. IO errors are rethrown as WTException.
     */
    public void reallyStoreContent(
            final Object object,
            final Exporter exporter,
            final InputStream in,
            final String entryName) throws WTException {
        try {
            if (null != in) {
                getJarWriter().addEntry(in, entryName);
            }
        } catch (IOException ioe) {
            throw new WTException(ioe);
        } finally {
            // The stream is closed here only when writing is not done in background; otherwise it
            // is left open for the writer.
            if (null != in && !getProcessWritingInBackground()) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new WTException(ex);
                }
            }
        }
    }

    /**
     * Same as the variant above, but passes the declared size to the writer.
     */
    public void reallyStoreContent(
            final Object object,
            final Exporter exporter,
            final InputStream in,
            final long size,
            final String entryName) throws WTException {
        try {
            if (null != in) {
                getJarWriter().addEntry(in, entryName, size);
            }
        } catch (IOException ioe) {
            throw new WTException(ioe);
        } finally {
            if (null != in && !getProcessWritingInBackground()) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new WTException(ex);
                }
            }
        }
    }

    /**
     * Uses the file's own name; the returned entry carries the CONTENTS prefix and possibly a
     * numbered suffix.
     */
    public String storeContent(final File file) throws WTException {
        return storeContent(file, file.getName());
    }

    /**
     * Failures are logged and yield null rather than an exception.
     */
    public String storeContent(final File file, final String entryName) throws WTException {
        String ret = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ret = storeContent(in, entryName);
        } catch (Exception ex) {
            LogHelper.devExc(ex, "storeContent file=" + entryName + '.');
        } finally {
            // The stream is closed if storing failed or writing is synchronous; after a successful
            // background write it stays open.
            if (in != null && (ret == null || !getProcessWritingInBackground())) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LogHelper.devExc(ex, "storeContent file=" + entryName + '.');
                }
            }
        }
        return ret;
    }

    /**
     * The file is scheduled for deletion even when storing failed and null is returned.
     */
    public String storeContent(final File file, final String entryName, final boolean bDelTmpFile) throws WTException {
        String ret =
                storeContent(file, entryName);
        if (bDelTmpFile)
            tempFiles.add(file);
        return ret;
    }

    /**
     * Directories are emptied only one level deep before being deleted, and delete results are not
     * checked; a directory whose listing is null is left in place.
     */
    private void cleanUpTempFiles() {
        for (File file : tempFiles) {
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] newFiles = file.listFiles();
                    if (newFiles != null) {
                        for (int i = 0; i < newFiles.length; i++) {
                            File newFile = newFiles[i];

                            newFile.delete();
                        }
                        file.delete();
                    }
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Only reserves a unique entry name and writes nothing; any other object type returns null.
     */
    public String storeContent(final Object object) throws WTException {
        String ret = null;
        if (object instanceof ApplicationData) {
            ret = prepareStoreApplicationData((ApplicationData) object);
        } else if (object instanceof String) {
            ret = prepareStoreExternalFile((String) object);
        } else if (object instanceof ImageHolder) {
            ret = prepareStoreImageHolder((ImageHolder) object);
        }

        return ret;
    }

    /**
     * Serializes the element into memory with the given encoding and adds it, e.g. tag "part" with
     * counter 7 gives "TAG-part-7.xml"; the name is also queued for the import list. Any failure
     * is logged and returns null.
     */
    public String storeDocument(final IxbElement docElem, String encoding) throws WTException {
        String entryName = null;
        try {
            String name = docElem.getTag();
            entryName = NAME_IS_TAG + '-' + name + '-' + getFileNum() + ".xml";
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            docElem.store(out, encoding);
            out.close();
            getJarWriter().addEntry(out.toByteArray(), entryName);
            addFileNameToImportList(docElem, entryName);
        } catch (Exception ex) {
            LogHelper.devExc(ex, "storeDocument doc=" + docElem + '.');
            entryName = null;
        }
        return entryName;
    }

    /**
     * Like the variant above, but the bytes were already serialized by the caller.
     */
    public String storeDocument(final IxbElement docElem, final ByteArrayOutputStream bytes) throws WTException {
        String entryName = null;
        try {
            String name = docElem.getTag();
            entryName = NAME_IS_TAG + '-' + name + '-' + getFileNum() + ".xml";
            getJarWriter().addEntry(bytes.toByteArray(), entryName);
            addFileNameToImportList(docElem, entryName);
        } catch (Exception ex) {
            LogHelper.devExc(ex, "storeDocument doc=" + docElem + '.');
            entryName = null;
        }
        return entryName;
    }

    /**
     * Post-increment under the lock, so the first call returns 0 and no two callers get the same
     * number.
     */
    private synchronized int getFileNum() {
        return fileNum++;
    }

    /**
     * Skipped for package exports; a name repeated within one priority is kept once because the
     * set ignores duplicates.
     */
    private synchronized void addFileNameToImportList(
            final IxbElement docElem,
            final String name) throws WTException {

        if (!isPackageExport()) {
            ImportPriorityComparator.ImportPriority priority = new ImportPriorityComparator.ImportPriority(docElem);
            Set filenames = (Set) filesMap.get(priority);
            if (filenames == null) {
                filenames = new HashSet();
                filenames.add(name);
                filesMap.put(priority, filenames);
            } else {
                filenames.add(name);
            }
        }
    }

    /**
     * Writes the container info, then the import list, into the save directory and the jar;
     * documents stored afterwards are not listed. Package exports get neither.
     */
    public void finalizeAdditionalInfo() throws WTException {
        if (!isPackageExport()) {
            finalizeContainerInfo();
            finalizeImportList();

        }
    }

    /**
     * Only WTContained objects are recorded, grouped by the path of their container; the same name
     * can appear twice in one Vector.
     */
    public synchronized void storeAdditionalInfo(Object o, IxbDocument ixbDoc, String name) throws WTException {

        if (!isPackageExport()) {
            if (o instanceof WTContained) {
                String path = IxbHndHelper.getPathOfContainer(((WTContained) o).getContainerReference());
                Vector objects = null;

                if (containerMap.containsKey(path)) {
                    objects = (Vector) containerMap.get(path);
                } else {
                    objects = new Vector();
                    containerMap.put(path, objects);
                }
                objects.addElement(name);

            }
        }

    }

    /**
     * Ignored for package exports.
     */
    public synchronized void addObjectToManifest(final String manifestInfo) {

        if (!isPackageExport()) {
            manifestInfos.add(manifestInfo);

        }
    }

    /**
     * Deletes tracked temp files, then each direct child of saveDir (logging failures), then
     * saveDir itself; exceptions are logged, not thrown.
     */
    public void cleanTempDir() throws WTException {
        try {
            cleanUpTempFiles();
            File[] files = saveDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (!file.delete()) {
                        LogHelper.devLog("Cannot delete file " + file.getAbsolutePath());
                    }
                }
            }
            this.saveDir.delete();
        } catch (Exception ex) {
            LogHelper.devExc(ex, "cleanTempDir");
        }
    }

    /**
     * Writes manifestInfos to a file in saveDir, adds it under that file's own name and schedules
     * both the file and its directory for deletion; errors are only logged.
     */
    public void createManifest() throws WTException {
        try {
            File file = IxbHndHelper
                    .writeManifest(manifestInfos, saveDir.getAbsolutePath() + "/" + ApplicationHandlerFactory.MANIFEST_FILE_NAME);

            getJarWriter().addEntry(file);
            tempFiles.add(file);
            File parent = file.getParentFile();

            tempFiles.add(parent);

        } catch (Exception ex) {
            LogHelper.devExc(ex, "Error at createManifestHeader");
        }
    }

    /**
     * A null entry name falls back to the standard manifest file name.
     */
    public void createManifest(final File file, final String entryName) throws WTException {
        String entry = entryName != null ? entryName : ApplicationHandlerFactory.MANIFEST_FILE_NAME;
        try {
            createFile(file, entry);
        } catch (Exception ex) {
            LogHelper.devExc(ex, "createManifest");
        }
    }

    /**
     * A null entry name falls back to "common_attributes".
     */
    public void createCommonAttributeFile(final File file, final String entryName) throws WTException {
        String entry = entryName != null ? entryName : "common_attributes";
        try {
            createFile(file, entry);
        } catch (Exception ex) {
            LogHelper.devExc(ex, "createCommonAttributeFile");
        }
    }

    /**
     * The file and its parent directory are both scheduled for deletion once added.
     */
    private void createFile(File file, final String entryName) //
            throws IOException, WTException {
        getJarWriter().addEntry(file, entryName);
        tempFiles.add(file);
        File parent = file.getParentFile();
        tempFiles.add(parent);
    }

    /**
     * Example: a first "a.txt" gives "CONTENTS/a.txt"; a second one with counter at 5 gives
     * "CONTENTS/a[5].txt", and the loop takes new numbers until the name is free. Names without a
     * dot past the first character, such as ".cfg", get the suffix at the end: ".cfg[5]".
     */
    protected synchronized String computeUniqueFileName(final String name) throws IOException {
        String toStore = name;
        if (contentFileNames.contains(name)) {
            int idx = name.lastIndexOf('.');
            String origName = (idx > 0) ? name.substring(0, idx) : name;
            String origSuffix = (idx > 0) ? name.substring(idx + 1) : "";
            do {
                toStore =
                        (idx > 0) ?
                                origName + '[' + getFileNum() + ']' + '.' + origSuffix :
                                origName + '[' + getFileNum() + ']';
            } while (contentFileNames.contains(toStore));
        }

        contentFileNames.add(toStore);
        toStore = CONTENTS_DIR_NAME + '/' + toStore;

        return toStore;
    }

    /**
     * Reserves a unique name before writing; the stream is not closed here, and any failure is
     * wrapped in WTException.
     */
    protected String storeContent(final InputStream contentStream, final String name)//
            throws WTException {
        String toStore = null;
        try {
            toStore = computeUniqueFileName(name);
            getJarWriter().addEntry(contentStream, toStore);
        } catch (Exception e) {
            throw new WTException(e);
        }

        return toStore;
    }

    /**
     * Lists names in comparator order of their priorities, with names inside one priority in set
     * iteration order; errors are logged and the list is then left out of the jar.
     */
    private void finalizeImportList() throws WTException {
        try {
            File importListFile = new File(saveDir, "importList.txt");
            FileOutputStream fOut = new FileOutputStream(importListFile);
            PrintStream pOut = new PrintStream(fOut);

            Iterator iter = filesMap.values().iterator();
            HashSet filesNames;
            Iterator nameIter;

            while (iter.hasNext()) {
                filesNames = (HashSet) iter.next();
                nameIter = filesNames.iterator();
                while (nameIter.hasNext()) {
                    pOut.println(nameIter.next());
                }
            }
            pOut.flush();
            pOut.close();
            fOut.close();

            getJarWriter().addEntry(importListFile);
            tempFiles.add(importListFile);
        } catch (Exception ex) {
            LogHelper.devExc(ex, "error storing import list");
        }
    }

    /**
     * Produces one container element per path, listing its entry names; nothing is written when no
     * contained object was recorded.
     */
    private void finalizeContainerInfo() throws WTException {
        if (!containerMap.isEmpty()) {
            Iterator it = containerMap.keySet().iterator();
            IxbDocument info = IxbHelper.newIxbDocument();
            info.createRootElement("container-info");

            while (it.hasNext()) {
                String path = (String) it.next();
                IxbElement container = info.addElement("container");
                container.addValue("container-path", path);
                Vector<String> ids = (Vector<String>) containerMap.get(path);
                for (String id : ids) {
                    container.addValue("objects/xml-file-id", id);
                }
            }

            File containerInfo = new File(saveDir, NAME_IS_TAG + '-' + "container-info");

            File f = info.store(containerInfo, IxbHelper.STANDARD_DTD);

            try {
                // An add failure is only logged, and the stored file is still scheduled for
                // deletion below.
                getJarWriter().addEntry(f);
            } catch (IOException ex) {
                LogHelper.devExc(ex, "error storing container info file");
            }
            tempFiles.add(f);
        }
    }

    protected String prepareStoreApplicationData(final ApplicationData data) throws WTException {
        String entryName = null;
        try {
            String fName = data.getFileName();
            entryName = computeUniqueFileName(fName);
        } catch (IOException ex) {
            throw new WTException(ex);
        }

        return entryName;
    }

    /**
     * Returns null for a path that does not exist or is a directory; only the last name component
     * is used for the entry.
     */
    private String prepareStoreExternalFile(final String filePath) throws WTException {
        String entryName = null;
        try {
            File file = new File(filePath);

            if (!(file.exists())) {
                return entryName;
            }

            if (file.isDirectory()) {
                return entryName;
            }

            String entryBase = file.getName();

            entryName = computeUniqueFileName(entryBase);
        } catch (IOException ex) {
            throw new WTException(ex);
        }

        return entryName;
    }

    /**
     * Every image holder is based on the same name, so the second one receives a numbered suffix
     * such as "ImageHolder[3]".
     */
    private String prepareStoreImageHolder(final ImageHolder holder) throws WTException {
        String entryName = null;
        try {
            String fName = "ImageHolder";
            entryName = computeUniqueFileName(fName);

        } catch (IOException ex) {
            throw new WTException(ex);
        }

        return entryName;
    }

    public void storeLogMessage(String className, String key, Object[] obj) throws WTException {
        // Uses level 200, which passes the default user log level.
        storeLogMessage(className, key, obj, 200);
    }

    /**
     * Example: with userLogLevel 200, level 100 is dropped and level 200 or higher is localized to
     * the user locale and stored. Errors are logged only.
     */
    public void storeLogMessage(String className, String key, Object[] obj, int messageLevel)
            throws WTException {
        try {
            if (userLogLevel <= messageLevel) {
                WTMessage msg = new WTMessage(className, key, obj);
                storeLogMessage(msg.getLocalizedMessage(getUserLocale()));
            }
        } catch (Exception ex) {
            LogHelper.devExc(ex, "storeLogMessage messageKey=<" + key + '>');
        }
    }

    /**
     * Listeners receive the message before any thread prefix is added; the first failing listener
     * stops the rest and raises WTException.
     */
    public void storeLogMessage(String message) throws WTException {
        // notify the listeners
        IXLogMessageListener listeners[] = getLogListeners().toArray(new IXLogMessageListener[0]);
        int k = 0;

        for (; k < listeners.length; k++) {
            try {
                listeners[k].addMessage(message);
            } catch (Exception e) {
                throw new WTException(e);
            }
        }

        if (isMultithreadedExportApplicable()) {
            message = "Thread " + Thread.currentThread().getId() + " | " + message;
        }

        // With a GUI the message goes to the client; otherwise it is kept in exportResult, created
        // if absent, only when result saving is enabled.
        if (ixbWithGUI) {
            if (cntx == null) {
                cntx = MethodContext.getContext();
            }
            retriveService().sendProgressMessageToClient(message, true, cntx);
        } else {
            if (exportResult == null) {
                exportResult = new IXBExpImpStatus();
            }
            if (isSaveMsgToResultVector()) {
                exportResult.addMessage(message);
            }
        }
    }

    /**
     * Removes temp files and the save directory; exceptions caught here are logged and rethrown.
     */
    public void finalizeExport(final boolean cleanUp) throws WTException {
        try {
            cleanTempDir();
        } catch (Exception ex) {
            PP("exportObjects finished with exception");
            LogHelper.devExcFinalize(ex, "finalizeExport", this);
            throw new WTException(ex);
        }
    }

    /**
     * Counted by getRequiredExportSize and reset by initialize; used for the overhead estimate.
     */
    long objectInCurrentJar = 0;

    /**
     * Example: 50 objects add 5000 bytes to the jar's length on disk plus bytes still queued in
     * the writer. Returns -1 without a jar file; jarWriter must already exist, since it is used
     * without a null check.
     */
    public long getCurrentExportContentSize() //
            throws WTException {
        // rough per-object overhead added to the content size
        long approxOverheadOfObjectsToContent = 100L * objectInCurrentJar;
        if (null == jarFile) {
            return -1;
        } else {
            return jarFile.length() + jarWriter.getJarEntriesSizeInQueue() + approxOverheadOfObjectsToContent;
        }
    }

    /**
     * Each call counts one more object in the current jar. Most kinds add 20 bytes over their data
     * size; ApplicationData uses its file size alone, and a missing or directory path gives 0.
     */
    public long getRequiredExportSize(Object o) throws WTException {
        objectInCurrentJar++;
        long lAdd = 20;
        long l = 0;
        if (o instanceof ApplicationData) {
            ApplicationData data = (ApplicationData) o;
            l = data.getFileSize();
        } else if (o instanceof ImageHolder) {
            try {
                // imageData - approximately
                ImageHolder imagData = (ImageHolder) o;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bytes are copied only to measure their count.
                baos.write(imagData.getImageBytes());
                l = baos.size() + lAdd;
            } catch (IOException ex) {
                throw new WTException(ex);
            }
        } else if (o instanceof String) {
            File file = new File((String) o);
            if (file.exists() && (!file.isDirectory())) {
                l = file.length() + lAdd;
            } else {
                l = 0L;
            }
        } else if (o instanceof File) {
            File file = (File) o;
            l = file.length() + lAdd;
        } else if (o instanceof IxbElement) {
            // for Ixb - approximately
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ((IxbElement) o).store(baos, null);
            try {
                baos.close();
            } catch (IOException ex) {
                throw new WTException(ex);
            }
            l = baos.size() + lAdd;
        } else if (o instanceof ByteArrayOutputStream) {
            l = ((ByteArrayOutputStream) o).size() + lAdd;
        } else {
            l = super.getRequiredExportSize(o);
        }
        return l;
    }

    public File getOutput() throws WTException {
        return jarFile;
    }

    int counter = 1;

    /**
     * Starts a new chunk: resets the object count and per-chunk collections, names the jar from
     * the base, counter and extension, and creates its writer at once. The counter starts at 1 and
     * rises by one per call; contentFileNames and fileNum carry over between chunks.
     */
    public synchronized void initialize() //
            throws WTException {
        objectInCurrentJar = 0;

        jarWriter = null;
        manifestInfos = new LinkedList();
        // This TreeMap has no comparator, so its keys are ordered by their natural ordering.
        filesMap = new TreeMap();
        containerMap = new HashMap();

        jarFile = new File(IxbHndHelper.getChunkFileName(simpleJarFileName, counter, simpleJarFileExtension));
        jarWriter = null;
        jarWriter = getJarWriter();

        counter++;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List getObjectListForManifest() throws WTException {
        return manifestInfos;
    }

    private static void PP(String s) {
        LogHelper.devLog("ApplicationExportHandlerForJar: " + s);
    }
}

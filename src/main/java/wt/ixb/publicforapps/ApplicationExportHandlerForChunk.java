/*
 * Buffers export data per thread and writes it through a wrapped sub-handler into a series of jar
 * chunks, starting a new jar when an estimated size would reach the configured limit. The
 * storeContent and storeDocument methods only cache streams, files and serialized documents in
 * thread-local maps, adding estimated sizes to a thread-local running total. finalizeStore then,
 * while holding the sub-handler's lock, decides whether to roll over to a new jar, pushes the
 * cached items into the sub-handler and clears the caches. storeFile writes a chunk's manifest,
 * appends the sub-handler's output to fileList and copies its manifest entries into manifestInfos
 * as identifier|jarName strings.
 */
package wt.ixb.publicforapps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

/**
 * ApplicationExportHandlerForChunk extends ApplicationExportHandlerTemplate
 *
 * This class is responsible for distributed export of files.
 */
public class ApplicationExportHandlerForChunk
        extends ApplicationExportHandlerTemplate {

    // Current list of all jars which will contain exported data.
    // This is managed internally by chunk
    private List<File> fileList = new ArrayList<File>();
    /**
     * Stays true until the first finalizeStore that has cached data, so the initial jar's name is
     * logged once; later jar names are logged by preCommit when it rolls over.
     */
    private boolean isFirstFlag = true;

    // number of objects currently in the chunk.
    private int objectsInCurrentChunk = 0;

    // Size limit in bytes to each chunk
    private long chunkSizeLimit;
    /**
     * Starting value of the per-thread running size, restored after every commit, rollover and
     * initialize.
     */
    private long DEFAULT_SIZE = 0;
    /**
     * perObjectSize and baseSize are the coefficients of the linear overhead estimate computed in
     * ax_plus_B.
     */
    private int perObjectSize = 120;
    private int baseSize = 550;

    /**
     * Per-thread sum of the estimated sizes of content and documents cached since the last commit;
     * requireNewChunk adds it to the jar size when testing the limit.
     */
    private ThreadLocal<Long> currentSize = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return new Long(DEFAULT_SIZE);
        }
    };

    // Underlying object which performs actual operations for
    // storing/manifest generation
    private ApplicationExportHandlerTemplate subHandler;

    /**
     * Files and directories deleted by cleanUpTempFiles during finalizeExport; filled by
     * storeContent with autoDelete and by createManifest during package export.
     */
    private HashSet<File> tempFiles = new HashSet<File>();
    /**
     * Suffix counter for computeUniqueFileName; initialize resets it, and the do-while loop there
     * skips any suffixed name already taken.
     */
    private int fileNum = 0;

    private String dtd;
    /**
     * Master manifest entries gathered across all chunks, each formatted as identifier|jarName;
     * initialize replaces the list.
     */
    private List<String> manifestInfos = new LinkedList<String>();

    /**
     * Per-thread map from a cached document to the additional info given for it; finalizeStore
     * removes each entry once that document is written.
     */
    private ThreadLocal<HashMap> containerMap = new ThreadLocal<HashMap>() {
        @Override
        protected HashMap initialValue() {
            return new HashMap();
        }
    };
    /**
     * storeAdditionalInfo receives no usable document key, so it attaches the info to the document
     * most recently passed to storeDocument on the same thread.
     */
    private ThreadLocal<IxbElement> lastAddedDocument = new ThreadLocal<IxbElement>() {
        @Override
        protected IxbElement initialValue() {
            return null;
        }
    };
    /**
     * Identifier added on this thread but not yet handed to the sub-handler; preCommit passes it
     * on after any rollover, so it lands in the manifest of the jar that receives the object's
     * data.
     */
    private ThreadLocal<String> lastAddedManifestEntry = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return null;
        }
    };

    /**
     * Per-thread map from content file name to the InputStreamSizeWrapper built in
     * reallyStoreContent.
     */
    private ThreadLocal<HashMap> contents = new ThreadLocal<HashMap>() {
        @Override
        protected HashMap initialValue() {
            return new HashMap();
        }
    };
    /**
     * Maps the name returned by subHandler.storeContent to that object's estimated size, so
     * reallyStoreContent can attach a size to the stream.
     */
    private ThreadLocal<HashMap> contentIdSizeMap = new ThreadLocal<HashMap>() {
        @Override
        protected HashMap initialValue() {
            return new HashMap();
        }
    };
    /**
     * Maps each unique name, including its CONTENTS/ prefix, to the source File opened later in
     * finalizeStore.
     */
    private ThreadLocal<HashMap> contentsFile = new ThreadLocal<HashMap>() {
        @Override
        protected HashMap initialValue() {
            return new HashMap();
        }
    };
    private ThreadLocal<HashSet> documents = new ThreadLocal<HashSet>() {
        @Override
        protected HashSet initialValue() {
            return new HashSet();
        }
    };
    /**
     * Holds each document's bytes serialized in storeDocument, so finalizeStore writes those bytes
     * without storing the document again.
     */
    private ThreadLocal<HashMap> documentAndStreams = new ThreadLocal<HashMap>() {
        @Override
        protected HashMap initialValue() {
            return new HashMap();
        }
    };

    // manifest information for current chunk. cleared after each flush. used
    // for buffering
    private ThreadLocal<HashSet<String>> chunkManifestInfo = new ThreadLocal<HashSet<String>>() {
        @Override
        protected HashSet initialValue() {
            return new HashSet<String>();
        }
    };

    /**
     * Separator between the object identifier and the jar name in each master manifest entry.
     */
    private static final String MASTER_MANIFEST_SEPERATOR = "|";

    /**
     * Constructor for Distributed export handler.
     * 
     * @param subHandler
     *            ApplicationExportHandlerTemplate this is an internal object
     *            used for actual export.
     * @param chunkSizeLimit
     *            SIZE IN BYTES.
     */
    public ApplicationExportHandlerForChunk(
            ApplicationExportHandlerTemplate subHandler, long chunkSizeLimit) {
        this.subHandler = subHandler;
        this.chunkSizeLimit = chunkSizeLimit;
        processWritingInBackground = true;
    }

    /**
     * Content will be cached to cope with threaded implementation of
     * ExportMechanisum.
     */
    @Override
    public void reallyStoreContent(Object businessObject, Exporter context,
            InputStream in, String fileName) throws WTException {
        // The size comes from storeContent(Object) under the same name; on a miss the wrapper
        // carries 0. The stream is not read here, only kept until finalizeStore.
        HashMap cache = contentIdSizeMap.get();
        long streamLength = 0;
        if (cache.containsKey(fileName)) {
            streamLength = (Long) cache.get(fileName);
        }
        InputStreamSizeWrapper wrapper = new InputStreamSizeWrapper(in,
                streamLength);
        contents.get().put(fileName, wrapper);
    }

    @Override
    public String storeContent(Object businessObject) throws WTException {

        // The estimate joins the running total before anything is written, so the next
        // requireNewChunk check already counts it.
        Long objectSize = subHandler.getRequiredExportSize(businessObject);
        currentSize.set(currentSize.get() + objectSize);

        String fileName = subHandler.storeContent(businessObject);
        contentIdSizeMap.get().put(fileName, objectSize);
        // Drops everything up to and including the first slash, e.g. "CONTENTS/a.txt" becomes
        // "a.txt"; with no slash indexOf gives -1 and the whole name is kept.
        // computeUniqueFileName then restores the prefix.
        String uniqueFileName = fileName.substring(fileName.indexOf("/") + 1);
        return computeUniqueFileName(uniqueFileName);
    }

    @Override
    public String storeContent(File in, String fileName) throws WTException {
        // Only the File is recorded; it is opened and copied into the jar in finalizeStore.
        String uniqueFileName = computeUniqueFileName(fileName);
        contentsFile.get().put(uniqueFileName, in);
        // add size to total size.
        currentSize
                .set(currentSize.get() + subHandler.getRequiredExportSize(in));
        return uniqueFileName;
    }

    @Override
    public String storeContent(File in, String fileName, boolean autoDelete)
            throws WTException {
        // Files registered here are deleted by finalizeExport, after finalizeStore has copied
        // them. The lock guards the set against concurrent adds.
        if (autoDelete) {
            synchronized (tempFiles) {
                tempFiles.add(in);
            }
        }
        return storeContent(in, fileName);
    }

    @Override
    public String storeContent(File in) throws WTException {
        String fileName = null;
        // A null file leaves the name null, which is passed on unchanged.
        if (null != in) {
            fileName = in.getName();
        }
        return storeContent(in, fileName);
    }

    @Override
    public String storeDocument(IxbElement doc, String dtd) throws WTException {
        // The document is serialized now so its size is known before commit; a null document is
        // still cached, and the size of an empty stream is added.
        documents.get().add(doc);
        this.dtd = dtd;
        // Store size of document.

        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        if (null != doc) {
            doc.store(out, dtd);
            try {
                out.close();
            } catch (IOException e) {
                throw new WTException(e);
            }

        }
        currentSize
                .set(currentSize.get() + subHandler.getRequiredExportSize(out));

        // Update LastAddedDocument,
        lastAddedDocument.set(doc);
        documentAndStreams.get().put(doc, out);
        // finalizeStore ignores this fixed string and passes the id produced by
        // subHandler.storeDocument to storeAdditionalInfo.
        return "DUMMY-FILEID";
    }

    @Override
    public String storeDocument(IxbElement doc) throws WTException {
        return storeDocument(doc, IxbHelper.STANDARD_DTD);
    }

    @Override
    public void storeAdditionalInfo(Object info, IxbDocument doc, String fileId)
            throws WTException {
        // During package export the info is discarded, so finalizeStore later passes null info for
        // each document.
        if (this.isPackageExport()) {
            return;
        }
        containerMap.get().put(lastAddedDocument.get(), info);
    }

    /**
     * Flushes the cached data and writes manifest and output of the current
     * chunk.
     */
    @Override
    public void finalizeAdditionalInfo() throws WTException {

        // Cached data must be committed first, because storeFile builds the manifest from what the
        // sub-handler has already received.
        this.finalizeStore();
        this.storeFile();

    }

    @Override
    public void storeLogMessage(String bundleName, String key,
            Object[] substitutions, int severity) throws WTException {
        subHandler.storeLogMessage(bundleName, key, substitutions, severity);
    }

    @Override
    public void storeLogMessage(String message) throws WTException {
        subHandler.storeLogMessage(message);
    }

    @Override
    public long getCurrentExportContentSize() throws WTException {
        long total;
        // Uncommitted estimates of the calling thread plus the lengths of finished chunk files;
        // the jar still being written is not counted.
        total = currentSize.get();
        synchronized (fileList) {
            for (File file : fileList) {
                total += file.length();
            }
        }
        return total;
    }

    @Override
    public long getRequiredExportSize(Object businessObject)
            throws WTException {
        return subHandler.getRequiredExportSize(businessObject);
    }

    /**
     * Returns the directory holding the first finished chunk; fileList must not be empty,
     * otherwise get(0) throws IndexOutOfBoundsException.
     */
    @Override
    public File getOutput() throws WTException {
        // return first element of the file list.
        return fileList.get(0).getParentFile();
    }

    @Override
    public List<File> getOutputs() throws WTException {
        // Returns the live list, which storeFile keeps appending to.
        return fileList;
    }

    /**
     * Initializes this export handler.
     * 
     * @exception WTException
     */
    @Override
    public synchronized void initialize() throws WTException {
        // The caches and running size are thread-local, so only the calling thread's copies are
        // reset; isFirstFlag and contentFileNames keep their values.
        reinitializeUnCommittedCache();

        fileList = new ArrayList<File>();
        objectsInCurrentChunk = 0;
        currentSize.set(new Long(DEFAULT_SIZE));
        fileNum = 0;
        manifestInfos = new LinkedList<String>();

    }

    @Override
    public void addObjectToManifest(String identifier) {
        // Package export keeps no per-object manifest entries.
        if (this.isPackageExport()) {
            return;
        }
        PP("-------------------------------------------");
        PP("ObjectIdentifier = " + identifier);
        // Add object to cache. cache will be committed once store is complete.
        chunkManifestInfo.get().add(identifier);
        // If Identifer added motifies for new chunk to be created
        // ensure new chunk starts with this manifest identifier.
        lastAddedManifestEntry.set(identifier);
    }

    /**
     * Gets all information in the form of
     * objectIdentifier|JarName
     * 
     * @return List of string information.
     * @throws WTException
     */
    @Override
    public List<String> getObjectListForManifest() throws WTException {
        updateMasterManifest();
        return manifestInfos;
    }

    @Override
    public void createManifest(File dir, String fileName) throws WTException {
        PP("HIT IT");

        // In package export no manifest is written; the directory and its parent are registered
        // instead so finalizeExport deletes them. Otherwise the sub-handler writes a manifest
        // under a fixed name.
        if (this.isPackageExport()) {
            // remove it later also.
            if (dir != null) {
                tempFiles.add(dir);
                // Save parent as well.
                File parent = dir.getParentFile();
                if (parent != null) {
                    tempFiles.add(parent);
                }
            }
            return;
        }

        // call sub handler to create manifest
        subHandler.createManifest(dir, "master_manifest");

    }

    /**
     * Creates common attributes this is simple creation a common attribute file
     * as only one will be there. Just pass it on to sub Handler
     */
    @Override
    public void createCommonAttributeFile(File dir, String fileName)
            throws WTException {

        PP("Creating common attribute file, file name:" + fileName);
        // The fileName argument is used only for logging; the sub-handler always gets a fixed
        // name.
        subHandler.createCommonAttributeFile(dir, "common_attributes");

    }

    /**
     * Removes the temporary files and finalizes the export of the underlying
     * handler.
     * 
     * @exception WTException
     */
    @Override
    public void finalizeExport(boolean bOsLockdown) throws WTException {
        try {
            // Temporary files are removed before the sub-handler finalizes; any exception from
            // either step is logged and rethrown wrapped in WTException.
            cleanTempDir();
            subHandler.finalizeExport(bOsLockdown);

        } catch (Exception ex) {
            LogHelper.devExcFinalize(ex, "finalizeExport", this);
            throw new WTException(ex);
        }

    }

    private void cleanTempDir() throws WTException {

        cleanUpTempFiles();

    }

    private void cleanUpTempFiles() {
        // delete all the temporary files
        Iterator isf = tempFiles.iterator();
        while (isf.hasNext()) {
            File file = (File) isf.next();
            // Directories lose only their direct children and then themselves; File.delete does
            // not remove non-empty directories, so nested content keeps its parent, and failed
            // deletes are ignored.
            if (file.exists()) {
                if (!file.isDirectory()) {
                    file.delete();
                } else {
                    File[] files = file.listFiles();
                    if (null != files) {
                        for (int j = 0; j < files.length; j++) {
                            files[j].delete();
                        }
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Writes the cached contents and documents to the current chunk.
     */
    @Override
    public void finalizeStore() throws WTException {

        // With nothing cached there is no rollover check and no write, and objectsInCurrentChunk
        // is left unchanged.
        if (contents.get().size() > 0 || contentsFile.get().size() > 0
                || documents.get().size() > 0) {

            // Add contents and documents to current jar.
            synchronized (subHandler) {

                // This is done to register new chunk for this.
                if (isFirstFlag) {
                    String chunkIdentifier = subHandler.getJarFile().getName();
                    this.logChunkId(chunkIdentifier);
                    isFirstFlag = false;
                }

                // See if we need to start a new jar file.
                preCommit();

                // Contents
                Iterator iter = contents.get().keySet().iterator();
                while (iter.hasNext()) {
                    String fileName = (String) iter.next();
                    // Each cached stream goes to the sub-handler together with the size recorded
                    // when it was cached.
                    InputStreamSizeWrapper wrapper = (InputStreamSizeWrapper) contents
                            .get().get(fileName);
                    // by calling reallyStoreContent(), content length gets
                    // handled
                    subHandler.reallyStoreContent(null, null,
                            wrapper.getInputStream(), wrapper.getSize(), fileName);
                }

                // Contents from file.
                iter = contentsFile.get().keySet().iterator();
                while (iter.hasNext()) {
                    String fileName = (String) iter.next();
                    File file = (File) contentsFile.get().get(fileName);
                    InputStream stream = null;
                    try {
                        // If the file cannot be opened the error is only logged, and the
                        // sub-handler still gets a null stream with file.length(), which is 0 for
                        // a missing file.
                        stream = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        LogHelper.devExc(e, "filename = " + fileName);
                    }
                    subHandler.reallyStoreContent(null, null, stream,
                            file.length(), fileName);
                }

                // Document
                iter = documents.get().iterator();
                while (iter.hasNext()) {
                    IxbElement doc = (IxbElement) iter.next();
                    ByteArrayOutputStream out = (ByteArrayOutputStream) documentAndStreams
                            .get().get(doc);
                    try {
                        // Writes the bytes serialized in storeDocument, then the info registered
                        // for that document; an exception is logged per document, so the remaining
                        // documents are still written.
                        String fileId = subHandler.storeDocument(doc, out);
                        subHandler.storeAdditionalInfo(containerMap.get()
                                .get(doc), (IxbDocument) doc, fileId);
                        containerMap.get().remove(doc);
                    } catch (Exception ex) {
                        LogHelper.devExc(ex, "storeDocument doc=" + doc + '.');
                    }
                }

                // One call counts as one object, however many items were cached: postCommit clears
                // the caches and size, then the counter grows by one.
                postCommit();
                objectsInCurrentChunk++;
            }
        }
    }

    private void preCommit() throws WTException {
        // Rollover order: write and record the current chunk, finalize its jar, reinitialize the
        // sub-handler on a new jar while keeping the compression level, reset size and counter,
        // and log the new jar's name.
        if (requireNewChunk()) {
            // write current Manifest & common attributes
            this.storeFile();

            try {
                subHandler.getJarWriter().finalizeJar();
            } catch (Exception e) {
                throw new WTException();
            }
            // Save Zip compression level
            int comprsLevel = subHandler.getJarWriter()
                    .getZipCompressionLevel();
            // initialize Sub handler. - on new jar file.
            subHandler.initialize();
            // restore zip compression level
            subHandler.getJarWriter().setZipCompressionLevel(comprsLevel);

            // now add lastAdded manifest. This will registered in next
            // chunk.
            if (lastAddedManifestEntry.get() != null) {
                // The pending identifier is registered in the new jar, then cleared so the check
                // below does not add it twice.
                subHandler.addObjectToManifest(lastAddedManifestEntry.get());
            }
            lastAddedManifestEntry.set(null);
            currentSize.set(new Long(DEFAULT_SIZE));
            // finalizeStore increments this after the commit, so the object that opened the new
            // jar counts as 1.
            objectsInCurrentChunk = 0;

            String chunkIdentifier = subHandler.getJarFile().getName();
            this.logChunkId(chunkIdentifier);
        }
        // Without rollover the pending identifier joins the current jar's manifest.
        if (lastAddedManifestEntry.get() != null) {
            subHandler.addObjectToManifest(lastAddedManifestEntry.get());
            lastAddedManifestEntry.set(null);
        }

    }

    // Induce chunk identifier in log.
    private void logChunkId(String chunkIdentifier) throws WTException {
        // Induc chunk_file identifier in log file.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("chunk_file", chunkIdentifier);
        LogHelper.getLogger(ApplicationExportHandlerForChunk.class)
                .getLogger("Chunk").logData(data, "chunk_file", new Object[] { chunkIdentifier });
    }

    private boolean requireNewChunk() throws WTException {
        boolean required = false;
        long jarSize = subHandler.getCurrentExportContentSize();
        // A negative size means the sub-handler cannot report it, so no rollover happens.
        if (jarSize < 0) {
            // Return false if the jar size is unknown.
            return required;
        }
        // Exported current object size.
        long objectSize = this.currentSize.get();
        objectSize += ax_plus_B();
        PP("JAR LIMIT = " + this.chunkSizeLimit);
        PP("Current jarName = " + subHandler.getJarFile().getName());
        PP("Current jarSize = " + jarSize);
        PP("Current object Inflated size = " + objectSize);
        // Example: limit 10000, jarSize 9000, currentSize 500, two objects committed gives
        // overhead 3*120+550=910, and 9000+1410=10410 >= 10000, so a new chunk is needed.
        if (jarSize + objectSize >= this.chunkSizeLimit) {
            // encountered chunk size limit
            // an empty chunk is never closed, even if the object alone
            // exceeds the limit.
            if (objectsInCurrentChunk == 0) {
                required = false;
            } else {
                required = true;
            }
        }

        return required;
    }

    // Estimated overhead for the objects of the current chunk.
    private long ax_plus_B() {
        // With no objects committed yet this gives (0+1)*120+550 = 670 bytes.
        return ((objectsInCurrentChunk + 1) * perObjectSize) + baseSize;
    }

    private void postCommit() throws WTException {
        // clear all un Committed cache.
        reinitializeUnCommittedCache();
        currentSize.set(new Long(DEFAULT_SIZE));
    }

    /**
     * reinitializes cache. 
     */
    private void reinitializeUnCommittedCache() {
        // Fresh collections replace the old ones for the calling thread only.
        contents.set(new HashMap());
        contentIdSizeMap.set(new HashMap());
        contentsFile.set(new HashMap());
        documents.set(new HashSet());
        documentAndStreams.set(new HashMap());
        chunkManifestInfo.set(new HashSet<String>());
    }

    private void storeFile() throws WTException {
        File dir;
        try {
            // The built manifest directory and its parent are deleted after use; File.delete
            // removes only empty directories and its result is ignored. The master manifest is
            // updated before finalizeAdditionalInfo, and the chunk output is recorded last.
            dir = Exporter.buildManifest(subHandler);
            subHandler.createManifest(dir, null);
            File parent = dir.getParentFile();
            dir.delete();
            parent.delete();

            updateMasterManifest();
            subHandler.finalizeAdditionalInfo();
            synchronized (fileList) {
                fileList.add(subHandler.getOutput());
            }
        } catch (Exception e) {
            throw new WTException(e);
        }

    }

    private HashSet contentFileNames = new HashSet();

    /**
     * Generates unique name and also maintains cache
     * 
     * @param orginalFileName
     */
    protected synchronized String computeUniqueFileName(String orginalFileName) {
        // Example: if "report.pdf" is taken and fileNum is 3, the result is "report[3].pdf";
        // "README" becomes "README[3]"; ".bashrc" has ix 0, so it becomes ".bashrc[3]". Names are
        // registered without the CONTENTS/ prefix, which is added only to the returned value.
        String uniqueFileName = orginalFileName;
        if (contentFileNames.contains(uniqueFileName)) {
            int ix = orginalFileName.lastIndexOf('.');
            String newFileName = (ix > 0) ? orginalFileName.substring(0, ix)
                    : orginalFileName;
            String newFileExtn = (ix > 0) ? orginalFileName
                    .substring(ix + 1) : "";
            do {
                uniqueFileName = (ix > 0) ? newFileName + '[' + (fileNum++)
                        + ']' + '.' + newFileExtn
                        : newFileName + '[' + (fileNum++) + ']';
            } while (contentFileNames.contains(uniqueFileName));
        }
        contentFileNames.add(uniqueFileName);
        return "CONTENTS/" + uniqueFileName;
    }

    private void updateMasterManifest() throws WTException {
        StringBuffer sb = new StringBuffer();

        // Each call appends one entry for every identifier the sub-handler lists now, e.g.
        // "obj42|chunk1.jar"; nothing is deduplicated.
        String jarName = subHandler.getJarFile().getName();

        Iterator<String> manifestInfoForChunk = subHandler
                .getObjectListForManifest().iterator();
        while (manifestInfoForChunk.hasNext()) {
            String objectInfo = manifestInfoForChunk.next();
            sb.append(objectInfo);
            sb.append(MASTER_MANIFEST_SEPERATOR);
            sb.append(jarName);
            this.manifestInfos.add(sb.toString());
            sb = new StringBuffer();
        }
    }

    /**
     * Debug logging with a fixed class prefix.
     */
    private static void PP(final String msg) {
        LogHelper.devLog("ApplicationExportHandlerForChunk: " + msg);
    }

    @Override
    public IXBJarWriter getJarWriter() throws WTException {
        // After a rollover the sub-handler points at a new jar, so these delegates always reflect
        // the current chunk.
        return subHandler.getJarWriter();
    }

    @Override
    public java.io.File getJarFile() {
        return subHandler.getJarFile();
    }

    @Override
    public void setTargetVersion(String version) {
        subHandler.setTargetVersion(version);
    }

    @Override
    public String getTargetVersion() {
        return subHandler.getTargetVersion();
    }

    @Override
    public void setIXApplicationContext(
            wt.ixb.publicforapps.contextData.IXApplicationContext context) {
        subHandler.setIXApplicationContext(context);
    }

    @Override
    public wt.ixb.publicforapps.contextData.IXApplicationContext getIXApplicationContext() {
        return subHandler.getIXApplicationContext();
    }

    @Override
    public void setIxbWithGUI(boolean IxbWithGUI) {
        subHandler.setIxbWithGUI(IxbWithGUI);
    }

    @Override
    public boolean isIxbWithGUI() {
        return subHandler.isIxbWithGUI();
    }

    /**
     * Pairs a cached content stream with the size recorded by storeContent(Object), which
     * finalizeStore hands to the sub-handler.
     */
    private final class InputStreamSizeWrapper {
        private InputStream _is;
        private long _rawSize;

        public InputStreamSizeWrapper(InputStream is, long rawSize) {
            _is = is;
            _rawSize = rawSize;
        }

        public InputStream getInputStream() {
            return _is;
        }

        public void setInputStream(InputStream is) {
            _is = is;
        }

        public long getSize() {
            return _rawSize;
        }

        public void setSize(long rawSize) {
            _rawSize = rawSize;
        }
    }
}

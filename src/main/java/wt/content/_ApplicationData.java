package wt.content;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _ApplicationData extends ContentItem implements Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.content.contentResource";
    static final String CLASSNAME = ApplicationData.class.getName();

    public static final String CHAPTER_DELEGATE = "chapterDelegate";
    public static final String CHECKSUM = "checksum";
    public static final String CLIENT_DATA = "clientData";
    public static final String CONTENT_IDENTITY = "contentIdentity";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_VERSION = "fileVersion";
    public static final String INTENDED_FOR_HTTP_OP = "intendedForHttpOp";
    public static final String IS_CHAPTERED_CONTENT = "isChapteredContent";
    public static final String STREAM_DATA = "streamData";
    public static final String STREAM_ID = "streamId";
    public static final String TOOL_NAME = "toolName";
    public static final String TOOL_VERSION = "toolVersion";
    public static final String UPLOADED_FROM_PATH = "uploadedFromPath";

    String chapterDelegate;
    long checksum;
    String clientData;
    String contentIdentity;
    String fileName;
    long fileSize;
    String fileVersion;
    boolean intendedForHttpOp = false;
    boolean isChapteredContent = false;
    ObjectReference streamData;
    long streamId = -1;
    String toolName;
    String toolVersion;
    String uploadedFromPath;

    public String getChapterDelegate() {
        return chapterDelegate;
    }

    public void setChapterDelegate(String chapterDelegate) throws WTPropertyVetoException {
        this.chapterDelegate = chapterDelegate;
    }

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) throws WTPropertyVetoException {
        this.checksum = checksum;
    }

    public String getClientData() {
        return clientData;
    }

    public void setClientData(String clientData) throws WTPropertyVetoException {
        this.clientData = clientData;
    }

    public String getContentIdentity() {
        return contentIdentity;
    }

    public void setContentIdentity(String contentIdentity) throws WTPropertyVetoException {
        this.contentIdentity = contentIdentity;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) throws WTPropertyVetoException {
        fileNameValidate(fileName);
        this.fileName = fileName;
    }

    void fileNameValidate(String value) throws WTPropertyVetoException {
        checkLength(FILE_NAME, 256, this.fileName, value);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) throws WTPropertyVetoException {
        this.fileSize = fileSize;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) throws WTPropertyVetoException {
        fileVersionValidate(fileVersion);
        this.fileVersion = fileVersion;
    }

    void fileVersionValidate(String value) throws WTPropertyVetoException {
        checkLength(FILE_VERSION, 80, this.fileVersion, value);
    }

    public boolean isIntendedForHttpOp() {
        return intendedForHttpOp;
    }

    public void setIntendedForHttpOp(boolean intendedForHttpOp) throws WTPropertyVetoException {
        this.intendedForHttpOp = intendedForHttpOp;
    }

    public boolean isIsChapteredContent() {
        return isChapteredContent;
    }

    public void setIsChapteredContent(boolean isChapteredContent) throws WTPropertyVetoException {
        this.isChapteredContent = isChapteredContent;
    }

    public ObjectReference getStreamData() {
        return streamData;
    }

    public void setStreamData(ObjectReference streamData) throws WTPropertyVetoException {
        streamDataValidate(streamData);
        this.streamData = streamData;
    }

    void streamDataValidate(ObjectReference value) throws WTPropertyVetoException {
        if (value == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, STREAM_DATA) },
                    new PropertyChangeEvent(this, STREAM_DATA, this.streamData, value));
    }

    public long getStreamId() {
        return streamId;
    }

    public void setStreamId(long streamId) throws WTPropertyVetoException {
        this.streamId = streamId;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) throws WTPropertyVetoException {
        toolNameValidate(toolName);
        this.toolName = toolName;
    }

    void toolNameValidate(String value) throws WTPropertyVetoException {
        checkLength(TOOL_NAME, 80, this.toolName, value);
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public void setToolVersion(String toolVersion) throws WTPropertyVetoException {
        toolVersionValidate(toolVersion);
        this.toolVersion = toolVersion;
    }

    void toolVersionValidate(String value) throws WTPropertyVetoException {
        checkLength(TOOL_VERSION, 80, this.toolVersion, value);
    }

    public String getUploadedFromPath() {
        return uploadedFromPath;
    }

    public void setUploadedFromPath(String uploadedFromPath) throws WTPropertyVetoException {
        uploadedFromPathValidate(uploadedFromPath);
        this.uploadedFromPath = uploadedFromPath;
    }

    void uploadedFromPathValidate(String value) throws WTPropertyVetoException {
        checkLength(UPLOADED_FROM_PATH, 2000, this.uploadedFromPath, value);
    }

    private void checkLength(String property, int limit, String oldValue, String value) throws WTPropertyVetoException {
        if (value != null && !PersistenceHelper.checkStoredLength(value, limit, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new Object[] { new PropertyDisplayName(CLASSNAME, property),
                            String.valueOf(Math.min(limit, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, property, oldValue, value));
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4719862358304829553L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(chapterDelegate);
        output.writeLong(checksum);
        output.writeObject(clientData);
        output.writeObject(fileName);
        output.writeLong(fileSize);
        output.writeObject(fileVersion);
        output.writeBoolean(isChapteredContent);
        output.writeObject(streamData);
        output.writeLong(streamId);
        output.writeObject(toolName);
        output.writeObject(toolVersion);
        output.writeObject(uploadedFromPath);
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(contentIdentity);
            output.writeBoolean(intendedForHttpOp);
        }
    }

    protected void super_writeExternal_ApplicationData(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((ApplicationData) this, input, version, false, false);
    }

    protected void super_readExternal_ApplicationData(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CHAPTER_DELEGATE, chapterDelegate);
        output.setLong(CHECKSUM, checksum);
        output.setString(CLIENT_DATA, clientData);
        output.setString(FILE_NAME, fileName);
        output.setLong(FILE_SIZE, fileSize);
        output.setString(FILE_VERSION, fileVersion);
        output.setBoolean(IS_CHAPTERED_CONTENT, isChapteredContent);
        output.writeObject(STREAM_DATA, streamData, ObjectReference.class, true);
        output.setLong(STREAM_ID, streamId);
        output.setString(TOOL_NAME, toolName);
        output.setString(TOOL_VERSION, toolVersion);
        output.setString(UPLOADED_FROM_PATH, uploadedFromPath);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        chapterDelegate = input.getString(CHAPTER_DELEGATE);
        checksum = input.getLong(CHECKSUM);
        clientData = input.getString(CLIENT_DATA);
        fileName = input.getString(FILE_NAME);
        fileSize = input.getLong(FILE_SIZE);
        fileVersion = input.getString(FILE_VERSION);
        isChapteredContent = input.getBoolean(IS_CHAPTERED_CONTENT);
        streamData = (ObjectReference) input.readObject(STREAM_DATA, streamData, ObjectReference.class, true);
        streamId = input.getLong(STREAM_ID);
        toolName = input.getString(TOOL_NAME);
        toolVersion = input.getString(TOOL_VERSION);
        uploadedFromPath = input.getString(UPLOADED_FROM_PATH);
    }

    boolean readVersion4719862358304829553L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone)
            super.readExternal(input);
        chapterDelegate = (String) input.readObject();
        checksum = input.readLong();
        clientData = (String) input.readObject();
        fileName = (String) input.readObject();
        fileSize = input.readLong();
        fileVersion = (String) input.readObject();
        isChapteredContent = input.readBoolean();
        streamData = (ObjectReference) input.readObject();
        streamId = input.readLong();
        toolName = (String) input.readObject();
        toolVersion = (String) input.readObject();
        uploadedFromPath = (String) input.readObject();
        if (!(input instanceof PDSObjectInput)) {
            contentIdentity = (String) input.readObject();
            intendedForHttpOp = input.readBoolean();
        }
        return true;
    }

    protected boolean readVersion(ApplicationData thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion4719862358304829553L(input, version, superDone);
        if (version == -7073401442224402922L)
            return ((ApplicationData) this).readVersion_7073401442224402922L(input, version, superDone);
        boolean success = readOldVersion(input, version, passThrough, superDone);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}

package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DataFormat extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = DataFormat.class.getName();

    public static final String FORMAT_NAME = "formatName";
    public static final String MIME_TYPE = "mimeType";
    public static final String DESCRIPTION = "description";
    public static final String INDEXABLE = "indexable";
    public static final String FILE_FORMAT_ONLY = "fileFormatOnly";
    public static final String STANDARD_ICON_STR = "standardIconStr";
    public static final String EXTENSIONS = "extensions";

    private static final String EXTENSION_SEPARATOR = ",";

    private String formatName;
    private String mimeType;
    private String description;
    private boolean indexable;
    private boolean fileFormatOnly;
    private String standardIconStr;
    private Vector extensions = new Vector();

    public static DataFormat newDataFormat(String formatName) throws WTException {
        DataFormat format = new DataFormat();
        format.initialize();
        format.formatName = formatName;
        return format;
    }

    public String getFormatName() {
        return formatName;
    }

    public void setFormatName(String formatName) throws WTPropertyVetoException {
        this.formatName = formatName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) throws WTPropertyVetoException {
        this.mimeType = mimeType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public void setIndexable(boolean indexable) throws WTPropertyVetoException {
        this.indexable = indexable;
    }

    public boolean isFileFormatOnly() {
        return fileFormatOnly;
    }

    public void setFileFormatOnly(boolean fileFormatOnly) throws WTPropertyVetoException {
        this.fileFormatOnly = fileFormatOnly;
    }

    public String getStandardIconStr() {
        return standardIconStr;
    }

    public void setStandardIconStr(String standardIconStr) throws WTPropertyVetoException {
        this.standardIconStr = standardIconStr;
    }

    public Vector getExtensions() {
        return extensions;
    }

    public void setExtensions(Vector extensions) throws WTPropertyVetoException {
        this.extensions = extensions == null ? new Vector() : extensions;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(formatName);
        output.writeObject(mimeType);
        output.writeObject(description);
        output.writeBoolean(indexable);
        output.writeBoolean(fileFormatOnly);
        output.writeObject(standardIconStr);
        output.writeObject(extensions);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        formatName = (String) input.readObject();
        mimeType = (String) input.readObject();
        description = (String) input.readObject();
        indexable = input.readBoolean();
        fileFormatOnly = input.readBoolean();
        standardIconStr = (String) input.readObject();
        extensions = (Vector) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(FORMAT_NAME, formatName);
        output.setString(MIME_TYPE, mimeType);
        output.setString(DESCRIPTION, description);
        output.setBoolean(INDEXABLE, indexable);
        output.setBoolean(FILE_FORMAT_ONLY, fileFormatOnly);
        output.setString(STANDARD_ICON_STR, standardIconStr);
        output.setString(EXTENSIONS, String.join(EXTENSION_SEPARATOR, extensions));
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        formatName = input.getString(FORMAT_NAME);
        mimeType = input.getString(MIME_TYPE);
        description = input.getString(DESCRIPTION);
        indexable = input.getBoolean(INDEXABLE);
        fileFormatOnly = input.getBoolean(FILE_FORMAT_ONLY);
        standardIconStr = input.getString(STANDARD_ICON_STR);
        extensions = new Vector();
        String stored = input.getString(EXTENSIONS);
        if (stored != null) {
            for (StringTokenizer tokens = new StringTokenizer(stored, EXTENSION_SEPARATOR); tokens.hasMoreTokens();)
                extensions.addElement(tokens.nextToken());
        }
    }
}

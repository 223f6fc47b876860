package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class ContentItem extends WTObject {

    static final long serialVersionUID = 1;

    public static final String DESCRIPTION = "description";
    public static final String COMMENTS = "comments";
    public static final String CATEGORY = "category";
    public static final String CREATED_BY = "createdBy";
    public static final String MODIFIED_BY = "modifiedBy";
    public static final String FORMAT = "format";
    public static final String ROLE = "role";

    String description;
    String comments;
    String category;
    WTPrincipalReference createdBy;
    WTPrincipalReference modifiedBy;
    DataFormatReference format;
    ContentRoleType role;
    HolderToContent holderLink;
    Boolean intentToChange;
    int lineNumber;
    boolean distributable;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) throws WTPropertyVetoException {
        this.comments = comments;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) throws WTPropertyVetoException {
        this.category = category;
    }

    public WTPrincipalReference getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(WTPrincipalReference createdBy) throws WTPropertyVetoException {
        this.createdBy = createdBy;
    }

    public WTPrincipalReference getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(WTPrincipalReference modifiedBy) throws WTPropertyVetoException {
        this.modifiedBy = modifiedBy;
    }

    public DataFormatReference getFormat() {
        return format;
    }

    public void setFormat(DataFormatReference format) throws WTPropertyVetoException {
        this.format = format;
    }

    public ContentRoleType getRole() {
        return role;
    }

    public void setRole(ContentRoleType role) throws WTPropertyVetoException {
        this.role = role;
    }

    public String getFormatName() {
        return format == null ? null : format.getFormatName();
    }

    public void setFormatName(String formatName) throws WTPropertyVetoException {
        DataFormatReference reference = new DataFormatReference();
        reference.setFormatName(formatName);
        setFormat(reference);
    }

    public HolderToContent getHolderLink() {
        return holderLink;
    }

    public void setHolderLink(HolderToContent holderLink) throws WTPropertyVetoException {
        this.holderLink = holderLink;
    }

    public Boolean getIntentToChange() {
        return intentToChange;
    }

    public void setIntentToChange(Boolean intentToChange) throws WTPropertyVetoException {
        this.intentToChange = intentToChange;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean isDistributable() {
        return distributable;
    }

    public void setDistributable(boolean distributable) {
        this.distributable = distributable;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(description);
        output.writeObject(comments);
        output.writeObject(category);
        output.writeObject(createdBy);
        output.writeObject(modifiedBy);
        output.writeObject(format);
        output.writeObject(role);
        output.writeObject(holderLink);
        output.writeObject(intentToChange);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        description = (String) input.readObject();
        comments = (String) input.readObject();
        category = (String) input.readObject();
        createdBy = (WTPrincipalReference) input.readObject();
        modifiedBy = (WTPrincipalReference) input.readObject();
        format = (DataFormatReference) input.readObject();
        role = (ContentRoleType) input.readObject();
        holderLink = (HolderToContent) input.readObject();
        intentToChange = (Boolean) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(DESCRIPTION, description);
        output.setString(COMMENTS, comments);
        output.setString(CATEGORY, category);
        output.writeObject(CREATED_BY, createdBy, WTPrincipalReference.class, true);
        output.writeObject(MODIFIED_BY, modifiedBy, WTPrincipalReference.class, true);
        output.writeObject(FORMAT, format, DataFormatReference.class, true);
        output.setString(ROLE, role == null ? null : role.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        description = input.getString(DESCRIPTION);
        comments = input.getString(COMMENTS);
        category = input.getString(CATEGORY);
        createdBy = (WTPrincipalReference) input.readObject(CREATED_BY, createdBy, WTPrincipalReference.class, true);
        modifiedBy = (WTPrincipalReference) input.readObject(MODIFIED_BY, modifiedBy, WTPrincipalReference.class, true);
        format = (DataFormatReference) input.readObject(FORMAT, format, DataFormatReference.class, true);
        String roleValue = input.getString(ROLE);
        role = roleValue == null ? null : ContentRoleType.toContentRoleType(roleValue);
    }
}

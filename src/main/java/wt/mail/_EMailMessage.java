package wt.mail;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _EMailMessage implements ObjectMappable, Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.mail.mailResource";
	static final String CLASSNAME = EMailMessage.class.getName();

	public static final String SUBJECT_RESOURCE = "subjectResource";
	public static final String SUBJECT_KEY = "subjectKey";
	public static final String SUBJECT_INSERTS = "subjectInserts";
	public static final String ORIGINATOR = "originator";
	public static final String MULTIPART_SUBTYPE = "multipartSubtype";
	public static final String RECIPIENTS = "recipients";
	public static final String CC_RECIPIENTS = "ccRecipients";
	public static final String BCC_RECIPIENTS = "bccRecipients";
	public static final String RECIPIENT_LOCALE_LIST = "recipientLocaleList";
	public static final String PARTS = "parts";
	public static final String EMAIL_LIST = "emailList";
	public static final String ATTACHMENTS = "attachments";
	public static final String ATTACH_CONTENT_TYPE = "attachContentType";
	public static final String RETRY_EMAIL_ADDRS = "retryEmailAddrs";

	public static final long EXTERNALIZATION_VERSION_UID = -9180647176255283613L;

	String subjectResource;
	String subjectKey;
	Object[] subjectInserts;
	WTPrincipalReference originator;
	String multipartSubtype = "mixed";
	Vector recipients;
	Vector ccRecipients;
	Vector bccRecipients;
	Vector recipientLocaleList;
	Vector parts;
	String[] emailList;
	String[] attachments;
	int attachContentType = 0;
	String[] retryEmailAddrs;

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	protected String getSubjectResource()
	{
		return subjectResource;
	}

	public void setSubjectResource(String subjectResource)
	{
		this.subjectResource = subjectResource;
	}

	protected String getSubjectKey()
	{
		return subjectKey;
	}

	public void setSubjectKey(String subjectKey)
	{
		this.subjectKey = subjectKey;
	}

	protected Object[] getSubjectInserts()
	{
		return subjectInserts;
	}

	public void setSubjectInserts(Object[] subjectInserts)
	{
		this.subjectInserts = subjectInserts;
	}

	public WTPrincipalReference getOriginator()
	{
		return originator;
	}

	public void setOriginator(WTPrincipalReference originator)
	{
		this.originator = originator;
	}

	public String getMultipartSubtype()
	{
		return multipartSubtype;
	}

	public void setMultipartSubtype(String multipartSubtype)
	{
		this.multipartSubtype = multipartSubtype;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeInt(attachContentType);
		output.writeObject(attachments);
		output.writeObject(bccRecipients);
		output.writeObject(ccRecipients);
		output.writeObject(emailList);
		output.writeObject(multipartSubtype);
		output.writeObject(originator);
		output.writeObject(parts);
		output.writeObject(recipientLocaleList);
		output.writeObject(recipients);
		output.writeObject(retryEmailAddrs);
		output.writeObject(subjectInserts);
		output.writeObject(subjectKey);
		output.writeObject(subjectResource);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long sUID = input.readLong();
		readVersion((EMailMessage) this, input, sUID, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		output.setInt(ATTACH_CONTENT_TYPE, attachContentType);
		output.setInlineObject(ATTACHMENTS, "blob$" + ATTACHMENTS, attachments);
		output.setInlineObject(BCC_RECIPIENTS, "blob$" + BCC_RECIPIENTS, bccRecipients);
		output.setInlineObject(CC_RECIPIENTS, "blob$" + CC_RECIPIENTS, ccRecipients);
		output.setInlineObject(EMAIL_LIST, "blob$" + EMAIL_LIST, emailList);
		output.setString(MULTIPART_SUBTYPE, multipartSubtype);
		output.writeObject(ORIGINATOR, originator, WTPrincipalReference.class, true);
		output.setInlineObject(PARTS, "blob$" + PARTS, parts);
		output.setInlineObject(RECIPIENT_LOCALE_LIST, "blob$" + RECIPIENT_LOCALE_LIST, recipientLocaleList);
		output.setInlineObject(RECIPIENTS, "blob$" + RECIPIENTS, recipients);
		output.setInlineObject(RETRY_EMAIL_ADDRS, "blob$" + RETRY_EMAIL_ADDRS, retryEmailAddrs);
		output.setInlineObject(SUBJECT_INSERTS, "blob$" + SUBJECT_INSERTS, subjectInserts);
		output.setString(SUBJECT_KEY, subjectKey);
		output.setString(SUBJECT_RESOURCE, subjectResource);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		attachContentType = input.getInt(ATTACH_CONTENT_TYPE);
		attachments = (String[]) input.getInlineObject(ATTACHMENTS, "blob$" + ATTACHMENTS);
		bccRecipients = (Vector) input.getInlineObject(BCC_RECIPIENTS, "blob$" + BCC_RECIPIENTS);
		ccRecipients = (Vector) input.getInlineObject(CC_RECIPIENTS, "blob$" + CC_RECIPIENTS);
		emailList = (String[]) input.getInlineObject(EMAIL_LIST, "blob$" + EMAIL_LIST);
		multipartSubtype = input.getString(MULTIPART_SUBTYPE);
		originator = (WTPrincipalReference) input.readObject(ORIGINATOR, originator, WTPrincipalReference.class, true);
		parts = (Vector) input.getInlineObject(PARTS, "blob$" + PARTS);
		recipientLocaleList = (Vector) input.getInlineObject(RECIPIENT_LOCALE_LIST, "blob$" + RECIPIENT_LOCALE_LIST);
		recipients = (Vector) input.getInlineObject(RECIPIENTS, "blob$" + RECIPIENTS);
		retryEmailAddrs = (String[]) input.getInlineObject(RETRY_EMAIL_ADDRS, "blob$" + RETRY_EMAIL_ADDRS);
		subjectInserts = (Object[]) input.getInlineObject(SUBJECT_INSERTS, "blob$" + SUBJECT_INSERTS);
		subjectKey = input.getString(SUBJECT_KEY);
		subjectResource = input.getString(SUBJECT_RESOURCE);
	}

	boolean readVersion_9180647176255283613L(ObjectInput input, long sUID, boolean superDone) throws IOException, ClassNotFoundException
	{
		attachContentType = input.readInt();
		attachments = (String[]) input.readObject();
		bccRecipients = (Vector) input.readObject();
		ccRecipients = (Vector) input.readObject();
		emailList = (String[]) input.readObject();
		multipartSubtype = (String) input.readObject();
		originator = (WTPrincipalReference) input.readObject();
		parts = (Vector) input.readObject();
		recipientLocaleList = (Vector) input.readObject();
		recipients = (Vector) input.readObject();
		retryEmailAddrs = (String[]) input.readObject();
		subjectInserts = (Object[]) input.readObject();
		subjectKey = (String) input.readObject();
		subjectResource = (String) input.readObject();
		return true;
	}

	protected boolean readVersion(EMailMessage thisObject, ObjectInput input, long sUID, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (sUID == EXTERNALIZATION_VERSION_UID)
			return thisObject.readVersion_9180647176255283613L(input, sUID, superDone);
		boolean success = readOldVersion(thisObject, input, sUID, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	boolean readOldVersion(EMailMessage thisObject, ObjectInput input, long sUID, boolean passThrough, boolean superDone)
		throws IOException, ClassNotFoundException
	{
		if (sUID == 8497996368898185323L)
			return thisObject.readVersion8497996368898185323L(input, sUID, superDone);
		if (sUID == 2587670180656254834L)
			return thisObject.readVersion2587670180656254834L(input, sUID, superDone);
		if (sUID == -8355462585073684381L)
			return thisObject.readVersion_8355462585073684381L(input, sUID, superDone);
		if (sUID == -8109842924669105710L)
			return thisObject.readVersion_8109842924669105710L(input, sUID, superDone);
		if (sUID == 7349267023584028560L)
			return thisObject.readVersion7349267023584028560L(input, sUID, superDone);
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID
			+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}

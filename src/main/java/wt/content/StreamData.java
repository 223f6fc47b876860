package wt.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fv.FvFileCanNotBeStored;
import wt.fv.StoredItem;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class StreamData extends StoredItem implements Streamed {

	static final long serialVersionUID = 1;

	public static final String DATA = "data";

	private byte[] data;

	public static StreamData newStreamData() throws WTException {
		StreamData instance = new StreamData();
		instance.initialize();
		return instance;
	}

	public boolean isLocal() {
		return true;
	}

	public Streamed storeStream(ContentHolder holder, ApplicationData appData, InputStream stream) throws WTException {
		try {
			data = stream.readAllBytes();
		}
		catch (IOException e) {
			throw new FvFileCanNotBeStored(e);
		}
		setFileSize(data.length);
		return (Streamed) PersistenceHelper.manager.save(this);
	}

	public InputStream retrieveStream() throws WTException {
		Long id = getPersistInfo().getObjectIdentifier().getId();
		StandardContentService.checkDownloadAccess(id);
		if (isQuarantined())
			QuarantinedContentManager.getQuarantinedContentManager().onQuarantinedContentDownloadAttempt(this);
		InputStream stream = new ByteArrayInputStream(data);
		if (id != null)
			ContentServerHelper.service.checkPropAndDispatchReadContentEvent(id);
		return stream;
	}

	public void removeStream() throws WTException {
		PersistenceHelper.manager.delete(this);
	}

	public String getInternalStorageLocation() throws WTException {
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(this);
		return oid == null ? "" : oid.toString() + "::|" + getName();
	}

	public String getConceptualClassname() {
		return StreamData.class.getName();
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(data);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		data = (byte[]) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setBytes(DATA, data);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		data = input.getBytes(DATA);
	}
}

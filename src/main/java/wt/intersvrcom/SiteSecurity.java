package wt.intersvrcom;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SiteSecurity extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = SiteSecurity.class.getName();

	public static final String PRV = "prv";
	public static final String PUB = "pub";
	public static final String LAST_GENERATED = "lastGenerated";

	PrivateKey prv;
	PublicKey pub;
	Timestamp lastGenerated;

	public static SiteSecurity newSiteSecurity() throws WTException {
		SiteSecurity instance = new SiteSecurity();
		instance.initialize();
		return instance;
	}

	public PrivateKey getPrv() {
		return prv;
	}

	public void setPrv(PrivateKey prv) throws WTPropertyVetoException {
		this.prv = prv;
	}

	public PublicKey getPub() {
		return pub;
	}

	public void setPub(PublicKey pub) throws WTPropertyVetoException {
		this.pub = pub;
	}

	public Timestamp getLastGenerated() {
		return lastGenerated;
	}

	public void setLastGenerated(Timestamp lastGenerated) throws WTPropertyVetoException {
		this.lastGenerated = lastGenerated;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(prv);
		output.writeObject(pub);
		output.writeObject(lastGenerated);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		prv = (PrivateKey) input.readObject();
		pub = (PublicKey) input.readObject();
		lastGenerated = (Timestamp) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setSmallObject(PRV, prv);
		output.setSmallObject(PUB, pub);
		output.setTimestamp(LAST_GENERATED, lastGenerated);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		prv = (PrivateKey) input.getSmallObject(PRV);
		pub = (PublicKey) input.getSmallObject(PUB);
		lastGenerated = input.getTimestamp(LAST_GENERATED);
	}
}

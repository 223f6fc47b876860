package wt.fedInfra.xml;

import java.io.OutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import wt.fedInfra.FederationActionRequest;
import wt.fedInfra.FederationActionResponseImpl;
import wt.util.WTException;

public class XMLFederationActionResponseImpl extends FederationActionResponseImpl {

	private FederationActionRequest request;

	public XMLFederationActionResponseImpl(FederationActionRequest request) {
		this.request = request;
		setTargetRepository(request.getSourceRepository());
		setSourceRepository(request.getTargetRepository());
	}

	public FederationActionRequest getRequest() {
		return request;
	}

	public boolean responseExists() {
		return !federationActions.getAction().isEmpty() || !federationActions.getActionError().isEmpty();
	}

	public void toXMLOutputStream(OutputStream out) throws WTException {
		try {
			Marshaller marshaller = XMLFederationHelper.CONTEXT.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.marshal(federationActions, out);
		} catch (JAXBException e) {
			throw new WTException(e);
		}
	}
}

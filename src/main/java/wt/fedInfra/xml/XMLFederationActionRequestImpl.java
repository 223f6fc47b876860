package wt.fedInfra.xml;

import javax.xml.bind.JAXBException;

import wt.facade.ixb.IxbDocument;
import wt.fedInfra.FederationActionRequestImpl;
import wt.fedInfra.schema.federationAction.jaxb.FedActions;
import wt.util.WTException;

public class XMLFederationActionRequestImpl extends FederationActionRequestImpl {

	public XMLFederationActionRequestImpl(IxbDocument doc) throws WTException {
		try {
			federationActions = XMLFederationHelper.CONTEXT.createUnmarshaller().unmarshal(doc.getDom(), FedActions.class).getValue();
		} catch (JAXBException e) {
			throw new WTException(e);
		}
	}
}

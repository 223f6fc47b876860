/*
 * Builds the messages shown when a delete is blocked by links from agreements to documents. For
 * each link in the map it writes one localized message naming the document and the agreement into
 * the caller's array, starting at the given index. It returns how many messages it added.
 */
package wt.access.agreement;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import wt.fc.StandardReferentialIntegrityExceptionHandler;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

@SuppressWarnings("deprecation")
public class AuthorizationDocumentRIEHandler extends StandardReferentialIntegrityExceptionHandler {

	private static final String RESOURCE = "wt.access.agreement.agreementResource";

	@Override
	public int buildMessage(WTValuedMap map, Object[] messages, int index) throws WTException {
		// The locale of the current context is used to localize both display identities.
		Locale locale = WTContext.getContext().getLocale();
		int nummsg = 0;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Entries whose key is not a persistable link are skipped and add no message.
				AgreementDocumentLink link = (AgreementDocumentLink) ((WTValuedMap.WTValuedEntry)entry).getKeyAsPersistable();

				if (link != null)
				{
					String agreementIdentity = IdentityFactory.getDisplayIdentity(link.getAgreement()).getLocalizedMessage(locale);
					String docIdentity = IdentityFactory.getDisplayIdentity(link.getDocument()).getLocalizedMessage(locale);
					// The message count is advanced only after a message is written, so messages
					// fill slots index, index+1 and onward with no gaps.
					messages[index + nummsg++] = new WTMessage(RESOURCE, "CANNOT_DELETE_AGREEMENT_AUTHORIZATION_DOCUMENTS",
							new Object[] {docIdentity, agreementIdentity});
				}
		}
		// The caller uses this count to move its own index past the messages added here.
		return nummsg;
    }

}

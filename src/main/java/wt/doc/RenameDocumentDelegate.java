/*
 * Renames the master of a document or part from submitted form fields, then reports the outcome
 * and redirects to the object's properties page. processAction compares the form's Name and Number
 * with the master's current identity, sets only the values that differ on the master's
 * identification object, and applies them through the identity service. A property veto or
 * WTException is caught and turned into the response message. A uniqueness conflict found in the
 * nested exception chain gets its own message instead.
 */
package wt.doc;

import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;

import wt.content.ContentHTTPStream;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.folder.CabinetBased;
import wt.httpgw.LanguagePreference;
import wt.part.WTPartMasterIdentity;
import wt.pom.UniquenessException;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.RedirectObject;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 *  A FormTaskDelegate that renames the master of a document or part.
 */
public class RenameDocumentDelegate extends FormTaskDelegate implements
        Serializable {

    private static final String RESOURCE = "wt.doc.docResource";
    private static final String CLASSNAME = RenameDocumentDelegate.class.
            getName();
    private static boolean DEBUG = false;
    /**
     * Set again at the start of each processAction call from the request's Accept-Language
     * property, defaulting to an empty string.
     */
    private Locale locale = null;

    @Override
    public void processAction(ContentHTTPStream data)
            throws Exception {

        // get the locale of the client
        locale = LanguagePreference.getLocale(getState().getRequestObj().
                getProperty("cgi.http_accept_language", ""));

        CabinetBased obj = (CabinetBased) getContextObj();
        // The old name is captured here, before any change, so message arguments refer to the
        // object as it was.
        Object[] objArray = new Object[]{obj.getName()};
        // must get the message before the new name is set
        String renameMsgCode = "96";

        LocalizableMessage message = null;

        Properties props = getFormData();
        String newName = props.getProperty("Name").trim();
        String newNumber = props.getProperty("Number").trim();
        String name1 = obj.getName();

        // A name counts as changed only when it is non-empty after trimming and differs. For
        // example, a current name "Bracket" and form value " Bracket " give false. numberChanged
        // only tests non-empty here and is compared with the current number once the identity type
        // is known.
        boolean nameChanged = (!name1.equals(newName)) && (newName.length() != 0);
        boolean numberChanged = (newNumber.length() != 0);
        String number1 = null;
        // The casts require obj to be Iterated and its master to be Identified.
        IdentificationObject ioi = ((Identified) ((Iterated) obj).getMaster()).
                getIdentificationObject();

        try {

            if (ioi instanceof WTDocumentMasterIdentity) {

                number1 = ((WTDocumentMasterIdentity) ioi).getNumber();
                // For example, a current number "0001" and form value "0001" give false, so
                // setNumber is skipped.
                numberChanged = numberChanged && (!number1.equals(newNumber));

                WTDocument aDoc = (WTDocument) obj;
                if (aDoc != null) {
                    // For templated documents a new name is validated with the new number and
                    // container name before anything is set. Failure throws code "111", which the
                    // WTException handler below turns into the message.
                    if (aDoc.isTemplated()) {
                        if (nameChanged) {
                            if (!WTDocumentHelper.service.validDocTemplateIdentity(
                                    newName, newNumber,
                                    aDoc.getContainerName())) {
                                throw new WTException(RESOURCE, "111", new Object[]{
                                            newName});
                            }
                        }
                    }
                }
                if (nameChanged) {
                    ((WTDocumentMasterIdentity) ioi).setName(newName);
                }
                if (numberChanged) {
                    ((WTDocumentMasterIdentity) ioi).setNumber(newNumber);
                }
            } else if (ioi instanceof WTPartMasterIdentity) {

                number1 = ((WTPartMasterIdentity) ioi).getNumber();
                numberChanged = numberChanged && (!number1.equals(newNumber));

                if (nameChanged) {
                    ((WTPartMasterIdentity) ioi).setName(newName);
                }
                if (numberChanged) {
                    ((WTPartMasterIdentity) ioi).setNumber(newNumber);
                }
            }
            // The identity service is called only when at least one value was set on ioi.
            if (nameChanged || numberChanged) {

                System.out.println("name change= " + nameChanged
                        + "   number change = " + numberChanged);
                // the master identity has changed, so apply it through the identity service
                IdentityHelper.service.changeIdentity((Identified) ((Iterated) obj).getMaster(), ioi);
                // set the message code to the one for success of a rename since
                // there was a name or number change
                renameMsgCode = "92";

            }
            // a message is produced whether or not the name or number changed
            message = new WTMessage(RESOURCE, renameMsgCode, objArray);
        } catch (WTPropertyVetoException e) {
            System.err.println(WTMessage.getLocalizedMessage(RESOURCE, "91",
                    objArray));
            e.printStackTrace(System.err);
            message = e;
        } catch (WTException e) {
            boolean foundUniqException = false;
            // The chain is followed only while each link is a WTException, so a
            // UniquenessException is found only if every cause above it is also a WTException.
            for (Throwable tempEx = e.getNestedThrowable(); tempEx != null
                    && tempEx instanceof WTException; tempEx =
                    ((WTException) tempEx).getNestedThrowable()) {
                if (tempEx instanceof UniquenessException) {
                    foundUniqException = true;
                    break;
                }
            }
            if (foundUniqException) {
                // Arguments are the requested number first, then the requested name.
                message = new WTMessage(RESOURCE, "116", new Object[]{
                            newNumber, newName});
            } else {
                e.printStackTrace();
                message = e;
            }
        }

        // Reached after success or either caught failure, so the redirect carries whichever
        // message was chosen.
        addToResponseHeaders(message);
        setContextObj(obj);
        setContextAction("ObjProps");
        new RedirectObject().setRedirection(getState());

    }
}

/*
 * Gathers messages for the current method call in a List kept in the MethodContext under
 * MESSAGE_STORE, read back through getMessages. The single-message add methods wrap their input in
 * an InfoElement with an INFO, WARNING or ERROR category, or take a ready MessageElement, and each
 * ends in storeMessage. storeMessage appends to the list and puts it back. The exception methods
 * store either a ConflictException's conflict elements or one error message found by descending
 * the nested exception chain.
 */
package wt.conflict;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.PersistenceException;
import wt.session.SessionHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class MessageServerHelper {

	private static final String MESSAGE_STORE = "task_messages";
	private static final Logger LOGGER = LogR.getLogger(MessageServerHelper.class.getName());

	public static void addMessage(final MessageElement msg) {
		storeMessage(msg);
	}

	/**
	 * The collection is set only when not null. A veto from an InfoElement setter is rethrown
	 * wrapped in WTException. The warning and error variants below differ only in category.
	 */
	public static void addInfoMessage(final LocalizableMessage info,
			final WTCollection wtCol) throws WTException {
		try {
			final InfoElement infoElement = new InfoElement();
			infoElement.setMessage(info);
			infoElement.setCategory(MesgCategory.INFO);
			if (wtCol != null) {
				infoElement.setObjectCollection(wtCol);
			}
			storeMessage(infoElement);
		} catch (WTPropertyVetoException exp) {
			throw new WTException(exp);
		}
	}

	public static void addWarningMessage(final LocalizableMessage info,
			final Collection objects) throws WTException {
		// A null or WTCollection argument is passed through as is; any other collection is first
		// copied into a new WTArrayList.
		addWarningMessage(info, objects == null || objects instanceof WTCollection ? (WTCollection) objects : new WTArrayList(objects));
	}

	public static void addWarningMessage(final LocalizableMessage info,
			final WTCollection wtCol) throws WTException {
		try {
			final InfoElement infoElement = new InfoElement();
			infoElement.setMessage(info);
			infoElement.setCategory(MesgCategory.WARNING);
			if (wtCol != null) {
				infoElement.setObjectCollection(wtCol);
			}
			storeMessage(infoElement);
		} catch (WTPropertyVetoException exp) {
			throw new WTException(exp);
		}
	}

	public static void addErrorMessage(final LocalizableMessage info,
			final WTCollection wtCol) throws WTException {
		try {
			final InfoElement infoElement = new InfoElement();
			infoElement.setMessage(info);
			infoElement.setCategory(MesgCategory.ERROR);
			if (wtCol != null) {
				infoElement.setObjectCollection(wtCol);
			}
			storeMessage(infoElement);
		} catch (WTPropertyVetoException exp) {
			throw new WTException(exp);
		}
	}

	@SuppressWarnings("rawtypes")
	public static List getMessages() {
		List messages = (List) MethodContext.getContext().get(
				MESSAGE_STORE);
		// When nothing is stored yet, a new empty list is returned without being stored.
		// storeMessage puts the list back, and that is how the store gets created.
		if (messages == null) {
			messages = new ArrayList();
		}
		return messages;
	}

	@SuppressWarnings("unchecked")
	private static void storeMessage(final MessageElement msg) {
		final List l = getMessages();
		l.add(msg);
		MethodContext.getContext().put(MESSAGE_STORE, l);
	}

	/**
	 * Replaces the stored list with a new one instead of clearing it, so a list taken earlier from
	 * getMessages keeps its entries.
	 */
	public static void clean() {
		MethodContext.getContext().put(MESSAGE_STORE,
				new ArrayList());
	}

	/** This method will use the session's locale to get the message **/
	public static void addExceptionMessages(final WTException wte)
			throws WTException {
		Locale locale = SessionHelper.manager.getLocale();
		addExceptionMessages(wte, locale);
	}

	/** This method will use the given locale to get the message **/
	public static void addExceptionMessages(final WTException wtEx,
			final Locale locale) throws WTException {
		// Each conflict element of a ConflictException becomes its own message, and a null or
		// empty array adds nothing. Any other exception becomes one error message.
		if (wtEx instanceof ConflictException) {
			ConflictElement[] conflictElements = ((ConflictException) wtEx).getConflictElements();
			if ((conflictElements != null) && (conflictElements.length > 0)) {
				for (int index = 0; index < conflictElements.length; index++) {
					addMessage(conflictElements[index]);
				}
			}
		}
		else {
			addExceptionErrorMessage(wtEx, locale);
		}
	}

	/** This method will use the session's locale to get the message **/
	public static void addExceptionErrorMessage(final Throwable exceptionObj)
			throws WTException {
		Locale locale = SessionHelper.manager.getLocale();
		addExceptionErrorMessage(exceptionObj, locale);
	}

	/** This method will use the given locale to get the message **/
	public static void addExceptionErrorMessage(final Throwable exceptionObj,
			final Locale locale) throws WTException {
		String message = null;

		if (exceptionObj instanceof WTException) {
			Throwable nestedException = ((WTException) exceptionObj)
					.getNestedThrowable();
			// A WTException with a nested throwable is not reported itself; the method recurses
			// into the nested one. A PersistenceException stops this descent and is reported
			// itself.
			if ((nestedException != null)
					&& (!isPersistenceException(exceptionObj))) {
				addExceptionErrorMessage(nestedException, locale);
				return;
			}
			else {
				WTException wtEx = (WTException) exceptionObj;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("locale: " + locale.toString());
					LOGGER.debug("WTMessage: " + (wtEx.getWTMessage() != null ? wtEx.getWTMessage().getLocalizedMessage(locale) : null));
					LOGGER.debug("localizedMessage: " + wtEx.getLocalizedMessage(locale, !isPersistenceException(wtEx)));

				}
				// The WTMessage is stored, keeping its localizable form, only when its text in
				// this locale equals the exception's localized message. Otherwise the localized
				// string is stored.
				if (wtEx.getWTMessage() != null && isWTMessageSameAsLocalizedMessage(wtEx, locale)) {
					addErrorMessage(wtEx.getWTMessage());
					return;
				}
				if (LOGGER.isDebugEnabled() && wtEx.getWTMessage() != null) {
					LOGGER.debug("There is a WTMessage but as there are also additional messages, then we are falling back to storing the message taht comes from getLocalizedMessage!!");
				}
				message = ((WTException) exceptionObj).getLocalizedMessage(
						locale, !isPersistenceException(exceptionObj));
			}
		}
		else if (exceptionObj instanceof WTRuntimeException) {
			Throwable nestedException = ((WTRuntimeException) exceptionObj)
					.getNestedThrowable();
			// A WTRuntimeException descends the same way, but without the PersistenceException
			// stop.
			if (nestedException != null) {
				addExceptionErrorMessage(nestedException, locale);
				return;
			}
			message = ((WTRuntimeException) exceptionObj)
					.getLocalizedMessage(locale);
		}
		else {
			message = exceptionObj.getLocalizedMessage();
		}
		// Blank text falls back to getMessage, and then to the printed stack trace. Example: a
		// WTException wrapping an IOException with message disk full recurses to the IOException
		// and stores disk full.
		if ((message == null) || (message.trim().equals(""))) {
			message = exceptionObj.getMessage();
			if ((message == null) || (message.trim().equals(""))) {
				StringWriter sw = new StringWriter();
				exceptionObj.printStackTrace(new PrintWriter(sw));
				message = sw.toString();
			}
		}
		addErrorMessage(message);
	}

	/**
	 * Stores the text as the element's message string, not as a localizable message.
	 */
	public static void addErrorMessage(String errorMessage) throws WTException {
		InfoElement infoElement = new InfoElement();
		try {
			infoElement.setCategory(MesgCategory.ERROR);
			infoElement.setMsgString(errorMessage);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		storeMessage(infoElement);
	}

	public static void addErrorMessage(WTMessage errorMessage)
			throws WTException {
		InfoElement infoElement = new InfoElement();
		try {
			infoElement.setCategory(MesgCategory.ERROR);
			infoElement.setMessage(errorMessage);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		storeMessage(infoElement);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addMessages(List msgs) {
		List l = getMessages();
		if (msgs != null) {
			if (l == null) {
				l = msgs;
			}
			else {
				l.addAll(msgs);
			}
		}
		MethodContext.getContext().put(MESSAGE_STORE, l);
	}

	private static boolean isWTMessageSameAsLocalizedMessage(WTException wte, Locale locale) {
		if (
				wte.getLocalizedMessage(locale).equals(
						wte.getWTMessage().getLocalizedMessage(locale))) {
			return true;
		}
		return false;
	}

	private static boolean isPersistenceException(Throwable throwable) {
		if (throwable instanceof PersistenceException) {
			return true;
		}
		else {
			return false;
		}
	}

}

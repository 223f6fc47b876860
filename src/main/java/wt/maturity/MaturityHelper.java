package wt.maturity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;

public class MaturityHelper {

	public static final MaturityService service = ServiceFactory.getService(MaturityService.class);

	public static final String MATURITY_SERVICES_LOGGER = "wt.maturity"; //$NON-NLS-1$

	/** The node path in the Option Node Tree containing transitions **/
	private static final String PROMOTE_TRANSITION_NODE_PATH = "/transitions/PROMOTE"; //$NON-NLS-1$

	/** Constants used for preference parsing */
	public static final String PREFERENCE_TOKEN = "~"; //$NON-NLS-1$

	/**default preference (pref name) key**/
	private static final String DEFAULT_PREFERENCE_KEY = PROMOTE_TRANSITION_NODE_PATH + "/$DEFAULT"; //$NON-NLS-1$

	/** Log4J Message logger */
	private static final Logger logger = LogR.getLogger(MATURITY_SERVICES_LOGGER);

	/**
	 * <B>getProcessesForTransition()</B>
	 * <BR>
	 * Extracts the set of available processes for a transition, i.e. the workflows
	 * that are available in a Container and State.
	 *
	 * @param containerRef a Reference to a WTContainer
	 * @param state the State used
	 * @return the List of Java Strings for the available Processes
	 **/
	public	static List<String> getProcessesForTransition(WTContainerRef containerRef, State state) throws WTException {

		// The preference can come back null when the resolved definition has no instance and no
		// default value, and null yields an empty list.
		String assignedPreference = getPromotionPreference(containerRef, state);

		List processList = new ArrayList();

		if(assignedPreference != null) {

			// StringTokenizer skips empty tokens, so "A~~B" gives [A, B], and a value of just "~"
			// gives an empty list. Tokens are not trimmed.
			if(assignedPreference.indexOf(PREFERENCE_TOKEN) > -1) {

				StringTokenizer stk = new StringTokenizer(assignedPreference, PREFERENCE_TOKEN);
				while(stk.hasMoreTokens()) {
					String processPref = stk.nextToken();
					processList.add(processPref);
					logger.debug("Process is: "+processPref); //$NON-NLS-1$
				}

			}
			else {
				// A single blank value gives an empty list rather than one blank process. A
				// non-blank value is added untrimmed.
				if(!(assignedPreference.trim().equals(""))) //$NON-NLS-1$
					processList.add(assignedPreference);
			}

		}

		if(logger.isDebugEnabled()) {
			logger.debug("The total process list is: "+processList); //$NON-NLS-1$
		}

		return processList;
	}


	/**
	 * <B>getPromotionPreference()</B>
	 * <BR>
	 * Uses the preference option node tree to determine the prefefence value for the given state.
	 * The state is mapped against the option tree; if no preference exists for it, the default
	 * promotion preference is used.
	 * 
	 * @param containerRef/The Container the user is attempting to promote in
	 * @param state/The state for the operation
	 * @throws wt.util.WTException
	 **/
	public static String getPromotionPreference(WTContainerRef containerRef, State state) throws WTException {

		//return String
		String preferenceValue = null;

		//Get the Promoter
		WTUser promoter = (WTUser) SessionHelper.manager.getPrincipal();

		//build the preference name
		String preferenceName = PROMOTE_TRANSITION_NODE_PATH + "/" + state.toString(); //$NON-NLS-1$

		// The name is "/transitions/PROMOTE/" followed by state.toString(), so each state can have
		// its own list of processes.
		PreferenceDefinition promotionDefinition = PreferenceHelper.service.getPreferenceDefinition(preferenceName);

		// If no definition exists for this state, the shared "/transitions/PROMOTE/$DEFAULT"
		// definition is used instead.
		if(promotionDefinition == null) promotionDefinition = PreferenceHelper.service.getPreferenceDefinition(DEFAULT_PREFERENCE_KEY);

		WTContainer container = containerRef.getReferencedContainer();
		//uses the OOTB value in case the default is not found
		preferenceValue = "Promotion Request Approval Process"; //$NON-NLS-1$

		// The hard-coded process name survives only when neither definition exists. Otherwise it
		// is overwritten, even by a null default value.
		if(promotionDefinition != null) {

			// The instance is looked up by the resolved definition's name, so after the fallback
			// the $DEFAULT value is read for this container and user.
			PreferenceInstance promotionInstance = PreferenceHelper.service.getPreferenceInstance(promotionDefinition.getName(), container, promoter);

			if(promotionInstance != null) {
				preferenceValue = promotionInstance.getValue();
			}
			else {
				preferenceValue = promotionDefinition.getDefaultValue();
			}

			if(logger.isDebugEnabled()) {
				logger.debug("Using preference "+promotionDefinition.getName()); //$NON-NLS-1$
				logger.debug("The default value is: "+promotionDefinition.getDefaultValue()); //$NON-NLS-1$
				logger.debug("Using preference value: "+preferenceValue); //$NON-NLS-1$
				logger.debug("Preference instance: "+promotionInstance); //$NON-NLS-1$
			}

		}
		else {
			logger.warn("The default promotion preference does not exist."); //$NON-NLS-1$
			logger.warn("Using a default OOTB promotion workflow preference: "+preferenceValue); //$NON-NLS-1$
		}

		return preferenceValue;

	}

	/**
	 * Return the number of available processes for each of a set of transitions
	 * 
	 * @param context the Container reference
	 * @param states the set of States
	 * @return the process count for each State, in iteration order
	 * @throws WTException
	 */
	public static int[] getProcessCountsFromTransitions(WTContainerRef context, Set states) throws WTException {

		// Entry i is the count for the i-th state in iteration order. The caller must walk the
		// same unmodified set to pair the counts with states. Every element must be a State, or
		// the cast throws.
		int[] processList = new int[states.size()];

		Iterator iterator = states.iterator();

		int i = 0;

		while(iterator.hasNext()) {
			State state = (State) iterator.next();

			List pList = getProcessesForTransition(context, state);
			processList[i++] = pList.size();

		}

		return processList;

	}

	/**
	 * Gets a MaturityService
	 * @return a MaturityService
	 * @deprecated
	 */
	@Deprecated
	public static MaturityService getService() {
		// This is the same instance held by the public service field.
		return service;
	}

}

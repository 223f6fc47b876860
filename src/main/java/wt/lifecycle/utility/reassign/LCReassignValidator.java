package wt.lifecycle.utility.reassign;

import java.util.List;

import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.lifecycle.utility.UtilityLogger;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class LCReassignValidator {

	private final UtilityLogger logger;

	public LCReassignValidator(UtilityLogger logger) {
		this.logger = logger;
	}

	public WTTypeDefinition[] checkForType(String[] typeNames) throws WTException {
		WTTypeDefinition[] types = new WTTypeDefinition[typeNames.length];
		for (int i = 0; i < typeNames.length; i++) {
			QuerySpec spec = new QuerySpec(WTTypeDefinitionMaster.class);
			spec.appendWhere(new SearchCondition(WTTypeDefinitionMaster.class, WTTypeDefinitionMaster.NAME, SearchCondition.EQUAL, typeNames[i]), new int[] { 0 });
			QueryResult masters = PersistenceHelper.manager.find(spec);
			while (masters.hasMoreElements() && types[i] == null) {
				QuerySpec iterations = new QuerySpec(WTTypeDefinition.class);
				iterations.appendWhere(new SearchCondition(WTTypeDefinition.class, "masterReference.key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier((WTTypeDefinitionMaster) masters.nextElement()).getId())), new int[] { 0 });
				QueryResult found = PersistenceHelper.manager.find(iterations);
				while (found.hasMoreElements()) {
					WTTypeDefinition type = (WTTypeDefinition) found.nextElement();
					if (type.isLatestIteration())
						types[i] = type;
				}
			}
			if (types[i] == null)
				throw new WTException("The type " + typeNames[i] + " was not found.");
		}
		return types;
	}

	private boolean fail(String message) {
		logger.output(message);
		return false;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static boolean isBoolean(String value) {
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim()));
	}

	private static boolean isCount(String value) {
		try {
			return Integer.parseInt(value.trim()) >= 0;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	public boolean validateMode(String mode) {
		if (mode != null && ("report".equalsIgnoreCase(mode.trim()) || "reassign".equalsIgnoreCase(mode.trim())))
			return true;
		return fail("The mode (mode) must be report or reassign: " + mode);
	}

	private boolean validateLC(String property, String name, List<WTContainerRef> containers) {
		if (isEmpty(name))
			return fail("No life cycle template name given (" + property + ").");
		for (WTContainerRef container : containers) {
			try {
				if (LifeCycleHelper.service.getLifeCycleTemplate(name, container) != null)
					return true;
			} catch (WTException e) {
				logger.output("The life cycle template " + name + " is not in the container " + container + ": " + e.getLocalizedMessage());
			}
		}
		return fail("The life cycle template (" + property + ") " + name + " was not found in the containers given.");
	}

	public boolean validateSourceLC(String name, List<WTContainerRef> containers) {
		return validateLC("sourceLC", name, containers);
	}

	public boolean validateTargetLC(String name, List<WTContainerRef> containers) {
		return validateLC("targetLC", name, containers);
	}

	public boolean validateObjectType(String objectType) {
		if (isEmpty(objectType))
			return fail("No object type (objectType) given.");
		try {
			if (LifeCycleManaged.class.isAssignableFrom(Class.forName(objectType)))
				return true;
			return fail("The object type (objectType) " + objectType + " is not life cycle managed.");
		} catch (ClassNotFoundException e) {
			try {
				checkForType(new String[] { objectType });
				return true;
			} catch (WTException notFound) {
				return fail("The object type (objectType) " + objectType + " is neither a class nor a soft type.");
			}
		}
	}

	public boolean validateRunTime(String runTime) {
		if (isCount(runTime))
			return true;
		return fail("The run time (runTime) must be a whole number of minutes: " + runTime);
	}

	public boolean validatePreserveState(String preserveState) {
		if (isBoolean(preserveState))
			return true;
		return fail("The preserve state flag (preserveState) must be true or false: " + preserveState);
	}

	public boolean validateCleanup(String cleanup) {
		if (isBoolean(cleanup))
			return true;
		return fail("The cleanup flag (cleanup) must be true or false: " + cleanup);
	}

	public boolean validateReassignObjectHavingProcessesStatus(String status) {
		if (isEmpty(status) || "ALL".equalsIgnoreCase(status.trim()) || "OPEN".equalsIgnoreCase(status.trim()) || "CLOSED".equalsIgnoreCase(status.trim()))
			return true;
		return fail("The process status (reassignObjectHavingProcessesStatus) must be ALL, OPEN or CLOSED: " + status);
	}

	public boolean validateTargetState(String whenCurrentSameAsTarget, String targetState) {
		if (!isEmpty(whenCurrentSameAsTarget) && !isBoolean(whenCurrentSameAsTarget))
			return fail("The flag (reassignObjectWhenCurrentStateSameAsTarget) must be true or false: " + whenCurrentSameAsTarget);
		if (isEmpty(targetState)) {
			if (Boolean.parseBoolean(whenCurrentSameAsTarget))
				return fail("The flag (reassignObjectWhenCurrentStateSameAsTarget) needs a target state (reassignObjectToTargetState).");
			return true;
		}
		try {
			State.toState(targetState);
			return true;
		} catch (Exception e) {
			return fail("The target state (reassignObjectToTargetState) is not a state: " + targetState);
		}
	}

	public boolean validateIntermediateReportInterval(String interval) {
		if (isEmpty(interval) || isCount(interval))
			return true;
		return fail("The report interval (intermediateReportInterval) must be a whole number: " + interval);
	}
}

package wt.dataops.objectcol;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Iterator;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.admin.DomainAdministered;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.inf.container.WTContained;
import wt.lifecycle.LifeCycleManaged;
import wt.type.TypedUtilityServiceHelper;
import wt.util.WTException;
import wt.vc.Iterated;

public class CriterionObject implements Serializable {

	static final long serialVersionUID = 1;

	private static final String ITERATION = "iteration";
	private static final String LIFECYCLE_STATE = "lifecycle-state";
	private static final String ALL_ITERATIONS = "ALL";

	private InputValue[] inputs;

	public CriterionObject(InputValue[] inputs) {
		this.inputs = inputs;
	}

	public InputValue[] getInputs() {
		return inputs;
	}

	/**
	 * The definition of this criterion, named by its (first) input.
	 */
	public CriterionDefinition getDefinition() {
		return CriterionDefinition.forInput(inputs == null || inputs.length == 0 ? null : inputs[0].getName());
	}

	/**
	 * Whether the object meets this criterion: each input must accept it, and an input accepts
	 * the object when one of its values does.
	 */
	public boolean satisfiesCriterion(Persistable object) throws WTException {
		if (inputs == null)
			return true;
		for (InputValue input : inputs) {
			boolean accepted = false;
			for (Iterator it = input.getValueObjectList().iterator(); it.hasNext() && !accepted;)
				accepted = accepts(input.getName(), it.next(), object);
			if (!accepted)
				return false;
		}
		return true;
	}

	private static boolean accepts(String inputName, Object value, Persistable object) throws WTException {
		if (value instanceof TypeValueObject) {
			TypeValueObject type = (TypeValueObject) value;
			TypeIdentifier objectType = TypedUtilityServiceHelper.service.getTypeIdentifier(object);
			TypeIdentifier selected = TypedUtilityServiceHelper.service.getTypeIdentifier(type.getType());
			if (objectType == null || selected == null)
				return false;
			return objectType.isEquivalentTypeIdentifier(selected) || (type.isIncludeDescendents() && objectType.isDescendedFrom(selected));
		}
		if (value instanceof ContextValueObject)
			return object instanceof WTContained && sameKey(((WTContained) object).getContainerReference(), ((ContextValueObject) value).getReference());
		if (value instanceof DomainValueObject)
			return object instanceof DomainAdministered && sameKey(((DomainAdministered) object).getDomainRef(), ((DomainValueObject) value).getReference());
		if (value instanceof DateRangeValueObject) {
			DateRangeValueObject range = (DateRangeValueObject) value;
			Timestamp created = object.getPersistInfo() == null ? null : object.getPersistInfo().getCreateStamp();
			return created != null && (range.getStartDate() == null || !created.before(range.getStartDate()))
					&& (range.getEndDate() == null || !created.after(range.getEndDate()));
		}
		if (value instanceof StringValueObject) {
			String string = ((StringValueObject) value).getString();
			if (ITERATION.equals(inputName))
				return ALL_ITERATIONS.equals(string) || !(object instanceof Iterated) || ((Iterated) object).isLatestIteration();
			if (LIFECYCLE_STATE.equals(inputName) && object instanceof LifeCycleManaged)
				return string != null && ((LifeCycleManaged) object).getLifeCycleState() != null
						&& string.equals(((LifeCycleManaged) object).getLifeCycleState().toString());
			return false;
		}
		return false;
	}

	private static boolean sameKey(WTReference reference, WTReference selected) {
		QueryKey key = reference == null ? null : reference.getKey();
		return key != null && selected != null && key.equals(selected.getKey());
	}
}

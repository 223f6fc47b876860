package wt.enterprise;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class RevisionControlledIconDelegate extends IconDelegate {

	static final long serialVersionUID = 1;

	static final String CHECKED_OUT = "checked-out";

	static final String WORKING_COPY = "workable";

	@Override
	public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
		IconSelector selector = super.getStandardIconSelector();
		WorkInProgressState state = getCheckoutState();
		if (WorkInProgressHelper.isWorkingCopy(state)) {
			selector.addAdornment(WORKING_COPY);
		} else if (WorkInProgressState.CHECKED_OUT.equals(state)) {
			selector.addAdornment(CHECKED_OUT);
		}
		return selector;
	}

	public Set<AttributeTypeIdentifier> getIconAttributes() {
		Set<AttributeTypeIdentifier> attributes = new HashSet<AttributeTypeIdentifier>();
		if (IDENTIFIER_FACTORY != null) {
			attributes.add(checkoutStateAttribute());
		}
		return attributes;
	}

	private WorkInProgressState getCheckoutState() throws WTException {
		WTObject object = getObject(false);
		if (object instanceof Workable) {
			return WorkInProgressHelper.getState((Workable) object);
		}
		if (object == null && getTypeInstanceObject() != null && IDENTIFIER_FACTORY != null) {
			Object state = getTypeInstanceObject().get(checkoutStateAttribute());
			return (state == null) ? null : WorkInProgressState.toWorkInProgressState(String.valueOf(state));
		}
		return null;
	}

	private static AttributeTypeIdentifier checkoutStateAttribute() {
		return (AttributeTypeIdentifier) getIdentifier("checkoutInfo.state", Workable.class.getName());
	}
}

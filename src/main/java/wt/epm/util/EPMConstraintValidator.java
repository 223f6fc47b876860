package wt.epm.util;

import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ConstraintException;
import com.ptc.core.meta.container.common.impl.DefaultConstraintValidator;
import com.ptc.core.meta.type.common.TypeInstance;

public class EPMConstraintValidator {

    private static final EPMConstraintValidator INSTANCE = new EPMConstraintValidator();

    private EPMConstraintValidator() {
    }

    public static EPMConstraintValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValid(TypeInstance instance, ConstraintContainer constraints) throws ConstraintException {
        if (constraints == null)
            return true;
        EPMMultiConstraintException failures = null;
        ConstraintIdentifier[] ids = constraints.getConstraintIdentifiers();
        for (int i = 0; i < ids.length; i++) {
            ConstraintContainer single = new ConstraintContainer();
            single.put(ids[i], constraints.get(ids[i]));
            single.setEnabled(constraints.isEnabled(ids[i]), ids[i]);
            try {
                DefaultConstraintValidator.getInstance().isValid(instance, single);
            } catch (ConstraintException e) {
                if (failures == null)
                    failures = new EPMMultiConstraintException(e.getMessage());
                failures.addConstraintException(e);
            }
        }
        if (failures != null)
            throw failures;
        return true;
    }
}

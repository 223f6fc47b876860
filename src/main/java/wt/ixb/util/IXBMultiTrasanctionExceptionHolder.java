package wt.ixb.util;

import wt.util.WTException;

public class IXBMultiTrasanctionExceptionHolder extends WTException {
    private static final long serialVersionUID = 1L;

    private final Throwable[] errors;

    public IXBMultiTrasanctionExceptionHolder(Throwable[] errors) {
        super(errors.length > 0 ? errors[0] : null);
        this.errors = errors;
    }

    public Throwable[] getErrors() {
        return errors;
    }
}

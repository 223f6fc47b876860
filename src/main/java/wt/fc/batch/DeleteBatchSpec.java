package wt.fc.batch;

import wt.query.ClassTableExpression;
import wt.query.WhereExpression;
import wt.util.WTPropertyVetoException;

public class DeleteBatchSpec extends AbstractBatchSpec {

    static final long serialVersionUID = 1L;

    public DeleteBatchSpec() {
    }

    public DeleteBatchSpec(ClassTableExpression target, WhereExpression where) throws WTPropertyVetoException {
        super(target, where);
    }
}

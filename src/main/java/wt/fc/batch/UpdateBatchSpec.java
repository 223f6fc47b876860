package wt.fc.batch;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.query.ClassTableExpression;
import wt.query.WhereExpression;
import wt.util.WTPropertyVetoException;

public class UpdateBatchSpec extends AbstractBatchSpec {

    static final long serialVersionUID = 1L;

    private UpdateColumnExpression[] updateColumns;

    public UpdateBatchSpec() {
    }

    public UpdateBatchSpec(ClassTableExpression target, WhereExpression where, UpdateColumnExpression[] updateColumns) throws WTPropertyVetoException {
        super(target, where);
        setUpdateColumns(updateColumns);
    }

    public UpdateColumnExpression[] getUpdateColumns() {
        return updateColumns;
    }

    public void setUpdateColumns(UpdateColumnExpression[] updateColumns) throws WTPropertyVetoException {
        this.updateColumns = updateColumns;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(updateColumns);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        updateColumns = (UpdateColumnExpression[]) input.readObject();
    }
}

package wt.fc.batch;

import java.io.Serializable;

import wt.query.ColumnExpression;
import wt.query.RelationalExpression;

public class UpdateColumnExpression implements Serializable {

    static final long serialVersionUID = 1L;

    private final ColumnExpression column;

    private final RelationalExpression value;

    public UpdateColumnExpression(ColumnExpression column, RelationalExpression value) {
        this.column = column;
        this.value = value;
    }

    public ColumnExpression getColumn() {
        return column;
    }

    public RelationalExpression getValue() {
        return value;
    }
}

package wt.dataops.objectcol;

import java.sql.Timestamp;

public class DateRangeValueObject extends ValueObject {

	static final long serialVersionUID = 1;

	private Timestamp startDate;
	private Timestamp endDate;

	public DateRangeValueObject(Timestamp startDate, Timestamp endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}
}

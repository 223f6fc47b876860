package wt.fv;

import java.io.Serializable;

public class DeletedFilesStatistics implements Serializable {

	static final long serialVersionUID = 1;

	private int deletedNum;
	private int undeletedNum;

	public int getDeletedNum() {
		return deletedNum;
	}

	public int getUndeletedNum() {
		return undeletedNum;
	}

	public void updateDeletedNum() {
		deletedNum++;
	}

	public void updateUndeletedNum() {
		undeletedNum++;
	}

	public void updateStatistics(DeletedFilesStatistics other) {
		deletedNum += other.deletedNum;
		undeletedNum += other.undeletedNum;
	}
}

package wt.calendar;

import java.io.Serializable;

public class StartEndKey implements Serializable {

	static final long serialVersionUID = 1;

	public static final int CALENDAR = 1;
	public static final int CALENDAR_COMPONENTS = 2;

	private final long start;
	private final long end;
	private final long id;
	private final int kind;

	public StartEndKey(long start, long end, long id, int kind) {
		this.start = start;
		this.end = end;
		this.id = id;
		this.kind = kind;
	}

	public long getId() {
		return id;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof StartEndKey))
			return false;
		StartEndKey other = (StartEndKey) obj;
		return start == other.start && end == other.end && id == other.id && kind == other.kind;
	}

	public int hashCode() {
		return (int) (start ^ (start >>> 32) ^ end ^ (end >>> 32) ^ id ^ (id >>> 32)) * 31 + kind;
	}

	public String toString() {
		return kind + ":" + id + ":" + start + "-" + end;
	}
}

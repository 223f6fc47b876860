package wt.eff.format;

public enum EffType {
	DATE,
	SERIAL_NUMBER,
	LOT_NUMBER,
	BLOCK,
	MANUFACTURING_SEQUENCE_NUMBER
}

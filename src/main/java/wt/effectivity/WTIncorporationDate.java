package wt.effectivity;

public interface WTIncorporationDate extends Effectivity {
}

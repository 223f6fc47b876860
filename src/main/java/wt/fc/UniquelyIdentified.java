package wt.fc;

public interface UniquelyIdentified extends Identified {
}

package wt.fc;

public interface DynamicEnumType {
}

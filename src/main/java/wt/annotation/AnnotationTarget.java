package wt.annotation;

import wt.fc.Persistable;

public interface AnnotationTarget extends Persistable {
}

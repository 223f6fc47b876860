package wt.note;

import wt.fc.Persistable;

public interface NoteHolder extends Persistable {
}

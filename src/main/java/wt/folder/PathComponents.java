package wt.folder;

class PathComponents {

    private final String head;
    private final String tail;

    PathComponents(String path) {
        String trimmed = path.trim();
        while (trimmed.length() > 1 && trimmed.charAt(trimmed.length() - 1) == FolderService.FOLDER_SEPARATOR)
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        int separator = trimmed.lastIndexOf(FolderService.FOLDER_SEPARATOR);
        if (separator <= 0) {
            head = null;
            tail = trimmed.substring(separator + 1);
        } else {
            head = trimmed.substring(0, separator);
            tail = trimmed.substring(separator + 1);
        }
    }

    String getHead() {
        return head;
    }

    String getTail() {
        return tail;
    }
}

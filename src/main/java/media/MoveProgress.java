package media;

/**
 * State of a tree move: the file being moved and the bytes moved so far out of the total.
 */
public final class MoveProgress {
    private final String sourcePath;
    private final long copiedBytes;
    private final long totalBytes;

    public MoveProgress(String sourcePath, long copiedBytes, long totalBytes) {
        this.sourcePath = sourcePath;
        this.copiedBytes = copiedBytes;
        this.totalBytes = totalBytes;
    }

    public String sourcePath() {
        return sourcePath;
    }

    public long copiedBytes() {
        return copiedBytes;
    }

    public long totalBytes() {
        return totalBytes;
    }
}

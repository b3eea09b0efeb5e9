/*
 * Checked exception that carries the file size that was exceeded, read back through getFileSize;
 * only code in this package can construct it.
 */
package br.com.galvidor.reader.content.integrator;

public class MaxSizeExceededException extends Exception {
    private static final long serialVersionUID = 2599963754344163295L;

    private long fileSize = 0;

    MaxSizeExceededException(final long _fileSize) {
        this.fileSize = _fileSize;
    }

    public long getFileSize() {
        return this.fileSize;
    }

}

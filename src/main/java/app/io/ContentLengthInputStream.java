/*
 * Position, end of stream, mark and skip behaviour all come from the wrapped stream. The length
 * given at construction is never checked against the data: reads stop only when the wrapped stream
 * ends, whatever available() claims.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and forwards every call to it unchanged, except available().
 */
public class ContentLengthInputStream extends InputStream {

    /* ================================================================================
     * 인스턴스 변수
     * ================================================================================*/
    private final InputStream mStream;
    /**
     * Fixed at construction; e.g. a wrapper built with 500 still reports 500 after 400 bytes have
     * been read.
     */
    private final int mLength;

    /* ================================================================================
     * 생성자
     * ================================================================================*/
    public ContentLengthInputStream(InputStream stream, int length) {
        mStream = stream;
        mLength = length;
    }

    /* ================================================================================
     * 인스턴스 메소드
     * ================================================================================*/
    @Override
    public int available() {
        // Always reports mLength, regardless of how many bytes have already been read or skipped.
        return mLength;
    }

    @Override
    public void close() throws IOException {
        // Closing this wrapper also closes the wrapped stream, so callers should not close it
        // separately.
        mStream.close();
    }

    @Override
    public void mark(int readLimit) {
        // Mark and reset support depends entirely on the wrapped stream, as markSupported()
        // reports.
        mStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return mStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return mStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Argument checks and partial reads are left to the wrapped stream.
        return mStream.read(buffer, offset, length);
    }

    @Override
    public void reset() throws IOException {
        mStream.reset();
    }

    @Override
    public long skip(long skip) throws IOException {
        // Returns the wrapped stream's count, which may be less than asked for.
        return mStream.skip(skip);
    }
}

/*
 * Serves one local file to ExoPlayer as a seekable byte stream, in the open, read, close order the
 * player drives. open positions a RandomAccessFile at the requested offset and fixes
 * bytesRemaining. read hands out at most that many bytes and counts each chunk down. close
 * releases the file, and reports the end of the transfer only if open got as far as marking itself
 * opened.
 */
package app.core.data;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a downloaded song from its local file for ExoPlayer. PlayerService creates one for the
 * file path of the song it plays when there is no connection.
 */
public class LocalFileDataSource extends BaseDataSource {

    public final String path;
    public RandomAccessFile file;
    public Uri uri;
    public long bytesRemaining;
    public boolean opened;

    public LocalFileDataSource(String path) {
        // false tells BaseDataSource that this source is not a network source.
        super(false);
        this.path = path;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        uri = Uri.fromFile(new File(path));
        file = new RandomAccessFile(path, "r");
        // The player asks for the part from the spec's position, to the end unless a length is set.
        file.seek(dataSpec.position);
        // Example: a 5000000-byte file opened at position 1000000 with no length leaves 4000000 to
        // read.
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // Math.min caps the request at bytesRemaining, so the int cast never exceeds readLength.
        int bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (bytesRead == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRemaining -= bytesRead;
        bytesTransferred(bytesRead);
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } finally {
            file = null;
            // opened ties transferEnded to a completed open, so a close after an open that threw
            // never ends a transfer that was never started.
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}

/*
 * Closable response contract: a body stream, a success flag, a content type and an error message
 * that may be null.
 */
package download;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface Response extends Closeable {

    InputStream getStream() throws IOException;

    boolean isSuccessful();

    String getContentType();

    @Nullable
    String getErrorMessage();
}

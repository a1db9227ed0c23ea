/*
 * Adapts an HttpURLConnection to Response: the body stream, content type and disconnect come
 * straight from the connection, and failures are summarised by getErrorMessage.
 */
package download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import logging.AppLogger;

public class HttpUrlResponse implements Response {

    @NonNull
    private final HttpURLConnection connection;

    public HttpUrlResponse(@NonNull HttpURLConnection connection) {
        this.connection = connection;
    }


    @Override
    public InputStream getStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    /**
     * Any 2xx code passes by integer division: 204/100 is 2, while 302/100 is 3. An IOException
     * while fetching the code counts as failure.
     */
    @Override
    public boolean isSuccessful() {
        try {
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException ioe) {
            return false;
        }
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    /**
     * Null for a 2xx response; otherwise the URL, status code and error body. An IOException
     * yields its message instead.
     */
    @Nullable
    @Override
    public String getErrorMessage() {
        try {
            return isSuccessful() ? null : "Unable to fetch " + connection.getURL() + ". Failed with " + connection.getResponseCode() + '\n' + readErrorStream(connection);
        } catch (IOException e) {
            AppLogger.error("get error failed ", e);
            return e.getMessage();
        }
    }

    /**
     * Reads the error body line by line, ending each line with a newline, and closes the reader
     * even when reading fails.
     */
    @NonNull
    private String readErrorStream(HttpURLConnection connection) throws IOException {
        // A failure without a body has no error stream.
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } finally {
            try {
                reader.close();
            } catch (Exception e2) {
                // failures on close are ignored
            }
        }
        return builder.toString();
    }
}

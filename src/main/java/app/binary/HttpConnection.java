/*
 * Wraps one URLConnection to a URL, opened lazily by connect with input and output enabled and
 * caching off. The input stream is only fetched after the output stream has been taken, and read
 * drains the whole response into a byte array. disconnect reads and drops any response not yet
 * read, closes both streams, and in its finally block clears all state so the next connect opens a
 * fresh connection.
 */
package app.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection extends ChartData {
	private boolean reading;
	private InputStream inputStream;
	private OutputStream outputStream;
	private URLConnection connection;
	private URL url;


    public HttpConnection(URL u) throws IOException {
        this.url = u;
    }

    public HttpConnection(String serv, int port, String path, String query)
            throws MalformedURLException, IOException {
        // A port of -1 means 80; path and query are joined with no separator, so the query needs
        // its own leading "?".
        this(new URL("http", serv, port != -1 ? port : 80, path + query));
    }

    public void connect() throws IOException {
        if (connection == null) {
            connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
        }
    }

    public void disconnect() {
        try {
            if (!reading) {
                try {
                    readResultString();
                } catch (IOException e) {
                    // an error response is discarded like any other unread response
                }
            }
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } 
        catch (Throwable e) {
            // failures while closing are ignored
            return;
        }
        finally {
            reading = false;
            outputStream = null;
            inputStream = null;
            connection = null;
        }
    }

    public InputStream getInputStream() throws IOException {
        connect();
        // The output stream is taken first, because a connection's request side can't be opened
        // once its response has been fetched.
        if (outputStream == null)
            getOutputStream();
        return inputStream = connection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        connect();
        return outputStream = connection.getOutputStream();
    }

    public byte[] read() throws IOException {
        // Set before reading so disconnect won't try to read this response again.
        reading = true;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        InputStream istream = getInputStream();
        byte [] buffer = new byte[4096];
        int n;
        // Loops until the stream reports -1; zero-length reads write nothing.
        while ((n = istream.read(buffer)) >= 0) {
            if (n > 0)
                bos.write(buffer, 0, n);
        }
        bos.close();
        return bos.toByteArray();
    }

    public String readResultString() throws IOException {
        // Decodes the bytes with the platform's default charset.
        return new String(read());
    }
    
    public String toString() {
    	return super.toString();
    }

}

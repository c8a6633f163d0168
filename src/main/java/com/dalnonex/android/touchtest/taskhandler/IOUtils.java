package com.dalnonex.android.touchtest.taskhandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public final class IOUtils {

    private IOUtils() {}

    /**
     * Returns the contents of the specified input stream as a string, decoded with the specified character set.
     *
     * @param  inputStream Input stream to read.
     * @param  characterSet Character set used to decode the input stream.
     * @return String representation of the input stream, or null for a null stream.
     * @throws IOException on I/O errors.
     */
    public static String toString(InputStream inputStream, String characterSet) throws IOException {
        if (inputStream == null) return null;
        return toString(new InputStreamReader(inputStream, characterSet));
    }

    /** @see IOUtils#toString(InputStream, String). */
    public static String toString(Reader reader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] buffer = new char[8192];
        for (int nRead = 0; -1 != (nRead = reader.read(buffer));) {
            stringWriter.write(buffer, 0, nRead);
        }
        
        return stringWriter.toString();
    }

}

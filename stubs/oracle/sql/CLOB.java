/*
 * STAND-IN for the vendor's CLOB class, which is not used here: the text is held in memory. The
 * stand-in driver binds it as a string and builds one from a text column for getCLOB.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob {

    public static final int DURATION_SESSION = 10;

    private final StringBuilder text;

    public CLOB(String text) {
        this.text = new StringBuilder(text == null ? "" : text);
    }

    /** An empty CLOB; the stand-in keeps it in memory whatever the duration. */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) {
        return new CLOB("");
    }

    /** Writes str over the text from position pos (1 is the first character), growing it as needed. */
    public int setString(long pos, String str) {
        int start = (int) pos - 1;
        text.replace(start, Math.min(text.length(), start + str.length()), str);
        return str.length();
    }

    public Reader getCharacterStream() {
        return new StringReader(text.toString());
    }

    /** The chunk size for reading the stream; never 0. */
    public int getBufferSize() {
        return 8192;
    }

    public long length() {
        return text.length();
    }

    public String getSubString(long pos, int length) {
        int start = (int) pos - 1;
        return text.substring(start, Math.min(text.length(), start + length));
    }

    // The rest of java.sql.Clob is not called by the library.

    public InputStream getAsciiStream() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(String searchstr, long start) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(Clob searchstr, long start) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public OutputStream setAsciiStream(long pos) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public Writer setCharacterStream(long pos) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public void truncate(long len) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getCharacterStream(long pos, long length) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

package com.soltatra.space.tools.config.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

/**
 * Utility class for operations on input and output streams.  Most methods in this class are just a
 * short convenience wrapper around functions in the java io APIs.  Method names are simplified for
 * easier readablility.  Where possible, try to use these methods so as to make the calling code
 * more readable and involve less boiler plate.
 */
public class ConfStreamUtil
{
    /**
     * Size of the buffer used to read data from a stream
     */
    private static final int READ_BUFFER_LENGTH = 4096;

    /**
     * Flush a Writer, printing the stack trace of any error.
     *
     * @param writer
     */
    public static void flush(Writer writer)
    {
        // Delegates with silent false, so a failed flush prints its stack trace rather than being
        // dropped.
        flush(writer, false);
    }

    /**
     * Flush a Writer, optionally printing any exceptions
     *
     * @param writer
     * @param silent set to false to dump stack trace
     */
    public static void flush(Writer writer, boolean silent)
    {
        try
        {
            if (writer != null)
            {
                writer.flush();
            }
        }
        catch (IOException e)
        {
            if (!silent)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads data from the source Reader and writes it to the target Writer.
     * Return the number of chars copied
     *
     * @param from Reader to read from
     * @param to Writer to write to after reading
     * @return Total number of chars copied from read to write
     *
     * @throws IOException on any IO error
     */
    public static long copy(Reader from, Writer to) throws IOException
    {
        // Readers and writers that already buffer or live in memory are used as passed; others get
        // a buffering wrapper. The wrappers are never closed, so the caller keeps ownership of
        // both underlying streams.
        if (!(from instanceof BufferedReader) && !(from instanceof CharArrayReader) && !(from instanceof StringReader))
        {
            from = new BufferedReader(from);
        }
        if (!(to instanceof BufferedWriter) && !(to instanceof CharArrayWriter) && !(to instanceof StringWriter))
        {
            to = new BufferedWriter(to);
        }
        long retval = 0;
        char buf[] = new char[READ_BUFFER_LENGTH];
        int nread;

        while( ( nread = from.read( buf ) ) != -1 )
        {
            retval += nread;
            to.write( buf, 0, nread );
        }

        // This flush is required. When the writer was wrapped above, up to a buffer's worth of
        // chars would otherwise stay in a wrapper the caller never sees.
        to.flush();
        return retval;
    }

    /**
     * Reads data from source InputStream and writes it to the target OutputStream.
     * Return the number of bytes written
     *
     * @param is InputStream to read from
     * @param os OutputStream to write to after reading
     * @return Total number of bytes copied from read to write
     *
     * @throws IOException on any IO error
     */
    public static int copy(InputStream is, OutputStream os) throws IOException
    {
        // The count is an int, so it wraps after Integer.MAX_VALUE bytes. Neither stream is
        // flushed or closed here.
        int retval = 0;
        byte buf[] = new byte[READ_BUFFER_LENGTH];
        int nread = 0;
        while ((nread = is.read(buf)) != -1)
        {
            retval += nread;
            os.write(buf, 0, nread);
        }
        return retval;
    }

    /**
     * Reads data from source InputStream and writes it to the target OutputStream.
     * Return the number of bytes written
     *
     * @param is InputStream to read from
     * @param os OutputStream to write to after reading
     * @param bytesToCopy Specifies the number of bytes to copy.
     *                    An argument of -1 indicates that an unknown number of bytes must be copied.
     * @return Total number of bytes copied from read to write
     *
     * @throws IOException on any IO error
     */
    public static int copy(InputStream is, OutputStream os, int bytesToCopy) throws IOException
    {
        int retval = 0;
        // -1 means copy until end of stream, and zero or any other negative value copies nothing.
        // End of stream stops the copy early, so the result can be less than bytesToCopy.
        boolean canReadForever = ( bytesToCopy == -1 );
        int totalBytesLeft = bytesToCopy;
        int bytesRead = 0;
        byte buf[] = new byte[READ_BUFFER_LENGTH];

        while( canReadForever || totalBytesLeft > 0 )
        {
            // Size of the buf we'll read into
            int size = ( canReadForever ) ? buf.length : Math.min( buf.length, totalBytesLeft );

            // Each read is capped at the bytes still owed. For example, bytesToCopy 10000 gives
            // reads of at most 4096, 4096 and 1808.
            bytesRead = is.read( buf, 0, size );

            if ( bytesRead == -1 )
            {
                break;
            }

            os.write( buf, 0, bytesRead );
            retval += bytesRead;
            totalBytesLeft -= bytesRead;
        }
        return retval;
    }

    /**
     * Read the given number of bytes from the given InputStream into the given byte[].
     *
     * @param is Stream to read data from
     * @param buf Buffer to store data in
     * @return Number of bytes read
     * @throws IOException on any IO error
     */
    public static final int read( InputStream is, byte buf[] ) throws IOException
    {
        // buf must be non-null, and its whole length is requested.
        return read(is, buf, 0, buf.length);
    }

    /**
     * Read data from the inputstream into the given byte[].  Will continue reading until either:
     * <ul>
     * <li>The stream ends</li>
     * <li>Requested number of bytes have been read</li>
     * </ul>
     * @param is Stream to read data from
     * @param buf Buffer to store data in
     * @param offset Offset at which to start writing data in the buffer
     * @param len Number of bytes to read from stream
     * @return Number of bytes read
     * @throws IOException on any IO error
     */
    public static final int read(InputStream is, byte buf[], int offset, int len) throws IOException
    {
        int totalRead = 0;
        // One InputStream.read may return fewer bytes than asked for, so this repeats until len
        // bytes have arrived or the stream ends. A short result therefore means end of stream, and
        // len 0 returns 0 without reading.
        for( int read = 0; read < len; )
        {
            int nread = is.read( buf, offset + read, len - read );
            if( nread == -1 )
            {
                break;
            }
            read += nread;
            totalRead = read;
        }
        return totalRead;
    }

    /**
     * Read the given InputStream into a java String
     *
     * @param is Stream to read
     * @return Contents of the stream read into a String using the OS's default charset
     * @throws IOException on any IO error
     */
    public static String getString(InputStream is) throws IOException
    {
        // Decodes with the platform default charset, so the same bytes can give different text on
        // different machines.
        return new String(getBytes(is));
    }

    /**
     * Read the given InputStream into a java String
     *
     * @param is Stream to read
     * @param charset To use to read the stream
     * @return Contents of the stream read into a String
     * @throws IOException on any IO error
     */
    public static String getString(InputStream is, String charset) throws IOException
    {
        // An unknown charset name raises UnsupportedEncodingException, an IOException, only after
        // the stream has already been fully consumed.
        return new String(getBytes(is), charset);
    }

    /**
     * Read lines from the given Reader into the supplied List.  The contents of the list are not
     * modified, only appended.
     *
     * This is not included in the {@link ConfStreamUtil#copy(Reader, Writer)} method because it would
     * make that method really complicated by requiring a BufferedReader as a parameter and could
     * result in a lot of calls to ((BufferedReader) from).readLine() when they may not necessarily
     * be required.
     *
     * @param from Reader from which to extract string lines
     * @param into List to read lines into.  Contents are never modified, only appended to.
     * @throws IOException on any IO error
     */
    public static void readLinesToList(BufferedReader from, List<String> into) throws IOException
    {
        String line = null;

        // readLine strips line terminators, so each list entry holds only the text of its line. An
        // empty reader appends nothing.
        while( ( line = from.readLine() ) != null )
        {
            into.add( line );
        }
    }

    /**
     * Read the given InputStream into a byte array
     *
     * @param is InputStream to read
     * @return Data read in from input stream as a byte[]
     *
     * @throws IOException on any IO error
     */
    public static byte[] getBytes(InputStream is) throws IOException
    {
        int len;
        int size;
        byte[] buf;

        // available() is only an estimate of the bytes readable without blocking. It sizes the
        // first read, and any further data is found by the one-byte probe below.
        len = is.available();

        if (len < 0)
        {
            return new byte[0];
        }

        buf = new byte[len];
        int firstRead = is.read(buf, 0, len);

        // Probe for data beyond what available() reported
        int probe = is.read();

        // The first buffer is returned as is when the stream was already at end, or when one read
        // filled it exactly and the probe then found end of stream. An empty stream that reports
        // available() of 0 gives an empty array.
        if ((firstRead == -1) || ((probe == -1) && (firstRead == len)))
        {
            return buf;
        }

        // otherwise
        size = (len < 256) ? 256 : len;

        // The output starts at twice the chunk size, and the chunk is at least 256 bytes. For
        // example, available() of 100 gives size 256 and an initial capacity of 512.
        ByteArrayOutputStream os = new ByteArrayOutputStream(size * 2);
        // Only the bytes that the first read returned are kept.
        os.write(buf, 0, firstRead);
        // The probe consumed one byte from the stream, so it is written into the output before the
        // remaining data, unless it found the end of the stream.
        if (probe != -1)
            os.write(probe);

        // The read buffer is replaced only when it is smaller than the chunk size; otherwise the
        // first buffer of len bytes is reused.
        if (len < size)
            buf = new byte[size];

        int count = 0;
        // The loop stops at end of stream and also on a read that returns 0.
        while ((count = is.read(buf, 0, size)) > 0)
        {
            os.write(buf, 0, count);
        }

        return os.toByteArray();
    }

    /**
     * Returns a {@link BufferedWriter} created to write to a UTF-8 encoded file.
     * Recommended to use this then {@link FileWriter} which uses the OS default.
     *
     * @param f
     * @return
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public static BufferedWriter getWriterUtf8(File f) throws FileNotFoundException, UnsupportedEncodingException
    {
        return getWriter(f, "UTF-8");
    }

    /**
     * Returns a {@link BufferedWriter} created to write to a UTF-8 encoded stream.
     * Recommended to use this then {@link FileWriter} which uses the OS default.
     *
     * @param os
     * @return
     * @throws UnsupportedEncodingException
     */
    public static BufferedWriter getWriterUtf8(OutputStream os) throws UnsupportedEncodingException
    {
        return getWriter(os, "UTF-8");
    }

    /**
     * Returns a {@link BufferedWriter} created to write to a stream with the given character encoding
     *
     * @param f The File to write to
     * @param charsEncoding The encoding used to encode the stream
     * @return BufferedWriter to wrap the stream
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public static BufferedWriter getWriter(File f, String charsEncoding) throws FileNotFoundException, UnsupportedEncodingException
    {
        // Constructing the FileOutputStream creates or truncates the file at once, before the
        // encoding is checked or any text is written.
        return getWriter(new FileOutputStream(f), charsEncoding);
    }

    /**
     * Returns a {@link BufferedWriter} created to write to a stream with the given character encoding
     *
     * @param os
     * @param charsEncoding
     * @return
     * @throws UnsupportedEncodingException
     */
    public static BufferedWriter getWriter(OutputStream os, String charsEncoding) throws UnsupportedEncodingException
    {
        // Closing the returned writer also closes os.
        return new BufferedWriter(new OutputStreamWriter(os, charsEncoding));
    }

    /**
     * Close an stream
     *
     * @param closeable Stream to close
     */
    public static void close( InputStream closeable )
    {
        // Null is accepted and close failures are swallowed, so this and the overloads below can
        // be called from finally blocks without hiding an earlier exception.
        try
        {
            if ( closeable != null )
            {
                closeable.close();
            }
        }
        catch ( IOException e ) {}
    }

    /**
     * Close a stream
     *
     * @param closeable Stream to close
     */
    public static void close( OutputStream closeable )
    {
        try
        {
            if ( closeable != null )
            {
                closeable.close();
            }
        }
        catch ( IOException e ) {}
    }

    /**
     * Close a Writer
     *
     * @param closeable Writer to close
     */
    public static void close( Writer closeable )
    {
        try
        {
            if ( closeable != null )
            {
                closeable.close();
            }
        }
        catch ( IOException e ) {}
    }

    /**
     * Close a Reader
     *
     * @param closeable Reader to close
     */
    public static void close( Reader closeable )
    {
        try
        {
            if ( closeable != null )
            {
                closeable.close();
            }
        }
        catch ( IOException e ) {}
    }
}

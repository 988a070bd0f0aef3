package com.soltatra.space.tools.config.util;

import com.soltatra.space.tools.config.res.ConfigResourceUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

public class ConfUtils
{
    /**
     * The string of characters that are used as separators for <code>Properties</code>
     * keys and values.
     */
    public static final String keyValueSeparators = "=: \t\r\n\f";

    /**
     * The string of characters that are used as strict separators for properties
     * keys and values.
     */
    public static final String strictKeyValueSeparators = "=:";

    /**
     * The string of characters that are used as white space for
     * <code>Properties</code> keys and values.
     */
    public static final String whiteSpaceChars = " \t\r\n\f";


    /**
     * Holds only static helpers, so no instances are made.
     */
    private ConfUtils()
    {
    }

    public static void writeln(BufferedWriter bw, String line) throws IOException
    {
        bw.write(line);
        // newLine writes the platform line separator, so the output differs between Windows and
        // unix.
        bw.newLine();
    }

    public static List<String> extractToList(String resourcePath) throws IOException
    {
        ArrayList<String> configurationLines = new ArrayList<String>();
        BufferedReader is = null;

        // The path is resolved relative to ConfigResourceUtil's package unless it starts with "/",
        // and it is decoded with the platform default charset. A missing resource yields null,
        // which makes constructing the reader throw NullPointerException.
        try
        {
            is = new BufferedReader( new InputStreamReader( ConfigResourceUtil.class.getResourceAsStream( resourcePath ) ) );
            ConfStreamUtil.readLinesToList( is, configurationLines );
        }
        finally
        {
            // Closing the reader also closes the resource stream.
            ConfStreamUtil.close(is);
        }

        return configurationLines;
    }

    /**
     * Replace tokens in the given list with elements and values supplied by Properties.
     *
     * @param tags Tokens to replace and values to replace with
     * @param lines list of lines to perform the replacement on
     */
    public static void replaceTokens( Properties tags, List<String> lines ) throws IOException
    {
        // Protect against changes to the passed in parameters. There is no reason
        // this method needs to change the source data
        Properties elements = (Properties) tags.clone();
        // Every value must be a String, or the cast below throws ClassCastException.
        Iterator<Map.Entry<Object, Object>> i = elements.entrySet().iterator();

        // Escape the windows path separators
        while( i.hasNext() )
        {
            Map.Entry<Object, Object> entry = i.next();
            String value = (String) entry.getValue();
            // replaceAll treats a backslash in the replacement as an escape, so each one is
            // doubled here. For example, C:\tw becomes C:\\tw and is written into the line as
            // C:\tw.
            value = value.replaceAll( "\\\\", "\\\\\\\\" );
            entry.setValue( value );
        }

        ListIterator<String> j = lines.listIterator();

        // Perform substitutions
        while( j.hasNext() )
        {
            String line = j.next();

            Iterator<Object> k = elements.keySet().iterator();

            // Replace all variables with their values
            while( k.hasNext() )
            {
                // Each key is used as a regular expression, not matched literally. Keys are
                // applied in Properties hash order, so a replacement that contains another key may
                // or may not be substituted again.
                String target = (String) k.next();
                String replacement = elements.getProperty( target );
                line = line.replaceAll( target, replacement );
            }

            // Lines are replaced in place, so the list must support set.
            j.set( line );
        }
    }


}

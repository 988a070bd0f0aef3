/*
 * Formats bytes as a text dump of 16-byte lines, each line optionally prefixed, then an 8-digit
 * hex offset, the bytes in hex with a space after every second byte, padding, and an ASCII column
 * where nonprintable bytes show as '.'.
 */
package com.soltatra.tools.tetool.util;

public class HexDump
{
    /**
     * Handles only digits 0 to 15, producing lowercase letters for 10 to 15.
     */
    private static char charFromHexDigit( int digit )
    {
        if ( digit >= 0 && digit <= 9 )
            return (char)( '0' + digit );
        else
            return (char)( 'a' + ( digit - 10) );
    }

    public static String hexDump( byte[] bytes )
    {
        return hexDump( null, bytes );
    }

    public static String hexDump( String prefix, byte[] bytes )
    {
        if ( bytes == null )
        {
            return prefix + "(null)";
        }
        StringBuffer sb = new StringBuffer();
        int chunkSize = 16;
        for ( int pos = 0 ; pos < bytes.length ; pos += chunkSize )
        {
            int lineLength = ( bytes.length - pos ) > chunkSize ? chunkSize : ( bytes.length - pos );
            // Display position in stream
            if ( prefix != null )
                sb.append( prefix );
            for ( int d=0 ; d < 8 ; d++ )
            {
                // Takes one nibble of the offset per pass, from the highest down, so pos 32 prints
                // as "00000020".
                int digitValue = (pos>>(4*(7-d))) % 16;
                sb.append( charFromHexDigit( digitValue >= 0 ? digitValue : 16 + digitValue ) );
            }
            sb.append( "  " );
            // Display data in hex
            for ( int x=0 ; x < lineLength ; x++ )
            {
                // convert bytes to integers
                byte by = bytes[x+pos];
                // Maps the signed byte onto 0 to 255, so -1 becomes 255 and prints as "ff".
                int i = by >= 0 ? by : 256+by;
                sb.append( charFromHexDigit( i/16 ) ).append( charFromHexDigit( i%16 ) );
                if ( x%2 == 1 )
                    sb.append( ' ' );
            }
            // Skip to ASCII dump
            for ( int x=0 ; x < 2+(chunkSize-lineLength)*2.5 ; x++ )
                sb.append( ' ' );
            // Display data in ASCII
            for ( int x=0 ; x < lineLength ; x++ )
            {
                char v = (char)bytes[x+pos];
                // Casting a negative byte to char gives a value of at least 0xFF80, so such bytes
                // also fall to '.'.
                if ( v >= ' ' && v < 127 )
                    sb.append( v );
                else
                    sb.append( '.' );
            }
            sb.append( '\n' );
        }
        return sb.toString();
    }
}

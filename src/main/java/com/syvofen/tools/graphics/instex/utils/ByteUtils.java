package com.syvofen.tools.graphics.instex.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stream layout: an int is 4 bytes big-endian, a bool is 1 byte, and a string is a 4-byte byte
 * count followed by its UTF-8 bytes.
 */
public class ByteUtils
{
    // ----------------------------------------------------------------
    // packInt(),  Converts the int value provide, to a byte array
    //             which contains the int value.
    // ----------------------------------------------------------------
    public static byte []  packInt( int  value )
    {
        // ByteBuffer defaults to big-endian order, so 258 packs to { 0, 0, 1, 2 }.
        return ByteBuffer.allocate( Integer.BYTES )
                         .putInt( value )
                         .array();
    }
    
    // ----------------------------------------------------------------
    // outInt(),  Writes the int value, and associated bytes, to the
    //            OutputStream provided.  The int will be read back by
    //            the matching method ByteUtils.inInt().
    // ----------------------------------------------------------------
    public static void  outInt(
        OutputStream    out,
        int             value )
            throws IOException
    {
        out.write( packInt( value ) );
    }

    // ----------------------------------------------------------------
    // inInt(),  Read an int from the provided InputStream, that was
    //           previously written to the stream using ByteUtils.outInt,
    //           or any other means that results in that same data
    //           sequence being present in the stream.
    // ----------------------------------------------------------------
    public static int  inInt( InputStream   in )
        throws IOException
    {
        // Read the number of bytes that should be associated with an int
        byte rb[] = in.readNBytes( Integer.BYTES );

        // If we could not read the number of bytes needed, the stream
        // ended early.
        if ( rb.length < Integer.BYTES )
        {
            // readNBytes() returns fewer bytes only when the stream ends first.
            throw new EOFException( "End of stream reading int." );
        }
        return ByteBuffer.wrap( rb ).getInt();
    }

    // ----------------------------------------------------------------
    // outBool(),  Writes the bool value, and associated bytes, to the
    //             OutputStream provided.  The bool will be read back
    //             by the matching method ByteUtils.inBool().
    // ----------------------------------------------------------------
    public static void  outBool(
        OutputStream    out,
        boolean         value )
            throws IOException
    {
        int  value_to_write = ( value == true ) ? 1 : 0;
        // write(int) emits only the low 8 bits, so exactly one byte is written.
        out.write( value_to_write );
    }

    // ----------------------------------------------------------------
    // inBool(),  Read an bool from the provided InputStream, that was
    //            previously written to the stream using ByteUtils.outBool,
    //            or any other means that results in that same data
    //            sequence being present in the stream.
    // ----------------------------------------------------------------
    public static boolean  inBool( InputStream   in )
        throws IOException
    {
        // Read the individual byte representing the boolean value.
        int read_value = in.read();

        // A value of -1 means the end of the stream was reached.
        if ( read_value == -1 )
        {
            // Any nonzero byte is read back as true, not only 1.
            throw new IOException( "Could not read bool from stream." );
        }
        // Compare with 0 (false).
        return read_value != 0;
    }

    // ----------------------------------------------------------------
    // outString(),  Writes the string value, and associated bytes, to
    //               the OutputStream provided.  The string will be read
    //               back  by the matching method ByteUtils.inString().
    // ----------------------------------------------------------------
    public static void  outString(
        OutputStream    out,
        String          value )
            throws IOException
    {
        byte[] bytes = value.getBytes( StandardCharsets.UTF_8 );
        
        // The prefix counts UTF-8 bytes, not characters. "ab" writes 0 0 0 2 then two bytes, while
        // "é" gets a prefix of 2.
        ByteUtils.outInt( out, bytes.length );
        out.write( bytes );
    }

    // ----------------------------------------------------------------
    // inString(),  Read an String from the provided InputStream, that
    //              was previously written to the stream using the
    //              matching ByteUtils.outString(), or any other means
    //              that results in that same data sequence being present
    //              in the stream.
    // ----------------------------------------------------------------
    public static String  inString( InputStream   in )
        throws IOException
    {
        // A stored length of 0 reads back as the empty string.
        String   result;

        // Get the string length
        int      string_length = ByteUtils.inInt( in );

        // Read the number of bytes that should be associated with the string
        byte     string[] = in.readNBytes( string_length );

        // If we could not read the number of bytes needed, the stream
        // ended early.
        if ( string.length < string_length )
        {
            throw new EOFException( "End of stream reading string." );
        }
        // Convert bytes to a string using UTF-8 encoding
        result = new String( string, StandardCharsets.UTF_8 );

        return result;
    }
}

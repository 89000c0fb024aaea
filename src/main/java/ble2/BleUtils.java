/*
 * Static helpers that turn bytes into hex strings and UUIDs, and read or write unsigned
 * little-endian integers at a given offset in a byte array. Each read mirrors its write, so
 * bytesToUuid undoes uuidToBytes and readInt32LE undoes writeInt32LE. None of the methods checks
 * bounds, so an index too close to the array's end throws ArrayIndexOutOfBoundsException.
 */
package ble2;

import androidx.annotation.NonNull;

import logging.SdkLog;

import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.UUID;

public final class BleUtils
{
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	public static String toHex( byte[] bytes, boolean dashes )
	{
		char[] hexChars = new char[ bytes.length * 2 ];

		for( int j = 0; j < bytes.length; j ++ )
		{
			// Masking with 0xFF turns a negative byte into 0..255, so 0xAB (-85) gives v = 171,
			// written as 'A' from the high nibble and 'B' from the low.
			int v = bytes[ j ] & 0xFF;
			hexChars[ j * 2 ] = HEX_CHARS[ v >>> 4 ];
			hexChars[ j * 2 + 1 ] = HEX_CHARS[ v & 0x0F ];
		}

		String string = new String( hexChars );

		// Only one dash is added, after the first four bytes, so 0A0B0C0D0E becomes 0A0B0C0D-0E.
		if( dashes && string.length() > 8 )
		{
			string = string.substring( 0, 8 ) + "-" + string.substring( 8 );
		}

		return string;
	}


	/**
	 * @return The 16 bytes of the specified UUID string, each half written little endian
	 */
	public static byte[] uuidToBytes( @NonNull String uuidIn )
	{
		UUID id = new UUID( 0, 0 );

		try
		{
			// An undashed string is split 8-4-4-4-rest, so it needs at least 20 characters for
			// these substrings.
			if( ! uuidIn.contains( "-" ) )
			{
				uuidIn = String.format( "%s-%s-%s-%s-%s", uuidIn.substring( 0, 8 ), uuidIn.substring( 8, 12 ), uuidIn.substring( 12, 16 ), uuidIn.substring( 16, 20 ), uuidIn.substring( 20 ) );
			}

			id = UUID.fromString( uuidIn );
		}
		catch( IllegalArgumentException e )
		{
			// On a malformed string, id keeps the UUID(0, 0) set above, so 16 bytes are still
			// returned.
			SdkLog.warn( BulkRequestBuilder.class.getSimpleName(), "Malformed UUID : " + e.getMessage() );
		}

		ByteBuffer bb = ByteBuffer.wrap( new byte[ 16 ] );
		// In little-endian order each putLong writes its lowest byte first, the order bytesToUuid
		// reads back with readInt64LE.
		bb.order( ByteOrder.LITTLE_ENDIAN );
		bb.putLong( id.getMostSignificantBits() );
		bb.putLong( id.getLeastSignificantBits() );

		return bb.array();
	}


	public static String bytesToUuid( @NonNull byte[] in )
	{
		long high = readInt64LE( in, 0 );
		long low = readInt64LE( in, 8 );

		return new UUID( high, low ).toString();
	}


	public static int readUInt16LE( byte[] all, int index )
	{
		return unsignedByte( all[ index ] )
				+ ( unsignedByte( all[ index + 1 ] ) << 8 );
	}

	public static int readInt32LE( byte[] all, int index )
	{
		// The top byte shifted by 24 lands in the sign bit, so bytes 00 00 00 80 give
		// Integer.MIN_VALUE.
		return unsignedByte( all[ index ] )
				+ ( unsignedByte( all[ index + 1 ] ) << 8 )
				+ ( unsignedByte( all[ index + 2 ] ) << 16 )
				+ ( unsignedByte( all[ index + 3 ] ) << 24 );
	}

	public static long readInt64LE( byte[] all, int index )
	{
		// Each byte is cast to long before shifting, because an int shift by 32 or more wraps its
		// distance and puts the byte in the wrong place.
		return 0L + unsignedByte( all[ index ] )
				+ ( (long)unsignedByte( all[ index + 1 ] ) << 8 )
				+ ( (long)unsignedByte( all[ index + 2 ] ) << 16 )
				+ ( (long)unsignedByte( all[ index + 3 ] ) << 24 )
				+ ( (long)unsignedByte( all[ index + 4 ] ) << 32 )
				+ ( (long)unsignedByte( all[ index + 5 ] ) << 40 )
				+ ( (long)unsignedByte( all[ index + 6 ] ) << 48 )
				+ ( (long)unsignedByte( all[ index + 7 ] ) << 56 );
	}

	public static int unsignedByte( byte b )
	{
		return ( b >= 0 ) ? b : 256 + b;
	}

	public static int readUnsignedByte( byte[] all, int index )
	{
		return unsignedByte( all[ index ] );
	}

	/**
	 * Copies src into dest at index.
	 */
	public static void copyBytes( byte[] dest, byte[] src, int index )
	{
		System.arraycopy( src, 0, dest, index, src.length );
	}

	/**
	 * Writes a 4-byte little-endian length, then the data, so dest needs index + 4 + data.length
	 * bytes.
	 */
	public static void writeLengthPrefixed( @NonNull byte[] dest, @NonNull byte[] data, int index )
	{
		BleUtils.writeInt32LE( dest, data.length, index );
		BleUtils.copyBytes( dest, data, index + 4 );
	}

	public static void writeAscii( byte[] dest, String string, int index )
	{
		byte[] ascii = string.getBytes( Charset.forName( "US-ASCII" ) );
		System.arraycopy( ascii, 0, dest, index, ascii.length );
	}

	public static void writeUInt16LE( byte[] dest, int value, int index )
	{
		// Only the low 16 bits are kept: 0x12345 writes 0x45, then 0x23.
		dest[ index ] = (byte)( value & 0xff );
		dest[ index + 1 ] = (byte)( ( ( value >> 8 ) & 0xff ) );
	}

	public static void writeInt32LE( byte[] dest, int value, int index )
	{
		dest[ index ] = (byte)( value & 0xff );
		dest[ index + 1 ] = (byte)( ( ( value >> 8 ) & 0xff ) );
		dest[ index + 2 ] = (byte)( ( ( value >> 16 ) & 0xff ) );
		dest[ index + 3 ] = (byte)( ( ( value >> 24 ) & 0xff ) );
	}

	public static void writeByte( byte[] dest, int value, int index )
	{
		dest[ index ] = (byte)( value & 0xff );
	}
}

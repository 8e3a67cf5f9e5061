/*
 * Extends the DER decoder so that items whose length is -1 can be read. getValue and getEncoded
 * gather such an item's contents, add them to myCount, and then read the next header. getIndefData
 * walks nested items, raising myLevel and marking myStack entries while inside. It picks one of
 * three collectors: a raw scan to two zero bytes, joining segment contents for a constructed
 * string at the top level, or copying each child with its header.
 */
package com.ixnemex.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//
//  Handle BER-specific constructed data this way by converting an indefinite length
//  decode to definite length by the addition of length fields.
//
public class BerDecode extends DerDecode
{
	/**
	 * Create a default BER decoder.
	 */
	public BerDecode()
	{
		super();
	}

	public BerDecode(
		byte[]	data )
		throws AsnException
	{
		super( new ByteArrayInputStream( data, 0, data.length ));
	}

	public BerDecode(
		byte[]	data,
		int		offset,
		int		length )
		throws AsnException
	{
		super( new ByteArrayInputStream( data, offset, length ));
	}

	public BerDecode(
		int 	tag,
		int 	length,
		InputStream in )
	{
		super( tag, length, in );
	}

	public BerDecode(
		AsnObject obj )
	{
		super( obj );
	}

	public BerDecode(
		InputStream in )
		throws AsnException
	{
		super( in );
	}

	/**
	 * After the parent reads a header, an end-of-contents marker (tag 0, length 0) read while the
	 * current level is marked -1 changes that mark to 1.
	 */
	protected int decodeValue()
		throws AsnException
	{
		super.decodeValue();

		if( 0 == myTag &&
			0 == myLength )
		{
			if( -1 == myStack[ myLevel ])
			{
				myStack[ myLevel ] = 1;
			}
		}

		return myTag;
	}

	/**
	 * Return the encoding of this BER object as an array of bytes.
	 *
	 * @return a byte array containing the BER encoding of this item.
	 */
	public byte[] getEncoded()
		throws AsnException
	{
		// Definite lengths use the parent; otherwise the header bytes as read come first, followed
		// by what getIndefData collects, and the decoder is left at the following item.
		byte[] encoded;
		if( -1 != myLength )
		{
			return super.getEncoded();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream( 256 );

		out.write( myEncodedTagLen, 0, myCountTagLen );
		getIndefData( myTag, false, out );
		encoded = out.toByteArray();
		myCount += encoded.length;
		decodeValue();

		return encoded;
	}

	private void getIndefData(
		int				tag,
		boolean			isLevel0,
		ByteArrayOutputStream	contents )
		throws AsnException
	{
		// A constructed tag other than SEQUENCE or SET, such as a constructed string, loses its
		// constructed bit, which lets the top level join its segments.
		if( Asn.theConstructed == ( tag & 0x70000000 ) &&
				Asn.theTagSequence != tag &&
				Asn.theTagSet != tag )
		{
			// Clear the constructed bit
			tag &= ~Asn.theConstructed;
		}

		// Tests myTag, the header just read, while the next test uses the adjusted tag parameter.
		if( 0 == ( myTag & Asn.theConstructed )) {
			readToEnd( contents );
		}
		else if (isLevel0 && 0 == (tag & Asn.theConstructed)) {
			joinConstructed( tag, contents );
		} else {
			try {
				// The new level stays marked -1 until an end marker is seen; the finally block
				// restores the level even when reading fails.
				++myLevel;
				myStack[ myLevel ] = -1;

				for (;;) {
					decodeValue();
					// Each header is copied before the end check, so the end-of-contents header is
					// written too.
					contents.write(myEncodedTagLen, 0, myCountTagLen);

					if (0 == myTag)
						break;

					if (-1 != myLength) {
						try {
							copyValue(myLength, contents);
						} catch (IOException e) {
							throw new AsnException(e.getMessage());
						}
					} else {
						getIndefData(myTag, false, contents);
					}
				}
			} finally {
				--myLevel;
			}
		}
	}

	public byte[] getValue(
		int contextTag )
		throws AsnException
	{
		int tag;
		byte[] data;

		// A pending myNextTag overrides the caller's tag once and is then cleared; the comparison
		// ignores the constructed bit, so a constructed string matches its primitive tag.
		tag = ( 0 != myNextTag ? myNextTag : contextTag );

		myNextTag = 0;

		if(( tag | Asn.theConstructed ) != ( myTag | Asn.theConstructed ))
		{
			throw new AsnException(
				"Tag found: " + Asn.tagToString( myTag ) +
				", expected: " + Asn.tagToString( tag ));
		}

		if( -1 != myLength )
		{
			return super.getValue( tag );
		}

		ByteArrayOutputStream contents = new ByteArrayOutputStream( 256 );

		getIndefData( tag, true, contents );

		data = contents.toByteArray();
		// Counts the content bytes as consumed, then reads the next header so the decoder sits
		// after this item.
		myCount += data.length;
		decodeValue();

		return data;
	}

	/**
	 * Copies each segment's contents without its header until an end marker, then marks the level
	 * -1 again; a segment of length -1 is rejected by copyValue.
	 */
	private void joinConstructed(
		int tag,
		ByteArrayOutputStream contents )
		throws AsnException
	{
		try {
			tag &= ~Asn.theConstructed;
			for( ;;)
			{
				decodeValue();
				if (0 == myTag)
					break;

				copyValue( myLength, contents );
			}

			myStack[ myLevel ] = -1;
		} catch (IOException e) {
			throw new AsnException( e.getMessage() );
		}
	}

	/**
	 * Reads exactly length bytes in blocks of at most 4096, looping because read may return fewer;
	 * 10000 bytes take at least three reads: 4096, 4096 and 1808.
	 */
	private void copyValue(
		int length,
		ByteArrayOutputStream contents )
		throws AsnException, IOException
	{
		if( length < 0 )
			throw new AsnException( "Invalid length: " + length );

		byte[] block = new byte[ Math.min( length, 4096 ) ];
		while( length > 0 )
		{
			int read = myInput.read( block, 0, Math.min( block.length, length ));
			if( read < 0 )
				throw new AsnException( "Unexpected end of InputStream" );

			contents.write( block, 0, read );
			length -= read;
		}
	}

	/**
	 * Reads one byte ahead and writes the earlier byte, so the two ending zero bytes are consumed
	 * but not written: input 41 42 00 00 writes 41 42.
	 */
	private void readToEnd(
		ByteArrayOutputStream out )
		throws AsnException
	{
		try
		{
			int b1 = myInput.read();
			for( ;;)
			{
				int b2 = b1;
				b1 = myInput.read();
				if( -1 == b1 )
					throw new AsnException( "Unexpected end of InputStream" );

				if( 0 == b1 &&
					0 == b2 )
				{
					break;	//  End-of-data tag found
				}

				out.write( b2 );
			}
		}
		catch( IOException e )
		{
			throw new AsnException( e.getMessage() );
		}
	}
}

/*
 * Collects written bytes in memory as a chain of arrays rather than copying them into one growing
 * array. The first array has the requested size. When more room is needed, grow appends an array
 * at least twice the length of the last one. Writes fill the current array and move on when it is
 * full. writeTo replays the arrays in order, and reset rewinds to the first array while keeping
 * every allocated one.
 */
package com.ixnemex.security.util;

import java.io.IOException;
import java.io.OutputStream;

public class BufferOutput extends OutputStream
{
	/**
	 * Total length of all allocated arrays, not just the current one.
	 */
	private int capacity;
	/**
	 * Bytes written since creation or the last reset, across all arrays.
	 */
	private int totalCount;
	private byte[] buffer;
	/**
	 * Bytes used in the current array.
	 */
	private int bufferCount;

	/**
	 * Null until the first growth, then holds the arrays in fill order, with room for 22.
	 */
	private byte[][] buffers;
	private int bufferIndex;

	public BufferOutput( int size )
	{
		capacity = size;
		buffer = new byte[ capacity ];
	}

	private void ensureCapacity(
		int minCapacity )
	{
		if( minCapacity - capacity > 0 )
			grow( minCapacity );
	}

	private void grow(
		int minCapacity )
	{
		if( null == buffers )
		{
			//  Prepare an area for the array pointers
			buffers = new byte[ 22 ][];

			// and attach the current buffer
			buffers[ 0 ] = buffer;
			bufferIndex = 0;
		}

		// Walks to the end of the chain, so the new array follows the last allocated one.
		int index = bufferIndex;
		int newCapacity = capacity;
		while( null != buffers[ index ] )
		{
			newCapacity = buffers[ index ].length;
			++index;
		}

		// Example: size 16 and 40 bytes needed: 16 doubles to 32, and 16 + 32 covers 40, so a
		// 32-byte array is added and capacity becomes 48.
		do
			newCapacity <<= 1;
		while( minCapacity - capacity - newCapacity > 0 );

		buffers[ index ] = new byte[ newCapacity ];

		capacity += newCapacity;
	}

	public void reset()
	{
		// Keeps the allocated arrays and capacity for reuse; only the positions go back to the
		// start.
		totalCount = 0;
		bufferCount = 0;
		bufferIndex = 0;

		if( null != buffers )
			buffer = buffers[ 0 ];
	}

	public int size()
	{
		return totalCount;
	}

	public void write(
		byte[] b )
		throws IOException
	{
		write( b, 0, b.length );
	}

	public void write(
			byte[] data,
		int offset,
		int length )
		throws IOException
	{
		// Room is made up front, so the loop below can step to the next array without allocating.
		ensureCapacity( totalCount + length );
		int position = offset;
		while( position < offset + length )
		{
			// Moves to the next array only when the current one is full, so one write may span
			// several arrays.
			if( bufferCount >= buffer.length )
			{
				bufferIndex++;
				buffer = buffers[ bufferIndex ];
				bufferCount = 0;
			}
			int len = Math.min( offset + length - position, buffer.length - bufferCount );
			System.arraycopy( data, position, buffer, bufferCount, len );
			position += len;
			bufferCount += len;
			totalCount += len;
		}
	}

	public void write(
		int c )
		throws IOException
	{
		ensureCapacity( totalCount + 1 );
		if( bufferCount >= buffer.length )
		{
			bufferIndex++;
			buffer = buffers[ bufferIndex ];
			bufferCount = 0;
		}

		buffer[ bufferCount++ ] = (byte)c;

		++totalCount;
	}

	public void writeTo(
		OutputStream out )
		throws IOException
	{
		// Every array before the current one is written whole, then the used part of the current
		// one.
		if( null == buffers )
		{
			out.write( buffer, 0, bufferCount );
		}
		else
		{
			for( int i = 0; i < bufferIndex; ++i )
			{
				out.write( buffers[ i ], 0, buffers[ i ].length );
			}
			out.write( buffers[ bufferIndex ], 0, bufferCount );
		}
	}
}

package bytes;

import androidx.annotation.NonNull;

import f.v_2;

import x.k_2;

/**
 * Holds a byte array for v_2; recycle() does nothing, so the array stays referenced.
 */
public class BytesResource implements v_2<byte[]>
{

	private final byte[] bytes;

	public BytesResource(byte[] bytes)
	{
		this.bytes = k_2.d(bytes);
	}

	@Override
	public int a()
	{
		return bytes.length;
	}

	@NonNull
	@Override
	public Class<byte[]> b()
	{
		return byte[].class;
	}

	@NonNull
	@Override
	public byte[] get()
	{
		return bytes;
	}

	@Override
	public void recycle() {}
}

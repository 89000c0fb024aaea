package bytes;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * Holds a byte array for Resource; recycle() does nothing, so the array stays referenced.
 */
public class BytesResource implements Resource<byte[]>
{

	private final byte[] bytes;

	public BytesResource(byte[] bytes)
	{
		this.bytes = Preconditions.checkNotNull(bytes);
	}

	@Override
	public int getSize()
	{
		return bytes.length;
	}

	@NonNull
	@Override
	public Class<byte[]> getResourceClass()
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

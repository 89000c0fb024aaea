package app.gif.decode;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A GIF decoder that converts an input stream to an intermediate buffer and then passes that buffer
 * to a given {@link ResourceDecoder}.
 */
public class StreamGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {

  private final List<ImageHeaderParser> parsers;
  private final ResourceDecoder<ByteBuffer, GifDrawable> byteBufferGifDecoder;
  private final ArrayPool byteArrayPool;

  public StreamGifDecoder(
      List<ImageHeaderParser> parsers, ResourceDecoder<ByteBuffer, GifDrawable> byteBufferGifDecoder,
      ArrayPool byteArrayPool) {
    this.parsers = parsers;
    this.byteBufferGifDecoder = byteBufferGifDecoder;
    this.byteArrayPool = byteArrayPool;
  }

  /**
   * Reads the whole stream into memory in 16 KiB chunks and returns null if any read fails, so a
   * partly read stream never reaches the decoder. The stream is not closed here.
   */
  private static byte[] inputStreamToBytes(InputStream is) {
    final int bufferSize = 16384;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);
    try {
      int nRead;
      byte[] data = new byte[16384];
      while ((nRead = is.read(data)) != -1) {
        buffer.write(data, 0, nRead);
      }
      buffer.flush();
    } catch (IOException e) {
      if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
        Log.w("StreamGifDecoder", "Error reading data from stream", e);
      }
      return null;
    }
    return buffer.toByteArray();
  }

  @Override
  public Resource<GifDrawable> decode(@NonNull InputStream source, int width, int height,
                                      @NonNull Options options) throws IOException {
    byte[] data = inputStreamToBytes(source);
    // A failed read gives a null resource rather than an IOException.
    if (data == null) {
      return null;
    }
    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
    return byteBufferGifDecoder.decode(byteBuffer, width, height, options);
  }

  @Override
  public boolean handles(@NonNull InputStream source, @NonNull Options options)
      throws IOException {
    // The && short-circuits, so the stream header is read only when animation is not disabled.
    return !options.get(GifOptions.DISABLE_ANIMATION)
        && ImageHeaderParserUtils.getType(parsers, source, byteArrayPool)
            == ImageHeaderParser.ImageType.GIF;
  }
}

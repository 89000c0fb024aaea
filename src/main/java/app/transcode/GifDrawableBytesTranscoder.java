package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gif.decode.GifDrawable;

import bytes.BytesResource;

import load.Options;

import engine.Resource;

import util.ByteBufferUtils;

import java.nio.ByteBuffer;

/**
 * An {@link ResourceTranscoder} that converts {@link GifDrawable} into bytes by obtaining the
 * original bytes of the GIF from the {@link GifDrawable}.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode,
                                    @NonNull Options options) {
    GifDrawable gifData = toTranscode.get();
    // The bytes come from the drawable's own buffer, not from re-encoding frames. toTranscode is
    // not recycled.
    ByteBuffer byteBuffer = gifData.getBuffer();
    return new BytesResource(ByteBufferUtils.toBytes(byteBuffer));
  }
}

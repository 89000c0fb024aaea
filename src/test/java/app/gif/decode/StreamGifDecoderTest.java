package app.gif.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.ByteBufferGifDecoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.load.resource.gif.StreamGifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamGifDecoderTest {

    /** A 2x1 GIF written by hand: a red pixel, then a black one. */
    public static final byte[] GIF = bytes(
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x80, 0, 0,   // screen 2x1, 2-colour table
            0xFF, 0, 0, 0, 0, 0,                                   // red, black
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0,                       // image 2x1 at 0,0
            2, 2, 0x44, 0x0A, 0,                                   // LZW: clear, 0, 1, end
            0x3B);

    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    public static StreamGifDecoder decoder() {
        List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
        ArrayPool arrayPool = new LruArrayPool();
        return new StreamGifDecoder(parsers, new ByteBufferGifDecoder(
                RuntimeEnvironment.getApplication(), parsers, new BitmapPoolAdapter(), arrayPool), arrayPool);
    }

    @Test
    public void handlesGifStreamsOnlyWhileAnimationIsNotDisabled() throws IOException {
        StreamGifDecoder decoder = decoder();
        assertTrue(decoder.handles(new ByteArrayInputStream(GIF), new Options()));
        assertFalse(decoder.handles(new ByteArrayInputStream(bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10)), new Options()));
        assertTrue(decoder.handles(new ByteArrayInputStream(GIF),
                new Options().set(Downsampler.ALLOW_HARDWARE_CONFIG, true)));
        assertFalse(decoder.handles(new ByteArrayInputStream(GIF),
                new Options().set(GifOptions.DISABLE_ANIMATION, true)));
    }

    @Test
    public void decodesAGifStreamAndGivesNullWhenTheStreamFails() throws IOException {
        GifDrawable gif = decoder().decode(new ByteArrayInputStream(GIF), 2, 1, new Options()).get();
        assertEquals(2, gif.getIntrinsicWidth());
        assertEquals(1, gif.getIntrinsicHeight());
        assertEquals(Color.RED, gif.getFirstFrame().getPixel(0, 0));
        assertEquals(Color.BLACK, gif.getFirstFrame().getPixel(1, 0));

        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        assertNull(decoder().decode(broken, 2, 1, new Options()));
    }
}

package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import app.gif.decode.StreamGifDecoderTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeaderParsersTest {

    /** A JPEG header whose EXIF block gives orientation 6. */
    private static final byte[] JPEG = StreamGifDecoderTest.bytes(
            0xFF, 0xD8, 0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8,                   // big-endian TIFF header, IFD at 8
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, // one entry: orientation (SHORT) = 6
            0, 0, 0, 0, 0xFF, 0xD9);

    /** Reads part of the header and gives no answer, like a parser for another format. */
    private static final ImageHeaderParser SKIMMING = new ImageHeaderParser() {
        public ImageType getType(InputStream is) throws IOException { is.skip(5); return ImageType.UNKNOWN; }
        public ImageType getType(ByteBuffer bb) { bb.position(5); return ImageType.UNKNOWN; }
        public int getOrientation(InputStream is, ArrayPool pool) throws IOException { is.skip(5); return UNKNOWN_ORIENTATION; }
        public int getOrientation(ByteBuffer bb, ArrayPool pool) { bb.position(5); return UNKNOWN_ORIENTATION; }
    };

    /** Would answer PNG and 3 if it were ever asked. */
    private static final ImageHeaderParser LAST = new ImageHeaderParser() {
        public ImageType getType(InputStream is) { return ImageType.PNG; }
        public ImageType getType(ByteBuffer bb) { return ImageType.PNG; }
        public int getOrientation(InputStream is, ArrayPool pool) { return 3; }
        public int getOrientation(ByteBuffer bb, ArrayPool pool) { return 3; }
    };

    @Test
    public void firstAnsweringParserWinsAndEachReadsFromTheStart() throws IOException {
        List<ImageHeaderParser> parsers = Arrays.asList(SKIMMING, new DefaultImageHeaderParser(), LAST);
        ArrayPool pool = new LruArrayPool();

        InputStream stream = new ByteArrayInputStream(JPEG);
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, stream, pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, stream, pool));
        assertEquals(0xFF, stream.read());

        ByteBuffer buffer = ByteBuffer.wrap(JPEG);
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, buffer));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, buffer, pool));
        assertEquals(0, buffer.position());

        List<ImageHeaderParser> none = Arrays.asList(SKIMMING);
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(none, new ByteArrayInputStream(JPEG), pool));
        assertEquals(ImageHeaderParser.UNKNOWN_ORIENTATION, ImageHeaderParserUtils.getOrientation(none, buffer, pool));
    }
}

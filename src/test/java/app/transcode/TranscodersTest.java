package app.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.transcode.BitmapBytesTranscoder;
import com.bumptech.glide.load.resource.transcode.BitmapDrawableTranscoder;
import com.bumptech.glide.load.resource.transcode.DrawableBytesTranscoder;
import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;

import app.gif.decode.StreamGifDecoderTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranscodersTest {

    private static Bitmap redBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static void assertRedImage(byte[] bytes) {
        Bitmap back = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(Color.RED, back.getPixel(2, 1));
    }

    @Test
    public void bitmapBytesCompressesTheBitmapThenRecyclesIt() {
        Bitmap bitmap = redBitmap();
        Resource<byte[]> bytes = new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100)
                .transcode(BitmapResource.obtain(bitmap, new BitmapPoolAdapter()), new Options());
        assertRedImage(bytes.get());
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void bitmapDrawableWrapsTheSameBitmapWithoutRecyclingIt() {
        Bitmap bitmap = redBitmap();
        Resource<BitmapDrawable> drawable = new BitmapDrawableTranscoder(RuntimeEnvironment.getApplication().getResources())
                .transcode(BitmapResource.obtain(bitmap, new BitmapPoolAdapter()), new Options());
        assertSame(bitmap, drawable.get().getBitmap());
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void drawableBytesEncodesBitmapsAndGivesGifsTheirOwnBytes() throws Exception {
        DrawableBytesTranscoder transcoder = new DrawableBytesTranscoder(new BitmapPoolAdapter(),
                new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100), new GifDrawableBytesTranscoder());
        Drawable bitmapDrawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), redBitmap());
        assertRedImage(transcoder.transcode(new SimpleResource<>(bitmapDrawable), new Options()).get());

        Resource<? extends Drawable> gif = StreamGifDecoderTest.decoder()
                .decode(new ByteArrayInputStream(StreamGifDecoderTest.GIF), 2, 1, new Options());
        @SuppressWarnings("unchecked")
        Resource<Drawable> gifResource = (Resource<Drawable>) gif;
        assertArrayEquals(StreamGifDecoderTest.GIF, transcoder.transcode(gifResource, new Options()).get());

        assertNull(transcoder.transcode(new SimpleResource<Drawable>(new ColorDrawable(Color.RED)), new Options()));
    }
}

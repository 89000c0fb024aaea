package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * Tries each parser in list order and returns the first definite answer. The source is rewound
 * after every attempt, so each parser reads from the start.
 */
public final class a_2 {

    @RequiresApi(api = 21)
    public static int a(
            @NonNull final List<ImageHeaderParser> parsers,
            @NonNull final ParcelFileDescriptorRewinder rewinder,
            @NonNull final ArrayPool byteArrayPool) throws IOException {
        // The descriptor is rewound before each parser opens it and again afterwards. This leaves
        // the file at its start for the next parser and for the caller.
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream bis = null;
                try {
                    // Use a buffer for efficiency and so that the stream is reset for the next parser.
                    FileInputStream fis = new FileInputStream(rewinder.rewindAndGet().getFileDescriptor());
                    bis = new RecyclableBufferedInputStream(fis, byteArrayPool);
                    return parser.getOrientation(bis, byteArrayPool);
                } finally {
                    if (bis != null) {
                        // Hands the stream's buffer back to byteArrayPool.
                        bis.release();
                    }
                    //noinspection ResultOfMethodCallIgnored
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static int b(
            @NonNull final List<ImageHeaderParser> parsers,
            @Nullable InputStream is,
            @NonNull final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }

        // The mark/reset calls below need mark support, so streams without it are wrapped first.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the stream with a limit that's much higher than we'd ever need, so that it can be
        // reset and the next parser can read from the start.
        final InputStream finalIs = is;
        // 5 * 1024 * 1024 = 5,242,880 bytes. If a parser reads past this limit, the mark can be
        // lost and reset may throw.
        final int MARK_POSITION = 5 * 1024 * 1024; // 5MB
        is.mark(MARK_POSITION);

        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(finalIs, byteArrayPool);
                        } finally {
                            // Reset the stream so that the next parser can read the header.
                            finalIs.reset();
                        }
                    }
                });
    }

    public static int c(
            @NonNull List<ImageHeaderParser> parsers,
            @Nullable final ByteBuffer byteBuffer,
            @NonNull final ArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }

        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(byteBuffer, byteArrayPool);
                        } finally {
                            // Rewound after every parser, whether it succeeded or not.
                            ByteBufferUtil.rewind(byteBuffer);
                        }
                    }
                });
    }

    /**
     * -1 means "unknown". Returns the first other value, so list order decides priority; an empty
     * list gives -1. An IOException from any parser stops the loop and the later parsers are not
     * tried.
     */
    private static int d(
            @NonNull List<ImageHeaderParser> parsers, g_2 operation) throws IOException {
        int result;
        for (int i = 0, size = parsers.size(); i < size; i++) {
            result = operation.a(parsers.get(i));
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }


    @RequiresApi(api = 21)
    @NonNull
    public static ImageHeaderParser.ImageType e(
            @NonNull List<ImageHeaderParser> parsers,
            @NonNull final ParcelFileDescriptorRewinder rewinder,
            @NonNull final ArrayPool byteArrayPool) throws IOException {
        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream bis = null;
                        try {
                            // Use a buffer for efficiency and so that the stream is reset for the next parser.
                            FileInputStream fis =
                                    new FileInputStream(rewinder.rewindAndGet().getFileDescriptor());
                            bis = new RecyclableBufferedInputStream(fis, byteArrayPool);
                            // Unlike getOrientation, getType takes no pool.
                            return parser.getType(bis);
                        } finally {
                            if (bis != null) {
                                bis.release();
                            }
                            //noinspection ResultOfMethodCallIgnored
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    @NonNull
    public static ImageHeaderParser.ImageType f(
            @NonNull List<ImageHeaderParser> parsers,
            @Nullable InputStream is,
            @NonNull final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the stream with a limit that's much higher than we'd ever need, so that it can be
        // reset and the next parser can read from the start.
        final InputStream finalIs = is;
        final int MARK_POSITION = 5 * 1024 * 1024; // 5MB
        is.mark(MARK_POSITION);

        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(finalIs);
                        } finally {
                            // Reset the stream so that the next parser can read the header.
                            finalIs.reset();
                        }
                    }
                });
    }

    @NonNull
    public static ImageHeaderParser.ImageType g(
            @NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer buffer)
            throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(buffer);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    /**
     * Same search as d, with UNKNOWN as the "keep looking" value.
     */
    @NonNull
    private static ImageHeaderParser.ImageType h(
            @NonNull List<ImageHeaderParser> parsers, h_2 operation) throws IOException {
        ImageHeaderParser.ImageType type;
        for (int i = 0, size = parsers.size(); i < size; i++) {
            type = operation.a(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Callback types that let d and h share one loop across file, stream and buffer sources.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }
}

/*
 * Static helpers for loading, measuring, orienting, resizing and saving bitmaps, plus a rough
 * dark-or-light test. Decoding runs in two passes: a bounds-only decode fills outWidth and
 * outHeight, calculateSampleSize turns a length into a power-of-two inSampleSize, and the real
 * decode follows. EXIF orientation from getExifRotation swaps reported sizes in getImageSize and
 * feeds scaleAndRotate, which builds the final bitmap with a scale-then-rotate Matrix.
 * getImageSizeFromExif and getExifRotation share an ExifInterface constructor and getAttributeInt
 * method found by reflection once. Failures are logged and become null or 0 instead of being
 * thrown.
 */
package com.naver.plug.cafe.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.util.storage.CacheStorageType;
import com.naver.plug.cafe.util.storage.CacheStorageManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ImageHelper {
    public static final int LOW_QUALITY = 75;
    public static final int HIGH_QUALITY = 85;

    private static TagLogger log = TagLogger.create("ImageHelper");

    /**
     * Axis policies for scaleBitmap and decodeScaledFile: AUTO and SQUARE pick the longer side,
     * VERTICAL forces the height, and any other value falls back to the width.
     */
    private static final int AXIS_AUTO = 0;
    private static final int AXIS_HORIZONTAL = 1;
    private static final int AXIS_VERTICAL = 2;
    private static final int AXIS_SQUARE = 3;

    /**
     * scaleAndRotate tests only for HORIZONTAL; every other value limits the height.
     */
    private enum Axis {
        HORIZONTAL,
        SQUARE,
        VERTICAL,
    }

    /**
     * Accepts null and swallows close failures, so it can follow cursor use or sit in a finally
     * block.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // do nothing.
        }
    }

    /**
     * Returns the largest power of two not above srcLength / dstLength, with 1 as the floor.
     * Example: 4000 to 900 gives floor 4, kept as 4; 3000 to 900 gives 3, rounded down to 2. A
     * source smaller than the target gives 0, which becomes 1, so the decoder never gets a zero
     * sample.
     */
    public static int calculateSampleSize(double srcLength, double dstLength) {
        if (dstLength <= 0.0) return  1;

        int sample = Integer.highestOneBit((int) Math.floor(srcLength / dstLength));
        if (sample == 0) {
            sample = 1;
        }

        return sample;
    }

    /**
     * targetWidth is used as the target width when picking the sample size.
     */
    public static Bitmap getVideoThumbnail(ContentResolver crResolver, long videoId, int targetWidth) {
        // The first call only fills opts.outWidth for the MICRO_KIND thumbnail; that width then
        // sets inSampleSize for the second, real call.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bmpResult = MediaStore.Video.Thumbnails.getThumbnail(crResolver, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, opts);
        opts.inSampleSize = calculateSampleSize(opts.outWidth, targetWidth);
        opts.inJustDecodeBounds = false;
        try {
            bmpResult = MediaStore.Video.Thumbnails.getThumbnail(crResolver, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, opts);
        } catch (Throwable thr) {
            bmpResult = null;
        }
        return bmpResult;
    }

    /**
     * Finds the original image's path and its MINI_KIND thumbnail path, copies the original's EXIF
     * tags into the thumbnail file, then opens the thumbnail with a 32 KB buffer. A failed EXIF
     * copy is only logged; null is returned only when the thumbnail cannot be opened.
     */
    public static InputStream getThumbnailStream(ContentResolver cr, long origId) {
        String[] thumbColumns = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.DATA};

        String imagePath = queryImagePath(cr, origId);
        // Stays empty when the provider returns no thumbnail row.
        String thumbPath = "";

        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, origId,
                MediaStore.Images.Thumbnails.MINI_KIND, thumbColumns);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // cursor.getString로 썸네일 이미지의 경로가 나옵니다.
            thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
        }
        closeQuietly(cursor);
        try {
            ExifInterface oldExif = new ExifInterface(imagePath);
            ExifInterface newExif = new ExifInterface(thumbPath);
            copyExifAttributes(oldExif, newExif);
            // saveAttributes writes the copied tags back into the thumbnail file on disk.
            newExif.saveAttributes();
        } catch (IOException e) {
            log.logError(e);
        }
        InputStream stream;
        try {
            stream = new BufferedInputStream(new FileInputStream(thumbPath), 1024 * 32);
        } catch (FileNotFoundException e) {
            log.logError(e);
            stream = null;
        } catch (Exception ex) {
            log.logError(ex);
            stream = null;
        }
        return stream;
    }

    /**
     * Resolves a MediaStore image id to its DATA path on external storage; gives an empty string
     * when no row matches.
     */
    private static String queryImagePath(ContentResolver cr, long origId) {
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";
        String selection = MediaStore.Images.ImageColumns._ID + "=" + origId;
        Cursor cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
        String imagePath = "";
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
        }
        closeQuietly(cursor);
        return imagePath;
    }

    /**
     * Filled lazily by getImageSizeFromExif or getExifRotation; both check only exifConstructor,
     * relying on the two fields being set together.
     */
    private static Constructor<?>  exifConstructor = null;
    private static Method attributeIntMethod = null;

    public static Point getImageSizeFromExif(String path) {
        if (exifConstructor == null) {
            try {
                exifConstructor = ExifInterface.class.getConstructor(String.class);
                attributeIntMethod = ExifInterface.class.getMethod("getAttributeInt", String.class, int.class);
            } catch (NoSuchMethodException e) {
                log.logError(e);
                return null;
            }
        }


        Integer width = 0;
        Integer height = 0;

        try {
            // TAG_IMAGE_WIDTH and TAG_IMAGE_LENGTH default to 0 when the file lacks them.
            Object exif = exifConstructor.newInstance(path);
            width = (Integer) attributeIntMethod.invoke(exif, ExifInterface.TAG_IMAGE_WIDTH, 0);
            height = (Integer) attributeIntMethod.invoke(exif, ExifInterface.TAG_IMAGE_LENGTH, 0);

        } catch (Exception e) {
            log.logError(e);
            return null;
        }

        return new Point(width, height);
    }

    /**
     * Reports the size as displayed, swapping width and height when EXIF says 90 or 270 degrees.
     * Example: a 4000x3000 file tagged ROTATE_90 gives (3000, 4000).
     */
    public static Point getImageSize(String path) {
        Point imageSize = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);

        int orientation = getExifRotation(path);

        // Both zero means the bounds decode failed, so the path is retried as a content URI
        // through the ContentResolver and then through the EXIF width and length tags.
        if (opt.outWidth == 0 && opt.outHeight == 0) {
            // cannot decodeScale image.
            imageSize = getImageSizeFromResolver(GlinkSdk.getContext(), path);
            if (imageSize == null || (imageSize.x == 0 && imageSize.y == 0)) {
                imageSize = getImageSizeFromExif(path);

                log.logFormat("ImageHelper::getImageSize::Image exist but cannot decodeScale[%s],[%d,%d]",
                        path, imageSize == null? -1 : imageSize.x, imageSize == null? -1 : imageSize.y);
            }

            // When every fallback returns null, execution falls through and returns the (0, 0)
            // size from the failed decode.
            if (imageSize != null) {
                if (orientation == 90 || orientation == 270) {
                    return new Point(imageSize.y, imageSize.x);
                }
                return imageSize;
            }
        } else if (orientation == 90 || orientation == 270) {
            return new Point(opt.outHeight, opt.outWidth);
        }

        return new Point(opt.outWidth, opt.outHeight);
    }

    /**
     * Treats path as a URI string and decodes only the bounds of the opened stream. Only
     * FileNotFoundException yields null; a stream that cannot be decoded still yields a Point from
     * whatever outWidth and outHeight hold.
     */
    public static Point getImageSizeFromResolver(Context context, String path) {
        InputStream is = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            is = context.getContentResolver().openInputStream(Uri.parse(path));
            BitmapFactory.decodeStream(is, null, opt);

            log.logFormat("ImageHelper::getImageSize::using ContentResolver[%s],[%d,%d]",
                    path, opt.outWidth, opt.outHeight);

            return new Point(opt.outWidth, opt.outHeight);
        } catch (FileNotFoundException e) {
            log.logFormat("ImageHelper::getImageSize::fail on ContentResolver[%s]",
                    path);
            return null;
        } finally {
            closeQuietly(is);
        }
    }


    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give 90, 180
     * and 270. Every other value, including mirrored and undefined orientations and any read
     * failure, gives 0.
     */
    public static int getExifRotation(String imageFilePath) {
        if (exifConstructor == null) {
            try {
                exifConstructor = ExifInterface.class.getConstructor(String.class);
                attributeIntMethod = ExifInterface.class.getMethod("getAttributeInt", String.class, int.class);
            } catch (NoSuchMethodException e) {
                log.logError(e);
                return 0;
            }
        }


        Integer degree = 0;

        try {
            Object exif = exifConstructor.newInstance(imageFilePath);
            degree = (Integer) attributeIntMethod.invoke(exif, ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        } catch (Exception e) {
            log.logError(e);
            return 0;
        }


        switch (degree) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = 0;
                break;
        }

        return degree;
    }

    /**
     * A name starting with a slash is used as a full path; any other name goes under the IMAGE
     * cache directory. An existing file is deleted first, and the bitmap is written as JPEG at the
     * given quality. The result is the absolute path, or null for a null bitmap or a write
     * failure.
     */
    public static String saveBitmap(Bitmap bm, String storageName, int quality) {
        String filePath = null;
        File toFile = null;

        Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;

        if (storageName.startsWith("/")) {
            toFile = new File(storageName);
        } else {
            toFile = CacheStorageManager.getInstance().getDirectory(CacheStorageType.IMAGE);
            toFile = new File(toFile, storageName);
        }

        if (toFile.exists()) {
            toFile.delete();
        }

        filePath = saveBitmapToFile(bm, toFile, cf, quality);

        return filePath;
    }

    private static String saveBitmapToFile(Bitmap bm, File toFile, Bitmap.CompressFormat cf, int quality) {
        FileOutputStream fos = null;
        String filePath = null;

        if (bm == null) {
            return null;
        }

        try {
            filePath = toFile.getAbsolutePath();
            // The parent is cut at the last slash so missing directories are created before the
            // stream is opened.
            File parent = new File(filePath.substring(0, filePath.lastIndexOf('/')));
            if (!parent.exists()) {
                parent.mkdirs();
            }

            fos = new FileOutputStream(toFile);
            bm.compress(cf, quality, fos);

            // The path is returned whenever no exception was thrown.
            fos.flush();

            return filePath;
        } catch (Exception e) {
            log.logError(e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.logError(e);
                }
            }
        }
    }



    /**
     * A BitmapDrawable's own bitmap comes back as is, ignoring width and height, so the caller
     * shares it with the drawable. A NinePatchDrawable is mutated before setBounds so the new
     * bounds do not reach drawables sharing its state. Other drawables are drawn with their
     * current bounds onto a new ARGB_8888 bitmap of the given size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = null;

        if (drawable instanceof NinePatchDrawable) {
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, width, height);
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
            log.logError(ex);
            return null;
        } catch (java.lang.Error err) {
            log.logError(err);
            return null;
        }

        Canvas canvas = new Canvas(bitmap);

        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap decodeFile(String filePath, BitmapFactory.Options opts) {
        return decodeBitmap(filePath, opts, false);
    }

    /**
     * size is a target width in pixels; zero or less decodes at full size and skips EXIF rotation
     * whatever checkExif says. Otherwise the sample is a power of two, so the result is at least
     * size wide (unless the source is narrower) and under twice size: 4000 wide with size 900
     * decodes at sample 4, 1000 wide.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int size, boolean checkExif) {
        if (size <= 0) { // origin size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = true;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inScaled = false;
            return decodeFile(filePath, opts);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            final int imgWidth = opts.outWidth;

            int sampleSize = calculateSampleSize(imgWidth, size);

            // A fresh Options object drops the bounds-only flag and the out fields of the first
            // pass.
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sampleSize;
            opts.inDither = true;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inScaled = false;

            return decodeBitmap(filePath, opts, checkExif);
        }
    }

    /**
     * Any Exception or Error from decoding, including out-of-memory, is logged and gives null. A
     * failed rotation also yields null, since scaleAndRotate returns null on failure.
     */
    public static Bitmap decodeBitmap(String filePath, BitmapFactory.Options opts, boolean checkExif) {
        Bitmap ret = null;
        InputStream is = null;
        try {
            ret = BitmapFactory.decodeFile(filePath, opts);
        } catch (Exception ex) {
            log.logError(ex);
        } catch (java.lang.Error err) {
            log.logError(err);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore error;
                }
            }
        }

        if (ret == null) {
            return null;
        }

        if (checkExif == false) {
            return ret;
        }

        int rotate = getExifRotation(filePath);
        if (rotate != 0) {
            // Rotation goes through scaleBitmap with the automatic axis, which takes the long side,
            // so the size is kept; the undecorated bitmap is recycled when a new one is made.
            int size = Math.max(ret.getWidth(), ret.getHeight());
            ret = scaleBitmap(ret, size, rotate, AXIS_AUTO);
        }

        return ret;
    }

    /**
     * Copies the value of each public TAG_ constant of ExifInterface from oldExif to newExif,
     * skipping width and length so the target keeps its own dimensions, and skipping tags the
     * source lacks.
     */
    private static void copyExifAttributes(ExifInterface oldExif, ExifInterface newExif) {
        Field[] fields = ExifInterface.class.getFields();
        for (Field field : fields) {
            if (field.getName().startsWith("TAG_")) {
                String tag = null;
                try {
                    tag = (String) field.get(null);
                } catch (Exception e) {
                    continue;
                }
                if (tag == null || tag.equals(ExifInterface.TAG_IMAGE_LENGTH)
                        || tag.equals(ExifInterface.TAG_IMAGE_WIDTH)) {
                    continue;
                }

                String value = oldExif.getAttribute(tag);
                if(value != null) {
                    newExif.setAttribute(tag, value);
                }

            }
        }

    }

    /**
     * Scales so the chosen axis becomes min(size, its current length) with the other side
     * following the aspect ratio, so nothing is enlarged; rotation is applied after scaling in the
     * same matrix. Example: 4000x3000, size 1000, HORIZONTAL gives 1000x750, and rotate 90 turns
     * that into 750x1000. The source is recycled when a different bitmap comes back, so bm must
     * not be used afterwards.
     */
    private static Bitmap scaleAndRotate(Bitmap bm, int size, Axis axis, int rotate) {
        final int bmWidth = bm.getWidth();
        final int bmHeight = bm.getHeight();

        int scaleWidth = 0;
        int scaleHeight = 0;

        if (axis == Axis.HORIZONTAL) {
            scaleWidth = Math.min(size, bmWidth);
            scaleHeight = (int) ((float) scaleWidth * ((float) bmHeight / (float) bmWidth));
        } else {
            scaleHeight = Math.min(size, bmHeight);
            scaleWidth = (int) ((float) scaleHeight * ((float) bmWidth / (float) bmHeight));
        }

        float w = (float) scaleWidth / (float) bmWidth;
        float h = (float) scaleHeight / (float) bmHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(w, h);

        if (rotate != 0) {
            matrix.postRotate(rotate);
        }

        Bitmap scaledBm = null;
        try {
            scaledBm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);

            if (bm != scaledBm) {
                bm.recycle();
            }

        } catch (Exception ex) {
            log.logError(ex);
            return null;
        } catch (java.lang.Error err) {
            log.logError(err);
            return null;
        }

        return scaledBm;
    }

    /**
     * Works out the axis and size limit, then delegates to scaleAndRotate; without a positive size
     * the long side becomes the limit, so only rotation applies.
     */
    private static Bitmap scaleBitmap(Bitmap bm, int size, int rotate, int axisPolicy) {
        Axis axis = Axis.HORIZONTAL;

        if (axisPolicy == AXIS_AUTO || axisPolicy == AXIS_SQUARE) {
            if (bm.getWidth() > bm.getHeight()) {
                axis = Axis.HORIZONTAL;
            } else {
                axis = Axis.VERTICAL;
            }
        } else if (axisPolicy == AXIS_VERTICAL) {
            axis = Axis.VERTICAL;
        }

        if (size <= 0) {
            if (bm.getWidth() > bm.getHeight()) {
                size = bm.getWidth();
            } else {
                size = bm.getHeight();
            }
        } else if (axisPolicy == AXIS_SQUARE) {
            if (axis == Axis.HORIZONTAL && bm.getWidth() >= bm.getHeight() * 2) {
                if (bm.getWidth() <= bm.getHeight() * 8) {
                    size /= 2;

                    axis = Axis.VERTICAL;
                } else {
                    size *= 4;
                }
            } else if (axis == Axis.VERTICAL && bm.getHeight() >= bm.getWidth() * 2) {
                if (bm.getHeight() <= bm.getWidth() * 8) {
                    size /= 2;

                    axis = Axis.HORIZONTAL;
                } else {
                    size *= 4;
                }
            }
        }

        return scaleAndRotate(bm, size, axis, rotate);
    }

    /**
     * File-based counterpart of scaleBitmap using bounds only: bitmapSize holds the source length
     * along the final axis, so calculateSampleSize can subsample the decode before scaleAndRotate
     * reaches the exact size.
     */
    private static Bitmap decodeScaledFile(String path, int size,
                                           int rotate, int axisPolicy) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this returns null but fills outWidth and outHeight.
        decodeFile(path, ops);

        Axis axis = Axis.HORIZONTAL;

        if (axisPolicy == AXIS_AUTO || axisPolicy == AXIS_SQUARE) {
            if (ops.outWidth > ops.outHeight) {
                axis = Axis.HORIZONTAL;
            } else {
                axis = Axis.VERTICAL;
            }
        } else if (axisPolicy == AXIS_VERTICAL) {
            axis = Axis.VERTICAL;
        }

        int bitmapSize = 0;

        // The limit equals or exceeds the length along the axis, so the sample stays 1 and
        // scaleAndRotate only rotates.
        if (size <= 0) {
            if (ops.outWidth > ops.outHeight) {
                size = ops.outWidth;
            } else {
                size = ops.outHeight;
            }

            if (axis == Axis.VERTICAL) {
                bitmapSize = ops.outHeight;
            } else {
                bitmapSize = ops.outWidth;
            }
        } else if (axisPolicy == AXIS_SQUARE) {
            if (axis == Axis.HORIZONTAL && ops.outWidth >= ops.outHeight * 2) {
                if (ops.outWidth <= ops.outHeight * 8) {
                    bitmapSize = ops.outHeight;
                    size /= 2;

                    axis = Axis.VERTICAL;
                } else {
                    bitmapSize = ops.outWidth;
                    size *= 4;
                }
            } else if (axis == Axis.VERTICAL && ops.outHeight >= ops.outWidth * 2) {
                if (ops.outHeight <= ops.outWidth * 8) {
                    bitmapSize = ops.outWidth;
                    size /= 2;

                    axis = Axis.HORIZONTAL;
                } else {
                    bitmapSize = ops.outHeight;
                    size *= 4;
                }
            } else {
                if (axis == Axis.VERTICAL) {
                    bitmapSize = ops.outHeight;
                } else {
                    bitmapSize = ops.outWidth;
                }
            }
        } else {
            if (axis == Axis.VERTICAL) {
                bitmapSize = ops.outHeight;
            } else {
                bitmapSize = ops.outWidth;
            }
        }

        // Example: SQUARE, a 3000x1000 file and size 800 give bitmapSize 1000 against size 400,
        // floor 2.5, sample 2; the decode yields 1500x500 and scaleAndRotate brings it to
        // 1200x400.
        int sampleSize = calculateSampleSize(bitmapSize, size);

        ops.inJustDecodeBounds = false;
        ops.inSampleSize = sampleSize;

        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(path, ops);

            if (bm == null) {
                return null;
            }

            return scaleAndRotate(bm, size, axis, rotate);
        } catch (Exception ex) {
            log.logErrorWithMessage("Bitmap decode Exception", ex);
            return null;
        } catch (java.lang.Error err) {
            log.logErrorWithMessage("Bitmap decode Exception", err);
            return null;
        }
    }

    /**
     * Samples every tenth pixel in each direction; dark only when dark samples strictly outnumber
     * light ones, so a tie or an empty bitmap gives false.
     */
    public static boolean isDarkImage(Bitmap bitmap) {
        int darkCount = 0;
        int lightCount = 0;
        
        for(int y = 0; y < bitmap.getHeight(); y+=10) {
            for(int x = 0; x < bitmap.getWidth(); x+=10) {
                int color = bitmap.getPixel(x, y);
                if(isDarkColor(color)) {
                    darkCount++;
                }
                else {
                    lightCount++;
                }
            }
        }
        if(darkCount > lightCount) {
            return true;
        }
        return false;
    }

    /**
     * Alpha is ignored and darkness of 0.5 or more counts as dark. Example: pure red gives 1 -
     * 76.2/255, about 0.70, so dark.
     */
    public static boolean isDarkColor(int color) {

        // Counting the perceptive luminance - human eye favors green color... 
        double darkness = 1 - ( 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;

        if (darkness < 0.5F) {
            return false; // bright colors
        } else{
            return true; // dark colors
        }
    }
}

/*
 * newInstance sets the picture path and listener. onViewCreated previews the picture with Glide
 * and wires cancel and done, and done runs cropToSquare before dismissing. Each button press gives
 * the listener exactly one call. Cancel or a failed crop calls onCanceled; a successful crop calls
 * onEdited with the saved path.
 */
package com.naver.plug.cafe.ui.profile.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.parent.plugfragment.DialogFragmentView;
import com.naver.plug.cafe.util.ImageHelper;
import com.naver.plug.cafe.util.storage.CacheStorageManager;
import com.naver.plug.cafe.util.storage.CacheStorageType;

import java.io.File;

/**
 * Shows a picture; done crops it to the centred square and saves that in the image cache, under a
 * new name each time (Glide caches images by path) with the previous one deleted.
 */
public class ImageEditDialogFragmentView extends DialogFragmentView {
    private static final String EDITED_IMAGE_NAME = "edited_image.jpg";
    /**
     * Shared by every instance in the process. It names the last saved crop, so the next crop
     * deletes that file before taking a new name.
     */
    private static String editedImageName = EDITED_IMAGE_NAME;

    public interface OnEditListener {
        void onEdited(String editedImagePath);

        void onCanceled();
    }

    /**
     * Set only by newInstance; a dialog built with the constructor alone has neither.
     */
    private String imagePath;
    private OnEditListener listener;

    public ImageEditDialogFragmentView(Context context) {
        super(context);
    }

    public static ImageEditDialogFragmentView newInstance(Context context, String imagePath, OnEditListener listener) {
        ImageEditDialogFragmentView dialog = new ImageEditDialogFragmentView(context);
        dialog.setArguments(new Bundle());
        dialog.imagePath = imagePath;
        dialog.listener = listener;
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_image_edit, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fitCenter shows the whole picture inside the preview; the crop below is made from the
        // file, not from this preview.
        Glide.with(getContext()).load(new File(imagePath)).fitCenter().into((ImageView) view.findViewById(R.id.image_edit_preview));

        view.findViewById(R.id.image_edit_cancel).setOnClickListener(v -> {
            dismiss();
            listener.onCanceled();
        });
        view.findViewById(R.id.image_edit_done).setOnClickListener(v -> {
            // Decoding, cropping and saving all run on the click's thread before the dialog
            // closes.
            String editedPath = cropToSquare();
            dismiss();
            if (editedPath == null) {
                listener.onCanceled();
            } else {
                listener.onEdited(editedPath);
            }
        });
    }

    /**
     * Example: a 300x200 picture gives the 200x200 square starting at x 50. Null when the picture
     * cannot be read or saved.
     */
    private String cropToSquare() {
        Bitmap picture = ImageHelper.decodeScaledBitmap(imagePath, 0, false);
        if (picture == null) {
            return null;
        }
        int side = Math.min(picture.getWidth(), picture.getHeight());
        // The offsets centre the square on the longer side; a 200x300 picture gives the square
        // starting at x 0, y 50.
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        // Deletes the previous crop by its name in the image cache directory; the first time, that
        // name is the base name.
        new File(CacheStorageManager.getInstance().getDirectory(CacheStorageType.IMAGE), editedImageName).delete();
        // For example, a clock of 12345 ms gives 12345_edited_image.jpg, a path Glide has not
        // cached yet.
        editedImageName = System.currentTimeMillis() + "_" + EDITED_IMAGE_NAME;
        return ImageHelper.saveBitmap(square, editedImageName, ImageHelper.HIGH_QUALITY);
    }
}

/*
 * Shows a dialog with the signed-in user's profile image and nickname. Tapping the nickname, the
 * dimmed profile area or the confirm button only opens a "not supported" alert, while close and
 * logout do work. While started, the view is registered on the event bus, which delivers menu
 * selections and activity results to its @Subscribe methods. A picked image travels from
 * pickImageFromGallery through onActivityResult, cropImage, showImageEditor, prepareUpload and
 * uploadImageFile to showUploadedImage. When the dialog is dismissed, the profileModified flag is
 * passed to the listener.
 */
package com.naver.plug.moot.ui.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ProfileRequests;
import com.naver.plug.cafe.api.requests.RequestExecutor;
import com.naver.plug.cafe.api.upload.ImageUploadResponse;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.DialogFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.ui.parent.plugfragment.activityresult.ActivityResultHelper;
import com.naver.plug.cafe.ui.profile.NicknameFilters;
import com.naver.plug.cafe.ui.profile.image.ImageEditDialogFragmentView;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.ui.write.AttachImageHelper;
import com.naver.plug.cafe.ui.write.PermissionHelper;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.UriUtils;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.request.RequestListener;
import com.naver.plug.moot.api.request.MootRequests;
import com.naver.plug.moot.ui.article.MootArticleLauncher;
import com.naver.plug.moot.util.MootAccount;
import com.naver.plug.moot.util.MootUrlBuilder;
import com.squareup.otto.Subscribe;

import java.io.File;

public class MootProfileModifyDialogFragmentView extends DialogFragmentView {
    /**
     * Alpha applied to the profile container in onViewCreated so it looks dimmed; the container
     * still takes clicks, and each click shows the not-supported alert.
     */
    private static final float DISABLED_ALPHA = 0.5F;
    /**
     * Request code handed to ActivityResultHelper for the gallery pick; onActivityResult only
     * routes a result to cropImage when its code matches this one.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 8864;
    private static final int PERMISSION_REQUEST_STORAGE = 1502;
    /**
     * Static labels for the photo menu. onViewCreated overwrites both entries with localized
     * strings, and onItemSelected matches the chosen item's text against index 0 (pick from album)
     * and index 1 (reset to the default image). Because the array is static, every instance shares
     * the overwritten values.
     */
    private static String[] MENU_ITEMS = {"photo",  "delete"};
    private View contentView;
    private ImageView profileImage;
    private EditText nicknameInput;
    /**
     * Upload info from the server, fetched lazily by prepareUpload on the first upload and reused
     * for any later upload while this object lives.
     */
    private Responses.UploadInfo uploadResponse;
    private View confirmButton;

    public interface ProfileModifyListener {
        void onProfileModified(boolean modified);
    }

    private String nickname;
    private String userId;
    private ProfileModifyListener listener;

    /**
     * Reset to false in onViewCreated and reported to the listener in onDismiss.
     */
    private boolean profileModified;

    public MootProfileModifyDialogFragmentView(Context context) {
        super(context);
    }

    public static MootProfileModifyDialogFragmentView newInstance(
            Context context, String nickname, String userId, ProfileModifyListener listener) {
        // The arguments bundle stays empty; nickname, userId and listener are set directly on the
        // fields of the new instance.
        Bundle args = new Bundle();
        MootProfileModifyDialogFragmentView fragment = new MootProfileModifyDialogFragmentView(context);
        fragment.setArguments(args);
        fragment.nickname = nickname;
        fragment.userId = userId;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means onItemSelected and onActivityResult
        // only receive events while the view is started.
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void applyWindowParams(WindowManager.LayoutParams params) {
        // A null params object means there is nothing to configure, so the method leaves the
        // window as it is.
        if (params == null) {
            return;
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // When no WindowManager is available, size stays (0,0), and a landscape width computed
        // from it would be 0.
        if (wm != null)
            wm.getDefaultDisplay().getSize(size);

        // In landscape the width is 60% of the display width, for example 1920 px gives (int)(1920
        // * 0.60) = 1152; in portrait the scaler's fixed dialog width is used.
        params.width = (int) (GlinkSdk.isLandscape() ? size.x * 0.60 : GlinkSdk.getScaler().dialogWidth);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        params.format = PixelFormat.TRANSPARENT;
        params.windowAnimations = android.R.style.Animation_Dialog;
        // The flags are OR-ed in so that any flags already set on params are kept.
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
         | WindowManager.LayoutParams.FLAG_FULLSCREEN
         | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // With pan mode the window shifts rather than resizes when the keyboard opens, and the
        // keyboard starts hidden.
        params.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        // The layout is inflated without a parent, which is what the InflateParams suppression
        // covers. contentView is kept for onViewCreated and cleared in onDestroyView.
        contentView = inflater.inflate(R.layout.fragment_profile_modify, null);
        return contentView;
    }

    /**
     * Set to true in onViewCreated; this value is passed to setEnabled on the confirm button after
     * the image changes.
     */
    private boolean confirmEnabled;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.getInstance().log(getClass().getSimpleName() + ": Hi");
        doNothing();
        profileModified = false;
        confirmEnabled = true;

        // All view setup is skipped if createView has not produced a view.
        if (contentView != null) {
            LinearLayout layoutProfile = (LinearLayout) contentView.findViewById(R.id.linear_profile_container);
            layoutProfile.setAlpha(DISABLED_ALPHA);
            layoutProfile.setOnClickListener(v -> showNotSupportedModifyAlert());

            TextView tvValidCheck = (TextView) contentView.findViewById(R.id.valid_check_text);
            tvValidCheck.setVisibility(View.GONE);

            nicknameInput = (EditText) contentView.findViewById(R.id.nickname);
            // setText(null) leaves the field empty, so the cursor is only moved to the end when a
            // nickname exists.
            nicknameInput.setText(nickname);
            if (nickname != null) {
                nicknameInput.setSelection(nicknameInput.getText().length());
            }
            nicknameInput.setFilters(NicknameFilters.create());
            // Because the field is not focusable, a tap never opens the keyboard and only triggers
            // the click listener with the alert.
            nicknameInput.setFocusable(false);
            nicknameInput.setOnClickListener(v -> showNotSupportedModifyAlert());

            View nicknameDeletion = contentView.findViewById(R.id.nickname_deletion);
            nicknameDeletion.setVisibility(View.GONE);

            // Close goes through the overridden dismiss, which hides the keyboard first.
            contentView.findViewById(R.id.btn_close_modify).setOnClickListener(v -> dismiss());

            confirmButton = contentView.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(v -> showNotSupportedModifyAlert());
            GlinkSdk.getTheme().applyButtonColor(confirmButton);

            contentView.findViewById(R.id.btn_logout).setOnClickListener(v -> showLogoutConfirm());

            profileImage = (ImageView) contentView.findViewById(R.id.profile_image);

            // The image URL is derived from the userId passed to newInstance.
            String profileUrl = MootUrlBuilder.build(this.userId, MootAccount.USER_PROFILE);
            Glide.with(getContext())
                    .load(profileUrl)
                    .asBitmap()
                    .placeholder(R.drawable.cf_img_pfdefault)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(profileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Glide delivers the bitmap asynchronously, so a view that is no
                            // longer attached is left untouched.
                            if (!isAttachedToWindow()) {
                                return;
                            }
                            // The bitmap is wrapped in a circular drawable so the avatar is drawn
                            // as a circle.
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            setDrawable(circularBitmapDrawable);
                        }
                    });

            View profileImageLayout = contentView.findViewById(R.id.profile_image_layout);
            View profileImageStroke = contentView.findViewById(R.id.profile_image_stroke);
            // The value 70 is passed to the scaler for the image, its layout and its stroke, so
            // all three share one size.
            int iconSize = 70;
            GlinkSdk.getScaler().setSize(profileImage, iconSize, iconSize);
            GlinkSdk.getScaler().setSize(profileImageLayout, iconSize, iconSize);
            GlinkSdk.getScaler().setSize(profileImageStroke, iconSize, iconSize);

            // The menu labels are replaced with localized strings so that the text matching in
            // onItemSelected uses the same strings the menu displays.
            MENU_ITEMS[0] = getContext().getString(R.string.photo_album);
            MENU_ITEMS[1] = getContext().getString(R.string.delete);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Two-button alert; only the positive button acts, launching the article screen for the
     * configured channel id.
     */
    final void showNotSupportedModifyAlert() {
        AlertDialogFragmentView.newTwoButtonBuilder(getContext(), GlinkSdk.getString(R.string.moot_not_support_modify))
                .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog, int which) {
                        MootArticleLauncher.launch(GlinkSdk.getActivity(), GlinkSdk.getSettings().getChannelId(), 0, 0, true);
                    }
                })
                .show();
    }

    // Only relayout when rotation is supported and the orientation really changed.
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (!GlinkSdk.isRotationEnabled()) {
            return;
        }
        if (newConfig.orientation == getWindowParam().screenOrientation) {
            return;
        }
        super.onConfigurationChanged(newConfig);
    }

    final private void doNothing() {

    }

    /**
     * Asks for confirmation first; a negative answer does nothing, and a positive one sends the
     * logout request.
     */
    final void showLogoutConfirm() {
        AlertDialogFragmentView.newTwoButtonBuilder(getContext(), getContext().getString(R.string.logout_confirm_message))
                .setListener(new AlertDialogFragmentView.AlertDialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog, int which) {
                        // The local logout runs whether the server call succeeds or fails.
                        MootRequests.logout(response -> finishLogout(), error -> finishLogout());
                    }
                })
                .show();
    }

    /**
     * Clears the login state, hides the keyboard, switches to the banners tab, shows a toast and
     * then dismisses. The toast uses the context before dismiss runs.
     */
    final void finishLogout() {
        LoginHelper.getInstance().logout(getContext());
        hideKeyboard();
        TabManager.select(Tab.Type.BANNERS);
        Toast.makeText(getContext(), getContext().getString(R.string.logout_complete_message),
                Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the inflated view here makes any later onViewCreated skip its setup block
        // unless createView runs again.
        contentView = null;
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss, while nicknameInput still has its window
        // token.
        hideKeyboard();
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is optional; when it is set, it receives the profileModified flag on every
        // dismissal.
        if (listener != null) {
            listener.onProfileModified(profileModified);
        }
        // Releases what AttachImageHelper may hold from a load started in cropImage.
        AttachImageHelper.release(getContext());
        super.onDismiss(dialog);
    }

    @Subscribe
    public void onItemSelected(ItemsDialogFragmentView.ItemSelectedEvent event) {
        // Only selections tagged PROFILE_DIALOG_TAG are handled; selections from other item
        // dialogs on the bus are ignored.
        if (TextUtils.equals(event.tag, "PROFILE_DIALOG_TAG")) {
            if (MENU_ITEMS[0].equals(event.item)) {
                pickImageFromGallery();
            } else if (MENU_ITEMS[1].equals(event.item)) {
                // Choosing delete enables confirm and shows the default drawable as a circle; no
                // request is sent to the server here.
                confirmButton.setEnabled(confirmEnabled);
                Glide.with(getContext())
                        .load(R.drawable.cf_img_pfdefault)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(profileImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                if (!isAttachedToWindow()) {
                                    return;
                                }
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                setDrawable(circularBitmapDrawable);
                            }
                        });
            }
        }
    }

    @SuppressLint("IntentReset")
    private void pickImageFromGallery() {
        boolean permissionGranted = PermissionHelper.hasPermissions(getContext(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});

        // Without storage permission the code only requests it and returns; this call does not
        // start the picker after the grant, so the user has to choose the menu item again.
        if (!permissionGranted) {
            PermissionHelper.requestPermissions(getContext(), PERMISSION_REQUEST_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // setType clears the content URI set by the constructor, and that is the case the
        // IntentReset suppression covers.
        intent.setType("image/*");

        // The result does not come back through a callback; it arrives later as an
        // ActivityResultHelper.Result event in onActivityResult.
        ActivityResultHelper.startActivityForResult(getContext(), intent, REQUEST_CODE_PICK_IMAGE);

        // Paired with setDialogVisible(true) in onActivityResult.
        if (GlinkSdk.needsVisibilityToggle(getContext())) {
            setDialogVisible(true);
        }
    }

    public void hideKeyboard() {
        // nicknameInput is null until onViewCreated runs, so there is no keyboard to hide before
        // then.
        if (nicknameInput == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
        }
        nicknameInput.clearFocus();
    }

    @Subscribe
    public void onActivityResult(ActivityResultHelper.Result result) {
        // Visibility is restored before the result is checked, so the dialog reappears even when
        // the result is null or the pick was cancelled.
        if (GlinkSdk.needsVisibilityToggle(getContext())) {
            setDialogVisible(true);
        }

        if (result == null) {
            return;
        }

        int requestCode = result.requestCode;
        int resultCode = result.resultCode;
        Intent data = result.data;

        // Cancelled or failed picks end here, and nothing is uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // On RESULT_OK the returned intent is used without a null check, and its data URI is
            // passed on for editing.
            cropImage(data.getData());
        }
    }

    private void cropImage(Uri uri) {
        // AttachImageHelper loads the picked URI and hands back a URI, which UriUtils turns into a
        // file path for the editor.
        AttachImageHelper.load(getContext(), uri,
                loadedUri -> showImageEditor(UriUtils.getPath(getContext(), loadedUri)), 100, false);
    }

    final void showImageEditor(final String imagePath) {
        // The load above completes asynchronously, so the editor is not opened once this view has
        // left the window.
        if (!isAttachedToWindow()) {
            return;
        }

        // Skip if an image editor is already showing.
        if (PlugFragmentManager.getInstance().findFragmentByTag("imagecrop") != null) {
            return;
        }

        // An edited image path goes on to prepareUpload; cancelling the editor does nothing.
        ImageEditDialogFragmentView dialog = ImageEditDialogFragmentView.newInstance(getContext(), imagePath,
                new ImageEditDialogFragmentView.OnEditListener() {
                    @Override
                    public void onEdited(String editedImagePath) {
                        prepareUpload(editedImagePath);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });

        PlugFragmentManager.getInstance().beginTransaction().add(dialog, "imagecrop").addToBackStack("imagecrop").commit();
    }

    private void prepareUpload(final String imagePath) {
        // The first upload fetches upload info from one of two request sources, chosen by
        // isGlobal. If that fetch fails, a network error is shown and uploadResponse stays null,
        // so the next attempt fetches again.
        if (uploadResponse == null) {
            (GlinkSdk.isGlobal() ? RequestExecutor.uploadInfo() : ProfileRequests.uploadInfo())
                    .showProgress(true)
                    .execute(getContext(), new RequestListener<Responses.UploadInfo>(){
                        @Override
                        public void onSuccess(@NonNull Responses.UploadInfo result) {
                            uploadResponse = result;
                            uploadImageFile(imagePath);
                        }

                        @Override
                        public void onFailure(@NonNull PlugError error) {
                            AlertDialogFragmentView.newOneButtonBuilder(getContext(), getResources().getString(R.string.network_error))
                                    .show();
                        }
                    });
        } else {
            uploadImageFile(imagePath);
        }
    }

    private void uploadImageFile(final String imagePath) {
        File imageFile = new File(imagePath);
        // The global and non-global paths use different request classes and response types, but
        // both show the same image on success and the same message on failure.
        if (GlinkSdk.isGlobal()) {
            RequestExecutor.uploadImage(uploadResponse, imageFile)
                    .showProgress(true)
                    .execute(getContext(), new RequestListener<Responses.ImageUploadResult>(){
                        @Override
                        public void onSuccess(@NonNull Responses.ImageUploadResult result) {
                            // On success the local file is displayed, not an image downloaded back
                            // from the server.
                            showUploadedImage(imagePath);
                        }

                        @Override
                        public void onFailure(@NonNull PlugError error) {
                            AlertDialogFragmentView.newOneButtonBuilder(getContext(), getResources().getString(R.string.image_upload_fail_message))
                                    .show();
                        }
                    });
        } else {
            ProfileRequests.uploadImage(uploadResponse, imageFile)
                    .showProgress(true)
                    .execute(getContext(), new RequestListener<ImageUploadResponse>(){
                        @Override
                        public void onSuccess(@NonNull ImageUploadResponse result) {
                            showUploadedImage(imagePath);
                        }

                        @Override
                        public void onFailure(@NonNull PlugError error) {
                            AlertDialogFragmentView.newOneButtonBuilder(getContext(), getResources().getString(R.string.image_upload_fail_message))
                                    .show();
                        }
                    });
        }
    }

    /**
     * Shows the uploaded file from its local path as a circular avatar, then enables the confirm
     * button.
     */
    private void showUploadedImage(String imagePath) {
        Glide.with(getContext())
                .load(imagePath)
                .asBitmap()
                .placeholder(R.drawable.cf_img_pfdefault)
                .centerCrop()
                .into(new BitmapImageViewTarget(profileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (!isAttachedToWindow()) {
                            return;
                        }
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        setDrawable(circularBitmapDrawable);
                    }
                });

        confirmButton.setEnabled(confirmEnabled);
    }
}

/*
 * Shows the info screen for the lounge whose id is in the SDK settings. onViewCreated hides the
 * scroll container and the count row, wires the close button, then calls refresh. refresh logs a
 * scene-enter event and requests the lounge. On success, bindLounge sizes the header views for the
 * current orientation, loads the rounded icon and the cover through Glide, and fills the name,
 * description and share link. It makes the scroll container visible only as its last step, so the
 * screen stays empty until data arrives; on failure showError is called instead.
 */
package com.naver.plug.moot.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.statistics.jackpot.JackpotEvent;
import com.naver.plug.AppResources;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.util.AnalyticsLogger;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.ShareUtils;
import com.naver.plug.moot.api.request.MootRequests;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.util.MootAccount;
import com.naver.plug.moot.util.MootUrlBuilder;

public class MootLoungeInfoFragmentView extends PlugFragmentView {

    public static final int ICON_TOP_MARGIN = 72;
    public static final int ICON_RIGHT_MARGIN_LANDSCAPE = 15;
    public static final int ICON_RIGHT_MARGIN_PORTRAIT = 24;
    public static final int INFO_BOTTOM_MARGIN_LANDSCAPE = 15;
    public static final int INFO_BOTTOM_MARGIN_PORTRAIT = 18;
    public static final int GRADATION_HEIGHT = 96;
    public static final int BACKGROUND_IMG_HEIGHT = 144;
    public static final int ICON_WIDTH = 96;
    public static final int ICON_HEIGHT = 96;
    public static final int COPYRIGHT_WIDTH = 56;
    public static final int COPYRIGHT_HEIGHT = 14;
    public static final int DIMMED_IMG_HEIGHT = 144;
    /**
     * Corner radius of the rounded icon bitmap, also passed through the scaler before use.
     */
    public static final int ICON_CORNER_RADIUS = 19;

    public MootLoungeInfoFragmentView(Context context) {
        super(context);
    }

    /**
     * The bundle carries nothing; the lounge id is read from the SDK settings each time refresh
     * runs.
     */
    public static MootLoungeInfoFragmentView newInstance(Context context) {

        Bundle args = new Bundle();

        MootLoungeInfoFragmentView fragment = new MootLoungeInfoFragmentView(context);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {

        // Inflated with a null root, so the XML root's layout params are not resolved against a
        // parent here; the lint warning for that is suppressed.
        return inflater.inflate(R.layout.fragment_cafe_info, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Logger.getInstance().debug(getClass().getSimpleName() + ": Hi");
        super.onViewCreated(view, savedInstanceState);
        View scrollView = view.findViewById(R.id.scroll_view);
        // Kept hidden until bindLounge has filled every field, so a half-bound screen is never
        // shown.
        scrollView.setVisibility(View.GONE);
        View closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                close();
            }
        });
        View cafeCountLayout = view.findViewById(R.id.cafe_count_layout);
        cafeCountLayout.setVisibility(View.GONE);
        // Starts the first load; nothing is bound until the request succeeds.
        refresh();
    }

    /**
     * Binds one lounge response onto the views found under view; refresh passes this fragment view
     * as the root. It reads response.data without a null check, so data must be present on
     * success.
     */
    private void bindLounge(View view, final MootResponses.MootLoungeResponse response) {

        final ImageView copyrightImage = (ImageView) view.findViewById(R.id.copyright);
        ImageView cafeBackgroundImg = (ImageView) view.findViewById(R.id.cafe_background_img);
        View cafeGradation = view.findViewById(R.id.cafe_background_gradation);
        View cafeImgDimmed = view.findViewById(R.id.cafe_background_img_dimmed);

        ImageView cafeMark = (ImageView) view.findViewById(R.id.cafe_icon_img);
        View cafeInfoLayout = view.findViewById(R.id.cafe_info_layout);
        View cafeCountLayout = view.findViewById(R.id.cafe_count_layout);
        TextView cafeName = (TextView) view.findViewById(R.id.cafe_name);
        TextView gradeTxt = (TextView) view.findViewById(R.id.member_grade);
        TextView memberName = (TextView) view.findViewById(R.id.member_name);
        TextView memberCount = (TextView) view.findViewById(R.id.cafe_member_count);
        TextView cafeInfo = (TextView) view.findViewById(R.id.cafe_info);
        TextView cafeMenuLink = (TextView) view.findViewById(R.id.menu_link_text);

        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) cafeMark.getLayoutParams();
        // Top margin is the scaled value of 72; right margin is 15 dp in landscape or 24 dp in
        // portrait; left and bottom stay zero.
        iconParams.setMargins(0, GlinkSdk.getScaler().scale(ICON_TOP_MARGIN),
            GlinkSdk.isLandscape() ? DisplayUtil.dpToPx(ICON_RIGHT_MARGIN_LANDSCAPE) : DisplayUtil.dpToPx(ICON_RIGHT_MARGIN_PORTRAIT), 0);

        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) cafeInfoLayout.getLayoutParams();
        // Bottom margin of the info block is 15 dp in landscape and 18 dp in portrait.
        infoParams.setMargins(0, 0, 0, GlinkSdk.isLandscape() ? DisplayUtil.dpToPx(INFO_BOTTOM_MARGIN_LANDSCAPE) : DisplayUtil.dpToPx(INFO_BOTTOM_MARGIN_PORTRAIT));

        // Widths stay MATCH_PARENT; only the heights are design sizes.
        GlinkSdk.getScaler().setSize(cafeBackgroundImg, ViewGroup.LayoutParams.MATCH_PARENT, BACKGROUND_IMG_HEIGHT);
        GlinkSdk.getScaler().setSize(cafeGradation, ViewGroup.LayoutParams.MATCH_PARENT, GRADATION_HEIGHT);
        GlinkSdk.getScaler().setSize(cafeImgDimmed, ViewGroup.LayoutParams.MATCH_PARENT, DIMMED_IMG_HEIGHT);
        GlinkSdk.getScaler().setSize(cafeMark, ICON_WIDTH, ICON_HEIGHT);
        GlinkSdk.getScaler().setSize(copyrightImage, COPYRIGHT_WIDTH, COPYRIGHT_HEIGHT);

        Glide.with(getContext()).load(AppResources.COPYRIGHT_LOGO).into(copyrightImage);

        // A custom target, so the loaded bitmap is shown as a rounded drawable instead of a plain
        // bitmap.
        BitmapImageViewTarget loungeImageTarget = new BitmapImageViewTarget(cafeMark) {

            @Override
            protected void setResource(Bitmap resource) {
                // If the fragment view is already detached, for example after closing before the
                // download finished, the result is dropped rather than set on a detached view.
                if (!isAttachedToWindow()) {
                    return;
                }
                RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(), resource);
                roundedBitmap.setCornerRadius(GlinkSdk.getScaler().scale(ICON_CORNER_RADIUS));
                setDrawable(roundedBitmap);
            }
        };

        // The fallback image depends on plug mode. It is loaded directly when there is no icon
        // url, and it serves as the placeholder while a real icon loads.
        int iconUrlNoneResId = GlinkSdk.isPlugMode() ? R.drawable.pl_img_thumb_none : R.drawable.cf_img_thumb_none;
        if (TextUtils.isEmpty(response.data.iconUrl)) {
            Glide.with(getContext())
                .load(iconUrlNoneResId)
                .asBitmap()
                .fitCenter()
                .into(loungeImageTarget);
        } else {
            // The url is built with an orientation-specific account, so landscape and portrait
            // request different image variants.
            MootAccount account = GlinkSdk.isLandscape() ? MootAccount.COMMUNITY_INFO_LANDSCAPE_ICON : MootAccount.COMMUNITY_INFO_PORTRAIT_ICON;
            String imageUrl = MootUrlBuilder.build(response.data.iconUrl, account);
            Glide.with(getContext())
                .load(imageUrl)
                .asBitmap()
                .placeholder(iconUrlNoneResId)
                .fitCenter()
                .into(loungeImageTarget);
        }

        if (TextUtils.isEmpty(response.data.coverUrl)) {
            // With no cover, any earlier bitmap is cleared and a translucent black fill keeps the
            // header area from being blank.
            cafeBackgroundImg.setImageBitmap(null);
            cafeBackgroundImg.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.black2_opacity_20));
        } else {
            Logger.getInstance().log(response.data.coverUrl);
            MootAccount account = GlinkSdk.isLandscape() ? MootAccount.COMMUNITY_INFO_LANDSCAPE_BG : MootAccount.COMMUNITY_INFO_PORTRAIT_BG;
            String coverUrl = MootUrlBuilder.build(response.data.coverUrl, account);
            // The cover goes straight into the ImageView without rounding.
            Glide.with(getContext())
                .load(coverUrl)
                .asBitmap()
                .into(cafeBackgroundImg);
        }

        cafeName.setText(response.data.loungeName);
        // Member-related rows are hidden because this method fills none of them.
        cafeCountLayout.setVisibility(View.GONE);
        gradeTxt.setVisibility(View.GONE);
        memberName.setVisibility(View.GONE);
        memberCount.setVisibility(View.GONE);
        cafeInfo.setText(response.data.loungeDescription);
        cafeMenuLink.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View v) {
                // The link text is set even when empty; a click then does nothing.
                if (!TextUtils.isEmpty(response.data.shareUrl)) {
                    ShareUtils.openUrl(getContext(), response.data.shareUrl, -1);
                }
            }
        });
        cafeMenuLink.setText(response.data.shareUrl);

        View todayVisitLayout = view.findViewById(R.id.today_visit_layout);
        View todayVisitDivider = view.findViewById(R.id.today_visit_divider);
        // The today-visit row and its divider show only outside plug mode; both branches set
        // visibility explicitly so the views reflect the current mode.
        if (GlinkSdk.isPlugMode()) {
            todayVisitLayout.setVisibility(View.GONE);
            todayVisitDivider.setVisibility(View.GONE);
        } else {
            todayVisitLayout.setVisibility(View.VISIBLE);
            todayVisitDivider.setVisibility(View.VISIBLE);
        }

        View scrollView = view.findViewById(R.id.scroll_view);
        // Shown last, after all fields are bound.
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refresh() {
        // Sent on every refresh, not only on first display.
        AnalyticsLogger.sendEvent(JackpotEvent.SCENE_ENTER.INFO);
        // Success binds onto this view and failure goes to showError.
        MootRequests.requestLounge(GlinkSdk.getSettings().getLoungeId(), response -> bindLounge(this, response), this::showError);
    }
}

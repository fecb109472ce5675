package com.naver.plug.cafe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.requests.ApiRequests;
import com.naver.plug.cafe.api.requests.RequestExecutor;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.util.AnalyticsLogger;
import com.naver.plug.cafe.util.SafeClickListener;
import com.naver.plug.cafe.util.DisplayUtil;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.cafe.util.ShareUtils;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.core.api.Response;
import com.naver.plug.core.api.request.RequestListener;

public class CafeInfoFragmentView extends PlugFragmentView {

    public static final String DEFAULT_LOGO_URL = "https://cdn.example/static/m/plug/default/cafelogo_white.png";

    /**
     * The argument bundle is empty, and nothing in this class reads the arguments.
     */
    public static CafeInfoFragmentView newInstance(Context context) {
        Bundle args = new Bundle();

        CafeInfoFragmentView f = new CafeInfoFragmentView(context);
        f.setArguments(args);

        return f;
    }

    public CafeInfoFragmentView(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        // With a null root, the inflated view gets no layout params from a parent at inflation
        // time.
        return inflater.inflate(R.layout.fragment_cafe_info, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.getInstance().log(getClass().getSimpleName() + ": Hi");

        super.onViewCreated(view, savedInstanceState);
        
        // Stays gone until bindCafeInfo sets it visible, so a failed load never shows the
        // half-filled layout.
        view.findViewById(R.id.scroll_view).setVisibility(View.GONE);
        view.findViewById(R.id.close).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                close();
            }
        });

        // Runs after the close button is wired, so the screen can still be closed while the
        // requests are pending.
        loadCafeInfo();
    }

    /**
     * Draws on two sources: cafeInfo supplies the images, names, counts, description and URL,
     * while response only decides whether the count row is replaced by a title.
     */
    private void bindCafeInfo(View view, final Responses.CafeDetail cafeInfo, Responses.CafeInfoResponse response) {
        final ImageView copyrightImage = (ImageView) view.findViewById(R.id.copyright);

        final ImageView backgroundImage = (ImageView) view.findViewById(R.id.cafe_background_img);
        final View backgroundGradation = view.findViewById(R.id.cafe_background_gradation);
        final View backgroundDimmed = view.findViewById(R.id.cafe_background_img_dimmed);

        final ImageView iconImage = (ImageView) view.findViewById(R.id.cafe_icon_img);
        final View infoLayout = view.findViewById(R.id.cafe_info_layout);
        final View countLayout = view.findViewById(R.id.cafe_count_layout);
        final TextView cafeName = (TextView) view.findViewById(R.id.cafe_name);
        final TextView memberName = (TextView) view.findViewById(R.id.member_name);
        final TextView memberCount = (TextView) view.findViewById(R.id.cafe_member_count);
        final TextView todayVisitCount = (TextView) view.findViewById(R.id.today_visit_count);
        final TextView totalArticleCount = (TextView) view.findViewById(R.id.total_article_count);
        final View countLine = view.findViewById(R.id.cafe_info_count_line);
        final TextView noCountTitle = (TextView) view.findViewById(R.id.cafe_info_no_count_title);

        final TextView cafeInfoText = (TextView) view.findViewById(R.id.cafe_info);
        final TextView menuLinkText = (TextView) view.findViewById(R.id.menu_link_text);

        
        // The icon gets a scaled top margin and a right margin of 15dp in landscape or 24dp
        // otherwise; the info block's bottom margin is 15dp in landscape or 18dp otherwise.
        RelativeLayout.LayoutParams iconMarginParams = (RelativeLayout.LayoutParams) iconImage.getLayoutParams();
        iconMarginParams.setMargins(0, GlinkSdk.getScaler().scale(72), (GlinkSdk.isLandscape() ? DisplayUtil.dpToPx(15f) : DisplayUtil.dpToPx(24f)), 0);
        RelativeLayout.LayoutParams infoMarginParams = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
        infoMarginParams.setMargins(0, 0, 0, (GlinkSdk.isLandscape() ? DisplayUtil.dpToPx(15f) : DisplayUtil.dpToPx(18f)));
        
        // Heights pass through the SDK scaler, so the cover and the dimmed layer share the same
        // scaled 144 while the gradient gets a scaled 96.
        GlinkSdk.getScaler().setSize(backgroundImage, ViewGroup.LayoutParams.MATCH_PARENT, 144);
        GlinkSdk.getScaler().setSize(backgroundGradation, ViewGroup.LayoutParams.MATCH_PARENT, 96);
        GlinkSdk.getScaler().setSize(backgroundDimmed, ViewGroup.LayoutParams.MATCH_PARENT, 144);
        GlinkSdk.getScaler().setSize(iconImage, 96, 96);
        GlinkSdk.getScaler().setSize(copyrightImage, (GlinkSdk.isPlugMode() ? 56 : 86), (GlinkSdk.isPlugMode() ? 14 : 18));

        // The (Object) cast lets one conditional yield either the bundled resource constant or the
        // URL string.
        Glide.with(getContext())
                .load(GlinkSdk.isPlugMode() ? (Object) AppResources.CAFE_LOGO_WHITE : DEFAULT_LOGO_URL)
                .into(copyrightImage);

        // Shows the cafe icon with rounded corners once it is loaded
        BitmapImageViewTarget target = new BitmapImageViewTarget(iconImage) {
            @Override
            protected void setResource(Bitmap resource) {
                // Refers to this outer view; a bitmap that arrives after the view has left the
                // window is dropped rather than set.
                if (!isAttachedToWindow()) {
                    return;
                }
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                // A scaled 19 is well under half of the scaled 96 icon width, so the result has
                // rounded corners, not a circle.
                circularBitmapDrawable.setCornerRadius(GlinkSdk.getScaler().scale(19));
                setDrawable(circularBitmapDrawable);
            }
        };
        int placeholderResId = GlinkSdk.isPlugMode() ? R.drawable.pl_img_thumb_none : R.drawable.cf_img_thumb_none;
        // An empty or null URL loads the placeholder itself through the same target, so it gets
        // rounded too; otherwise the placeholder shows only while the URL loads.
        if (TextUtils.isEmpty(cafeInfo.iconImageUrl)) {
            Glide.with(getContext())
                    .load(placeholderResId)
                    .asBitmap()
                    .fitCenter()
                    .into(target);
        } else {
            Glide.with(getContext())
                    .load(cafeInfo.iconImageUrl)
                    .asBitmap()
                    .placeholder(placeholderResId)
                    .fitCenter()
                    .into(target);
        }

        if (!TextUtils.isEmpty(cafeInfo.topCoverImageUrl)) {
            Glide.with(getContext())
                    .load(cafeInfo.topCoverImageUrl)
                    .asBitmap()
                    .into(backgroundImage);
        } else {
            // Clears any earlier bitmap so that the translucent background color shows alone.
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.black2_opacity_20));
        }

        cafeName.setText(cafeInfo.cafeName);

        // Shows the first manager's nickname plus the formatted count of the others; for example,
        // three managers give the first nickname followed by the format applied to 2. With no
        // managers, the text is left as it was.
        if (cafeInfo.managers != null && cafeInfo.managers.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(cafeInfo.managers.get(0).nickname);
            if (cafeInfo.managers.size() > 1) {
                sb.append(String.format(getString(R.string.cafe_manager_count), cafeInfo.managers.size() - 1));
            }
            memberName.setText(sb.toString());
        }

        memberCount.setText(formatString(R.string.count_format, cafeInfo.memberCount));

        // Filled only outside plug mode, matching the today-visit section being hidden in plug
        // mode below.
        if (!GlinkSdk.isPlugMode()) {
            todayVisitCount.setText(formatString(R.string.count_format, cafeInfo.todayVisitCount));
        }
        totalArticleCount.setText(formatString(R.string.count_format, cafeInfo.articleCount));
        cafeInfoText.setText(cafeInfo.desc);
        // A tap does nothing when the URL is null or empty, even though the text view still shows
        // whatever was set.
        menuLinkText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!TextUtils.isEmpty(cafeInfo.cafeUrl)) {
                    ShareUtils.openUrl(getContext(), cafeInfo.cafeUrl, -1);
                }
            }
        });
        menuLinkText.setText(cafeInfo.cafeUrl);

        View todayLayout = view.findViewById(R.id.today_visit_layout);
        View todayDivider = view.findViewById(R.id.today_visit_divider);

        if (GlinkSdk.isPlugMode()) {
            todayLayout.setVisibility(View.GONE);
            todayDivider.setVisibility(View.GONE);
        } else {
            todayLayout.setVisibility(View.VISIBLE);
            todayDivider.setVisibility(View.VISIBLE);
        }

        // Content is revealed only now, after every view has been filled.
        view.findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);

        // Either the counts or the title that replaces them is shown
        if (response.isCountHidden()) {
            countLayout.setVisibility(View.GONE);
            countLine.setVisibility(View.GONE);
            noCountTitle.setVisibility(View.VISIBLE);
        } else {
            countLayout.setVisibility(View.VISIBLE);
            countLine.setVisibility(View.VISIBLE);
            noCountTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The detail request starts only inside the first request's success callback. cafeResponse is
     * captured and cast to CafeInfoResponse so bindCafeInfo can read its count-hidden flag.
     */
    public void loadCafeInfo() {
        ApiRequests.loadCafeInfo(getContext(), new RequestListener<Response>() {
            @Override
            public void onSuccess(@NonNull final Response cafeResponse) {
                RequestExecutor.newRequest().showProgress(true)
                        .execute(getContext(), new RequestListener<Responses.CafeDetail>() {
                            @Override
                            public void onSuccess(@NonNull Responses.CafeDetail response) {
                                // The scene-enter event is sent only when both requests succeed,
                                // just before binding.
                                AnalyticsLogger.sendEvent(JackpotEvent.SCENE_ENTER.INFO);
                                bindCafeInfo(CafeInfoFragmentView.this, response, (Responses.CafeInfoResponse)cafeResponse);
                            }

                            @Override
                            public void onFailure(@NonNull PlugError error) {
                                CafeInfoFragmentView.this.showError(error);
                            }
                        });
            }

            @Override
            public void onFailure(@NonNull PlugError error) {
                CafeInfoFragmentView.this.showError(error);
            }
        });
    }

}

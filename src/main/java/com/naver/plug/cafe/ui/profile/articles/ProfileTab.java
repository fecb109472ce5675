/*
 * bind fills the view with LoginHelper's user id and Logger's post, comment and like counts. It
 * runs both when the view is created and from refresh. bindList gives each list button its label
 * and a click that opens that list's screen through TabManager. The modify button opens the
 * profile dialog, whose callback calls refresh when the profile was changed.
 */
package com.naver.plug.cafe.ui.profile.articles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.util.Logger;
import com.naver.plug.moot.ui.profile.MootProfileArticlesFragmentView;
import com.naver.plug.moot.ui.profile.MootProfileModifyDialogFragmentView;

/**
 * The signed-in user's profile in global mode: a button per list (posts, comments, likes) with its
 * count, each opening that list on the profile tab, and a button opening the profile dialog.
 */
public class ProfileTab extends PlugFragmentView {

    /**
     * Names the three lists; the name also forms each list screen's tag.
     */
    public enum Type {
        WRITE, COMMENT, LIKE
    }

    public ProfileTab(Context context) {
        super(context);
    }

    public static ProfileTab newInstance(Context context) {
        ProfileTab fragment = new ProfileTab(context);
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent; addFragment hands the result to setContentView.
        return inflater.inflate(R.layout.fragment_profile_tab, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bind(view);
    }

    /** Binds the user's name and list counts again, as after a profile change. */
    @Override
    public void refresh() {
        // The screen view contains its content view, so lookups from this reach the same widgets
        // that bind used at creation.
        bind(this);
    }

    private void bind(View view) {
        // Read on every bind, so the name and counts show what LoginHelper and Logger hold at that
        // moment.
        String userId = LoginHelper.getInstance().getUserId();
        Logger logger = Logger.getInstance();
        ((TextView) view.findViewById(R.id.profile_tab_user)).setText(formatString(R.string.profile_tab_user, userId));
        bindList(view, R.id.profile_tab_write, R.string.profile_tab_write, logger.getPostCount(), Type.WRITE);
        bindList(view, R.id.profile_tab_comment, R.string.profile_tab_comment, logger.getCommentCount(), Type.COMMENT);
        bindList(view, R.id.profile_tab_like, R.string.profile_tab_like, logger.getLikeCount(), Type.LIKE);
        // The dialog gets the nickname read at click time, but the user id read when this bind
        // ran.
        view.findViewById(R.id.profile_tab_modify).setOnClickListener(v ->
                MootProfileModifyDialogFragmentView.newInstance(getContext(), LoginHelper.getInstance().getNickname(), userId, modified -> {
                    if (modified) {
                        refresh();
                    }
                }).show("profile_modify"));
    }

    private void bindList(View view, int buttonId, int labelId, int count, Type type) {
        TextView button = (TextView) view.findViewById(buttonId);
        button.setText(formatString(labelId, count));
        // The tag is "profile_" plus the type's name, for example profile_WRITE for posts.
        button.setOnClickListener(v ->
                TabManager.open(MootProfileArticlesFragmentView.newInstance(getContext(), type), "profile_" + type.name()));
    }
}

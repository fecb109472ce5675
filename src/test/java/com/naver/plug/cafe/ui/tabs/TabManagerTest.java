/*
 * Drives the tab bar of a started test host with clicks and direct TabManager calls. The tests
 * check which screen each tab shows, and that each tab keeps its own back stack. Each test starts
 * its own host in cafe mode (false) or global mode (true), and the shared field is stopped after
 * every test. The click helper links the steps: it clicks a view found from the current top
 * screen's root, lets pending work run, and returns the new top screen, so assertions can chain on
 * its result.
 */
package com.naver.plug.cafe.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.ui.AlertDialogFragmentView;
import com.naver.plug.cafe.ui.CafeInfoFragmentView;
import com.naver.plug.cafe.ui.article.ArticleFragmentView;
import com.naver.plug.cafe.ui.articles.ArticlesFragmentView;
import com.naver.plug.cafe.ui.parent.PlugFragmentView;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.profile.articles.ProfileTab;
import com.naver.plug.cafe.ui.streaming.streamings.StreamingsFragmentView;
import com.naver.plug.moot.ui.articles.MootArticlesFragmentView;
import com.naver.plug.moot.ui.profile.MootLoungeInfoFragmentView;
import com.naver.plug.moot.ui.profile.MootProfileArticlesFragmentView;
import com.naver.plug.moot.ui.profile.MootProfileModifyDialogFragmentView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabManagerTest {
    /**
     * Assigned inside each test rather than in a setup method, because the tests need different
     * start modes.
     */
    private TestHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The search starts from the root view, so tab bar and dialog buttons are found as well as the
     * screen's own views. Without the idle, the returned top would still be the screen from before
     * the click.
     */
    private PlugFragmentView click(int id) {
        host.top().getRootView().findViewById(id).performClick();
        host.idle();
        return host.top();
    }

    @Test
    public void cafeStartShowsHomeAndEachTabItsScreen() {
        host = TestHost.start(false);
        assertEquals(Tab.Type.BANNERS, TabManager.getCurrentTabType());
        PlugListFragmentView home = (PlugListFragmentView) host.top();
        assertTrue(home instanceof ArticlesFragmentView);
        assertTrue(home.getListView().getCount() > 1);

        assertTrue(click(R.id.tab_streaming) instanceof StreamingsFragmentView);
        assertTrue(click(R.id.tab_info) instanceof CafeInfoFragmentView);

        // the profile tab asks to sign in first, then shows the user's own streams
        assertTrue(click(R.id.tab_profile) instanceof AlertDialogFragmentView);
        PlugFragmentView profile = click(R.id.dialog_confirm);
        assertEquals(Tab.Type.PROFILE, TabManager.getCurrentTabType());
        assertEquals("user1", profile.getArguments().getString("com.naver.glink.ARG_USER_ID"));
    }

    @Test
    public void globalStartShowsLoungeTabsAndProfileLists() {
        host = TestHost.start(true);
        assertTrue(host.top() instanceof MootArticlesFragmentView);
        assertTrue(((PlugListFragmentView) host.top()).getListView().getCount() > 1);
        // In global mode the streaming tab is removed from the layout, not merely disabled.
        assertEquals(View.GONE, host.activity.findViewById(R.id.tab_streaming).getVisibility());
        assertTrue(click(R.id.tab_info) instanceof MootLoungeInfoFragmentView);

        host.signIn();
        PlugFragmentView profile = click(R.id.tab_profile);
        assertTrue(profile instanceof ProfileTab);
        assertTrue(click(R.id.profile_tab_comment) instanceof MootProfileArticlesFragmentView);
        assertEquals(ProfileTab.Type.COMMENT, host.top().getArguments().getSerializable("com.naver.glink.TYPE"));
        // the list shown again in its tab loads again and holds each row once
        int rows = ((PlugListFragmentView) host.top()).getListView().getCount();
        click(R.id.tab_info);
        // Leaving for the info tab and coming back reloads the comment list. An equal count shows
        // the reload replaced the rows instead of appending to them.
        assertEquals(rows, ((PlugListFragmentView) click(R.id.tab_profile)).getListView().getCount());
        // Going back from the comment list returns the same profile tab instance, not a fresh one.
        TabManager.goBack();
        assertSame(profile, host.top());
        assertTrue(click(R.id.profile_tab_modify) instanceof MootProfileModifyDialogFragmentView);
    }

    @Test
    public void eachTabKeepsItsHistory() {
        host = TestHost.start(false);
        PlugFragmentView home = host.top();
        TabManager.openArticle(1);
        host.idle();
        PlugFragmentView article = host.top();
        assertTrue(article instanceof ArticleFragmentView);

        assertTrue(click(R.id.tab_info) instanceof CafeInfoFragmentView);
        // Returning to the banners tab shows the very article instance pushed before, so a tab's
        // stack survives while another tab is shown.
        assertSame(article, click(R.id.tab_banners));
        TabManager.goBack();
        assertSame(home, host.top());
        // At the root of a tab, going back leaves the home screen in place.
        TabManager.goBack();
        assertSame(home, host.top());

        TabManager.openArticle(1);
        // Two screens are pushed with no idle between them, and clearHistory drops both to show
        // the original home instance.
        TabManager.openArticles(2, true, false);
        host.idle();
        assertTrue(host.top() instanceof ArticlesFragmentView && host.top() != home);
        TabManager.clearHistory();
        assertSame(home, host.top());

        // a screen closing itself goes back in its tab; the info tab's close gives the home tab
        click(R.id.tab_info);
        assertSame(home, click(R.id.close));
        assertEquals(Tab.Type.BANNERS, TabManager.getCurrentTabType());

        // leaving a tab before its screen has loaded: the late answer binds to the views it had
        host.activity.findViewById(R.id.tab_info).performClick();
        host.activity.findViewById(R.id.tab_banners).performClick();
        // Both clicks run before any idle, so the info screen's answer arrives after its tab was
        // left. Home must still be on top.
        host.idle();
        assertSame(home, host.top());
    }
}


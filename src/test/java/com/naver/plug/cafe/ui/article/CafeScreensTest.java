/*
 * Drives the cafe screens through TestHost against the stub server's seed data and checks what a
 * user sees. It covers list paging, refresh and menu switching, comment threads, likes, reports,
 * article writing, the info screen and the global lounge mode. Every interaction goes through
 * click() or a helper that idles the looper afterwards, so each assertion sees the screen once its
 * requests have answered. Several tests stop the host and start a new one to begin signed out on a
 * fresh Activity. Helpers find the top screen's list and adapters, open articles by id and gather
 * visible texts.
 */
package com.naver.plug.cafe.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.api.models.ArticleInfo;
import com.naver.plug.cafe.api.requests.CommentRequests.CommentList.CommentItem;
import com.naver.plug.cafe.ui.CafeInfoFragmentView;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.ui.input.TextInputFragmentView;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugStateRegistry;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.ui.write.WriteFragmentView;
import com.naver.plug.moot.ui.write.MootWriteFragmentView;
import com.naver.plug.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cafe screens, driven from the host call against the stub server's seed data. */
@RunWith(RobolectricTestRunner.class)
public class CafeScreensTest {
    /**
     * Replaced by the tests that restart, so tearDown always stops the latest host.
     */
    private TestHost host;

    @Before
    public void setUp() {
        start(false);
    }

    /**
     * global picks the host mode; only the last test passes true, for the lounge mode.
     */
    private void start(boolean global) {
        host = TestHost.start(global);
        // The home tab is opened from the host's onCreate; tapping Info and Home shows it again.
        TabManager.select(Tab.Type.INFO);
        host.idle();
        TabManager.select(Tab.Type.BANNERS);
        host.idle();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void articleListPagesRefreshesAndSwitchesMenus() throws Exception {
        // The seed data gives a first page of 10 articles, with article 14 at the top.
        ArticlesAdapter adapter = listAdapter();
        assertEquals(10, adapter.getCount());
        assertEquals(14, adapter.getItem(0).article.articleId);

        ListView list = list();
        // Selecting the last row and laying out the list reaches its end, which loads the next
        // page: 4 more articles bring the count to 14.
        list.setSelection(list.getCount() - 1);
        layout(list);
        host.idle();
        assertEquals(14, adapter.getCount());

        // A pull to refresh lists a new article on top.
        Store.Article fresh = new Store.Article();
        // The new article joins menu 1, the menu being listed, dated now, and is then expected
        // first.
        fresh.articleId = 100;
        fresh.menuId = 1;
        fresh.subject = "Fresh news";
        fresh.writerId = "user2";
        fresh.writeDate = System.currentTimeMillis();
        host.server.store().cafe.articles.add(fresh);
        SwipeRefreshLayout swipe = host.top().findViewById(R.id.swipe_refresh_layout);
        host.pull(swipe);
        assertEquals("Fresh news", listAdapter().getItem(0).article.subject);
        // a pull that fails (the menu is gone) stops the spinner too
        var menu = host.server.store().cafe.menus.remove(0);
        host.pull(swipe);
        assertFalse(swipe.isRefreshing());
        // The menu goes back into its first slot so the menu chooser below sees the seed order.
        host.server.store().cafe.menus.add(0, menu);

        // The menu name opens a chooser dialog: item 1 is Notices, which holds 3 articles, and a
        // menu chosen this way hides the back button.
        click(host.top().findViewById(R.id.menu_name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.idle();
        assertEquals(3, listAdapter().getCount());
        assertEquals("Notices", ((TextView) host.top().findViewById(R.id.menu_name)).getText().toString());
        assertEquals(View.GONE, host.top().findViewById(R.id.back).getVisibility());

        // A menu id of -1 shows the no-menu message instead of an article list.
        TabManager.openArticles(-1, true, false);
        host.idle();
        assertTrue(texts(host.top()).contains(host.activity.getString(R.string.no_menu_setting_message)));
    }

    @Test
    public void signedOutCommentAndLikeResumeAfterSignIn() {
        // Article 12 opens with its header in row 0, which shows the subject, followed by 4
        // comments.
        ArticleAdapter article = openArticle(12);
        assertEquals(4, article.getComments().size());
        assertTrue(texts(row(article, 0)).contains("Boss fight #12"));

        // Replies of comment 13; tapping the parent starts a reply, which asks to sign in first.
        click(row(article, 1).findViewById(R.id.comment_replies));
        // The replies open on a new screen with its own adapter, so it is read after the click.
        ArticleAdapter replies = adapter();
        assertEquals(3, replies.getComments().size());
        // Tapping the parent asks to sign in; confirming signs in, and the reply input opens with
        // no reply added yet.
        click(row(replies, 0).findViewById(R.id.comment_content));
        click(host.top().findViewById(R.id.dialog_confirm));
        assertEquals(3, replies.getComments().size());
        for (CommentItem reply : replies.getComments()) {
            assertTrue(reply.isReply());
        }
        assertTrue(TextInputFragmentView.isInputShown(PlugStateRegistry.getInstance()));
        send("A reply of mine");
        assertEquals(4, replies.getComments().size());
        // Item 0 is the parent comment, whose reply count rises to 4 with the new reply.
        assertEquals(4, ((CommentItem) replies.getItem(0)).replyCount);

        // Restarting the host starts the next case signed out on a fresh Activity.
        TabManager.goBack();
        host.idle();
        host.stop();
        host = TestHost.start(false);
        article = openArticle(12);
        // A like while signed out prompts too; after confirming, the like goes through and article
        // 12 counts 3 likes.
        click(row(article, 0).findViewById(R.id.article_like));
        click(host.top().findViewById(R.id.dialog_confirm));
        ArticleInfo info = (ArticleInfo) article.getItem(0);
        assertTrue(info.liked);
        assertEquals(3, info.likeCount);

        // user1 already likes article 11: the like resumed after sign-in keeps it.
        host.stop();
        host = TestHost.start(false);
        article = openArticle(11);
        click(row(article, 0).findViewById(R.id.article_like));
        click(host.top().findViewById(R.id.dialog_confirm));
        assertTrue(((ArticleInfo) article.getItem(0)).liked);
    }

    @Test
    public void signedInUserWritesEditsAndDeletesComments() throws Exception {
        // Signed in from the start, so writing a comment asks nothing.
        host.signIn();
        ArticleAdapter adapter = openArticle(9);
        click(host.top().findViewById(R.id.comment_write));
        send("Hello there");
        // The 4 seed comments plus the new one make 5, and the header's count text follows.
        assertEquals(5, adapter.getComments().size());
        assertTrue(texts(row(adapter, 0)).contains("5 comments"));

        // The new comment is the last row; editing it from its more menu fills the input with its
        // current text.
        int last = adapter.getCount() - 1;
        menuItem(row(adapter, last).findViewById(R.id.comment_more), R.id.contents_edit);
        assertEquals("Hello there", input().getText().toString());
        send("Hello again");
        assertEquals("Hello again", adapter.getComment(last).content);

        menuItem(row(adapter, last).findViewById(R.id.comment_more), R.id.contents_delete);
        // Deleting asks for confirmation, after which the list and the header count both drop back
        // to 4.
        click(host.top().findViewById(R.id.dialog_confirm));
        assertEquals(4, adapter.getComments().size());
        assertEquals(4, ((ArticleInfo) adapter.getItem(0)).commentCount);

        // 25 top-level comments: the newest 5, then the page before them goes on top.
        TabManager.openArticle(14);
        host.idle();
        adapter = adapter();
        assertEquals(5, adapter.getComments().size());
        // Row 1 loads the earlier page: the 5 newest plus a page of 20 makes 25.
        click(row(adapter, 1));
        assertEquals(25, adapter.getComments().size());

        // a pull that fails (the article is gone) stops the spinner too
        host.server.store().cafe.articles.removeIf(article -> article.articleId == 14);
        SwipeRefreshLayout swipe = host.top().findViewById(R.id.swipe_refresh_layout);
        host.pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void likeReportAndPermissionMessage() {
        host.signIn();
        // Article 7 starts with 1 like that is not user1's, so a tap makes it 2 and a second tap
        // brings it back to 1.
        ArticleAdapter adapter = openArticle(7);
        click(row(adapter, 0).findViewById(R.id.article_like));
        assertEquals(2, ((ArticleInfo) adapter.getItem(0)).likeCount);
        // The like list names the likers; a second tap unlikes.
        click(row(adapter, 0).findViewById(R.id.article_like_count));
        assertTrue(texts(host.top()).contains("You and 1 others like this article.\nMoss Ranger, Pixel Knight"));
        // Closes the like-list dialog.
        click(host.top().findViewById(R.id.dialog_confirm));
        click(row(adapter, 0).findViewById(R.id.article_like));
        assertFalse(((ArticleInfo) adapter.getItem(0)).liked);
        assertEquals(1, ((ArticleInfo) adapter.getItem(0)).likeCount);

        // Reporting from the article's more menu asks for confirmation and then shows a toast.
        menuItem(row(adapter, 0).findViewById(R.id.article_more), R.id.contents_report);
        click(host.top().findViewById(R.id.dialog_confirm));
        assertEquals(host.activity.getString(R.string.article_report_completed), ShadowToast.getTextOfLatestToast());

        // user4 (level 1) may not like notices.
        host.stop();
        host = TestHost.start(false);
        // The settings' userId is set before sign-in, so user4 is the user who signs in.
        GlinkSdk.getSettings().userId = "user4";
        host.signIn();
        TabManager.openArticle(15);
        host.idle();
        click(row(adapter(), 0).findViewById(R.id.article_like));
        // Article 15 is a notice, and the refused like shows the level message on screen.
        assertTrue(texts(host.top()).contains("Members of level 2 and up can like notices."));
    }

    @Test
    public void signedInUserWritesEditsAndDeletesAnArticle() {
        host.signIn();
        // Written in the menu chosen last: Events.
        click(host.top().findViewById(R.id.menu_name));
        // Item 2 of the chooser is Events, so the article written next is expected first in that
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.idle();
        // The write button replaces the top screen with a write screen.
        click(host.top().findViewById(R.id.article_write));
        assertTrue(host.top() instanceof WriteFragmentView);
        ((EditText) host.top().findViewById(R.id.write_subject)).setText("My subject");
        ((EditText) host.top().findViewById(R.id.write_content)).setText("My content");
        click(host.top().findViewById(R.id.write_submit));
        // After submit the list is on top again with the new article first; its id is kept for the
        // edit and the delete.
        assertEquals("My subject", listAdapter().getItem(0).article.subject);
        int articleId = listAdapter().getItem(0).article.articleId;

        ArticleAdapter adapter = openArticle(articleId);
        // Editing fills the write screen with the current subject, and the new subject then shows
        // in the article's header.
        menuItem(row(adapter, 0).findViewById(R.id.article_more), R.id.contents_edit);
        EditText subject = host.top().findViewById(R.id.write_subject);
        assertEquals("My subject", subject.getText().toString());
        subject.setText("Edited subject");
        click(host.top().findViewById(R.id.write_submit));
        assertEquals("Edited subject", ((ArticleInfo) adapter().getItem(0)).subject);

        // Deleting returns to the list, which must no longer hold the article's id.
        menuItem(row(adapter(), 0).findViewById(R.id.article_more), R.id.contents_delete);
        click(host.top().findViewById(R.id.dialog_confirm));
        ArticlesAdapter list = listAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(list.getItem(i).article.articleId == articleId);
        }
    }

    @Test
    public void cafeInfoShowsTheCafe() {
        // The info tab shows the seed cafe's name, a member name with "+1", the member count with
        // a grouping separator, and the description.
        TabManager.select(Tab.Type.INFO);
        host.idle();
        List<String> texts = texts(host.top());
        assertTrue(texts.toString(), texts.contains("Pixel Quest Fans"));
        assertTrue(texts.contains("Moss Ranger +1"));
        assertTrue(texts.contains("1,280"));
        assertTrue(texts.contains("The players' community of Pixel Quest."));
        // The menu link starts an outside Activity whose data is the cafe's link.
        click(host.top().findViewById(R.id.menu_link_text));
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("https://example.com/pixelquest", opened.getDataString());

        // With the count hidden, a new info screen shows the no-count title instead of the count
        // block.
        host.server.store().cafe.countHidden = true;
        TabManager.open(CafeInfoFragmentView.newInstance(host.activity), "info");
        host.idle();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.cafe_info_no_count_title).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.cafe_count_layout).getVisibility());
    }

    @Test
    public void globalModeChoosesLoungeBoardsAndWritesPosts() {
        // The default host from setUp is replaced by one in global mode.
        host.stop();
        start(true);
        click(host.top().findViewById(R.id.menu_name));
        // In global mode the chooser lists lounge boards, and item 2 is Guides.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.idle();
        assertEquals("Guides", ((TextView) host.top().findViewById(R.id.menu_name)).getText().toString());

        host.signIn();
        // When signed in, the write button opens the lounge write screen.
        click(host.top().findViewById(R.id.article_write));
        assertTrue(host.top() instanceof MootWriteFragmentView);
    }

    private ListView list() {
        return ((PlugListFragmentView) host.top()).getListView();
    }

    /**
     * Finds the adapter only once at least one article row is listed; the list wraps it in a
     * HeaderViewListAdapter, which is unwrapped here.
     */
    private ArticlesAdapter listAdapter() {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ArticlesAdapter.ArticleItem) {
                return (ArticlesAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            }
        }
        throw new AssertionError("no articles listed");
    }

    /**
     * On an article screen the list's adapter is used directly, with no header wrapper.
     */
    private ArticleAdapter adapter() {
        return (ArticleAdapter) list().getAdapter();
    }

    /** Taps the article's row in the home list. */
    private ArticleAdapter openArticle(int articleId) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ArticlesAdapter.ArticleItem && ((ArticlesAdapter.ArticleItem) item).article.articleId == articleId) {
                // Clicks by position with a null view, passing i as both the position and the id.
                list.performItemClick(null, i, i);
                host.idle();
                return adapter();
            }
        }
        throw new AssertionError("article " + articleId + " is not listed");
    }

    private View row(ArticleAdapter adapter, int position) {
        // Builds a fresh row view rather than reading one on screen, so rows off screen can be
        // checked and clicked too.
        return adapter.getView(position, null, list());
    }

    private EditText input() {
        // The text input belongs to the fragment manager's content view, not to the top screen.
        return PlugFragmentManager.getInstance().getContentView().findViewById(R.id.text_input_edit);
    }

    private void send(String text) {
        input().setText(text);
        click(PlugFragmentManager.getInstance().getContentView().findViewById(R.id.text_input_send));
    }

    private void menuItem(View anchor, int itemId) {
        click(anchor);
        // Robolectric keeps the last popup shown, and its listener is called directly with the
        // chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        host.idle();
    }

    private void click(View view) {
        // Runs the main looper's tasks due within the next 700 ms, so delayed work from the
        // previous step has fired before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // performClick returns false when the view has no click listener, so a dead button fails
        // the test here.
        assertTrue(view.performClick());
        host.idle();
    }

    private static void layout(View view) {
        // Uses 320x480, unlike TestHost.scrollToEnd, which lays out at 480x800.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 480);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view adds nothing, and neither do its children, so lookups match
        // only what is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

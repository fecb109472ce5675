/*
 * Checks the lounge's post lists in global mode by driving a test host: paging, retry after a
 * failed page, pull-to-refresh, the board chooser, writing a post, opening a post and keyword
 * search. The helpers read the top screen's list. Position 0 there is a leading item, so posts
 * start at position 1 and every expected count is 1 plus the posts shown. Failures are forced by
 * editing the stub server's store, and the store is then restored to show that the list recovers.
 */
package com.naver.plug.moot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.moot.model.Board;
import com.naver.plug.moot.ui.articles.MootArticlesAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lounge's post lists in global mode, on the seed's 31 posts (10 or 11 in each of boards 1-3). */
@RunWith(RobolectricTestRunner.class)
public class MootListsTest {
    private TestHost host;

    @Before
    public void setUp() {
        host = TestHost.start(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ListView list() {
        return ((PlugListFragmentView) host.top()).getListView();
    }

    /**
     * Position 0 is not a post row, so callers pass 1 or more.
     */
    private MootArticlesAdapter.ListItem row(int position) {
        return (MootArticlesAdapter.ListItem) list().getItemAtPosition(position);
    }

    private String header() {
        return ((TextView) host.top().findViewById(R.id.menu_name)).getText().toString();
    }

    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.idle();
    }

    /**
     * Opens the chooser from the board name, picks the item at index, then idles so the chosen
     * board's list loads.
     */
    private void chooseBoard(int index) {
        click(R.id.menu_name);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.idle();
    }

    @Test
    public void homeListsAllPostsInPagesOfThirtyUntilTheLastPage() throws Exception {
        assertEquals("All posts", header());
        assertEquals(1 + 30, list().getCount());
        // The newest post comes first, so post 31 heads the first page of 30.
        assertEquals("Event rewards talk 31", row(1).post.title);
        // the next page fails while the lounge is unknown to the server, then comes at the same end
        host.server.store().lounge.loungeId = "gone";
        host.scrollToEnd(list());
        assertEquals(1 + 30, list().getCount());
        host.server.store().lounge.loungeId = "lounge1";
        host.scrollToEnd(list());
        // The retry at the same end adds only the one remaining post, and a further scroll past
        // the last page adds nothing.
        assertEquals(1 + 31, list().getCount());
        host.scrollToEnd(list());
        assertEquals(1 + 31, list().getCount());

        // a pull that fails (the lounge is gone) stops the spinner too
        host.server.store().lounge.loungeId = "gone";
        SwipeRefreshLayout swipe = host.top().findViewById(R.id.swipe_refresh_layout);
        host.pull(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void chooserAndListButtonSwitchBoardsAndEmptyBoardShowsEmptyRow() {
        chooseBoard(2);
        assertEquals("Guides", header());
        // Board 2 has 11 posts, fewer than 30, so one page holds them all and every row belongs to
        // that board.
        assertEquals(1 + 11, list().getCount());
        for (int i = 1; i <= 11; i++) {
            assertEquals(2, row(i).post.boardNo);
        }
        // The list button keeps the chosen board and shows a back button.
        click(R.id.menu_list_button);
        assertEquals("Guides", header());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.back).getVisibility());

        Board empty = new Board();
        empty.boardNo = 9;
        empty.boardName = "Empty";
        host.server.store().lounge.boards.add(empty);
        // Added after the seeded entries, the new board is chooser item 4.
        chooseBoard(4);
        assertEquals("Empty", header());
        // An empty board still shows one row after the leading item: the empty-state row with its
        // message.
        assertEquals(2, list().getCount());
        View emptyRow = list().getAdapter().getView(1, null, list());
        assertEquals("There are no posts yet.", ((TextView) emptyRow.findViewById(R.id.tv_no_article_error)).getText().toString());
    }

    @Test
    public void writingAPostReloadsTheBoard() {
        host.signIn();
        chooseBoard(2);
        click(R.id.article_write);
        ((EditText) host.top().findViewById(R.id.write_subject)).setText("Hello lounge");
        ((EditText) host.top().findViewById(R.id.write_content)).setText("First post here.");
        click(R.id.write_submit);
        assertEquals("Guides", header());
        // After submit the screen returns to the same board's list, reloaded so the new post comes
        // first.
        assertEquals("Hello lounge", row(1).post.title);
        assertEquals(2, row(1).post.boardNo);
    }

    @Test
    public void tappingAPostStartsTheLoungeApp() {
        list().performItemClick(null, 1, 0);
        // Tapping the first post starts an activity whose data URI names the lounge, the post and
        // the channel.
        assertEquals("lounge://lounges/lounge1/posts/1031?channelId=channel1",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchListsTheMatchesWithTheKeywordHighlighted() {
        MootArticlesAdapter adapter = (MootArticlesAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
        // The keyword is given in capitals yet matches titles that start with Boss, so the search
        // ignores case.
        adapter.setSearch(new Menu(0, "All"), "BOSS");
        host.idle();
        assertEquals(1 + 2, list().getCount());
        for (int i = 1; i <= 2; i++) {
            assertTrue(row(i).post.title.startsWith("Boss fight talk"));
        }
        Spanned title = (Spanned) ((TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.post_title)).getText();
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        // One span covers characters 0 to 4, exactly the matched word at the start of the title.
        assertEquals(4, title.getSpanEnd(spans[0]));
    }
}

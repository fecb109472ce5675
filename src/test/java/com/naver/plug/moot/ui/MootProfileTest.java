/*
 * Covers the lounge's info tab, the profile tab's post lists and the profile dialog in global
 * mode. Tests read screens from the fragment manager's top fragment. For images they compare what
 * the image loader was asked to load, not decoded pixels. The stub server's store is edited before
 * or during a test to set lounge images, likes and users, which fixes list counts and forces
 * failures. The photo test follows the full path: album choice, pick result, crop editor, upload
 * and refreshed profile picture.
 */
package com.naver.plug.moot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.plug.TestHost;
import com.naver.plug.cafe.login.LoginHelper;
import com.naver.plug.cafe.ui.parent.PlugListFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.ItemsDialogFragmentView;
import com.naver.plug.cafe.ui.parent.plugfragment.PlugFragmentManager;
import com.naver.plug.cafe.ui.parent.plugfragment.activityresult.ActivityResultHelper;
import com.naver.plug.cafe.ui.profile.articles.ProfileTab;
import com.naver.plug.cafe.ui.tabs.Tab;
import com.naver.plug.cafe.ui.tabs.TabManager;
import com.naver.plug.cafe.util.bus.BusProvider;
import com.naver.plug.moot.model.Post.Post;
import com.naver.plug.moot.ui.profile.MootProfileArticlesFragmentView;
import com.naver.plug.moot.ui.profile.MootProfileModifyDialogFragmentView;
import com.naver.plug.moot.util.MootAccount;
import com.naver.plug.moot.util.MootUrlBuilder;
import com.naver.plug.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** The lounge's info and profile tabs and the profile dialog, in global mode as the seed's user1. */
@RunWith(RobolectricTestRunner.class)
public class MootProfileTest {
    private TestHost host;

    @Before
    public void setUp() {
        host = TestHost.start(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private View top() {
        return PlugFragmentManager.getInstance().getTopFragment();
    }

    private void click(int id) {
        top().findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * The image loader stores an object as the view's tag. Reading that object's private model
     * field by reflection returns what was requested for the view, such as a URL or a file.
     */
    private static Object glideModel(View view) throws Exception {
        Field model = view.getTag().getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(view.getTag());
    }

    @Test
    public void infoTabShowsTheLounge() throws Exception {
        host.server.store().lounge.iconUrl = "/images/icon.png";
        host.server.store().lounge.coverUrl = "/images/cover.png";
        TabManager.select(Tab.Type.INFO);
        host.idle();
        assertEquals("Pixel Quest Lounge", text(R.id.cafe_name));
        assertEquals("News, guides and screenshots from players worldwide.", text(R.id.cafe_info));
        // The icon and cover are requested through MootUrlBuilder with the portrait size
        // constants, so the relative paths set above are expanded, not used as they are.
        assertEquals(MootUrlBuilder.build("/images/icon.png", MootAccount.COMMUNITY_INFO_PORTRAIT_ICON), glideModel(top().findViewById(R.id.cafe_icon_img)));
        assertEquals(MootUrlBuilder.build("/images/cover.png", MootAccount.COMMUNITY_INFO_PORTRAIT_BG), glideModel(top().findViewById(R.id.cafe_background_img)));
        click(R.id.menu_link_text);
        assertEquals("https://example.com/lounge/pixelquest", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void profileListsShowTheUsersPostsWithCountOrTheEmptyRow() {
        for (Store.Post post : host.server.store().lounge.posts) {
            post.likedBy.remove("user1");
        }
        host.signIn();
        TabManager.select(Tab.Type.PROFILE);
        host.idle();
        // Pairs of sub-tab button and expected post count for the signed-in user: 7 written, 6
        // commented, and 0 liked once the likes above are removed.
        int[][] lists = {{R.id.profile_tab_write, 7}, {R.id.profile_tab_comment, 6}, {R.id.profile_tab_like, 0}};
        for (int[] each : lists) {
            click(each[0]);
            ListView list = ((PlugListFragmentView) top()).getListView();
            assertEquals(each[1] + " posts", text(R.id.profile_articles_count));
            // One leading item plus the posts, or plus a single empty-state row when there are
            // none, so 0 posts gives 1 + 1 = 2.
            assertEquals(1 + Math.max(each[1], 1), list.getCount());
            click(R.id.back);
        }
        click(R.id.profile_tab_like);
        View emptyRow = ((PlugListFragmentView) top()).getListView().getChildAt(1);
        assertEquals("You have not liked any posts yet.", ((TextView) emptyRow.findViewById(R.id.tv_no_article_error)).getText().toString());
    }

    @Test
    public void profileListLoadsTheNextPageAgainAfterItFailed() {
        for (Store.Post post : host.server.store().lounge.posts) {
            // Removing before adding leaves exactly one like by the user on each post, so all 31
            // posts appear in the like list once.
            post.likedBy.remove("user1");
            post.likedBy.add("user1");
        }
        host.signIn();
        TabManager.select(Tab.Type.PROFILE);
        host.idle();
        click(R.id.profile_tab_like);
        ListView list = ((PlugListFragmentView) top()).getListView();
        assertEquals(1 + 30, list.getCount());
        // the next page fails while the user is unknown to the server, then comes at the same end
        Store.User user = host.server.store().user("user1");
        // Without the user in the store the server fails the next page. Putting the same object
        // back lets the retry at the same end load the last post.
        host.server.store().users.remove(user);
        host.scrollToEnd(list);
        assertEquals(1 + 30, list.getCount());
        host.server.store().users.add(user);
        host.scrollToEnd(list);
        assertEquals(1 + 31, list.getCount());
    }

    @Test
    public void anotherMembersProfileListsTheirPosts() {
        // Opens another member's written-posts list directly in the current tab under its own tag,
        // with no sign-in.
        TabManager.open(MootProfileArticlesFragmentView.newInstance(host.activity, "user2", ProfileTab.Type.WRITE), "profile_user2");
        host.idle();
        ListView list = ((PlugListFragmentView) top()).getListView();
        assertEquals(1 + 8, list.getCount());
        for (int i = 1; i <= 8; i++) {
            assertEquals("Rune Smith", ((Post) list.getItemAtPosition(i)).writerName);
        }
    }

    private void openProfileDialog() {
        host.signIn();
        TabManager.select(Tab.Type.PROFILE);
        host.idle();
        click(R.id.profile_tab_modify);
    }

    @Test
    public void profileFieldsOfferTheLoungeAppAndSignOutGoesHome() {
        openProfileDialog();
        assertEquals("Pixel Knight", text(R.id.nickname));
        // The profile area, the nickname and the confirm button each ask for confirmation, then
        // start an activity whose data URI opens the lounge.
        for (int field : new int[]{R.id.linear_profile_container, R.id.nickname, R.id.btn_confirm}) {
            click(field);
            click(R.id.dialog_confirm);
            assertEquals("lounge://lounges/lounge1?channelId=channel1", shadowOf(host.activity).getNextStartedActivity().getDataString());
        }
        click(R.id.btn_logout);
        click(R.id.dialog_confirm);
        assertFalse(LoginHelper.getInstance().isLogin(host.activity));
        assertEquals(Tab.Type.BANNERS, TabManager.getCurrentTabType());
        assertEquals("You have signed out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPickedPhotoOpensTheEditorIsUploadedAndShown() throws Exception {
        GlinkSdk.getSettings().plugMode = true;
        openProfileDialog();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Object[] previews = new Object[2];
        Object[] shown = new Object[2];
        for (int pick = 0; pick < 2; pick++) {
            // Cleared each round so exactly one upload is expected per pick.
            host.server.store().uploads.clear();
            // Posting the item-selected event for the dialog's tag chooses the album entry, which
            // starts a pick activity for a result.
            BusProvider.post(new ItemsDialogFragmentView.ItemSelectedEvent("PROFILE_DIALOG_TAG", "Photo album"));
            assertEquals(Intent.ACTION_PICK, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());

            File picked = File.createTempFile("picked", ".png");
            picked.deleteOnExit();
            // a blue (then green) square between red sides; under 100 px wide, so it is not subsampled
            int shift = pick * 8;
            BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 90; x++) {
                for (int y = 0; y < 60; y++) {
                    // Columns 0 to 14 and 75 to 89 are red, which leaves the middle 60 columns, a
                    // 60 by 60 square, in the pick's colour.
                    image.setRGB(x, y, x < 15 || x >= 75 ? 0xff0000 : 0xff << shift);
                }
            }
            ImageIO.write(image, "png", picked);
            Uri uri = Uri.parse("content://media/external/images/media/" + (7 + pick));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
            // The pick result goes straight to the activity result helper under the dialog's
            // request code.
            ActivityResultHelper.onActivityResult(MootProfileModifyDialogFragmentView.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(uri));
            // Polls up to 200 times, sleeping 10 ms and idling the main looper each time, until
            // the crop editor appears. The assertion below fails if it never does.
            for (int i = 0; i < 200 && PlugFragmentManager.getInstance().findFragmentByTag("imagecrop") == null; i++) {
                Thread.sleep(10);
                host.idle();
            }
            assertNotNull(PlugFragmentManager.getInstance().findFragmentByTag("imagecrop"));
            previews[pick] = glideModel(top().findViewById(R.id.image_edit_preview));
            // The preview is a file whose centre pixel (45, 30) has the pick's channel above 200.
            assertTrue((ImageIO.read((File) previews[pick]).getRGB(45, 30) >> shift & 0xff) > 200);
            click(R.id.image_edit_done);
            // back from the picker and the editor, the profile dialog shows again
            assertEquals(View.VISIBLE, top().getVisibility());
            shown[pick] = glideModel(top().findViewById(R.id.profile_image));
            assertEquals(1, host.server.store().uploads.size());
            BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(host.server.store().uploads.values().iterator().next()));
            // The upload is 60 by 60, the centred square of the 90 by 60 image.
            assertEquals(60, uploaded.getWidth());
            assertEquals(60, uploaded.getHeight());
            // Columns 2 and 57 lie near the crop's edges. Low red and high pick colour there show
            // the red side strips were cut off.
            for (int x : new int[]{2, 57}) {
                assertTrue((uploaded.getRGB(x, 30) >> 16 & 0xff) < 100 && (uploaded.getRGB(x, 30) >> shift & 0xff) > 200);
            }
            // The profile picture now comes from a local file path holding the new colour.
            assertTrue((ImageIO.read(new File((String) shown[pick])).getRGB(30, 30) >> shift & 0xff) > 200);
        }
        // Each pick yields its own preview file and profile image source, so the second pick does
        // not reuse the first.
        assertNotEquals(previews[0], previews[1]);
        assertNotEquals(shown[0], shown[1]);
    }
}

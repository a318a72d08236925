/*
 * Runs the Instagram book screens under Robolectric against the test server: the image selector
 * that lists a period's posts and opens the book screen, the book screen that makes and previews
 * pages once the maker's post work ends, the template-failure exit, and editing a saved project
 * set up through Config. Every test uses the BookMaker from getInstance and the access token
 * stored in setUp, and waits on TestServer.idleUntil for work that does not finish at once.
 */
package com.melrito.mobile.activity.book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.structure.control.SnapsTextControl;
import com.melrito.common.structure.page.SnapsPage;
import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.pref.Setting;
import com.melrito.instagram.model.sns.instagram.PostData;
import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.instagram.utils.instagram.InstagramApp.BookMaker;
import com.melrito.mobile.R;
import com.melrito.mobile.activity.google_style_image_selector.activities.ImageSelectActivityV2;
import com.melrito.mobile.activity.google_style_image_selector.datas.ImageSelectIntentData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import testsupport.TestServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Instagram book's screens: choosing posts, making and previewing, editing a saved book. */
@RunWith(RobolectricTestRunner.class)
public class InstagramBookScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final BookMaker maker = BookMaker.getInstance();

	@Before
	public void setUp() {
		TestServer.base();
		TestServer.reset();
		Setting.set(context, InstagramApp.PREF_ACCESS_TOKEN, "TOKEN");
		maker.setContext(context);
	}

	private ImageSelectActivityV2 openSelector(String start, String end) {
		// The selector's template, title key and period, with dates as yyyyMMdd.
		ImageSelectIntentData data = new ImageSelectIntentData().setThemeSelectTemplate("045021").setWebTitleKey("Summer")
				.setWebStartDate(start).setWebEndDate(end);
		Intent intent = new Intent(context, ImageSelectActivityV2.class).putExtra(ImageSelectIntentData.EXTRA_KEY, data);
		return Robolectric.buildActivity(ImageSelectActivityV2.class, intent).setup().get();
	}

	private List<String> postIds() {
		List<String> ids = new ArrayList<>();
		for (PostData post : maker.getPostList()) ids.add(post.id);
		return ids;
	}

	@Test
	public void choosePostsLastFirstAndOpenTheBookWithoutThePickedOnes() {
		ImageSelectActivityV2 act = openSelector("20230601", "20230831");
		AdapterView<?> grid = (AdapterView<?>) act.getFragmentManager().findFragmentById(R.id.image_select_fragment_container).getView();
		// The June to August 2023 period holds 12 posts, listed newest first: item 0 is post 12's
		// thumbnail and item 11 is post 1's.
		assertTrue(TestServer.idleUntil(() -> grid.getAdapter().getCount() == 12, 10000));
		assertEquals("https://i.example/s640x640/12.jpg", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("Thumnail"));
		assertEquals("https://i.example/s640x640/1.jpg", ((HashMap<?, ?>) grid.getAdapter().getItem(11)).get("Thumnail"));

		grid.performItemClick(null, 0, 0);
		// Positions 0 and 3 in that newest-first order are posts 12 and 9.
		grid.performItemClick(null, 3, 3);
		act.findViewById(R.id.btnNext).performClick();

		assertEquals(InstagramBookFragmentActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(act.isFinishing());
		// After clearSelectedPosts the post list lacks 12 and 9, as the expected ids show.
		maker.clearSelectedPosts();
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "10", "11"), postIds());
	}

	@Test
	public void aPeriodWithoutPostsTellsSoAndCloses() {
		// A 2024 period with no posts makes the selector show the no-photo toast and finish
		// itself.
		ImageSelectActivityV2 act = openSelector("20240101", "20240131");
		assertTrue(TestServer.idleUntil(act::isFinishing, 10000));
		assertEquals(context.getString(R.string.instagram_book_error_no_photo_exist), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Gathers the layouts and layer controls of all pages in page order; callers treat each as a
	 * text or a layout control.
	 */
	private static List<SnapsControl> controls(List<SnapsPage> pages) {
		List<SnapsControl> list = new ArrayList<>();
		for (SnapsPage page : pages) {
			list.addAll(page.getLayerLayouts());
			list.addAll(page.getLayerControls());
		}
		return list;
	}

	/** The book info dialog (the progress dialogs are alert dialogs too). */
	private static AlertDialog info() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	private static String title(InstagramBookFragmentActivity act) {
		return ((TextView) act.findViewById(R.id.btnTopTitle)).getText().toString();
	}

	/** The template comes in before the per-post requests are done: the pages are made once, when the last is. */
	@Test
	public void makeAndPreviewTheBookOnceThePostRequestsAreDone() throws Exception {
		maker.init("P", "045021", "", "Summer", "20230601", "20230831", true, true);
		CountDownLatch postsTaken = new CountDownLatch(1);
		// The callback cannot return until postsTaken is counted down below, so the per-post work
		// stays open while the screen receives its template.
		maker.execute(o -> {
			try {
				postsTaken.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// Waits for all 12 post entries to be in the process list before the screen opens.
		assertTrue(TestServer.idleUntil(() -> maker.getProcessList().size() == 12, 10000));
		// Picks entry "0"; no layout in the made book may then show post 12's thumbnail.
		maker.setSelectedPost(new ArrayList<>(Arrays.asList("0")));

		InstagramBookFragmentActivity act = Robolectric.buildActivity(InstagramBookFragmentActivity.class).setup().get();
		assertTrue(Config.IS_MAKE_RUNNING());
		assertTrue(TestServer.idleUntil(() -> act.multiTemplate != null, 10000));
		// Gives the screen time to take the template and drains the main looper, so the template
		// is in before the latch opens.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		postsTaken.countDown();
		// Up to 90 s for the pages to be made and the info dialog to show.
		assertTrue(TestServer.idleUntil(() -> info() != null, 90000));

		// 11 posts: cover, title, thumbnails, 6 spreads, map
		assertEquals(10, act._pageList.size());
		assertEquals("Preview (cover)", title(act));
		assertEquals("jina.k", shadowOf(info()).getTitle().toString());
		// Dates show as yyyy.MM.dd here; the edit test below expects the month form.
		assertEquals("2023.06.01 ~ 2023.08.31\nPages: 10", shadowOf(info()).getMessage().toString());

		SnapsLayoutControl best = (SnapsLayoutControl) act._pageList.get(0).getLayoutByRegData("best", "");
		assertEquals("https://i.example/7.jpg", best.imagePath);
		List<String> texts = new ArrayList<>();
		// Every control that is not text is a layout control, and none may carry the picked post's
		// thumbnail.
		for (SnapsControl c : controls(act._pageList)) {
			if (c instanceof SnapsTextControl) texts.add(((SnapsTextControl) c).text);
			else assertNotEquals("https://i.example/s640x640/12.jpg", ((SnapsLayoutControl) c).imagePath);
		}
		assertTrue(texts.containsAll(Arrays.asList("Summer", "1.2k", "11", "Beach day", "So pretty!", "Jeju trip\nday two", "05 Jun 2023")));
		// Page 3's second image keeps the post's height of 600, and page 7's first image carries a
		// QR URL to a video.
		assertEquals("600", ((SnapsLayoutControl) act._pageList.get(3).getLayoutByRegData("user_image", "1")).imgData.F_IMG_HEIGHT);
		assertEquals("https://v.example/9.mp4", ((SnapsLayoutControl) act._pageList.get(7).getLayoutByRegData("user_image", "0")).qrCodeUrl);

		// Each next-page click moves the title on: the title page, the photo page, then the first
		// spread.
		for (String expected : new String[] {"Preview (title)", "Preview (photos)", "Preview (4,5 / 17 p)"}) {
			act.findViewById(R.id.btnPageNext).performClick();
			assertEquals(expected, title(act));
		}
	}

	@Test
	public void aTemplateThatCannotBeDownloadedTellsSoAndCloses() {
		// A 500 on the template download makes the book screen toast its download error and
		// finish.
		TestServer.fail("/mobile/getTemplate.do", 500);
		maker.init("P", "045021", "", "Summer", "20230601", "20230831", false, false);
		InstagramBookFragmentActivity act = Robolectric.buildActivity(InstagramBookFragmentActivity.class).setup().get();
		assertTrue(TestServer.idleUntil(act::isFinishing, 10000));
		assertEquals(context.getString(R.string.kakao_book_make_err_template_download), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editASavedBook() {
		// Edit mode gets its project through these Config values; no maker.init is done here.
		Config.setPROJ_CODE("P1001");
		Config.setTMPL_CODE("045021");
		Config.setPROJ_NAME("Summer days");
		Intent intent = new Intent(context, InstagramBookFragmentActivity.class).putExtra(SNSBookFragmentActivity.EXTRA_EDIT_MODE, true);
		InstagramBookFragmentActivity act = Robolectric.buildActivity(InstagramBookFragmentActivity.class, intent).setup().get();
		assertTrue(TestServer.idleUntil(() -> info() != null, 10000));

		// The saved book: price 25000, five pages, the cover title taken from PROJ_NAME and the
		// period shown as months.
		assertEquals("25000", act.saveXMLPriceInfo.F_SELL_PRICE);
		assertEquals(5, act._pageList.size());
		assertEquals("Preview (cover)", title(act));
		assertEquals("Summer days", maker.getCoverTitle());
		assertEquals("jina.k", shadowOf(info()).getTitle().toString());
		assertEquals("2023. 06 - 2023. 08\nPages: 5", shadowOf(info()).getMessage().toString());
	}
}

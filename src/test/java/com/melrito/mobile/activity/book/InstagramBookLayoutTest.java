/*
 * Drives InstagramBookDrawManager.makePages over template 045021 with hand-built posts and checks
 * its layout rules: the post limit, caption and comment cutting, the thumbnail slot count and the
 * single-line ellipsis. setUp readies the maker against the test server and waits for its user;
 * posts then refills the maker's post list and make loads the template and lays out the pages, so
 * each test calls posts before make.
 */
package com.melrito.mobile.activity.book;

import android.content.Context;
import android.graphics.Paint;

import com.melrito.common.data.request.GetTemplateLoad;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsTextControl;
import com.melrito.common.structure.page.SnapsPage;
import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.common.utils.pref.Setting;
import com.melrito.instagram.model.sns.instagram.*;
import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.instagram.utils.instagram.InstagramApp.BookMaker;
import com.melrito.mobile.utils.ui.CalcViewRectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;
import testsupport.TestServer;

import static org.junit.Assert.*;

/** The layout rules of InstagramBookDrawManager.makePages over the served template. */
@RunWith(RobolectricTestRunner.class)
public class InstagramBookLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final BookMaker maker = BookMaker.getInstance();

	@Before
	public void setUp() throws Exception {
		TestServer.base();
		Setting.set(context, InstagramApp.PREF_ACCESS_TOKEN, "TOKEN");
		maker.setContext(context);
		maker.init("P", "045021", "", "Summer", "20230601", "20230831", false, false);
		boolean[] done = {false};
		maker.execute(o -> done[0] = true);
		// Waits up to 10 s for both the execute callback and the user, since posts stamps that
		// user on every post as its owner.
		assertTrue(TestServer.idleUntil(() -> done[0] && maker.getUser() != null, 10000));
	}

	private List<PostData> posts(int count) {
		List<PostData> list = maker.getPostList();
		// Refills the maker's own list, the same one later checked through maker.getPostList().
		list.clear();
		for (int i = 0; i < count; i++) {
			PostData p = new PostData();
			p.image = new ImageData();
			p.image.standardUrl = "https://img.example/" + i + ".jpg";
			p.createdDate = new Date();
			p.owner = maker.getUser();
			list.add(p);
		}
		return list;
	}

	private SnapsTemplate make() {
		SnapsTemplate t = GetTemplateLoad.getTemplateByXmlPullParser(SnapsAPI.GET_API_TEMPLATE("045021"), false,
				SnapsInterfaceLogDefaultHandler.createDefaultHandler());
		new InstagramBookDrawManager(context).makePages(t);
		return t;
	}

	/**
	 * Collects the text of the text controls whose snsproperty and regValue both match, e.g.
	 * ("comment", "0") for the left column the tests check.
	 */
	private static List<String> texts(SnapsPage page, String sns, String reg) {
		List<String> list = new ArrayList<>();
		for (SnapsControl c : page.getTextControlList()) {
			if (c.snsproperty.equals(sns) && c.regValue.equals(reg)) list.add(((SnapsTextControl) c).text);
		}
		return list;
	}

	@Test
	public void pageLimitDropsPostsAndKeepsTwoPagesOnceALocationIsDrawn() {
		posts(405);
		make();
		// With no located post, 405 posts are cut to 400.
		assertEquals(400, maker.getPostList().size());

		LocationData loc = new LocationData();
		loc.lat = loc.lon = 35.1;
		posts(405).get(0).location = loc;
		SnapsTemplate t = make();
		// Once a location is drawn, four more posts go, two pages' worth: 396 posts at two a page
		// make 198 pages, between the three front pages and the one map page.
		assertEquals(396, maker.getPostList().size());
		assertEquals(3 + 198 + 1, t.pageList.size());
	}

	@Test
	public void longCaptionIsCutAndHidesCommentsLongCommentsAreCutAndStopAtTheMargin() {
		List<PostData> list = posts(2);
		maker.getComments = true;
		list.get(0).caption = "";
		// Fifty caption lines, more than the 43 lines the left column can hold.
		for (int i = 0; i < 50; i++) list.get(0).caption += "line " + i + "\n";
		for (int i = 0; i < 8; i++) {
			CommentData c = new CommentData();
			c.owner = maker.getUser();
			c.content = "a\nb\nc\nd\ne\nf";
			list.get(0).commentList.add(c);
			list.get(1).commentList.add(c);
		}
		// Page 3 is the first post page, after the three front pages.
		SnapsPage page = make().pageList.get(3);

		// (400 - (40 + 10) - 80 - (8 + 2)) / 6 = 43 lines
		List<String> left = texts(page, "comment", "0");
		assertEquals(1, left.size());
		assertTrue(left.get(0).matches("line 0\n(line \\d+\n){40}line 41\n\\.{6}"));
		assertTrue(texts(page, "id", "0").contains("....."));

		// from y 70, blocks of 10 + 5 * 7 + 2 while they end above 350
		assertEquals(6, texts(page, "comment", "1").size());
		// Blocks 47 high starting at y 70 end at 117, 164, 211, 258 and 305; a sixth would end at
		// 352, past 350, so it is the last one and is kept as four lines and a dotted line.
		assertEquals("a\nb\nc\nd\n......", texts(page, "comment", "1").get(5));
		assertTrue(texts(page, "id", "1").contains("....."));
	}

	@Test
	public void thumbnailPageHas24SlotsOnlyForMoreThan23Posts() {
		posts(23);
		// 23 posts give a 15-slot thumbnail page; 24 give a 24-slot one.
		assertEquals(15, make().pageList.get(2).getLayerLayouts().size());
		posts(24);
		assertEquals(24, make().pageList.get(2).getLayerLayouts().size());
	}

	@Test
	public void singleLineTextIsCutWithAnEllipsisToItsWidth() {
		assertEquals("Busan", CalcViewRectUtil.getEllipticalSingLineString(context, "Roboto", "5", "Busan", 1f, 203));

		String name = "Haeundae Beach, Busan ";
		// Four doublings of the 22-character name give 352 characters, far too wide for the limit.
		for (int i = 0; i < 4; i++) name += name;
		String cut = CalcViewRectUtil.getEllipticalSingLineString(context, "Roboto", "5", name, 1f, 203);
		int kept = cut.length() - 3;
		assertEquals(name.substring(0, kept) + "...", cut);
		Paint paint = new Paint();
		paint.setTextSize(5);
		// The cut is the longest prefix that, with "...", measures within 120 at text size 5; one
		// more character would go past that width.
		assertTrue(paint.measureText(cut) <= 120 && paint.measureText(name.substring(0, kept + 1) + "...") > 120);
	}
}

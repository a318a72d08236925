/*
 * Fills a loaded SnapsTemplate with the current BookMaker account data to build an Instagram photo
 * book, and reports progress as a percentage. makePages drives the fixed order: cover, title and
 * thumbnail pages are filled in place, then the post, end and map source pages are taken out of
 * the list, posts are drawn two per page onto copies, and a map page is appended last when its
 * image can be fetched. Fields such as drawLeftPage, curPosY, id and comment carry state from one
 * drawPost call to the next. Building the map page blocks the calling thread while it polls a
 * volatile flag that the Mapbox listener clears.
 */
package com.melrito.mobile.activity.book;

import android.content.Context;
import android.graphics.Point;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melrito.common.data.img.MyPhotoSelectImageData;
import com.melrito.common.storybook.StoryData.ImageInfo;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.structure.control.SnapsTextControl;
import com.melrito.common.structure.page.SnapsPage;
import com.melrito.common.utils.ui.StringUtil;
import com.melrito.instagram.model.sns.instagram.CommentData;
import com.melrito.instagram.model.sns.instagram.ImageData;
import com.melrito.instagram.model.sns.instagram.LocationData;
import com.melrito.instagram.model.sns.instagram.PostData;
import com.melrito.instagram.utils.instagram.InstagramApp.BookMaker;
import com.melrito.mobile.activity.book.SNSBookRecorder.SNSBookInfo;
import com.melrito.mobile.mapbox.custom.MapBoxForInstagramBookByLegacySDK;
import com.melrito.mobile.mapbox.interfaces.IOnSnapsMapboxMarkerFitListener;
import com.melrito.mobile.mapbox.recoders.SnapsMapBoxData;
import com.melrito.mobile.utils.ui.CalcViewRectUtil;
import com.melrito.mobile.utils.ui.MultiLineTextData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * SNS 책 만드는 유틸
 */
public class InstagramBookDrawManager {
	/**
	 * Progress weights used by addProgress: a drawn page adds 1 unit and a one-time request adds 3
	 * units.
	 */
	public static final int PROCESS_TYPE_DRAW_A_PAGE = 0;
	public static final int PROCESS_TYPE_REQUEST_ONCE = 1;

	protected Context context;
	protected BookMaker maker;
	/**
	 * Reported by getInfo as the page count; within this class it is only read, never assigned.
	 */
	public int totalPage;
	/**
	 * Recomputed for every post in drawPost from the page height and the location control's
	 * position.
	 */
	private int pageHeight = 0;
	private int marginBottom = 0;
	private int maxCaptionLines = 0;
	/**
	 * True when the next post goes into slot "0" of a fresh page copy; drawPost flips it after
	 * each post, so two posts share one page.
	 */
	private boolean drawLeftPage = true;
	/**
	 * Set when drawPages drops posts to keep the book within its page limit; exposed through
	 * getInfo.
	 */
	private boolean isMaxPageEdited = false;
	/**
	 * Source pages captured in makePages before they are removed from the template; drawPages
	 * fills copies of normalPage and endPage, while mapPage itself is appended.
	 */
	private SnapsPage normalPage, endPage, mapPage;
	private MapBoxForInstagramBookByLegacySDK mapboxUtil;
	private List<SnapsMapBoxData> arrMapboxDataList;

	/**
	 * id and nickname are taken from the title page so getTextData can ellipsize with their fonts;
	 * drawPost then reassigns id and comment to the current page's controls and uses them as
	 * templates for copies.
	 */
	private SnapsTextControl id, nickname, comment;
	/**
	 * Vertical cursor in page units that drawPost moves down as it adds caption and comment
	 * controls.
	 */
	private int curPosY;
	
	private ProgressListener progressListener;
	/**
	 * If initProgress was never called, maxProgress stays 0, the division in addProgress gives
	 * infinity, and the reported value is clamped to 100.
	 */
	private float maxProgress = 0.0f, curProgress = 0.0f;

	public InstagramBookDrawManager(Context context) {
		this.context = context;
		// The maker is the shared BookMaker instance, so every page reads the same account, post
		// and location data.
		this.maker = BookMaker.getInstance();
	}

	public void setMapBoxUtil(MapBoxForInstagramBookByLegacySDK mapboxUtil) {
		this.mapboxUtil = mapboxUtil;
	}

	/**
	 * Rebuilds the marker list from scratch on each call; idx keeps each entry's position in the
	 * location list, counting null entries that were skipped, and the list stays null when there
	 * are no locations.
	 */
	private void initMapBox() {
		ArrayList<LocationData> locationList = maker.getLocationList();
		if (locationList == null || locationList.isEmpty()) return;

		arrMapboxDataList = new ArrayList<SnapsMapBoxData>();
		for (int i = 0; i < locationList.size(); i++) {
			LocationData loc = locationList.get(i);
			if (loc == null) continue;

			SnapsMapBoxData data = new SnapsMapBoxData();
			data.setIdx(i);
			data.setAddressStr(loc.name);
			data.setLatLng(new LatLng(loc.lat, loc.lon));

			arrMapboxDataList.add(data);
		}
	}

	/**
	 * bookMaker를 반환한다.
	 * 
	 * @return
	 */
	public BookMaker getMaker() {
		return maker;
	}

	/**
	 * SNS 책 정보 추출
	 * 
	 * @return
	 */
	public SNSBookInfo getInfo() {
		// Returns null when there is no maker or user, so callers must handle a missing info
		// object.
		SNSBookInfo info = null;
		if (maker != null && maker.getUser() != null) {
			info = new SNSBookInfo();
			info.setThumbUrl(maker.getUser().profile.lowUrl);
			info.setUserName(maker.getUser().name);
			// The period is shown as start and end dates joined by " ~ ", both in yyyy.MM.dd form.
			info.setPeriod(BookMaker.getFormattedDateString(maker.getStartDate(), "yyyy.MM.dd") + " ~ " + BookMaker.getFormattedDateString(maker.getEndDate(), "yyyy.MM.dd"));
			info.setPageCount("" + this.totalPage);
			info.setMaxPageEdited(this.isMaxPageEdited);
		}

		return info;
	}

	/**
	 * progress 진행률
	 * @param listener
	 */
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	/**
	 * 진행 상황 업데이트
	 * @param progress
	 */
	public void updateProgress(int progress) {
		if(progressListener != null) progressListener.updateProgress(progress);
	}
	
	/**
	 * 이미지의 경우 3씩 다른 결과는 1씩
	 * @param postListSize
	 * @param templatePageSize
	 */
	public void initProgress(int postListSize, int templatePageSize) {
		// Each template page costs 1 unit, each post 3 units, plus 6 fixed units; for example, 10
		// posts and 8 template pages give 8 + 30 + 6 = 44.
		maxProgress = (1 * templatePageSize) + (postListSize * 3) + 6;
		curProgress = 0.0f;
		
		updateProgress(0);
	}
	
	/**
	 * 진행 상황 추가 <br/>
	 * 이미지의 경우 PROCESS_TYPE_REQUEST_ONCE 를 사용한다.
	 * @param type
	 */
	public void addProgress(int type) {
		addProgress(type, 1);
	}
	
	/**
	 * 
	 * @param type
	 * @param count
	 */
	public void addProgress(int type, int count) {
		// A REQUEST_ONCE step with count 2 adds 3 * 2 = 6 units; with maxProgress 44 that is 13.6
		// percent, reported as 13.
		float addValue = 1.0f;
		if(type == PROCESS_TYPE_REQUEST_ONCE) addValue = 3.0f;
		addValue *= count;
		curProgress += addValue;
		
		float percent = curProgress / maxProgress * 100.0f;
		// The cast truncates the fraction, and the min keeps the value at 100 when the added
		// weights exceed the budget.
		updateProgress(Math.min((int)percent, 100));
	}
	
	/**
	 * 페이지 생성<br>
	 * 1. 커버 -> 2. 타이틀 -> 3. 섬네일(글자/이미지) -> 4. 나머지 페이지 -> 5. 지도
	 * 
	 * @param template
	 */
	public void makePages(SnapsTemplate template) {
		// The order matters because drawThumbnail removes a page from the list, so every index
		// lookup after it sees the shortened list.
		drawCover(template);
		drawTitle(template);
		drawThumbnail(template);

		normalPage = template.pageList.get(InstagramBookPageType.PAGES.getIndex());
		endPage = template.pageList.get(InstagramBookPageType.END_PAGE.getIndex());
		mapPage = template.pageList.get(InstagramBookPageType.MAP.getIndex());
		
		//src delete
		template.pageList.remove(InstagramBookPageType.PAGES.getIndex());
		template.pageList.remove(InstagramBookPageType.PAGES.getIndex());
		template.pageList.remove(InstagramBookPageType.PAGES.getIndex());
		
		drawPages(template);
		drawMap(template);
		
		// Runs over every page, including the post and map pages appended above, so all text
		// controls get the same font setting.
		for(int i=0; i<template.pageList.size(); i++) {
			template.pageList.get(i).setTextControlFont(1.0f);
		}
		
	}
	
	/**
	 * 커버 페이지 생성
	 * @param template
	 */
	private void drawCover(SnapsTemplate template) {
		SnapsPage page = getPage(template, InstagramBookPageType.COVER);
		setDataControls(page, InstagramBookPageType.COVER);
		// The spine text is set after setDataControls, so the title and font values written there
		// replace whatever the data pass put into the vertical control.
		setCoverEditable(page);
		setCoverSpineText(template, page);
		addProgress(PROCESS_TYPE_DRAW_A_PAGE);
	}

	/**
	 * 타이틀 페이지 생성
	 * @param template
	 */
	private void drawTitle(SnapsTemplate template) {
		SnapsPage page = getPage(template, InstagramBookPageType.TITLE);
		
		// Captured before setDataControls, because getTextData reads these fields to ellipsize the
		// user name and full name.
		id = page.getTextControl("id");
		nickname = page.getTextControl("nickname");
		
		setDataControls(page, InstagramBookPageType.TITLE);
		addProgress(PROCESS_TYPE_DRAW_A_PAGE);
	}

	/**
	 * 섬네일 페이지 생성 (글자/이미지)
	 * @param template
	 */
	private void drawThumbnail(SnapsTemplate template) {
		// With more than 23 posts the 15-slot thumbnail page is removed and the 24-slot page is
		// kept; with 23 or fewer posts the 24-slot page is removed. For example, 24 posts remove
		// THUMB_15.
		InstagramBookPageType targetDeletePageType = maker.getPostList().size() > 23 ? InstagramBookPageType.THUMB_15 : InstagramBookPageType.THUMB_24;
		int deletePageIndex = targetDeletePageType.getIndex();
		template.pageList.remove(deletePageIndex);
		
		SnapsPage page = getPage(template, InstagramBookPageType.THUMB);
		setDataControls(page, InstagramBookPageType.THUMB);
		// The thumbnail page counts as two progress units.
		addProgress(PROCESS_TYPE_DRAW_A_PAGE, 2);	
	}
	
	/**
	 * 나머지 페이지 생성
	 * @param template
	 */
	private void drawPages(SnapsTemplate template) {
		ArrayList<PostData> postList = maker.getPostList();
		drawLeftPage = true;

		SnapsPage drawPage = null;
		boolean drawHasLocPage = false;
		for (int i = 0; i < postList.size(); i++) {
			PostData targetData = postList.get(i);

			boolean drawedLoc = false;
			// A post counts as having a location only when both latitude and longitude are
			// nonzero.
			if (targetData != null && targetData.location != null && targetData.location.lat != 0 && targetData.location.lon != 0) {
				drawedLoc = true;
			}

			// 위치가 있는 포스트가 그려졌으면 2페이지를 더해 페이지 수 한도를 확인한다.
			int calPageCount = template.pageList.size() * 2 - 5 + (drawHasLocPage ? 2 : 0);
			// Posts are kept while the estimate is at most 398; at 399 or 400 a post is kept only
			// if neither it nor any earlier post has a location; above 400 every post is dropped.
			// pageList only grows after every second post.
			if (calPageCount <= 400 && (calPageCount <= 398 || !drawHasLocPage && !drawedLoc)) {
				drawHasLocPage = drawHasLocPage || drawedLoc;

				if (drawLeftPage) {
					// The last post starts its page from the end-page source; in every other case
					// the left slot starts a copy of the normal post page, and the right slot
					// reuses the same copy.
					if (targetData.equals(postList.get(postList.size() - 1))) {
						drawPage = endPage.copyPage(InstagramBookPageType.END_PAGE.getIndex());
					} else {
						drawPage = normalPage.copyPage(InstagramBookPageType.PAGES.getIndex());
					}
				}

				drawPost(template, drawPage, targetData);
				addProgress(PROCESS_TYPE_DRAW_A_PAGE);
			} else {
				isMaxPageEdited = true;
				// The dropped post is removed from the maker's list and i is stepped back, so the
				// element that moves into index i is still checked.
				postList.remove(i);
				i--;
			}
		}

		// When the last post filled only the left slot, drawPost has not appended that page, so it
		// gets end-page data here and is added.
		if (!drawLeftPage) {
			setDataControls(drawPage, InstagramBookPageType.END_PAGE);
			template.pageList.add(drawPage);
		}
	}
	
	/**
	 * 각 페이지에 포스트 세팅
	 * @param template
	 * @param page
	 * @param post
	 */
	private void drawPost(SnapsTemplate template, SnapsPage page, PostData post) {
		// Slot "0" holds the left post and slot "1" the right post on the same page.
		SnapsControl control = page.getLayoutByRegData("user_image", drawLeftPage ? "0" : "1");
		if (control != null) {
			SnapsLayoutControl layout = (SnapsLayoutControl) control;
			ImageInfo imgInfo = getImageInfo(post.image);
			// For posts of type 1 with a video URL, that URL replaces targetUrl and is stored
			// below as the layout's qrCodeUrl.
			if (post.type == 1) {
				if (post.video != null && post.video.standardUrl != null && post.video.standardUrl.length() > 0) {
					imgInfo.targetUrl = post.video.standardUrl;
				}
			}

			if (imgInfo != null) {
				MyPhotoSelectImageData imgData = new MyPhotoSelectImageData();
				// Uses the same load kind and image fields as setDataControls, with the crop ratio
				// taken from the layout.
				imgData.KIND = 7;
				imgData.PATH = imgInfo.original;
				imgData.THUMBNAIL_PATH = imgInfo.original;
				imgData.F_IMG_WIDTH = imgInfo.getOriginWidth();
				imgData.F_IMG_HEIGHT = imgInfo.getOriginHeight();
				imgData.cropRatio = layout.getRatio();
				layout.imgData = imgData;
				layout.imagePath = imgData.PATH;
				layout.thumPath = imgData.THUMBNAIL_PATH;
				layout.imageLoadType = imgData.KIND;
				layout.qrCodeUrl = imgInfo.targetUrl;
				layout.angle = "0";
				layout.isImageFull = false;
			}
		}

		SnapsTextControl location = page.getTextControlByValue("location", drawLeftPage ? "0" : "1");
		SnapsTextControl feeling = page.getTextControlByValue("feeling", drawLeftPage ? "0" : "1");
		SnapsTextControl post_date = page.getTextControlByValue("postdate", drawLeftPage ? "0" : "1");
		// id and comment are templates: they are removed from the page below, and every name or
		// text line is added as a copy of one of them.
		id = page.getTextControlByValue("id", drawLeftPage ? "0" : "1");
		comment = page.getTextControlByValue("comment", drawLeftPage ? "0" : "1");
		curPosY = id.getIntY();

		if (post.commentList != null && post.commentList.size() > 0) {
			// Walks backwards so that removing a comment never shifts comments not yet checked;
			// invalid XML characters are cleaned first, then comments that are blank after
			// trimming are dropped.
			for (int cIndex = post.commentList.size() - 1; cIndex > -1; cIndex--) {
				post.commentList.get(cIndex).content = StringUtil.CleanInvalidXmlChars(post.commentList.get(cIndex).content);
				if (post.commentList.get(cIndex).content.trim().length() < 1) post.commentList.remove(cIndex);
			}
		}

		// Comments are drawn only when the maker flag is on and at least one comment survives
		// cleaning.
		boolean isDrawComments = maker.getComments;
		if (isDrawComments) {
			if (post.commentList == null || post.commentList.size() <= 0) {
				isDrawComments = false;
			}
		}

		pageHeight = Integer.parseInt(page.height);
		marginBottom = location.getIntY() + 10;
		// For example, page height 300, location y 30 and comment y 50 give marginBottom 40 and
		// restHeight 300 - 40 - 50 = 210.
		int restHeight = pageHeight - marginBottom - comment.getIntY();

		// When comments will follow, one id line plus a 2-unit gap is reserved, so 210 becomes 200
		// for an id height of 8.
		if (isDrawComments) restHeight -= (id.getIntHeight() + 2);

		int minLine = 0;
		// Caption lines are 6 units tall and the result is truncated, so 200 gives 33 lines.
		this.maxCaptionLines = (int) ((restHeight + (minLine > id.getIntHeight() ? 0 : minLine)) / 6f);

		page.removeText(id);
		page.removeText(comment);

		if (post.location != null && post.location.name != null && post.location.name.length() > 0) {
			// The place name is cut to a single line with an ellipsis; if there is no name, the
			// template text stays.
			location.text = CalcViewRectUtil.getEllipticalSingLineString(context, location.format.fontFace, location.format.fontSize, post.location.name, 1.0f, 203);
		}

		feeling.text = "" + post.likeCount;
		post_date.text = BookMaker.getFormattedDateString(post.createdDate, "dd MMM yyyy");

		post.caption = StringUtil.CleanInvalidXmlChars(post.caption);
		boolean withCaption = post.caption != null && post.caption.trim().length() > 0;
		boolean ellipsisComment = false;

		if (withCaption) {
			// Caption block: the owner name copied from the id style, then 10 units down, then the
			// wrapped caption copied from the comment style.
			SnapsTextControl captionIdCopy = id.copyControl();
			captionIdCopy.text = CalcViewRectUtil.getEllipticalSingLineString(context, captionIdCopy.format.fontFace, captionIdCopy.format.fontSize, post.owner.name, 1.0f, 202);
			page.addControl(captionIdCopy);

			curPosY += 10;

			SnapsTextControl commentCopy = comment.copyControl();
			MultiLineTextData mltd = CalcViewRectUtil.getTextControlRect(context, commentCopy.format.fontFace, commentCopy.format.fontSize, commentCopy.getIntWidth(), post.caption, 1.0f, 202, 6f);
			// An overlong caption keeps maxCaptionLines - 1 lines plus a "......" line, so 8 lines
			// with a limit of 5 become 4 lines and the marker. Comments are then replaced by a
			// single ellipsis marker.
			if (mltd.getLineTexts().size() > maxCaptionLines) {
				ArrayList<String> tempStr = new ArrayList<String>();
				for (int i = 0; i < maxCaptionLines - 1; i++) {
					String text = mltd.getLineTexts().get(i);
					tempStr.add(text);
				}
				tempStr.add("......");
				mltd.setLineTexts(tempStr);

				if (isDrawComments) {
					ellipsisComment = true;
				}
			}
			CalcViewRectUtil.makeLineText(commentCopy, mltd.getLineTexts(), mltd.getTextHeight());
			commentCopy.text = mltd.getLineString();
			commentCopy.lineSpcing = 0;
			commentCopy.y = "" + curPosY;
			// Each line takes 7 units of height, and the cursor then moves past the block plus a
			// 2-unit gap.
			commentCopy.height = "" + (mltd.getLineTexts().size() * 7);
			page.addControl(commentCopy);

			curPosY += Integer.parseInt(commentCopy.height) + 2;
		}

		if (isDrawComments && !ellipsisComment) {
			for (int i = 0; i < post.commentList.size(); i++) {
				CommentData commentData = post.commentList.get(i);

				SnapsTextControl content = comment.copyControl();
				MultiLineTextData mltd = CalcViewRectUtil.getTextControlRect(context, content.format.fontFace, content.format.fontSize, content.getIntWidth(), commentData.content, 1.0f, 202, 6f);
				// Each comment keeps at most 4 wrapped lines plus a "......" line.
				if (mltd.getLineTexts().size() > 4) {
					ArrayList<String> tempStr = new ArrayList<String>();
					for (int ci = 0; ci < 4; ci++) {
						tempStr.add(mltd.getLineTexts().get(ci));
					}
					tempStr.add("......");
					mltd.setLineTexts(tempStr);
				}

				int commentHeight = mltd.getTextTotalHeight(content);
				// A comment that would pass pageHeight - marginBottom is not drawn; the loop stops
				// and an ellipsis marker is shown instead.
				if (curPosY + commentHeight > pageHeight - marginBottom) {
					ellipsisComment = true;
					break;
				}

				// Each comment is the commenter name in the id style, then 10 units down, then its
				// wrapped text.
				SnapsTextControl contentCopy = id.copyControl();
				contentCopy.text = CalcViewRectUtil.getEllipticalSingLineString(context, contentCopy.format.fontFace, contentCopy.format.fontSize, commentData.owner.name, 1.0f, 202);
				contentCopy.y = "" + curPosY;
				curPosY += 10;

				page.addControl(contentCopy);

				CalcViewRectUtil.makeLineText(content, mltd.getLineTexts(), mltd.getTextHeight());
				content.text = mltd.getLineString();
				content.lineSpcing = 0;
				content.height = "" + (mltd.getLineTexts().size() * 7);
				content.y = "" + curPosY;
				page.addControl(content);

				curPosY += Integer.parseInt(content.height) + 2;
			}
		}

		if (ellipsisComment) {
			// The marker uses the id style and sits at the current cursor, below the last block
			// drawn.
			SnapsTextControl ellipsisCopy = id.copyControl();
			ellipsisCopy.text = ".....";
			ellipsisCopy.y = "" + curPosY;
			page.addControl(ellipsisCopy);
		}

		// After the right slot is filled the flag returns to true, and only then is the finished
		// page appended.
		drawLeftPage = !drawLeftPage;

		if (drawLeftPage) {
			template.pageList.add(page);
		}
	}


	/**
	 * 맵 페이지 추가
	 * @param template
	 */
	private void drawMap(SnapsTemplate template) {
		// Without any locations no map page is built, and the captured map source page is never
		// appended.
		initMapBox();
		if (arrMapboxDataList == null || arrMapboxDataList.isEmpty()) {
			return;
		}

		if (setMapDataControls(template, mapPage)) {
			template.pageList.add(mapPage);
		}
	}

	/**
	 * Handles only the first layout control: it asks the Mapbox helper for a static map image,
	 * waits for the callback, then fills the numbered text controls from the markers sorted by
	 * overlap. Returns false when the request throws or the wait times out.
	 */
	protected boolean setMapDataControls(SnapsTemplate template, SnapsPage page) {

		boolean hasException = false;
		Iterator<SnapsControl> items = page.getLayerLayouts().iterator();
		while (items.hasNext()) {
			SnapsControl layout = items.next();
			if (layout instanceof SnapsLayoutControl) {
				SnapsLayoutControl snapsLayout = (SnapsLayoutControl) layout;

				int layoutIndex = -1;
				if (snapsLayout.regValue != null && snapsLayout.regValue.length() >= 1) {
					// A non-numeric regValue makes parseInt throw a NumberFormatException here,
					// which this method does not catch.
					layoutIndex = Integer.parseInt(snapsLayout.regValue);
				}

				if (mapboxUtil != null) {
					// Set before the request; the listener clears it on success and the catch
					// clears it on failure, which ends the wait below.
					mapboxSyncLock = true;

					try {
						mapboxUtil.getStaticMapBestBoundaryUrl(arrMapboxDataList, snapsLayout, new IOnSnapsMapboxMarkerFitListener() {
							@Override
							public void onFinishedFit(String filePath, Point point) {
								// An empty path throws inside the listener; if the listener runs
								// within the request call, the catch below marks a failure, and
								// otherwise the flag stays set until the wait times out.
								if (filePath == null || filePath.length() < 1) {
									throw new RuntimeException();
								}

								MyPhotoSelectImageData imgData = new MyPhotoSelectImageData();
								imgData.KIND = 1;
								imgData.PATH = filePath;
								imgData.THUMBNAIL_PATH = imgData.PATH;
								imgData.F_IMG_WIDTH = String.valueOf(point.x);
								imgData.F_IMG_HEIGHT = String.valueOf(point.y);
								// The crop ratio comes from the returned pixel size, so a 600 x
								// 400 image gives 1.5.
								imgData.cropRatio = ((float) point.x / point.y);

								snapsLayout.imgData = imgData;

								snapsLayout.imagePath = imgData.PATH;
								snapsLayout.thumPath = imgData.THUMBNAIL_PATH;
								snapsLayout.imageLoadType = imgData.KIND;
								snapsLayout.angle = "0";

								mapboxSyncLock = false;
							}
						});
					} catch (Exception e) {
						hasException = true;
						mapboxSyncLock = false;
						e.printStackTrace();
					}

					// Polls once a second; trialCount passes 60 on the 62nd check, so the calling
					// thread is blocked for about 62 seconds at most before this counts as a
					// failure.
					int trialCount = 0;
					while (mapboxSyncLock) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (trialCount++ > 60) {
							hasException = true;
							break;
						}
					}
				}

				// Only the first layout control is processed, whether or not a map helper was set.
				break;
			}
		}

		if (hasException) {
			return false;
		}


		// Only the main marker of each group of overlapping icons gets a label.
		List<SnapsMapBoxData> markerDatas = getMapboxMarkerDataList();
		if (markerDatas == null || markerDatas.isEmpty())
			return true;

		// Sorts by overlap count, largest first; Collections.sort is stable, so ties keep their
		// location-list order.
		Collections.sort(markerDatas, new Comparator<SnapsMapBoxData>() {
			@Override
			public int compare(SnapsMapBoxData s1, SnapsMapBoxData s2) {
				if (s1.getOverlapCount() > s2.getOverlapCount()) {
					return -1;
				} else if (s1.getOverlapCount() < s2.getOverlapCount()) {
					return 1;
				} else {
					return 0;
				}
			}
		});


		// Sorts the page controls by numeric regValue in ascending order; a null or non-numeric
		// value compares as equal to anything.
		Collections.sort(page.getLayerControls(), new Comparator<SnapsControl>() {
			@Override
			public int compare(SnapsControl s1, SnapsControl s2) {
				if (s1.regValue == null || s2.regValue == null) return 0;

				int idx1 = 0, idx2 = 0;

				try {
					idx1 = Integer.parseInt(s1.regValue);
					idx2 = Integer.parseInt(s2.regValue);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return 0;
				}

				if (idx1 < idx2) {
					return -1;
				} else if (idx1 > idx2) {
					return 1;
				} else {
					return 0;
				}
			}
		});


		Iterator<SnapsControl> layerControls = page.getLayerControls().iterator();
		while (layerControls.hasNext()) {
			SnapsControl control = layerControls.next();

			if (control instanceof SnapsTextControl) {
				SnapsTextControl text = (SnapsTextControl) control;
				int controlIndex = -1;
				try {
					// regValue is a 1-based rank, so "1" maps to the marker with the most
					// overlaps.
					controlIndex = Integer.parseInt(control.regValue) - 1;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// The first text control whose rank has no marker ends the method with success and
				// leaves the controls after it unchanged.
				if (controlIndex >= 0 && markerDatas.size() > controlIndex) {
					SnapsMapBoxData markerData = markerDatas.get(controlIndex);
					if (markerData == null) continue;

					if (control.getSnsproperty().equalsIgnoreCase("locationcounter")) {
						text.text = String.valueOf(markerData.getOverlapCount());
					} else if (control.getSnsproperty().equalsIgnoreCase("location")) {
						// The address label is forced to font size 5 before ellipsizing, so the
						// measurement uses the size that is printed.
						text.format.fontSize = "5";
						text.text = CalcViewRectUtil.getEllipticalSingLineString(context, text.format.fontFace, text.format.fontSize, markerData.getAddressStr(), 1.0f, 204);
					}

				} else {
					return true;
				}
			}
		}

		return true;
	}
	/**
	 * Volatile so the wait loop sees the value the Mapbox listener writes, even when the callback
	 * runs on another thread.
	 */
	private volatile Boolean mapboxSyncLock = false;
	/**
	 * Returns a new list of entries marked as the main icon of an overlap group, or null when no
	 * marker list was built.
	 */
	private List<SnapsMapBoxData> getMapboxMarkerDataList() {
		if(arrMapboxDataList == null) return null;
		
		List<SnapsMapBoxData> markerDatas = new ArrayList<SnapsMapBoxData>();
		for(SnapsMapBoxData temp :  arrMapboxDataList) {
			if(temp.isMainOfOverlapIcon())
				markerDatas.add(temp);
		}

		return markerDatas;
	}
	
	/**
	 * 표지에서 snsproperty 가 profile 이 아닌 레이아웃을 SNS 책 표지 레이아웃으로 표시한다.
	 * @param page
	 */
	private void setCoverEditable(SnapsPage page) {
		// Flags every layout on the cover as an SNS book cover image except layouts whose
		// snsproperty is "profile".
		Iterator<SnapsControl> items = page.getLayerLayouts().iterator();
		while(items.hasNext()) {
			SnapsControl control = items.next();
			if(control instanceof SnapsLayoutControl && !control.getSnsproperty().equals("profile")) {
				((SnapsLayoutControl) control).isSnsBookCover = true;
			}
		}
	}
	
	/**
	 * 해당 페이지를 가져온다.
	 * @param template template
	 * @param pageType 가져올 페이지 타입 <br>
	 * @return
	 */
	protected SnapsPage getPage(SnapsTemplate template, InstagramBookPageType pageType) {
		// The index comes from the page type and is applied to the list as it stands, so earlier
		// removals shift which page is returned.
		return template.pageList.get(pageType.getIndex());
	}
	
	/**
	 * SNS.책 띠지 설정
	 * @param template template
	 * @param coverPage 표지 페이지
	 */
	private void setCoverSpineText(SnapsTemplate template, SnapsPage coverPage) {
		// Takes the first text control marked for vertical display; the loop casts every item in
		// the list to SnapsTextControl.
		SnapsTextControl verticalText = null;
		Iterator<SnapsControl> items = coverPage.getTextControlList().iterator();
		while(items.hasNext()) {
			SnapsControl control = items.next();
			if(control != null && ((SnapsTextControl) control).format.verticalView.equals("true")) {
				verticalText = (SnapsTextControl) control;
				break;
			}
		}
		
		if(verticalText != null) {
			// The copy becomes the right-aligned date range on the spine, while the original
			// vertical control takes the cover title; both use size 7, and the original is
			// registered as the template's stick text.
			SnapsTextControl spine = verticalText.copyControl();
			spine.format.align = "right";
			
			verticalText.text = this.maker.getCoverTitle();
			spine.text = ""+BookMaker.getFormattedDateString(this.maker.getStartDate(), "yyyy. MM") + " - "+  BookMaker.getFormattedDateString(this.maker.getEndDate(), "yyyy. MM");
			
			verticalText.format.fontFace = "스냅스 윤고딕 330";
			spine.format.fontFace = "Roboto";
			
			verticalText.format.fontSize = "7";
			spine.format.fontSize = "7";
			verticalText.format.auraOrderFontSize = "7";
			spine.format.auraOrderFontSize = "7";
			
			coverPage.addControl(spine);
			
			template.setSNSBookStick(verticalText);
		}
	}

	/**
	 * 이미지 정보를 반환한다. <br>
	 * SNS 책 치고 피드이미지 최대 사용으로 반환 <br>
	 * @param data {@link ImageData}
	 */
	public ImageInfo getImageInfo(ImageData data) {
		// Width and height fall back in order: the max-resolution size, then the standard size,
		// then a size parsed from the URL, and otherwise 640 x 640. For example, maxImageResSize
		// {1080, 1350} gives 1080 x 1350.
		ImageInfo info = new ImageInfo();

		info.large = data.standardUrl;
		info.medium = data.lowUrl;
		info.small = data.lowUrl;
		
		// The largest image URL is preferred, and the standard URL is used when it is missing or
		// empty.
		info.original = (data.maxImageUrl != null && data.maxImageUrl.length() > 0 ? data.maxImageUrl : data.standardUrl);

		info.setOriginWidth("640");
		info.setOriginHeight("640");

		if (data.maxImageResSize != null && data.maxImageResSize.length > 1 && data.maxImageResSize[0] > 0 && data.maxImageResSize[1] > 0) {
			info.setOriginWidth(data.maxImageResSize[0] + "");
			info.setOriginHeight(data.maxImageResSize[1] + "");

		} else if (data.standardResSize != null && data.standardResSize.length > 1 && data.standardResSize[0] > 0 && data.standardResSize[1] > 0) {
			info.setOriginWidth(data.standardResSize[0] + "");
			info.setOriginHeight(data.standardResSize[1] + "");
		}
		else if (info.original != null && info.original.length() > 0) {
			int[] resolution = ImageData.getSizeFromInstagramImageUrl(info.original);
			if (resolution != null && resolution.length > 1) {
				if (resolution[0] > 0 && resolution[1] > 0) {
					info.setOriginWidth("" + resolution[0]);
					info.setOriginHeight("" + resolution[1]);
				}
			}
		}

		return info;
	}

	/**
	 * controlName 을 이용하여 맞는 imagedata를 가져온다.
	 * @param controlName
	 * @param pageType
	 * @param snapsThumbnailIdx
	 * @return
	 */
	protected ImageInfo getImageData(String controlName, InstagramBookPageType pageType, int snapsThumbnailIdx) {
		// Maps a property name and page type to an image: the best post on the cover, the profile
		// on the title page, a thumbnail by index, and the first or last post on the end page. Any
		// other pair returns null and leaves the layout unchanged.
		if(pageType == InstagramBookPageType.COVER) {
			if("best".equals(controlName)) {
				return getImageInfo(maker.getBestPost().image);
			}
		} else if(pageType == InstagramBookPageType.TITLE) {
			if("profile".equals(controlName)) {
				return getImageInfo(maker.getUser().profile);
			}
		} else if(pageType == InstagramBookPageType.THUMB) {
			if("best".equals(controlName)) {
				if(snapsThumbnailIdx > -1 && maker.getThumbImageList() != null && maker.getThumbImageList().size() > snapsThumbnailIdx) {
					return getImageInfo(maker.getThumbImageList().get(snapsThumbnailIdx));					
				}
			}
		} else if(pageType == InstagramBookPageType.END_PAGE) {
			if("first".equals(controlName)) {
				return getImageInfo(maker.getPostList().get(0).image);
			} else if("end".equals(controlName)) {
				return getImageInfo(maker.getPostList().get(maker.getPostList().size() - 1).image);
			}
		}
		
		return null;
	}

	/**
	 * controlName 과 format_title을 이용하여 맞는 text를 가져온다.
	 * @param controlName
	 * @param format_title
	 * @param pageType
	 * @return
	 */
	protected String getTextData(String controlName, String format_title, InstagramBookPageType pageType) {
		// Returns an empty string when nothing matches, and setDataControls then falls back to the
		// control's emptyText.
		if(pageType == InstagramBookPageType.COVER) {
			if("title".equals(controlName)) {
				return maker.getCoverTitle();
			} else if("period".equals(controlName)) {
				if("YYYY. MM - YYYY. MM".equals(format_title)) {
					return BookMaker.getFormattedDateString(this.maker.getStartDate(), "yyyy. MM") + " - "+  BookMaker.getFormattedDateString(this.maker.getEndDate(), "yyyy. MM");
				}
			}
		} else if(pageType == InstagramBookPageType.TITLE) {
			if("id".equals(controlName)) {
				// The name is ellipsized with the title page's id font when that control was
				// captured; otherwise the full name is returned.
				return (this.id != null ? CalcViewRectUtil.getEllipticalSingLineString(context, id.format.fontFace, id.format.fontSize, maker.getUser().name, 1.0f, 200) : maker.getUser().name);
			} else if("nickname".equals(controlName)) {
				return (this.nickname != null ? CalcViewRectUtil.getEllipticalSingLineString(context, nickname.format.fontFace, nickname.format.fontSize, maker.getUser().fullname, 1.0f, 201) : maker.getUser().fullname);
			} else if("totalpost".equals(controlName)) {
				return ""+ (maker.getPostList() != null ? maker.getPostList().size() : 0);
			} else if("followers".equals(controlName)) {
				return BookMaker.getScaledNumberString(maker.getUser().follower);
			} else if("follows".equals(controlName)) {
				return BookMaker.getScaledNumberString(maker.getUser().follow);
			}
		} else if(pageType == InstagramBookPageType.END_PAGE) {
			if("startdate".equals(controlName)) {
				if("dd Mmm yyyy".equals(format_title)) {
					return BookMaker.getFormattedDateString(maker.getStartDate(), "dd MMM yyyy");
				}
			} else if("enddate".equals(controlName)) {
				if("dd Mmm yyyy".equals(format_title)) {
					return BookMaker.getFormattedDateString(maker.getEndDate(), "dd MMM yyyy");
				}
			}
		}
		
		return "";
	}

	/**
	 * 특정 페이지에 데이터를 조회해서 데이터를 채워넣는다.
	 * @param page 
	 * @param pageType
	 */
	protected void setDataControls(SnapsPage page, InstagramBookPageType pageType) {
		// Fills a page in two passes: image layouts from getImageData, then text controls from
		// getTextData.
		Iterator<SnapsControl> items = page.getLayerLayouts().iterator();
		while (items.hasNext()) {
			SnapsControl layout = items.next();
			if (layout instanceof SnapsLayoutControl) {
				SnapsLayoutControl snapsLayout = (SnapsLayoutControl) layout;

				int layoutIndex = -1;
				if (snapsLayout.regValue != null && snapsLayout.regValue.length() >= 1) {
					// The numeric regValue is passed on as the thumbnail index, and a missing
					// value passes -1, which selects no thumbnail.
					layoutIndex = Integer.parseInt(snapsLayout.regValue);
				}

				ImageInfo img = getImageData(snapsLayout.getSnsproperty(), pageType, layoutIndex);
				if (img != null) {
					MyPhotoSelectImageData imgData = new MyPhotoSelectImageData();
					imgData.KIND = 7;
					imgData.PATH = img.original;
					imgData.THUMBNAIL_PATH = img.original;
					imgData.F_IMG_WIDTH = img.getOriginWidth();
					imgData.F_IMG_HEIGHT = img.getOriginHeight();
					imgData.cropRatio = snapsLayout.getRatio();

					snapsLayout.imgData = imgData;

					snapsLayout.imagePath = imgData.PATH;
					snapsLayout.thumPath = imgData.THUMBNAIL_PATH;
					snapsLayout.imageLoadType = imgData.KIND;
					snapsLayout.angle = "0";
					snapsLayout.isImageFull = false;
				}
			}
		}

		Iterator<SnapsControl> textControls = page.getLayerControls().iterator();
		while (textControls.hasNext()) {
			SnapsControl control = textControls.next();
			if (control instanceof SnapsTextControl) {
				String controlText = null;
				// Controls with an empty snsproperty skip the lookup, so only their emptyText can
				// apply.
				if (control.getSnsproperty().length() != 0){
					controlText = getTextData(control.getSnsproperty(), control.getFormat(), pageType);
				}

				if (controlText == null || controlText.equals("")) {
					SnapsTextControl text = (SnapsTextControl) control;
					// When emptyText is also empty, the template's own text is kept.
					if (!text.emptyText.equals("")) {
						text.text = text.emptyText;
					}
				} else {
					((SnapsTextControl) control).text = controlText;
				}
			}
		}
	}
	
	
	/**
	 * Receives the progress percentage; addProgress never passes a value above 100.
	 */
	public interface ProgressListener {
		void updateProgress(int percent);
	}
	


}

/*
 * Builds the Instagram photobook preview screen on top of SNSBookFragmentActivity. For a new book,
 * makeBookLayout starts two pieces of work that may finish in either order: BookMaker reports
 * image and comment requests through a listener, while a background task downloads the template.
 * Two flags record each finish, and whichever finishes second calls calcTemplate, which lays out
 * the pages, applies the template and calls loadFinish. In edit mode, getLoadSaveXML instead loads
 * the saved project XML, restores the template id and price info, and applies that template.
 */
package com.melrito.mobile.activity.book;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrito.common.data.img.MyPhotoSelectImageData;
import com.melrito.common.data.request.GetTemplateLoad;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.common.utils.net.xml.GetParsedXml;
import com.melrito.common.utils.thread.ATask;
import com.melrito.common.utils.ui.FontUtil;
import com.melrito.common.utils.ui.MessageUtil;
import com.melrito.common.utils.ui.StringUtil;
import com.melrito.instagram.model.sns.instagram.PostData;
import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.instagram.utils.instagram.InstagramApp.BookMaker;
import com.melrito.instagram.utils.instagram.InstagramApp.BookMaker.CompleteListener;
import com.melrito.mobile.R;
import com.melrito.mobile.activity.edit.view.CircleProgressView;
import com.melrito.mobile.activity.edit.view.custom_progress.SnapsTimerProgressView;
import com.melrito.mobile.activity.edit.view.custom_progress.SnapsTimerProgressViewFactory;
import com.melrito.mobile.activity.themebook.PhotobookCommonUtils;
import com.melrito.mobile.mapbox.custom.MapBoxForInstagramBookByLegacySDK;
import com.melrito.mobile.order.order_v2.SnapsOrderManager;
import com.melrito.mobile.order.order_v2.datas.SnapsOrderState;

import errorhandle.logger.Logg;
import errorhandle.logger.SnapsInterfaceLogDefaultHandler;

import java.util.ArrayList;
import java.util.Collections;

public class InstagramBookFragmentActivity extends SNSBookFragmentActivity {

	private MapBoxForInstagramBookByLegacySDK snapsMapbox = null;
	private InstagramBookDrawManager drawManager;

	/**
	 * These flags gate calcTemplate: one is set when the image requests are finished, the other
	 * when the template download succeeds.
	 */
	private boolean getMaxImageDone;
	private boolean getTemplateDone;

	@Override
	protected void initByType() {
		type = 2; // Instagram book

		snapsMapbox = new MapBoxForInstagramBookByLegacySDK(this, mRootView);

		RelativeLayout layout = new RelativeLayout(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		// Added at index 0 so the full-size layout sits behind the views already in mRootView.
		mRootView.addView(layout, 0);

		// In edit mode, templateId is taken from Config in getLoadSaveXML instead.
		if (!IS_EDIT_MODE) {
			BookMaker bm = InstagramApp.BookMaker.getInstance();
			if (bm != null) {
				templateId = bm.getTemplateId();
				productCode = bm.getProductCode();
			}
		}
	}

	@Override
	protected ArrayList<MyPhotoSelectImageData> getMyPhotoSelectImageData(boolean loadDB) {
		// loadDB is not used; the images come only from the current _template.
		ArrayList<MyPhotoSelectImageData> vector = PhotobookCommonUtils.getImageListFromTemplate(_template);

		if (vector == null) {
			return null;
		}

		ArrayList<MyPhotoSelectImageData> finalVect = new ArrayList<MyPhotoSelectImageData>();
		for (MyPhotoSelectImageData item : vector) {
			if (item != null) {
				finalVect.add(item);
			}
		}

		Collections.sort(finalVect, new PhotobookCommonUtils.ImageCompare());

		vector = new ArrayList<MyPhotoSelectImageData>();

		// keep only the image kinds that are placed in the book
		for (MyPhotoSelectImageData item : finalVect) {
			// Only KIND 1, 3, 4 and 11 reach vector; any other kind, such as 2, matches no case
			// and is dropped.
			if (item != null && item.KIND != 0 && item.KIND != 5
					&& item.KIND != 7) {
				switch (item.KIND) {
					case 1:
					case 11:
					case 3:
					case 4: {
						// Each kept item has isModify set to -1 before it is returned.
						item.isModify = -1;

						vector.add(item);

						break;
					}
				}
			}
		}

		return vector;
	}

	@Override
	protected void onPageSelect(int page) {
		String bookTitle = getResources().getString(R.string.preview);
		currentPage = page;
		String pageString;

		if (currentPage == 0) {
			pageString = "(" + getString(R.string.cover) + ")";
		} else if (currentPage == 1) {
			pageString = "(" + getString(R.string.title) + ")";
		} else if (currentPage == 2) {
			pageString = "(" + getString(R.string.photos) + ")";
		} else {
			// From page 3 on, each list entry is a two-page spread after the cover, title and
			// photos. For example, page 3 gives pageNum 4, and with 10 entries in _pageList,
			// maxPageNum is (10 - 3) * 2 + 3 = 17, so the title reads "(4,5 / 17 p)".
			int pageNum = (currentPage - 2) * 2 + 2;
			int maxPageNum = (_pageList.size() - 3) * 2 + 3;

			pageString = String.format("(%d,%d / %d p)", pageNum, pageNum + 1, maxPageNum);
		}

		bookTitle += " " + pageString;

		((TextView) findViewById(R.id.btnTopTitle)).setText(bookTitle);
	}

	@Override
	protected SNSBookRecorder.SNSBookInfo getSNSBookInfo() {
		// Edit mode rebuilds the info from the save XML; otherwise it comes from drawManager,
		// which is null until makeBookLayout has run.
		if (IS_EDIT_MODE) {
			return createSNSBookInfoFromSaveXml();
		} else {
			if (drawManager != null) {
				return drawManager.getInfo();
			} else {
				return null;
			}
		}
	}

	@Override
	protected void makeBookLayout() {
		int imageProgress = 0;
		int commentProgress = 0;
		// Both flags are reset on each layout, so calcTemplate waits for both pieces of work
		// again.
		getMaxImageDone = false;
		getTemplateDone = false;

		drawManager = new InstagramBookDrawManager(this);
		drawManager.setMapBoxUtil(snapsMapbox);
		drawManager.setProgressListener(new InstagramBookDrawManager.ProgressListener() {

			@Override
			public void updateProgress(final int per) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CircleProgressView.getInstance(InstagramBookFragmentActivity.this).setValue(per);
					}
				});
			}
		});

		BookMaker bm = InstagramApp.BookMaker.getInstance();
		if (bm != null) {
			ArrayList<CompleteListener> processes = bm.getProcessList();
			// The progress totals are the number of pending image processes and the number of
			// posts; both stay 0 when BookMaker has no instance.
			imageProgress = processes != null ? processes.size() : 0;
			ArrayList<PostData> post = bm.getPostList();
			commentProgress = post != null ? post.size() : 0;

			drawManager.initProgress(imageProgress, commentProgress);
		}

		// imageProgress above 0 implies bm was non-null; with no image processes, the image side
		// counts as finished at once.
		if (imageProgress > 0) {
			bm.setimageAndCommentListener(new CompleteListener() {

				@Override
				public void onComplete(Object obj) {
					drawManager.addProgress(InstagramBookDrawManager.PROCESS_TYPE_REQUEST_ONCE);

					// Each call adds one request step. When the list passed in is empty, the image
					// work is done, so calcTemplate starts if the template is already in.
					ArrayList<?> pendingRequests = (ArrayList<?>) obj;
					if (pendingRequests.size() < 1)
						getMaxImageDone = true;
					if (getMaxImageDone && getTemplateDone)
						calcTemplate();
				}
			});
		} else {
			getMaxImageDone = true;
		}

		ATask.executeVoid(new ATask.OnTask() {
			// This stays false unless the download runs and succeeds; a false value makes onPost
			// show an error and close the screen.
			boolean isSuccessDownload = false;

			@Override
			public void onPre() {
				CircleProgressView.getInstance(InstagramBookFragmentActivity.this).setMessage(
						getString(R.string.instagram_book_making_msg));
				CircleProgressView.getInstance(InstagramBookFragmentActivity.this).load("view_progress");
			}

			@Override
			public void onBG() {
				if (!IS_EDIT_MODE) {
					isSuccessDownload = downloadTemplate(templateId);
				}
			}

			@Override
			public void onPost() {
				if (isSuccessDownload) {
					getTemplateDone = true;
					// The template is ready; calcTemplate starts here only if the image requests
					// finished first, otherwise the listener starts it.
					if (getMaxImageDone)
						calcTemplate();
				} else {
					MessageUtil.toast(InstagramBookFragmentActivity.this, getString(R.string.kakao_book_make_err_template_download));
					finishActivity();
				}
			}
		});
	}

	@Override
	protected void getLoadSaveXML(final Activity curAct) {
		// The saved project is fetched by appending its project code as the prmProjCode parameter.
		final String newURL = SnapsAPI.GET_API_SAVE_XML() + "&prmProjCode=" + Config.getPROJ_CODE();
		Logg.d("storyBook save url", newURL);

		ATask.executeVoid(new ATask.OnTask() {

			SnapsTemplate template = null;

			@Override
			public void onPre() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				SnapsTimerProgressView.showProgress(curAct, SnapsTimerProgressViewFactory.eTimerProgressType.PROGRESS_TYPE_LOADING,
						getString(R.string.templete_data_downloaing));
			}

			@Override
			public void onBG() {
				template = GetTemplateLoad.getTemplateByXmlPullParser(newURL, true,
						SnapsInterfaceLogDefaultHandler.createDefaultHandler());

				if (template != null) {
					// calcTextControl runs only when parsing returned a template; a null result is
					// reported in onPost.
					calcTextControl(template);
				}

				String storyName = Config.getPROJ_NAME();
				BookMaker bm = InstagramApp.BookMaker.getInstance();
				if (bm != null) {
					bm.setCoverTitle(storyName);
				}

				if (IS_EDIT_MODE) {
					String PROJ_CODE = Config.getPROJ_CODE();

					templateId = Config.getTMPL_CODE();

					// Edit mode also restores the template id and the price info from the saved
					// project's codes.
					saveXMLPriceInfo = GetParsedXml.getProductPriceInfo(PROJ_CODE,
							SnapsInterfaceLogDefaultHandler.createDefaultHandler());
				}
			}

			@Override
			public void onPost() {
				if (template == null) {
					MessageUtil.toast(curAct, getString(R.string.kakao_book_make_err_template_download));
					finishActivity();
				} else {
					setTemplate(template);
					SnapsTimerProgressView.destroyProgressView();
					// The info dialog appears only when checkBookPageCount passes, and a
					// notification is requested when the order was paused with PAUSE_APPLICATION.
					if (checkBookPageCount()) {
						showSNSBookInfoDialog();
					}

					if (SnapsOrderManager.getSnapsOrderStatePauseCode().equalsIgnoreCase(SnapsOrderState.PAUSE_APPLICATION)) {
						requestNotifycation();
					}
				}
			}
		});
	}

	/**
	 * Clears the selected posts first, then in the background builds the pages from multiTemplate,
	 * stores the cover title as the project name, downloads fonts and applies the template.
	 */
	private void calcTemplate() {
		ATask.executeVoid(new ATask.OnTask() {
			BookMaker maker = InstagramApp.BookMaker.getInstance();

			@Override
			public void onPre() {
				maker.clearSelectedPosts();
			}

			@Override
			public void onPost() {
				loadFinish();
			}

			@Override
			public void onBG() {
				drawManager.makePages(multiTemplate);
				Config.setPROJ_NAME(maker.getCoverTitle());

				FontUtil.downloadFontFiles(InstagramBookFragmentActivity.this, multiTemplate.fonts);

				// 99 is reported before setTemplate and 100 only after it, so the bar is full only
				// once the template is applied.
				drawManager.updateProgress(99);
				setTemplate(multiTemplate);
				drawManager.updateProgress(100);
			}
		});
	}

	@Override
	protected void setTemplate(SnapsTemplate template) {
		BookMaker bm = InstagramApp.BookMaker.getInstance();
		// A non-empty paper code from BookMaker replaces the template's own F_PAPER_CODE before
		// the base class applies it.
		String paperCode = bm.getPaperCode();
		if (!StringUtil.isEmpty(paperCode)) {
			template.info.F_PAPER_CODE = paperCode;
		}

		super.setTemplate(template);

		if (drawManager != null) {
			// Copies the page count from _pageList after the base class has applied the template.
			drawManager.totalPage = _pageList.size();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (snapsMapbox != null) {
			snapsMapbox.releaseInstance();
		}
	}
}

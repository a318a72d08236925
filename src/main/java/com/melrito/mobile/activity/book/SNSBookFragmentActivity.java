package com.melrito.mobile.activity.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrito.common.data.img.MyPhotoSelectImageData;
import com.melrito.common.data.request.GetTemplateLoad;
import com.melrito.common.structure.SnapsTemplate;
import com.melrito.common.structure.control.SnapsControl;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.structure.control.SnapsTextControl;
import com.melrito.common.structure.page.SnapsPage;
import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.constant.SnapsAPI;
import com.melrito.common.utils.net.xml.SaveXMLPriceInfo;
import com.melrito.common.utils.ui.MessageUtil;
import com.melrito.mobile.R;
import com.melrito.mobile.activity.edit.view.CircleProgressView;
import com.melrito.mobile.activity.edit.view.custom_progress.SnapsTimerProgressView;

import java.util.ArrayList;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;

/**
 * The making screen of an SNS book: makes the book (or, in edit mode, loads a saved one) and
 * previews it page by page.
 */
public abstract class SNSBookFragmentActivity extends Activity {
	/** Intent extra: true opens the saved project of Config's project code. */
	public static final String EXTRA_EDIT_MODE = "IS_EDIT_MODE";

	protected int type;
	protected RelativeLayout mRootView;
	protected boolean IS_EDIT_MODE;
	protected String templateId;
	protected String productCode;
	protected SnapsTemplate _template;
	protected ArrayList<SnapsPage> _pageList;
	/** The downloaded template the pages are made from. */
	protected SnapsTemplate multiTemplate;
	protected int currentPage;
	protected SaveXMLPriceInfo saveXMLPriceInfo;

	private LinearLayout pageView;

	/** Sets type and what the subclass needs before the book is made or loaded. */
	protected abstract void initByType();

	/** Makes a new book: downloads the template, fills it, then calls setTemplate and loadFinish. */
	protected abstract void makeBookLayout();

	/** Loads the saved project (edit mode), then calls setTemplate. */
	protected abstract void getLoadSaveXML(Activity curAct);

	/** Shows which page is current (the title view). */
	protected abstract void onPageSelect(int page);

	protected abstract SNSBookRecorder.SNSBookInfo getSNSBookInfo();

	/** The images the book places. */
	protected abstract ArrayList<MyPhotoSelectImageData> getMyPhotoSelectImageData(boolean loadDB);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_book);
		mRootView = (RelativeLayout) findViewById(R.id.sns_book_root);
		pageView = (LinearLayout) findViewById(R.id.sns_book_page);
		findViewById(R.id.btnPagePrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(currentPage - 1);
			}
		});
		findViewById(R.id.btnPageNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(currentPage + 1);
			}
		});

		Config.setIS_MAKE_RUNNING(true);
		IS_EDIT_MODE = getIntent().getBooleanExtra(EXTRA_EDIT_MODE, false);

		initByType();
		if (IS_EDIT_MODE) {
			getLoadSaveXML(this);
		} else {
			makeBookLayout();
		}
	}

	@Override
	protected void onDestroy() {
		Config.setIS_MAKE_RUNNING(false);
		super.onDestroy();
	}

	/** Runs off the main thread; the template ends up in multiTemplate. */
	protected boolean downloadTemplate(String templateId) {
		multiTemplate = GetTemplateLoad.getTemplateByXmlPullParser(SnapsAPI.GET_API_TEMPLATE(templateId), false,
				SnapsInterfaceLogDefaultHandler.createDefaultHandler());
		return multiTemplate != null;
	}

	/** Takes the book's pages (from any thread) and shows the first. */
	protected void setTemplate(SnapsTemplate template) {
		_template = template;
		_pageList = template.pageList;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPage(0);
			}
		});
	}

	/** The made book is in: the progress goes and the book's info shows. */
	protected void loadFinish() {
		CircleProgressView.getInstance(this).close();
		if (checkBookPageCount()) {
			showSNSBookInfoDialog();
		}
	}

	protected void finishActivity() {
		CircleProgressView.getInstance(this).close();
		SnapsTimerProgressView.destroyProgressView();
		finish();
	}

	/** A saved project's text controls get their order font sizes, as a made book's do. */
	protected void calcTextControl(SnapsTemplate template) {
		for (SnapsPage page : template.pageList) {
			page.setTextControlFont(1.0f);
		}
	}

	/** A book needs a page of posts after cover, title and thumbnails; without one the screen closes. */
	protected boolean checkBookPageCount() {
		if (_pageList != null && _pageList.size() > 3) {
			return true;
		}
		MessageUtil.toast(this, getString(R.string.instagram_book_error_no_photo_exist));
		finishActivity();
		return false;
	}

	protected void showSNSBookInfoDialog() {
		SNSBookRecorder.SNSBookInfo info = getSNSBookInfo();
		if (info == null) {
			return;
		}
		String message = info.getPeriod() + "\n" + getString(R.string.sns_book_info_pages, info.getPageCount());
		if (info.isMaxPageEdited()) {
			message += "\n" + getString(R.string.sns_book_info_max_page_edited);
		}
		new AlertDialog.Builder(this).setTitle(info.getUserName()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Asks to be reminded of a paused order; the order flow is not part of this app slice. */
	protected void requestNotifycation() {
	}

	/** The info of a saved book, read from its pages: the user's id, profile image and period. */
	protected SNSBookRecorder.SNSBookInfo createSNSBookInfoFromSaveXml() {
		SNSBookRecorder.SNSBookInfo info = new SNSBookRecorder.SNSBookInfo();
		for (SnapsPage page : _pageList) {
			for (SnapsControl control : page.getLayerLayouts()) {
				if (control.getSnsproperty().equals("profile")) {
					info.setThumbUrl(((SnapsLayoutControl) control).imagePath);
				}
			}
			// The title page's id comes before the post pages' ones.
			SnapsTextControl id = page.getTextControl("id");
			if (id != null && info.getUserName() == null) {
				info.setUserName(id.text);
			}
			SnapsTextControl period = page.getTextControl("period");
			if (period != null) {
				info.setPeriod(period.text);
			}
		}
		info.setPageCount("" + _pageList.size());
		return info;
	}

	/** A plain view of the page's controls: image layouts by their image, text controls by their text. */
	private void showPage(int page) {
		if (_pageList == null || page < 0 || page >= _pageList.size()) {
			return;
		}
		onPageSelect(page);

		pageView.removeAllViews();
		SnapsPage snapsPage = _pageList.get(page);
		for (SnapsControl control : snapsPage.getLayerLayouts()) {
			addPageText("[" + control.getSnsproperty() + "] " + ((SnapsLayoutControl) control).imagePath);
		}
		for (SnapsControl control : snapsPage.getTextControlList()) {
			addPageText(((SnapsTextControl) control).text);
		}
	}

	private void addPageText(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		pageView.addView(view);
	}
}

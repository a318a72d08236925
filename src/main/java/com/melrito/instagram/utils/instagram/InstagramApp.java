package com.melrito.instagram.utils.instagram;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrito.common.utils.net.xml.GetParsedXml;
import com.melrito.common.utils.pref.Setting;
import com.melrito.instagram.model.sns.instagram.CommentData;
import com.melrito.instagram.model.sns.instagram.ImageData;
import com.melrito.instagram.model.sns.instagram.LocationData;
import com.melrito.instagram.model.sns.instagram.PostData;
import com.melrito.instagram.model.sns.instagram.UserData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import errorhandle.logger.SnapsInterfaceLogDefaultHandler;

/**
 * Instagram API (v1) access.
 */
public class InstagramApp {
	/** The setting under which the app's Instagram sign-in keeps its access token. */
	public static final String PREF_ACCESS_TOKEN = "instagram_access_token";

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static String getApiBase() {
		return System.getProperty("instagram.api", "https://api.instagram.com/v1");
	}

	private static JSONObject getJson(String url) throws Exception {
		String body = GetParsedXml.getXmlString(url, SnapsInterfaceLogDefaultHandler.createDefaultHandler());
		if (body == null) throw new IOException("GET failed: " + url);
		return new JSONObject(body);
	}

	private static int[] size(JSONObject res) {
		return new int[] { res.optInt("width"), res.optInt("height") };
	}

	private static ImageData parseImage(JSONObject images) throws Exception {
		JSONObject standard = images.getJSONObject("standard_resolution");
		JSONObject low = images.optJSONObject("low_resolution");
		ImageData image = new ImageData();
		image.standardUrl = standard.getString("url");
		image.standardResSize = size(standard);
		image.lowUrl = low != null ? low.getString("url") : image.standardUrl;
		return image;
	}

	private static UserData parseUser(JSONObject o) {
		UserData user = new UserData();
		user.name = o.optString("username");
		user.fullname = o.optString("full_name");
		user.profile = new ImageData();
		user.profile.standardUrl = user.profile.lowUrl = o.optString("profile_picture");
		JSONObject counts = o.optJSONObject("counts");
		if (counts != null) {
			user.follower = counts.optInt("followed_by");
			user.follow = counts.optInt("follows");
		}
		return user;
	}

	private static int count(JSONObject o, String name) {
		JSONObject c = o.optJSONObject(name);
		return c != null ? c.optInt("count") : 0;
	}

	private static PostData parsePost(JSONObject o) throws Exception {
		PostData post = new PostData();
		post.id = o.getString("id");
		post.type = "video".equals(o.optString("type")) ? 1 : 0;
		post.createdDate = new Date(o.getLong("created_time") * 1000);
		post.image = parseImage(o.getJSONObject("images"));
		if (o.optJSONObject("videos") != null) post.video = parseImage(o.getJSONObject("videos"));
		JSONObject caption = o.optJSONObject("caption");
		if (caption != null) post.caption = caption.optString("text");
		post.likeCount = count(o, "likes");
		post.commentCount = count(o, "comments");
		JSONObject loc = o.optJSONObject("location");
		if (loc != null) {
			post.location = new LocationData();
			post.location.name = loc.optString("name");
			post.location.lat = loc.optDouble("latitude", 0);
			post.location.lon = loc.optDouble("longitude", 0);
		}
		post.owner = parseUser(o.getJSONObject("user"));
		return post;
	}

	/**
	 * Gathers what an Instagram book is made of: the user, the posts of the period (oldest
	 * first) and, per post, its comments and largest image.
	 */
	public static class BookMaker {
		private static BookMaker instance;

		public static synchronized BookMaker getInstance() {
			if (instance == null) instance = new BookMaker();
			return instance;
		}

		public boolean getComments;
		private boolean getPhotos;
		private Context context;
		private String productCode, templateId, paperCode, coverTitle, startDateString, endDateString;
		private Date startDate, endDate;
		private UserData user;
		private final ArrayList<PostData> postList = new ArrayList<PostData>();
		private final ArrayList<CompleteListener> processList = new ArrayList<CompleteListener>();
		private final ArrayList<String> selectedPostKeys = new ArrayList<String>();
		private CompleteListener imageAndCommentListener;
		private Handler mainHandler;

		public interface CompleteListener {
			void onComplete(Object obj);
		}

		/** The context whose settings hold the access token. */
		public void setContext(Context context) {
			this.context = context.getApplicationContext();
		}

		/**
		 * @param comments whether comments are fetched and printed
		 * @param photos whether each post's largest image is fetched
		 * @param startDate first day of the period, yyyyMMdd
		 * @param endDate last day of the period, yyyyMMdd
		 */
		public void init(String prodCode, String templateId, String paperCode, String coverTitle, String startDate, String endDate,
						 boolean comments, boolean photos) {
			this.productCode = prodCode;
			this.templateId = templateId;
			this.paperCode = paperCode;
			this.coverTitle = coverTitle;
			this.startDateString = startDate;
			this.endDateString = endDate;
			this.getComments = comments;
			this.getPhotos = photos;
			user = null;
			postList.clear();
			processList.clear();
			selectedPostKeys.clear();
			imageAndCommentListener = null;
		}

		/**
		 * Fetches the user and the posts of the period on a worker thread and calls the
		 * listener there (a failed fetch leaves the post list empty); then runs the per-post
		 * requests one by one.
		 *
		 * @throws ParseException when a date given to init is not yyyyMMdd
		 */
		public void execute(final CompleteListener listener) throws ParseException {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			startDate = format.parse(startDateString);
			endDate = format.parse(endDateString);
			final String token = Setting.getString(context, PREF_ACCESS_TOKEN);
			mainHandler = new Handler(Looper.getMainLooper());

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						user = parseUser(getJson(getApiBase() + "/users/self?access_token=" + token).getJSONObject("data"));
						fetchPosts(getApiBase() + "/users/self/media/recent?access_token=" + token);
					} catch (Exception e) {
						e.printStackTrace();
					}

					ArrayList<PostRequest> requests = new ArrayList<PostRequest>();
					for (PostData post : postList) {
						if (getPhotos || (getComments && post.commentCount > 0)) {
							requests.add(new PostRequest(post, token));
						}
					}
					processList.addAll(requests);

					listener.onComplete(postList);

					for (PostRequest request : requests) {
						request.request();
					}
				}
			}).start();
		}

		/** The API answers newest first, page by page; the book keeps the period's posts oldest first. */
		private void fetchPosts(String url) throws Exception {
			long endLimit = endDate.getTime() + DAY_MS;
			ArrayList<PostData> posts = new ArrayList<PostData>();
			while (url != null) {
				JSONObject page = getJson(url);
				JSONArray data = page.getJSONArray("data");
				boolean beforePeriod = false;
				for (int i = 0; i < data.length() && !beforePeriod; i++) {
					PostData post = parsePost(data.getJSONObject(i));
					beforePeriod = post.createdDate.before(startDate);
					if (!beforePeriod && post.createdDate.getTime() < endLimit) posts.add(post);
				}
				JSONObject pagination = page.optJSONObject("pagination");
				String next = pagination != null ? pagination.optString("next_url", null) : null;
				url = beforePeriod || next == null ? null : new URL(new URL(url), next).toString();
			}
			Collections.reverse(posts);
			postList.addAll(posts);
		}

		/** One post's requests; done, it leaves the process list on the main thread and reports the rest. */
		private class PostRequest implements CompleteListener {
			private final PostData post;
			private final String token;

			PostRequest(PostData post, String token) {
				this.post = post;
				this.token = token;
			}

			/** Runs on the worker thread. */
			void request() {
				String url = getApiBase() + "/media/" + post.id;
				if (getPhotos) {
					try {
						JSONObject images = getJson(url + "?access_token=" + token).getJSONObject("data").getJSONObject("images");
						JSONObject max = null;
						for (Iterator<String> keys = images.keys(); keys.hasNext(); ) {
							JSONObject res = images.getJSONObject(keys.next());
							if (max == null || res.optInt("width") > max.optInt("width")) max = res;
						}
						post.image.maxImageUrl = max.getString("url");
						post.image.maxImageResSize = size(max);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (getComments && post.commentCount > 0) {
					try {
						JSONArray data = getJson(url + "/comments?access_token=" + token).getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							CommentData comment = new CommentData();
							comment.content = data.getJSONObject(i).optString("text");
							comment.owner = parseUser(data.getJSONObject(i).getJSONObject("from"));
							post.commentList.add(comment);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onComplete(post);
					}
				});
			}

			@Override
			public void onComplete(Object obj) {
				processList.remove(this);
				if (imageAndCommentListener != null) imageAndCommentListener.onComplete(processList);
			}
		}

		/** Called on the main thread with the requests still pending; an empty list means all are done. */
		public void setimageAndCommentListener(CompleteListener listener) {
			this.imageAndCommentListener = listener;
		}

		public ArrayList<CompleteListener> getProcessList() {
			return processList;
		}

		public ArrayList<PostData> getPostList() {
			return postList;
		}

		public ArrayList<LocationData> getLocationList() {
			ArrayList<LocationData> list = new ArrayList<LocationData>();
			for (PostData post : postList) {
				if (post.location != null) list.add(post.location);
			}
			return list;
		}

		public ArrayList<ImageData> getThumbImageList() {
			ArrayList<ImageData> list = new ArrayList<ImageData>();
			for (PostData post : postList) {
				list.add(post.image);
			}
			return list;
		}

		/** The most liked post (the first of equals). */
		public PostData getBestPost() {
			PostData best = null;
			for (PostData post : postList) {
				if (best == null || post.likeCount > best.likeCount) best = post;
			}
			return best;
		}

		/**
		 * Keys are positions in the photo-remove list, which shows the posts last first; the
		 * posts they name are left out of the book.
		 */
		public void setSelectedPost(ArrayList<String> keys) {
			selectedPostKeys.clear();
			selectedPostKeys.addAll(keys);
		}

		/** Takes the posts picked to be left out from the post list. */
		public void clearSelectedPosts() {
			ArrayList<PostData> removed = new ArrayList<PostData>();
			for (String key : selectedPostKeys) {
				removed.add(postList.get(postList.size() - 1 - Integer.parseInt(key)));
			}
			postList.removeAll(removed);
			selectedPostKeys.clear();
		}

		public UserData getUser() {
			return user;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public String getCoverTitle() {
			return coverTitle;
		}

		public void setCoverTitle(String coverTitle) {
			this.coverTitle = coverTitle;
		}

		public String getTemplateId() {
			return templateId;
		}

		public String getProductCode() {
			return productCode;
		}

		public String getPaperCode() {
			return paperCode;
		}

		public static String getFormattedDateString(Date date, String pattern) {
			return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
		}

		/** 1234 → "1.2k", 2500000 → "2.5m". */
		public static String getScaledNumberString(int number) {
			if (number >= 1000000) return String.format(Locale.US, "%.1fm", number / 1000000f);
			if (number >= 1000) return String.format(Locale.US, "%.1fk", number / 1000f);
			return String.valueOf(number);
		}
	}
}

/*
 * Shows an Instagram user's posts, newest first, in pages of 30 inside the shared SNS photo-remove
 * screen. getData starts the BookMaker fetch, and when it completes imageLoading is called on the
 * UI thread for the current cursor. setLoadIndex then picks a descending index window over the
 * post list, and addImageData turns each post in that window into a map appended to
 * m_arrAllDataList. getDataCount and the post list are both read from the single BookMaker
 * instance, so they agree with each other.
 */
package com.melrito.mobile.activity.google_style_image_selector.ui.fragments.sns.photo_remove;

import com.melrito.common.utils.ui.MessageUtil;
import com.melrito.instagram.model.sns.instagram.PostData;
import com.melrito.instagram.utils.instagram.InstagramApp;
import com.melrito.mobile.R;

import java.util.HashMap;
import java.util.LinkedList;

public class InstagramBookPhotoRemoveFragment extends SNSBookRemoveStyleBaseFragment {
    public static InstagramBookPhotoRemoveFragment getInstance() {
        InstagramBookPhotoRemoveFragment fragment = new InstagramBookPhotoRemoveFragment();
        // The type is set before the fragment is returned, so callers always get type 2 already in
        // place.
        fragment.setType(2);
        return fragment;
    }

    @Override
    protected void setLoadIndex(int iPage, int iListSize) {
        // 페이징 여부(isMoreImg) 체크
        iStartIdx = iListSize - 1 - iPage * 30;
        iEndIdx   = iStartIdx - 30 + 1;

        // A window ending at exactly 0 reaches the first post, so no further page is flagged; on
        // the last page of 75 posts iEndIdx is -15 and this is false.
        isMoreImg = (iEndIdx > 0);
    }

    @Override
    protected boolean addImageData() {
        InstagramApp.BookMaker insta = InstagramApp.BookMaker.getInstance();
        if (insta.getPostList() == null || insta.getPostList().isEmpty()) {
            return false;
        }
        LinkedList<PostData> postQueue = new LinkedList<PostData>();
        // The i > -1 bound clamps a negative iEndIdx on the last page, and null posts are skipped.
        for (int i = iStartIdx; i >= iEndIdx && i > -1; i--) {
            PostData post = insta.getPostList().get(i);
            if (post != null) {
                postQueue.add(post);
            }
        }

        if (postQueue.isEmpty()) {
            return false;
        }

        while (!postQueue.isEmpty()) {
            PostData post = postQueue.poll();
            if (post == null) {
                continue;
            }

            String strThum = null;
            String strTitle = null;
            // A post with an image gets its low-resolution URL and an empty title; a text-only
            // post gets an empty thumbnail; a post with neither keeps both values null.
            if (post.image != null) {
                strThum = post.image.lowUrl;
                strTitle = "";
            } else if (post.caption != null && post.caption.trim().length() > 0) {
                // 텍스트 경우, 썸네일 빈 값, 텍스트 살림.
                strThum = "";
                strTitle = post.caption;
            }

            HashMap<String, String> imgData = new HashMap<String, String>();
            imgData.put("Thumnail", strThum);
            imgData.put("Title", strTitle);
            if (m_arrAllDataList != null) {
                // Id is the list size before this add, so ids run 0, 1, 2 across all pages in the
                // order of adding.
                imgData.put("Id", "" + m_arrAllDataList.size());
                m_arrAllDataList.add(imgData);
            }
        }

        return true;
    }

    @Override
    protected int getDataCount() {
        InstagramApp.BookMaker insta = InstagramApp.BookMaker.getInstance();
        return insta.getPostList() == null ? 0 : insta.getPostList().size();
    }

    @Override
    public boolean isExistAlbumList() {
        return false;
    }

    @Override
    protected void getData() {
        try {
            final InstagramApp.BookMaker maker = InstagramApp.BookMaker.getInstance();
            maker.execute(new InstagramApp.BookMaker.CompleteListener() {
                @Override
                public void onComplete(Object obj) {
                    // The listener may fire after the screen is gone, so it returns early and
                    // touches no views.
                    if (selectAct == null) {
                        return;
                    }

                    if (pd != null) {
                        pd.dismiss();
                    }
                    selectAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty or missing post list ends the screen with a toast rather
                            // than showing an empty grid.
                            if (maker.getPostList() != null && maker.getPostList().size() >= 1) {
                                imageLoading(m_iCursor);
                            } else {
                                MessageUtil.toast(selectAct, getString(R.string.instagram_book_error_no_photo_exist));
                                selectAct.finish();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.toast(selectAct, e.toString());
            selectAct.finish();
        }
    }

    @Override
    protected boolean checkDataManager() {
        return true;
    }
}

package com.melrito.instagram.model.sns.instagram;

import java.util.ArrayList;
import java.util.Date;

/**
 * 인스타그램 포스트
 */
public class PostData {
	public String id;
	/** 0: 사진, 1: 동영상 */
	public int type;
	public ImageData image;
	public ImageData video;
	public LocationData location;
	public ArrayList<CommentData> commentList = new ArrayList<CommentData>();
	public int commentCount;
	public int likeCount;
	public Date createdDate;
	public String caption;
	public UserData owner;
}

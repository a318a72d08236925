package com.melrito.instagram.model.sns.instagram;

/**
 * 인스타그램 사용자
 */
public class UserData {
	public String name;
	public String fullname;
	public ImageData profile;
	public int follower;
	public int follow;
}

package com.melrito.instagram.model.sns.instagram;

public class CommentData {
	public String content;
	public UserData owner;
}

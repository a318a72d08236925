package com.melrito.instagram.model.sns.instagram;

public class LocationData {
	public String name;
	public double lat;
	public double lon;
}

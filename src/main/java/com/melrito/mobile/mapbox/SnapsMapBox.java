/*
 * Base for screens that embed a map: the constructor inflates the map layout, inserts it as the
 * root's first child, behind the existing children, and then runs init. init calls the subclass's
 * defaultMapSetting before the subclass constructor body has run, so subclass fields are not yet
 * set at that point. It then loads the black pin drawable used as the default marker. Static and
 * instance helpers download a URL into a timestamped PNG under the external cache mapbox folder.
 */
package com.melrito.mobile.mapbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.views.MapView;
import com.melrito.common.utils.constant.Config;
import com.melrito.common.utils.ui.BitmapUtil;
import com.melrito.mobile.R;

import java.io.File;

public abstract class SnapsMapBox {

	protected abstract void defaultMapSetting(MapView 	 mapview);
	
	protected MapView 				mMapview			= null;

	protected Activity 				mActivity 			= null;
	
	private Drawable 				mDefaultMarkerDrawable = null;

	public static String			CACHE_PATH = "/snaps/mapbox/";
	
	public SnapsMapBox(final Activity context, RelativeLayout root) {
		mActivity 	= context;
		
		createInstance(root);
	}
	
	private void createInstance(RelativeLayout root){
		// With a null activity or root nothing is inflated, so mMapview stays null and init never
		// runs.
		if(mActivity == null || root == null){
			return;
		}
		
		View view = LayoutInflater.from(mActivity).inflate(R.layout._include_mapbox_legacy_layout, null);
		mMapview = (MapView) view.findViewById(R.id.mapbox_mapview);
		
		root.addView(view, 0);
		
		init();
	}
	
	
	private void init(){
		// If defaultMapSetting throws, the marker drawable is never loaded, and the dimension
		// getters then return 0.
		try {
			defaultMapSetting(mMapview);
			setDefaultMarkerDrawable();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@SuppressWarnings("deprecation")
	protected void setDefaultMarkerDrawable(){
		if(mActivity == null)
			return;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			mDefaultMarkerDrawable = mActivity.getResources().getDrawable(R.drawable.img_mapbox_pin_black, null);
		}else{
			mDefaultMarkerDrawable = mActivity.getResources().getDrawable(R.drawable.img_mapbox_pin_black);
		}
	}
	
	protected Drawable getDefaultMarker(){
		return mDefaultMarkerDrawable;
	}
	
	protected int getDefaultMarkerDimenWidth(){
		if(mDefaultMarkerDrawable == null)
			return 0;
		
		return mDefaultMarkerDrawable.getIntrinsicWidth();
	}

	protected int getDefaultMarkerDimenHeight(){
		if(mDefaultMarkerDrawable == null)
			return 0;
		
		return mDefaultMarkerDrawable.getIntrinsicHeight();
	}

	protected static String getMapboxCacheImgFilePath(Context context) {
        try {
        	String path = Config.getExternalCacheDir(context) + CACHE_PATH;
        	File dir = new File(path);
        	if( !dir.exists()) {
        		dir.mkdirs();
        	}
    		return path;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return "";
    }
	
	protected String saveFile(String addr){
		String file_path = null;
		// Only an address containing a slash is downloaded; otherwise, or when the save fails,
		// null is returned.
		if(addr != null && addr.contains("/")) {
			file_path = getMapboxCacheImgFilePath(mActivity) + "mapbox_" + System.currentTimeMillis() + ".png";
			
			boolean isSaved = BitmapUtil.saveFileFromUrl(addr, file_path);
			if( !isSaved ) {
				file_path = null;
			}
			
		}
		return file_path;
	}
}

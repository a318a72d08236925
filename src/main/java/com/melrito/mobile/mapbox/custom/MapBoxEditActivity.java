/*
 * Shows a map filled with randomly placed test markers, merges overlapping markers into pins
 * labelled with a count, and builds a Mapbox static-image URL for a centered capture region.
 * onCreate first sizes the on-screen region from the fixed output aspect ratio. setMapboxDataList
 * then creates the markers and zooms so they fit that region, and doMarkerClustering draws the
 * grouped pins. Each touch release regroups the pins for the new view. getStaticMapUrl reads the
 * groups left by the latest clustering pass, so the URL always reflects the last regrouping.
 */
package com.melrito.mobile.mapbox.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.constants.TileLayerConstants;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.melrito.common.utils.ui.UIUtil;
import com.melrito.mobile.R;
import com.melrito.mobile.mapbox.recoders.SnapsMapBoxMarker;

import errorhandle.CatchActivity;
import errorhandle.logger.Logg;
import errorhandle.logger.SnapsLogger;
import errorhandle.logger.model.SnapsLoggerClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MapBoxEditActivity extends CatchActivity implements View.OnClickListener {
    private MapView mapView = null;
    /**
     * Groups from the latest clustering pass, each holding a representative marker, its position
     * and a merge counter; rebuilt from scratch on every doMarkerClustering call.
     */
    private List<SnapsMapBoxMarker> m_arrShownMarkerList = new ArrayList<>();
    /**
     * Every generated marker in creation order; index 0 is the representative that clustering
     * always keeps.
     */
    private List<Marker> m_arrMarkers = new ArrayList<>();
    /**
     * Positions parallel to m_arrMarkers, read only to build the bounding box for the initial
     * zoom.
     */
    private List<LatLng> m_arrLocationList = new ArrayList<>();
    /**
     * Its intrinsic size doubles as the hit box for overlap tests and as the bitmap size for
     * labelled icons.
     */
    private Drawable defaultMarker = null;

    /**
     * 바운딩 박스를 픽셀 영역으로 변환할 때 사용하는 임시 영역
     * */
    private RectF mTempRect = new RectF();


    /**
     * 모든 마커가 잘 표현될 수 있도록 region 크기 (캡쳐 리전)
     * */
    private Point mRegionSize = null;

    /**
     * API 요청을 통해서 획득하게 될 이미지 사이즈
     * */
    private Point mOutputSize = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SnapsLogger.appendClassTrackingLog(new SnapsLoggerClass(this));
        setContentView(R.layout.mapbox_map_edit_layout);


        mapView = (MapView)findViewById(R.id.mapbox_mapview);
        View regionView = findViewById(R.id.mapbox_visible_region);

        defaultMarker = getResources().getDrawable(R.drawable.img_mapbox_pin_black);

        findViewById(R.id.mapbox_capture_btn).setOnClickListener(this);
        mapView.setZoom(14.0f);

        mOutputSize = new Point(1280, 978);
        // Must run before setMapboxDataList, which fits the initial zoom to this region size.
        mRegionSize = getRegionSize(regionView, ((float)mOutputSize.x / (float)mOutputSize.y));

        setMapboxDataList();

        // true makes the first pass group every marker, not only those inside the current view.
        doMarkerClustering(true);

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Regrouping happens once per gesture, when the finger lifts; returning false for
                // other events lets the map handle panning and zooming itself.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    doMarkerClustering(false);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * 해당 마커가 현재 화면에 포함되는 마커인지 체크하는 함수
     * */
    private boolean isContainCurArea(Marker marker) {
        // A null marker or a missing view box counts as outside, so such markers are skipped on
        // view-limited passes.
        if(marker == null)
            return false;

        BoundingBox bbox = mapView.getBoundingBox();
        if(bbox != null) {
            return bbox.contains(marker.getPosition());
        }
        return false;

    }


    /***
     * 마커 클러스팅처리를 위해서 이전 클러스팅된 마커 중 마커 영역이 침범된 영역이 존재하는지 확인하는 함수.
     * */
    private synchronized void doMarkerClustering(boolean isAllContents) {

        // Old pins are removed before the rebuild so no stale icons stay on the map, and the
        // counts restart from new groups.
        for(SnapsMapBoxMarker smm : m_arrShownMarkerList) {
            mapView.removeMarker(smm.getMarker());
        }
        m_arrShownMarkerList.clear();



        // Needs at least one marker; setMapboxDataList always adds one, because on the first pass
        // the bound is nextInt(200) + 5, which is at least 5. The first marker is always shown,
        // even when it is off screen.
        Marker first_marker = m_arrMarkers.get(0);
        SnapsMapBoxMarker first = new SnapsMapBoxMarker();
        first.setMarker(first_marker);
        first.setLatlng(first_marker.getPosition());
        m_arrShownMarkerList.add(first);

        // Greedy grouping: a marker joins the first group whose representative's rectangle
        // overlaps its own, otherwise it starts a new group. The result depends on order; if B
        // overlaps A and C overlaps only B, B merges into A, but C starts its own group because B
        // is no longer a representative.
        for(int i=1; i<m_arrMarkers.size(); i++) {
            Marker marker = m_arrMarkers.get(i);
            if(isAllContents || isContainCurArea(marker) == true) {
                boolean intersept = false;
                for(int j=0; j< m_arrShownMarkerList.size(); j++) {
                    SnapsMapBoxMarker smm = m_arrShownMarkerList.get(j);
                    if(isIntersectMarkers(smm.getMarker(), marker) == true) {
                        intersept = true;
                        smm.addCounter();
                        break;
                    }
                }

                if(intersept == false) {
                    SnapsMapBoxMarker smm = new SnapsMapBoxMarker();
                    smm.setMarker(marker);
                    smm.setLatlng(marker.getPosition());
                    m_arrShownMarkerList.add(smm);
                }
            }
        }


        /**
         * 생성된 마커들을 매핑뷰에 추가
         * */
        List<Marker> addMarkers = new ArrayList<Marker>();
        // Every representative gets a fresh icon labelled with its group's counter as text; merged
        // markers are never added back.
        for(SnapsMapBoxMarker smm : m_arrShownMarkerList) {
            smm.getMarker().setMarker(
                    createMarkerIcon(
                            defaultMarker,
                            String.valueOf(smm.getCnt()),
                            defaultMarker.getIntrinsicWidth(),
                            defaultMarker.getIntrinsicHeight())
            );
            addMarkers.add(smm.getMarker());
        }

        mapView.addMarkers(addMarkers);
    }

    /**
     * 바운딩 박스 전체가 주어진 크기 안에 들어갈 수 있는 줌 레벨을 계산하는 함수
     * */
    private double minimumZoomForBoundingBox(BoundingBox boundingBox, Point screenSize) {
        // Projects the box at maximum zoom, where each level down halves pixel size, so the
        // fitting level is max minus log2(boxPixels / targetPixels). For example, a box 4096 px
        // tall against a 1024 px target gives max − 2. The smaller of the two axis levels is taken
        // so both fit, and it is floored so the box never overflows.
        RectF box = Projection.toMapPixels(boundingBox, TileLayerConstants.MAXIMUM_ZOOMLEVEL, mTempRect);
        final double zoomHeight = TileLayerConstants.MAXIMUM_ZOOMLEVEL - (float) (Math.log(box.height() / screenSize.y) / Math.log(2));
        final double zoomWidth  = TileLayerConstants.MAXIMUM_ZOOMLEVEL - (float) (Math.log(box.width()  / screenSize.x)  / Math.log(2));
        return Math.floor(Math.min(zoomHeight, zoomWidth));
    }

    private Drawable createMarkerIcon(Drawable defaultIcon, String label, int w, int h) {
        // newDrawable gives a separate instance, so drawing here does not go through the shared
        // defaultMarker object.
        Drawable icon = defaultIcon.getConstantState().newDrawable();
        Bitmap textBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(textBitmap);

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10.0f);
        textPaint.setColor(Color.WHITE);

        icon.draw(tempCanvas);
        // The text is centered horizontally, with its baseline in the upper part of the pin; for h
        // = 70, y = 20.
        tempCanvas.drawText(label, w / 2, h / 3.5f, textPaint);

        // Pin image below, text bitmap on top.
        return new LayerDrawable(new Drawable[]{icon, new BitmapDrawable(textBitmap)});
    }

    /**
     * 전달받은 두 마커가 겹침 영역이 발생되었는지 확인하는 함수
     * */
    private boolean isIntersectMarkers(Marker first, Marker second) {

        // Uses the current projection, so the same markers may merge when zoomed out and split
        // apart when zoomed in.
        PointF firstPoint = new PointF();
        PointF secondPoint = new PointF();
        mapView.getProjection().toPixels(first.getPosition(), firstPoint);
        mapView.getProjection().toPixels(second.getPosition(), secondPoint);

        RectF secondRect = new RectF();
        RectF firstRect = new RectF();
        // Each pin is a pin-sized rectangle centered on its point, with halves from integer
        // division (width 41 gives 20). RectF.intersect needs strict overlap, so rectangles that
        // only touch at an edge do not merge.
        int markerWidth = defaultMarker.getIntrinsicWidth();
        int markerHeight = defaultMarker.getIntrinsicHeight();

        secondRect.set(
                secondPoint.x-(markerWidth/2),
                secondPoint.y-(markerHeight/2),
                secondPoint.x+(markerWidth/2),
                secondPoint.y+(markerHeight/2)
        );

        firstRect.set(
                firstPoint.x-(markerWidth/2),
                firstPoint.y-(markerHeight/2),
                firstPoint.x+(markerWidth/2),
                firstPoint.y+(markerHeight/2)
        );

        // intersect() overwrites firstRect with the overlap, which is harmless here because firstRect
        // is local.
        return firstRect.intersect(secondRect);
    }



    /**
     * 테스트용 맵박스 좌표 데이터를 추가시키는 함수
     * */
    private void setMapboxDataList() {

        // The two arrays differ in length and are indexed independently, so any latitude can pair
        // with any longitude.
        float positionLat[] = new float[] { 35f, 35f, 35f, 35f,      34f, 34f, 34f, 34f, 34f,34f, 34f, 34f, 34f, 34f,34f, 34f, 34f, 34f, 34f,34f, 34f, 34f, 34f,        36f, 36f, 36f, 36f, 36f,36f, 36f,     36f, 36f, 36f, 36f, 36f,36f, 36f, 36f, 36f, 36f,36f, 36f, 37f, 37f, 37f, 40f,42f, 18f, 19f };
        float positionLng[] = new float[] { 126f, 126f, 126f, 126f, 126f, 126f, 126f, 126f, 126f,126f, 126f, 126f, 126f, 126f,126f, 126f, 126f, 126f, 126f,126f, 126f, 126f,        127f, 127f, 127f, 127f, 127f,127f, 127f, 124f, 124f, 55f,33f };
        Random r = new Random();

        // 반복 횟수는 매 반복마다 새로 뽑은 난수와 비교된다
        for(int i=0; i<r.nextInt(200) + 5; i++) {
            int latIdx = r.nextInt(positionLat.length);
            int lngIdx = r.nextInt(positionLng.length);

            float lat = positionLat[latIdx];
            // A fixed offset plus a jitter of 0 to 0.01 degrees (nextFloat is in [0,1)) keeps
            // markers from the same base values within about 0.01 degrees of each other, so they
            // tend to cluster.
            lat = lat + 0.114938766f + (r.nextFloat() / 100);

            float lng = positionLng[lngIdx];
            lng = lng + 0.364726f + (r.nextFloat() / 100);


            LatLng latLng = new LatLng(lat, lng);
            Marker marker = new Marker(mapView, "", "", latLng);
            m_arrMarkers.add(marker);

            m_arrLocationList.add(latLng);
        }


        BoundingBox bbox = BoundingBox.fromLatLngs(m_arrLocationList);
        double minimumZoomLevel = minimumZoomForBoundingBox(bbox, mRegionSize);
        // Capped at 15 so a tight cluster does not zoom in too far.
        if(minimumZoomLevel > 15) {
            minimumZoomLevel = 15f;
        }

        // Centers on the box without animation.
        mapView.getController().setZoom((float)minimumZoomLevel, bbox.getCenter(), false);
    }

    private Point getRegionSize(View regionView, float dest_width_ratio) {

        // Fallback square region used when the map view is absent.
        if(mapView == null) {
            return new Point(480, 480);
        }

        int screenWidth = UIUtil.getScreenWidth(this);
        int regionWidth = Math.min(screenWidth , mOutputSize.x);

        // Height keeps the output aspect ratio: a 1080 px screen gives regionWidth min(1080, 1280)
        // = 1080 and height (int)(1080 / (1280/978)) = 825.
        int height = (int)((float)regionWidth / dest_width_ratio);

        // The cast requires the region view's parent to be a RelativeLayout, otherwise it throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) regionView.getLayoutParams();
        params.width = regionWidth;
        params.height = height;

        regionView.setLayoutParams(params);

        return new Point(params.width, params.height);
    }

    private BoundingBox getRegionBoundBox() {

        // The region is centered in the map view. For a map measured at 1080×1600 with a 1080×825
        // region: top = 387, bottom = 1212, left = 0, and right = 1080 (mirrors left).
        int region_top = (mapView.getMeasuredHeight() - mRegionSize.y) / 2;
        int region_bottom = region_top + mRegionSize.y;

        int region_left = (mapView.getMeasuredWidth() - mRegionSize.x) / 2;
        int region_right = mapView.getMeasuredWidth() - region_left;


        // The top-right pixel maps to north-east and the bottom-left pixel to south-west.
        LatLng north_east = (LatLng)mapView.getProjection().fromPixels(region_right, region_top);
        LatLng south_west = (LatLng)mapView.getProjection().fromPixels(region_left, region_bottom);

        Logg.y(""+north_east);
        Logg.y(""+south_west);
        return new BoundingBox(north_east, south_west);
    }




    /**
     * 캡처가 확정되었을 경우 캡처를 위한 request img url를 return하는 함수
     * */
    private String getStaticMapUrl() {
        String access_token = getString(R.string.mapbox_access_token);
        String mapId = getString(R.string.mapbox_id_classic);
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.mapbox.com/v4");
        sb.append("/");
        sb.append(mapId);
        sb.append("/");
        for(SnapsMapBoxMarker smm : m_arrShownMarkerList) {
            // Groups counting above 99 use a url- overlay with a URL-encoded image address; all
            // others use a numbered pin "pin-l-<count>+000". Each overlay is followed by
            // "(lon,lat)" and a comma.
            if(smm.getCnt() > 99) {
                String encode_url = null;
                try {
                    String url = "http://static.example/Upload/Data1/Resource/sticker/Medit/Est4_jj.png";
                    encode_url = "url-"+URLEncoder.encode(url, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                sb.append(encode_url);
                sb.append("(");
                sb.append(smm.getLatlng().getLongitude());
                sb.append(",");
                sb.append(smm.getLatlng().getLatitude());
                sb.append(")");
                sb.append(",");
            } else {
                sb.append("pin-l-");
                sb.append(smm.getCnt());
                sb.append("+000");
                sb.append("(");
                sb.append(smm.getLatlng().getLongitude());
                sb.append(",");
                sb.append(smm.getLatlng().getLatitude());
                sb.append(")");
                sb.append(",");
            }
        }

        BoundingBox bbox = getRegionBoundBox();
        double zoomLevel = minimumZoomForBoundingBox(bbox, mOutputSize);
        if(zoomLevel > 15) {
            zoomLevel = 15;
        }

        Logg.y("Level diff : "+mapView.getZoomLevel()+" / "+zoomLevel);


        // The URL uses the map's current zoom truncated to an int (13.7 becomes 13), not the
        // fitted level; the center is the capture region's center.
        int zoom = (int)mapView.getZoomLevel();
        LatLng center = bbox.getCenter();

        // Drops the comma after the last overlay. Clustering always leaves at least one group, so
        // a comma is there to remove. The result looks like
        // .../pin-l-3+000(lon,lat)/lon,lat,zoom/1280x978.png?access_token=...
        sb.deleteCharAt(sb.length() - 1);
        sb.append("/");
        sb.append(center.getLongitude());
        sb.append(",");
        sb.append(center.getLatitude());
        sb.append(",");
        sb.append(zoom);

        sb.append("/");
        sb.append(mOutputSize.x);
        sb.append("x");
        sb.append(mOutputSize.y);

        sb.append(".png");
        sb.append("?");
        sb.append("access_token=");
        sb.append(access_token);

        return sb.toString();
    }

    @Override
    public void onClick(View view) {
        // The capture button only logs the built URL.
        if(view.getId() == R.id.mapbox_capture_btn) {
            Logg.y(getStaticMapUrl());
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

/*
 * Frames a set of located items on a Mapbox map, groups markers that would overlap on screen, and
 * produces a static map image request for the result. getStaticMapBestBoundaryUrl stores the
 * items, sizes the map view, then chains through fitMapBounds, removeAllMarkers and
 * clusteringProcess via move listeners; each step posts work to the UI thread and blocks the
 * calling thread, polling each second, until that work has finished. Clustering fills the
 * shown-marker list, which setMainOfOverlapIcon and getStaticMapUrl both read. The listener
 * finally receives the saved URL result and the output size, or nulls when there is nothing to
 * place.
 */
package com.melrito.mobile.mapbox.custom;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.constants.TileLayerConstants;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.melrito.common.structure.control.SnapsLayoutControl;
import com.melrito.common.utils.file.FileUtil;
import com.melrito.common.utils.ui.UIUtil;
import com.melrito.mobile.R;
import com.melrito.mobile.mapbox.SnapsMapBox;
import com.melrito.mobile.mapbox.interfaces.IOnSnapsMapboxMarkerFitListener;
import com.melrito.mobile.mapbox.interfaces.IOnSnapsMapboxMoveListener;
import com.melrito.mobile.mapbox.recoders.SnapsMapBoxData;
import com.melrito.mobile.mapbox.recoders.SnapsMapBoxMarker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds on SnapsMapBox, using the activity, map view, default marker, cache path and saveFile it
 * provides.
 */
public class MapBoxForInstagramBookByLegacySDK extends SnapsMapBox {

    /**
     * Pixel length of the longer side of the static image, and of both sides when no layout is
     * set.
     */
    public final static int STATIC_MAP_OUTPUT_SIZE = 1280;

    /**
     * Zoom range that minimumZoomForBoundingBox clamps every result into.
     */
    public final static int MIN_ZOOM_LEV = 3;
    public final static int MAX_ZOOM_LEV = 15;

    /**
     * Read from the "mapbox.api" system property, falling back to the v4 API root; getStaticMapUrl
     * appends the map id, overlays, centre, zoom and size to it.
     */
    public final static String MAPBOX_API_V4_URL = System.getProperty("mapbox.api", "https://api.mapbox.com/v4");

    /**
     * Icon placed instead of a numbered pin for clusters of more than 99 items; it is URL-encoded
     * before use.
     */
    public static final String MAPBOX_MARKER_99_URL = "http://static.example/Upload/Data1/Resource/sticker/Medit/Est4_jj.png";


    /**
     * Fraction of each axis kept as margin, so 0.2 means the bounding box must fit within 80% of
     * the width and height.
     */
    private final static PointF DEFAULT_PADDING_MARKER_IN_MAPVIEW = new PointF(0.2f, 0.2f); // MapView 에서 Padding

    private List<SnapsMapBoxMarker> m_arrShownMarkerList = new ArrayList<>(); // 현재 Mapview에 그려지고 있는 Mapbox Marker
    /**
     * Items from the last getStaticMapBestBoundaryUrl call; their idx values link shown markers
     * back to the items.
     */
    private List<SnapsMapBoxData> m_arrMapboxDataList = new ArrayList<>();
    /**
     * Filled lazily by getMarkerLocations; setting it to null forces a rebuild from the item list.
     */
    private List<LatLng> m_arrMarkersLocationList = new ArrayList<>();

    /**
     * Reused output buffer for Projection.toMapPixels.
     */
    private RectF mTempRect = new RectF();

    private SnapsLayoutControl mLayoutControl = null;

    /**
     * Volatile because it is written on the UI thread while setMapviewSize polls it from the
     * calling thread.
     */
    private volatile Point mMapSize = null;
    /**
     * Cached by getOutputSize and cleared for each new request.
     */
    private Point mOutputSize = null;

    /**
     * Volatile handshake flag: raised before UI work is posted, cleared by that work, and polled
     * by the posting thread.
     */
    private volatile boolean isSyncLock = false;

    public MapBoxForInstagramBookByLegacySDK(Activity activity, RelativeLayout mapviewLayer) {
        super(activity, mapviewLayer);
    }

    /**
     * Called with the base class's map view; a null view is ignored.
     */
    @Override
    protected void defaultMapSetting(MapView mv) {
        if(mv == null) {
            return;
        }

        /**
         * No rotate
         */
        mv.setMapRotationEnabled(false);

        /**
         * No sound effects
         */
        mv.setSoundEffectsEnabled(false);
    }

    /**
     * Everything runs on the calling thread and reports through the listener, with (null, null)
     * for null or empty input or when no locations exist. The listener may be null.
     */
    public void getStaticMapBestBoundaryUrl(List<SnapsMapBoxData> arrOrigin, SnapsLayoutControl layout, IOnSnapsMapboxMarkerFitListener listener) {
        if(arrOrigin == null || arrOrigin.isEmpty()) {
            if (listener != null) {
                listener.onFinishedFit(null, null);
            }
            return;
        }

        m_arrMapboxDataList = arrOrigin;
        // The locations and the output size are worked out again for this data and layout.
        m_arrMarkersLocationList = null;
        mOutputSize = null;

        mLayoutControl = layout;

        // Must come before fitting, because fitMapBounds computes its zoom from mMapSize, which
        // this sets.
        setMapviewSize(layout);

        setBestFitBounds(listener);
    }

    /**
     * Removes the cached map images stored under getMapboxCacheImgFilePath.
     */
    public void releaseInstance() {
        deleteAllCacheFiles();
    }

    private void fitMapBounds(final BoundingBox boundary, final IOnSnapsMapboxMoveListener listener) {
        // Raised before posting so the wait loop below cannot see false before the UI work has
        // run.
        isSyncLock = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if(mMapview != null && boundary != null) {
                    // The on-screen zoom uses the view size, not the output size, and the result
                    // is already clamped to 3..15.
                    double zoom = minimumZoomForBoundingBox(boundary, mMapSize);

                    zoom = zoom > MAX_ZOOM_LEV ? MAX_ZOOM_LEV : zoom;

                    // Centres the view on the middle of the box.
                    mMapview.getController().setZoom((float)zoom, boundary.getCenter(), false);
                }

                isSyncLock = false;
            }
        });

        // UI 스레드 작업이 끝날 때까지 대기
        try {
            // Each wait adds up to about a second; an interrupt ends it early and the listener is
            // still called.
            while(isSyncLock) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs on the calling thread after the view has been moved.
        if(listener != null) {
            listener.onMoveFinished();
        }
    }

    /**
     * 마커가 모두 다 표시될 수 있도록 Mapview 위치를 Fit 함
     */
    private void setBestFitBounds(final IOnSnapsMapboxMarkerFitListener markerFitListener) {
        // getMarkerLocations returns null only when the item list is null.
        if(getMarkerLocations() == null) {
            if (markerFitListener != null) {
                markerFitListener.onFinishedFit(null, null);
            }
            return;
        }

        // Zoom must be set before clustering, because overlap is measured in screen pixels at the
        // current zoom.
        fitMapBounds(BoundingBox.fromLatLngs(getMarkerLocations()), new IOnSnapsMapboxMoveListener() {
            @Override public void onMoveFinished() {
                setClusterMarkers(markerFitListener); // 실제로 클러스터되서 보여지는 마커를 처리함
            }
        });
    }

    /**
     * Without an activity the listener is not called, so the fit chain ends without reporting a
     * result.
     */
    private void removeAllMarkers(final IOnSnapsMapboxMoveListener listener) {
        if(mActivity == null) {
            return;
        }

        isSyncLock = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Marker removal touches the map view, so it runs on the UI thread; failures
                    // are caught so the flag is always cleared.
                    releaseAllMarkers();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                isSyncLock = false;
            }
        });

        try {
            while(isSyncLock) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(listener != null) {
            listener.onMoveFinished();
        }
    }

    /**
     * Greedy grouping in list order: the first location opens a marker, and each later location
     * joins the first shown marker whose box overlaps it or else opens a new one. With A and B
     * overlapping and C far away, A gets count 2 and C count 1. Results depend on the order of the
     * input.
     */
    private void clusteringProcess(final IOnSnapsMapboxMarkerFitListener markerFitListener) {
        if(getMarkerLocations() == null) {
            if (markerFitListener != null) {
                markerFitListener.onFinishedFit(null, null);
            }
            return;
        }

        // Safe to read index 0 because setClusterMarkers has already checked that the list is not
        // empty.
        SnapsMapBoxMarker origin = createMarker(getMarkerLocations().get(0), 0);
        m_arrShownMarkerList.add(origin);

        for (int i = 1; i < getMarkerLocations().size(); i++) {
            LatLng tempLatLng = getMarkerLocations().get(i);
            boolean isIntersect = false;
            for(SnapsMapBoxMarker shownMarker : m_arrShownMarkerList) { // 기존에 마커 별로 겹치는지 계산
                if(shownMarker == null) {
                    continue;
                }

                // Overlap is tested against the position of the marker that opened the cluster, so
                // clusters never shift towards their members.
                if(isIntersectMarkers(shownMarker.getLatlng(), tempLatLng)) {
                    shownMarker.addCounter();
                    isIntersect = true;
                    break;
                }
            }

            if(isIntersect) {
                continue;
            }

            SnapsMapBoxMarker newMarker = createMarker(tempLatLng, i);
            if(newMarker == null) {
                continue;
            }
            m_arrShownMarkerList.add(newMarker);
        }

        // Marks the items that head clusters before the image request is built.
        setMainOfOverlapIcon();

        if(markerFitListener != null) {
            // The listener receives whatever saveFile returns for the finished URL, along with the
            // output size.
            markerFitListener.onFinishedFit(getStaticMapUrl(), getOutputSize());
        }
    }

    private void setClusterMarkers(final IOnSnapsMapboxMarkerFitListener markerFitListener) {
        if(getMarkerLocations() == null || getMarkerLocations().isEmpty()) {
            if (markerFitListener != null) {
                markerFitListener.onFinishedFit(null, null);
            }
            return;
        }

        // Clears markers left by an earlier run so counts start from zero.
        removeAllMarkers(new IOnSnapsMapboxMoveListener() {
            @Override public void onMoveFinished() {
                clusteringProcess(markerFitListener);
            }
        });
    }

    /**
     * Null items are skipped. An empty result is not treated as cached, so it is rebuilt on every
     * call.
     */
    private List<LatLng> getMarkerLocations() {
        if(m_arrMapboxDataList == null) {
            return null;
        }

        if(m_arrMarkersLocationList != null && !m_arrMarkersLocationList.isEmpty()) {
            return m_arrMarkersLocationList;
        }

        m_arrMarkersLocationList = new ArrayList<>();
        for(SnapsMapBoxData item : m_arrMapboxDataList) {
            if(item == null) {
                continue;
            }

            m_arrMarkersLocationList.add(item.getLatLng());
        }

        return m_arrMarkersLocationList;
    }

    // 클러스터 다 처리된 후 호출되는거임
    private String getStaticMapUrl() {
        if (mActivity == null) {
            return null;
        }

        // Access token and map id both come from string resources.
        String accessToken = mActivity.getString(R.string.mapbox_access_token);
        String mapId = mActivity.getString(R.string.mapbox_id_classic);

        StringBuilder sbStatic = new StringBuilder();

        // url base
        sbStatic.append(MAPBOX_API_V4_URL);
        sbStatic.append("/");
        sbStatic.append(mapId);
        sbStatic.append("/");

        // 3. add markers IconUrl(x,y),...
        for(SnapsMapBoxMarker item : m_arrShownMarkerList) {
            // Each shown marker adds one overlay of the form kind(longitude,latitude) followed by
            // a comma; the trailing comma is removed after the loop.
            if(item.getCnt() > 99) { // 99개 초과는 별도 아이콘 URL 사용
                String urlEncodeParam = null;
                try {
                    urlEncodeParam = URLEncoder.encode(MAPBOX_MARKER_99_URL, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                sbStatic.append("url-")
                    .append(urlEncodeParam)
                    .append("(")
                    .append(item.getLatlng().getLongitude()).append(",")
                    .append(item.getLatlng().getLatitude()).append(")")
                    .append(",");
            } else {
                // A numbered pin whose label is the cluster count, for counts from 1 to 99.
                sbStatic.append("pin").append("-").append("l").append("-").append(item.getCnt())
                        .append("+").append("000")
                        .append("(").append(item.getLatlng().getLongitude())
                        .append(",").append(item.getLatlng().getLatitude()).append(")").append(",");
            }
        }

        // The box covers every location, not just the cluster heads, so the framing matches the
        // view fit.
        BoundingBox bound = BoundingBox.fromLatLngs(getMarkerLocations());
        Point outputSize = getOutputSize();
        // Uses the output size rather than the view size; the cast is exact because the value is
        // already floored.
        int zoom = (int)minimumZoomForBoundingBox(bound, outputSize);

        // 4. 지도의 중심 위치(좌표)[longitude, latitude]
        LatLng center = bound.getCenter();

        // 5. 마지막 구분자 제거
        sbStatic.deleteCharAt(sbStatic.length() - 1);

        // 6. 중심 좌표와 줌 레벨
        sbStatic.append("/");
        // Longitude comes before latitude. For example, centre 127.0, 37.5 at zoom 12 appends
        // "/127.0,37.5,12/".
        sbStatic.append(center.getLongitude());
        sbStatic.append(",");
        sbStatic.append(center.getLatitude());
        sbStatic.append(",");
        sbStatic.append(zoom);
        sbStatic.append("/");

        // 7. add Maximum Output size
        sbStatic.append(outputSize.x);
        // For example, an output of 1280 x 640 gives "1280x640.png".
        sbStatic.append("x");
        sbStatic.append(outputSize.y);
        sbStatic.append(".png");

        // 8. [필수] API Token
        sbStatic.append("?access_token=").append(accessToken);

        Log.d("#TEST", "zoomLev : " + zoom + ", output : " + outputSize.toString() + ", mapViewSize : " + mMapview.getWidth() + "/" + mMapview.getHeight());
        // The logged URL is cut before the token parameter.
        Log.d("#TEST", "result : " + sbStatic.substring(0, sbStatic.lastIndexOf("?access_token=")));

        return saveFile(sbStatic.toString());
    }

    /**
     * Must run on the UI thread; a failure on one marker does not stop the rest.
     */
    private void releaseAllMarkers() {
        if (m_arrShownMarkerList == null) {
            return;
        }

        for (SnapsMapBoxMarker item : m_arrShownMarkerList) {
            try {
                mMapview.removeMarker(item.getMarker());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Emptied after removal so clustering starts with no markers.
        m_arrShownMarkerList.clear();
    }

    /**
     * The idx is first set to the list position and then replaced by the item's own idx; if that
     * lookup throws, the position remains.
     */
    private SnapsMapBoxMarker createMarker(LatLng latlng, int index) {
        SnapsMapBoxMarker marker = new SnapsMapBoxMarker();
        // Marker and record share this new LatLng rather than the caller's object.
        LatLng tempLatLng = new LatLng(latlng);
        Marker newMarker = new Marker(mMapview, "", "", tempLatLng);
        newMarker.setMarker(getDefaultMarker());
        marker.setIdx(index);

        try {
            marker.setIdx(m_arrMapboxDataList.get(index).getIdx());
        } catch (Exception e) {
            e.printStackTrace();
        }
        marker.setMarker(newMarker);
        marker.setLatlng(tempLatLng);
        // A new marker counts its own location; addCounter raises this for each location that
        // joins it.
        marker.setCnt(1);
        return marker;
    }

    /**
     * 클러스터 마커를 그려주는 부분임
     * 현재 존재하는 마커와 새로 추가될 마커를 비교해서 겹치는지 확인
     */
    private boolean isIntersectMarkers(LatLng oldLatLng, LatLng newLatLng) {
        // Both points are projected at the map's current zoom, so the result changes with zoom.
        PointF old = new PointF();
        PointF newbie = new PointF();

        mMapview.getProjection().toPixels(oldLatLng, old);
        mMapview.getProjection().toPixels(newLatLng, newbie);

        RectF newbieRect = new RectF();
        RectF itemRect = new RectF();

        int markerWidth = getDefaultMarkerDimenWidth();
        int markerHeight = getDefaultMarkerDimenHeight();

        // Each box is the default marker size centred on the point; integer division halves the
        // size, so a width of 41 gives a half-width of 20.
        newbieRect.set((newbie.x - (markerWidth / 2)),
                       (newbie.y - (markerHeight / 2)),
                       (newbie.x + (markerWidth / 2)),
                       (newbie.y + (markerHeight / 2)));

        itemRect.set((old.x - (markerWidth / 2)),
                     (old.y - (markerHeight / 2)),
                     (old.x + (markerWidth / 2)),
                     (old.y + (markerHeight / 2)));

        // True only when the overlap is non-empty; intersect changes itemRect, which is local.
        return itemRect.intersect(newbieRect);
    }

    /**
     * 데이터 리스트에서 클러스터된 데이터를 각각 셋팅
     */
    private void setMainOfOverlapIcon() {
        if(m_arrMapboxDataList == null || m_arrMapboxDataList.isEmpty()) {
            return;
        }

        if(m_arrShownMarkerList == null || m_arrShownMarkerList.isEmpty()) {
            return;
        }

        // Items whose idx matches a shown marker become cluster heads and take its count; all
        // others are flagged false and keep their previous count.
        for(SnapsMapBoxData item : m_arrMapboxDataList) {
            if(item == null) {
                continue;
            }

            boolean hasOverlap = false;
            for (SnapsMapBoxMarker shownItem : m_arrShownMarkerList) {
                if (shownItem == null) {
                    continue;
                }

                if (item.getIdx() == shownItem.getIdx()) {
                    hasOverlap = true;
                    item.setOverlapCount(shownItem.getCnt());
                    break;
                }
            }
            item.setIsMainOfOverlapIcon(hasOverlap);
        }
    }

    private void deleteAllCacheFiles() {
        if (mActivity == null) {
            return;
        }

        try {
            String mapboxCacheImgFilePath = getMapboxCacheImgFilePath(mActivity);
            FileUtil.deleteFolderInFiles(new File(mapboxCacheImgFilePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 바운딩 박스가 출력 크기 안에 모두 들어가는 줌 레벨을 계산
     */
    private double minimumZoomForBoundingBox(final BoundingBox boundaryBox, Point outputSize) {
        //최대 줌 레벨(22) 기준 픽셀 크기로 계산
        RectF viewRect = Projection.toMapPixels(boundaryBox, TileLayerConstants.MAXIMUM_ZOOMLEVEL, mTempRect);

        // Both axes are measured at zoom 22 and scaled down by powers of two until the box fits in
        // 80% of the output. Example: a box 1,048,576 px wide at zoom 22 and an output 1280 px
        // wide gives 1,048,576 / (1280 × 0.8) = 1024 = 2^10, so zoomForWidth = 22 − 10 = 12.
        float zoomForWidth = TileLayerConstants.MAXIMUM_ZOOMLEVEL - (float) (Math.log(viewRect.width() / ((outputSize.x) * (1.0f - DEFAULT_PADDING_MARKER_IN_MAPVIEW.x))) / Math.log(2.0));
        // The height works the same way as the width, using the padded output height.
        float zoomForHeight = TileLayerConstants.MAXIMUM_ZOOMLEVEL - (float) (Math.log(viewRect.height() / ((outputSize.y) * (1.0f - DEFAULT_PADDING_MARKER_IN_MAPVIEW.y))) / Math.log(2.0));

        // The smaller zoom, floored, is the one at which both axes fit.
        double zoom_calc = Math.floor(Math.min(zoomForHeight, zoomForWidth));

        // For example, a single point has an almost empty box, giving a very large zoom that is
        // capped here at 15.
        if(zoom_calc > MAX_ZOOM_LEV) {
            zoom_calc = MAX_ZOOM_LEV;
        } else if(zoom_calc < MIN_ZOOM_LEV) {
            zoom_calc = MIN_ZOOM_LEV;
        }

        return zoom_calc;
    }

    /**
     * The size is set on the UI thread; the caller waits here until mMapSize is no longer null.
     */
    private void setMapviewSize(final SnapsLayoutControl layout) {
        if(mActivity == null || mMapview == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Point outputSize = getOutputSize();

                // Width divided by height of the output image.
                float layoutRatio = (float)outputSize.x / (float)outputSize.y;

                int viewWidth = UIUtil.getScreenWidth(mActivity);

                // Width is capped by both the screen and the output, and height follows the ratio:
                // a 1080 px screen with a 1280 x 640 output gives a 1080 x 540 view.
                viewWidth = Math.min(viewWidth, outputSize.x);

                RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams)mMapview.getLayoutParams();
                mapParams.width = viewWidth;
                mapParams.height = (int)((viewWidth) / layoutRatio);

                mMapview.setLayoutParams(mapParams);

                mMapSize = new Point(mapParams.width, mapParams.height);
            }
        });

        try {
            while(mMapSize == null) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a layout, a 1280 square is returned and not cached.
     */
    private Point getOutputSize() {
        if(mLayoutControl == null) {
            return new Point(STATIC_MAP_OUTPUT_SIZE, STATIC_MAP_OUTPUT_SIZE);
        }

        if(mOutputSize != null) {
            return mOutputSize;
        }

        // The ratio is width over height, since values above 1 shorten the height.
        float layoutRatio = mLayoutControl.getRatio();

        int outputSizeWidth = STATIC_MAP_OUTPUT_SIZE;
        int outputSizeHeight = STATIC_MAP_OUTPUT_SIZE;

        // The longer side stays at 1280 and the other side follows the ratio. For example,
        // ratio 2.0 gives 1280 x 640. Once computed, the size is cached until the next
        // getStaticMapBestBoundaryUrl.
        if(layoutRatio != 1.0f) {
            if(layoutRatio > 1.0f) {
                outputSizeHeight = (int)(STATIC_MAP_OUTPUT_SIZE / layoutRatio);
            } else {
                // For example, ratio 0.5 gives 640 x 1280.
                outputSizeWidth = (int)(STATIC_MAP_OUTPUT_SIZE * layoutRatio);
            }
        }

        mOutputSize = new Point(outputSizeWidth, outputSizeHeight);
        return mOutputSize;
    }
}

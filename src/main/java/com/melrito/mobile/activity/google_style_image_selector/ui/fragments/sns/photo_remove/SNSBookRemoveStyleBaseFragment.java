/*
 * Shows an SNS book's posts as a three-column grid of text cells and records taps in the
 * selector's shared pick holder. After the activity is created, a subclass that reports its data
 * manager ready fetches the data under a progress dialog and then calls imageLoading. Each load
 * asks the subclass for the page's index range, has it append the items, and advances the cursor
 * only when something was added.
 */
package com.melrito.mobile.activity.google_style_image_selector.ui.fragments.sns.photo_remove;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.melrito.mobile.activity.google_style_image_selector.utils.ImageSelectUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A grid of an SNS book's posts ("Id", "Thumnail", "Title"), loaded page by page as the end of
 * the grid comes into view; a tap picks a post (or unpicks it).
 */
public abstract class SNSBookRemoveStyleBaseFragment extends Fragment {
    /**
     * The index range of the page being loaded; setLoadIndex sets it and addImageData reads it.
     */
    protected int iStartIdx, iEndIdx;
    /**
     * Set by setLoadIndex; while it is false, reaching the end of the grid loads nothing more.
     */
    protected boolean isMoreImg;
    /**
     * Every loaded item, keyed by "Id", "Thumnail" and "Title"; a grid position is an index into
     * this list.
     */
    protected ArrayList<HashMap<String, String>> m_arrAllDataList = new ArrayList<HashMap<String, String>>();
    protected Activity selectAct;
    protected ProgressDialog pd;
    /** The next page to load. */
    protected int m_iCursor;
    protected int type;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return m_arrAllDataList.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return m_arrAllDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is, since every cell is a TextView made here.
            TextView cell = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            HashMap<String, String> item = getItem(position);
            String title = item.get("Title");
            // Falls back to the thumbnail string when the title is null or empty.
            cell.setText(title != null && title.length() > 0 ? title : item.get("Thumnail"));
            // The picked state is read from the shared holder on each bind, so calling
            // notifyDataSetChanged after a toggle repaints it.
            boolean picked = ImageSelectUtils.getSelectImageHolder().getSelectImgKeyList().contains(item.get("Id"));
            cell.setBackgroundColor(picked ? 0xFF3897F0 : Color.TRANSPARENT);
            return cell;
        }
    };

    public void setType(int type) {
        this.type = type;
    }

    /** Sets iStartIdx, iEndIdx and isMoreImg for the page iPage of iListSize items. */
    protected abstract void setLoadIndex(int iPage, int iListSize);

    /** Adds the items iStartIdx..iEndIdx to m_arrAllDataList; false when none was added. */
    protected abstract boolean addImageData();

    protected abstract int getDataCount();

    public abstract boolean isExistAlbumList();

    /** Fetches the data, then calls imageLoading(m_iCursor). */
    protected abstract void getData();

    protected abstract boolean checkDataManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageSelectUtils.getSelectImageHolder().toggle(m_arrAllDataList.get(position).get("Id"));
                adapter.notifyDataSetChanged();
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item is in view; for example, 21 as the first visible item
                // plus 9 visible reaches a total of 30. Requiring a total above zero keeps an
                // empty grid from loading.
                if (isMoreImg && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    imageLoading(m_iCursor);
                }
            }
        });
        return grid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectAct = getActivity();
        // A load starts only when the subclass says its data manager is ready; otherwise no dialog
        // shows.
        if (checkDataManager()) {
            // The dialog is kept in pd; nothing in this class dismisses it.
            pd = ProgressDialog.show(selectAct, null, null);
            getData();
        }
    }

    /** Loads the page iCursor of the data. */
    protected void imageLoading(int iCursor) {
        // The subclass gets the page number and its total item count, and from them sets the range
        // and whether more items remain.
        setLoadIndex(iCursor, getDataCount());
        if (addImageData()) {
            // The cursor moves on only after a page adds items, so a page that adds none is asked
            // for again on the next scroll.
            m_iCursor = iCursor + 1;
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Shows a list of albums, each row giving the album's "title" and its "media_count" followed by a
 * fixed " Post(s)" suffix. Rows are inflated only when no recycled view is given. A holder kept in
 * the view's tag caches the two text views, and every getView call rebinds them to the album at
 * that position.
 */
package com.jalnevik.walbum.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnevik.walbum.R;
import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;

public class SimpleAlbumsAdapter extends BaseAdapter {

    private Context mContext;

    private SafeJSONArray mAlbumsArray;

    public SimpleAlbumsAdapter(Context c) {
        super();
        this.mContext = c;
    }

    /**
     * Replaces the data set and asks the list to redraw. It must run before the list first asks
     * for rows, because getCount reads the array without a null check.
     */
    public void setAlbumsArray(SafeJSONArray albumsArray) {
        this.mAlbumsArray = albumsArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAlbumsArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mAlbumsArray.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across calls to setAlbumsArray.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ItemHolder holder = null;

        // A new row is inflated only when the list has no view to recycle. Otherwise the cached
        // holder is reused and only its text is rebound below.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.adapter_simple_album_item, null);

            holder = new ItemHolder();

            holder.initUIElements(v, mContext);

            v.setTag(holder);
        } else {
            holder = (ItemHolder) v.getTag();
        }

        SafeJSONObject albumInfo = (SafeJSONObject) getItem(position);

        holder.configureWithPost(albumInfo, position);

        return v;
    }

    private static class ItemHolder {
        private TextView mAlbumName, mAlbumCount;

        public ItemHolder() {

        }

        public void initUIElements(View view, Context context) {

            this.mAlbumName = (TextView) view.findViewById(R.id.text_albumName);

            this.mAlbumCount = (TextView) view.findViewById(R.id.text_albumCount);
        }

        public void configureWithPost(final SafeJSONObject albumInfo, final int index) {
            
            this.mAlbumName.setText(albumInfo.getString("title"));
            
            int count = albumInfo.getInt("media_count");
            // The suffix never changes with the count. A media_count of 3 shows "3 Post(s)" and 1
            // shows "1 Post(s)".
            this.mAlbumCount.setText(count + " Post(s)");
        }
    }
}

/*
 * Backs a list view with a list of UploadData entries, one row per entry. Each row shows the
 * conversation name or, when that name is empty, a label built from the conversation hash.
 */
package pl.cytetra.czaterlivechat.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.cytetra.czaterlivechat.R;

public class UploadAdapter extends BaseAdapter {
    private static final String TAG = UploadAdapter.class.getSimpleName();
    private ArrayList<UploadData> mArrayList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public UploadAdapter(Context mContext, ArrayList<UploadData> mArrayList) {
        this.mContext = mContext;
        this.mArrayList = mArrayList;

        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        View mView = mLayoutInflater.inflate(R.layout.view_upload_list_row, parent, false);

        TextView listConversationName = mView.findViewById(R.id.listConversationName);

        UploadData uploadData = (UploadData) getItem(i);

        String displayName = uploadData.conversationName;

        // An empty name becomes "Klient: " plus the first seven characters of the hash, so the
        // hash needs at least seven characters here.
        if (displayName.equals(""))
            displayName = "Klient: " + uploadData.conversationHash.substring(0, 7);

        listConversationName.setText(displayName);

        return mView;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return mArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the row id.
        return i;
    }
}

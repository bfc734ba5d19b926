/*
 * Shows a list of apps, each row with an icon, title, description and one button. The button
 * depends on whether the app is installed. Installed apps get an "open" button that launches the
 * stored package and activity name; others get a "free" button that opens the app's Play Store
 * page. Rows are reused from convertView and fully rebound on each call, including a new click
 * listener.
 */
package com.weldelix.tumbdown.Adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.ItemMoreListAdapter;
import com.weldelix.tumbdown.Util.Util;

import java.util.List;

public class MoreListAdapter extends ArrayAdapter<ItemMoreListAdapter>{
    /**
     * Kept alongside getContext() for resource and string lookups and for the click handlers; both
     * refer to the constructor's context.
     */
    Context mContext;
    public MoreListAdapter(Context context, int resource) {
        super(context, resource);
        mContext=context;
    }

    public MoreListAdapter(Context context, int resource, List<ItemMoreListAdapter> items) {
        super(context, resource, items);
        mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_more_row, null);
        }

        final ItemMoreListAdapter p = getItem(position);

        if (p != null) {
            TextView title = (TextView) v.findViewById(R.id.app_title);
            TextView content=(TextView)v.findViewById(R.id.app_content);
            Button button=(Button)v.findViewById(R.id.bt_app_install);
            ImageView image=(ImageView)v.findViewById(R.id.app_icon);
            image.setImageResource(p.mIcon);

            title.setText(p.mTitle);
            content.setText(p.mContent);
            // Checked on every bind, so a row switches to "open" once the app is installed and the
            // list is redrawn.
            boolean isInstalled=p.isInstalled(mContext);
            int sdk = Build.VERSION.SDK_INT;

            if(isInstalled){
                // View.setBackground exists only from API 16 (Jelly Bean), so older versions use
                // setBackgroundDrawable to set the same drawable.
                if(sdk < Build.VERSION_CODES.JELLY_BEAN){
                    button.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_background));
                }else{
                    button.setBackground(mContext.getResources().getDrawable(R.drawable.btn_background));
                }
                button.setText(mContext.getString(R.string.open));

                // Each bind replaces the button's listener, so a reused row does not keep the
                // action of the app it showed before.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openApp(mContext,p.mPackage,p.mActivityName);
                    }
                });
            }else{
                if(sdk < Build.VERSION_CODES.JELLY_BEAN){
                    button.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_install));
                }else{
                    button.setBackground(mContext.getResources().getDrawable(R.drawable.btn_install));
                }
                button.setText(mContext.getString(R.string.free));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openPlayStoreApp(mContext,p.mPackage);
                    }
                });
            }
        }

        return v;

    }

}

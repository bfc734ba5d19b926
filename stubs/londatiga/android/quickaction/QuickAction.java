// Small working replacement, written for this project, of a quick-action popup library that
// no package registry serves: a row of item icons in a PopupWindow shown next to an anchor view.
package londatiga.android.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final List<ActionItem> items = new ArrayList<>();
    private final LinearLayout row;
    private final PopupWindow popup;
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    public void addActionItem(ActionItem item) {
        int pos = items.size();
        items.add(item);
        // Items show only their icon, with the title kept as content description; the library's
        // QuickAction also draws the title as text beside the icon.
        ImageView view = new ImageView(row.getContext());
        view.setImageDrawable(item.icon);
        if (item.title != null && !item.title.isEmpty()) view.setContentDescription(item.title);
        view.setPadding(16, 16, 16, 16);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(this, pos, item.actionId);
            if (!item.sticky) popup.dismiss();
        });
        row.addView(view);
        mark(pos);
    }

    public void setActionSelected(int pos, boolean selected) {
        items.get(pos).selected = selected;
        mark(pos);
    }

    private void mark(int pos) {
        boolean selected = items.get(pos).selected;
        View view = row.getChildAt(pos);
        view.setSelected(selected);
        view.setBackground(selected ? new ColorDrawable(0xFF33B5E5) : null);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}

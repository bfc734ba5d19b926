// Small working replacement, written for this project, of the item class of a quick-action
// popup library that no package registry serves: one entry (id, title, icon) of a QuickAction.
package londatiga.android.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;
    boolean sticky;
    boolean selected;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    /** A sticky item leaves the popup open when clicked. */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }
}

package kitchen.app.tasteshop.manager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enable) {
        this.scrollEnabled = enable;
    }

    /**
     * Returns true only while scrollEnabled is set and the inherited canScrollVertically() also returns true.
     */
    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}

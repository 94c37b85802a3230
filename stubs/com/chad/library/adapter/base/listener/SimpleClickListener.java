// Stand-in for the unserved BaseRecyclerViewAdapterHelper library (com.chad.library): a RecyclerView touch
// listener that turns a tap on a row of a BaseQuickAdapter into onItemClick, or, when the tap falls on one of
// the row's child views registered with addOnClickListener, into onItemChildClick.
package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class SimpleClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector detector;

    /**
     * These have empty bodies, where the library declares them abstract beside long-click
     * callbacks; this stub reports no long presses.
     */
    protected void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    }

    protected void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView rv, MotionEvent e) {
        if (detector == null) detector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                View row = rv.findChildViewUnder(ev.getX(), ev.getY());
                if (row == null || !(rv.getAdapter() instanceof BaseQuickAdapter)) return false;
                BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) rv.getAdapter();
                RecyclerView.ViewHolder holder = rv.getChildViewHolder(row);
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || adapter.getData().isEmpty()) return false;
                Rect rect = new Rect();
                if (holder instanceof BaseViewHolder) for (int id : ((BaseViewHolder) holder).getChildClickViewIds()) {
                    View child = row.findViewById(id);
                    if (child != null && child.isShown() && child.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        onItemChildClick(adapter, child, position);
                        return true;
                    }
                }
                onItemClick(adapter, row, position);
                return true;
            }
        });
        detector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

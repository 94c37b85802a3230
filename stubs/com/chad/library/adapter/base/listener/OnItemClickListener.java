// Stand-in for the unserved BaseRecyclerViewAdapterHelper library (com.chad.library): reports taps on rows.
package com.chad.library.adapter.base.listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemClickListener extends SimpleClickListener {
    @Override
    protected void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        onSimpleItemClick(adapter, view, position);
    }

    public abstract void onSimpleItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
}

// Stand-in for the unserved BaseRecyclerViewAdapterHelper library (com.chad.library): reports taps on the
// child views a row registered with BaseViewHolder.addOnClickListener.
package com.chad.library.adapter.base.listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemChildClickListener extends SimpleClickListener {
    @Override
    protected void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        onSimpleItemChildClick(adapter, view, position);
    }

    public abstract void onSimpleItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
}

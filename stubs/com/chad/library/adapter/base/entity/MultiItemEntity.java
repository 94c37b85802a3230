// Stand-in for the unserved BaseRecyclerViewAdapterHelper library (com.chad.library): an item that names its row kind.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}

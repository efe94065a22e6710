/*
 * Abstract RecyclerView view holder that subclasses complete by binding one model of type T to
 * their views.
 */
package com.bellerex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base for bindViewHolder
 *
 * @param <T> Model
 */
public abstract class BindViewHolder<T> extends RecyclerView.ViewHolder {

    public BindViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindTo(T t);
}

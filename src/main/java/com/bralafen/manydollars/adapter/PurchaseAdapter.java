/*
 * Shows SkuDetails in a RecyclerView, one row per product with its title and formatted price, and
 * reports taps by list position to the listener given to setOnItemClickListener. Because the
 * adapter keeps the caller's list, the order of that list decides the index passed back.
 */
package com.bralafen.manydollars.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.bralafen.manydollars.R;

import java.util.List;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.Holder> {

    private final Context context;
    /**
     * Held by reference and not copied, so a change made to it shows only after the adapter is
     * notified.
     */
    private final List<SkuDetails> list;
    private OnItemClickListener listener;

    public PurchaseAdapter(Context context, List<SkuDetails> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_purchase, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.title.setText(list.get(position).getTitle());
        holder.price.setText(list.get(position).getPrice());
        // The position is read at click time rather than captured at bind time, so a row that
        // moved since binding reports its current index; during a layout change it can be
        // RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_purchase_title);
            price = view.findViewById(R.id.tv_purchase_price);
        }
    }

    /**
     * Receives the list index of the tapped row, which indexes the same list the adapter was built
     * with.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }
}

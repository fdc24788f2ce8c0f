/*
 * Watches the RecyclerView for child views being attached and gives each one the same shared click
 * listener, instead of wiring clicks in each adapter. A click finds the view's holder and passes
 * its adapter position and the view to whichever ItemClickListener is set at that moment, so the
 * listener can be set or changed at any time.
 */
package app.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Click listener for the rows of a RecyclerView. One instance per list, kept as the list's tag:
 * addTo returns the one already attached, so a second call replaces the listener.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private ItemClickListener itemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition returns NO_POSITION (-1) while the adapter is updating, so a
                // listener may receive -1.
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Only views attached after addTo get the listener, so addTo should be called before
            // rows appear on screen.
            view.setOnClickListener(onClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is how addTo finds this instance again, and it takes the view's single untyped
        // tag slot.
        recyclerView.setTag(this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return view.getTag() instanceof ItemClickSupport ? (ItemClickSupport) view.getTag() : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
        // Returns this so that addTo(list).setOnItemClickListener(...) can be chained; passing
        // null turns clicks off, because onClick checks for it.
        return this;
    }

    public interface ItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}

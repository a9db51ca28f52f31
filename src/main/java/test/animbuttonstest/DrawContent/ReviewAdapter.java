/*
 * Shows a list of words, each row with a text view and a toggle, so that each word's flag can be
 * switched on or off. The constructor copies the word text and the flag values into lists of its
 * own. A toggle writes 1 or 0 into that copy at its position and then reports the change to the
 * listener as checked or unchecked. Toggling never changes the flag list the caller passed in.
 */
package test.animbuttonstest.DrawContent;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.castadraw.R;

import java.util.ArrayList;
import java.util.List;

import test.animbuttonstest.wordpacks.WordRecord;

public final class ReviewAdapter extends RecyclerView.Adapter{

    /**
     * Parallel to flags, with index i of each describing the same row; getItemCount uses only
     * words, so flags needs at least as many entries.
     */
    ArrayList<String> words;
    ArrayList<Integer> flags;
    ReviewListener listener;

    public interface ReviewListener {
        void onChecked();
        void onUnchecked();
    }

    public final class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView wordView;
        ToggleButton toggle;

        public ReviewViewHolder(View itemView) {
            super(itemView);

            wordView = (TextView) itemView.findViewById(R.id.textViewReviewItem);
            toggle = (ToggleButton) itemView.findViewById(R.id.switchReviewItem);

            Typeface typeFace = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/BRLNSDB.TTF");
            wordView.setTypeface(typeFace);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ReviewViewHolder vh = (ReviewViewHolder) holder;
        vh.wordView.setText(words.get(position));
        // A nonzero flag shows as checked. A recycled row's old listener is dropped first, so
        // setting the state does not report it for the row's previous position.
        vh.toggle.setOnCheckedChangeListener(null);
        vh.toggle.setChecked(flags.get(position) != 0);
        vh.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is stored as 1 or 0 before the listener is called.
                int isChecked_int = 0;
                if (isChecked) { isChecked_int = 1; }
                flags.set(position, isChecked_int);
                if (isChecked) { listener.onChecked(); } else { listener.onUnchecked(); }
            }
        });
    }

    /**
     * Keeps only each record's word string; both lists must be non-null, or iterating them throws
     * NullPointerException.
     */
    ReviewAdapter(List<WordRecord> words, ArrayList<Integer> flags, ReviewListener listener) {
        this.listener = listener;

        this.words = new ArrayList<>();
        this.flags = new ArrayList<>();

        for (WordRecord w : words) {
            this.words.add(w.word);
        }

        for (Integer i : flags) {
            this.flags.add(i);
        }
    }

    @Override
    public final int getItemCount() {
        // The row count follows words alone.
        return words.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.match_review_entry, parent, false);
        return new ReviewViewHolder(itemView);
    }
}

/*
 * Feeds a grid with one centred single-line text cell per word and shows the word only when its
 * solved flag is 1. The word and flag lists are kept by reference, not copied. A flag the caller
 * changes in its list therefore shows the next time the grid asks for that cell. The two lists are
 * indexed by the same position.
 */
package test.animbuttonstest.DrawContent;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.castadraw.R;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

public final class WordGridAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<String> words;
    /**
     * getView reads a flag for every position below words.size(), so this list must be at least as
     * long as words.
     */
    private ArrayList<Integer> solvedFlags;
    private Typeface typeface;

    public WordGridAdapter(ArrayList<String> wordList, ArrayList<Integer> flagArray, Context context){
        super();
        this.words = wordList;
        this.solvedFlags = flagArray;
        this.context = context;

        // Loaded once here and shared by every cell this adapter builds.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/BRLNSDB.TTF");
    }

    @Override
    public final int getCount() {
        return words.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        // A view is built only when the grid offers none to reuse; a reused view already has its
        // style, font and autofit sizing.
        if(convertView == null)
        {
            final TextView textView;
            textView = new TextView(this.context);
            textView.setGravity(Gravity.CENTER);

            textView.setTextAppearance(this.context, R.style.TVGameReviewGridTextStyle);
            textView.setTypeface(this.typeface);
            textView.setSingleLine();
            // Attaches autofit text sizing with no attribute set, so the text size shrinks to fit
            // the single line.
            AutofitHelper.create(textView, null, 0);

            convertView = textView;
        }

        // A flag of 1 shows the word, autofitted to one line. Any other value shows a single
        // space. Set on every call, because a recycled view still holds another position's text.
        if (solvedFlags.get(position) == 1) {
            ((TextView) convertView).setText(words.get(position));
        } else {
            ((TextView) convertView).setText(" ");
        }

        return convertView;
    }

}

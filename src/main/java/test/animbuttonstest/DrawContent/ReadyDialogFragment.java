/*
 * Shows the ready prompt for the game's first turn as a dialog without title or window background.
 * onAttach binds the host as listener, onCreateDialog removes the title before any content is set,
 * and onCreateView fills the layout: the photo of the first player, sized to the display and
 * loaded through Glide with caching off, and a team label. The ready button tells the listener and
 * closes the dialog.
 */
package test.animbuttonstest.DrawContent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.castadraw.R;

import java.io.File;

import test.animbuttonstest.GameContent.GameData;

/**
 * Ready prompt for the game's first turn: team 1's player at firstIndex. The host activity must
 * implement ReadyDialogListener.
 */
public final class ReadyDialogFragment extends DialogFragment {

    /**
     * Called once per press of the ready button, just before the dialog is dismissed.
     */
    public interface ReadyDialogListener {
        void onReadyConfirmed();
    }

    public ReadyDialogListener listener;
    GameData gameData;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar; must be requested before the content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ready_dialog, container, false);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageButton btn = (ImageButton) v.findViewById(R.id.buttonDialogReady);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The listener is told first, then the dialog closes itself.
                listener.onReadyConfirmed();
                dismiss();
            }});

        ImageView imageView = (ImageView) v.findViewById(R.id.imageViewDialogReady);

        // The application object holds the team lists and firstIndex.
        gameData = (GameData) getActivity().getApplicationContext();
        // The first player to draw is team 1's.
        File photoFile = gameData.teamOnePlayers.get(gameData.firstIndex).photo;

        Point size = new Point();
        // The display size in pixels, used to size the photo.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Full display width, 80% of its height, as in ReadyDialogFragment2.
        imageView.getLayoutParams().width = size.x;
        // Example: a 1080 by 1920 display gives a photo area 1080 wide and 1536 high.
        imageView.getLayoutParams().height = (int)(size.y*0.8F);

        // With both caches off, every show reads the file anew, so a photo rewritten under the
        // same path appears as it is now.
        RequestOptions picOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        // Glide.with(this) ties the load to the fragment's lifecycle.
        Glide.with(this).load(photoFile.getPath()).apply(picOptions).into(imageView);

        TextView teamText = (TextView) v.findViewById(R.id.textViewDialogReadyTeam);
        TextView giveText = (TextView) v.findViewById(R.id.textViewDialogReadyGive);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BRLNSDB.TTF");
        teamText.setTypeface(typeFace);
        giveText.setTypeface(typeFace);

        // The team string is followed by the digit 1 inside parentheses; a string "Team " would
        // give "(Team 1)".
        String firstTeam = "(" + getString(R.string.team) + 1 + ")";
        teamText.setText(firstTeam);

        return v;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        bindListener(context);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and up the Context overload has already bound the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { return; }
        bindListener(activity);
    }

    /**
     * A host that does not implement ReadyDialogListener fails at attach time with a message
     * naming it.
     */
    private void bindListener(Context context) {
        try {
            listener = (ReadyDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ReadyDialogListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is no longer referenced.
        listener = null;
    }
}

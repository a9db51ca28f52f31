/*
 * Shows the photo of the player whose turn is next and that player's team label in a dialog with
 * no title, then tells the host activity when the ready button is pressed. The host is bound as
 * the listener on attach and must implement ReadyListener, or attaching throws. The photo file and
 * the current team come from the application object, so its players and indices must be set before
 * the dialog is shown. A press calls the listener first and dismisses afterwards.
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

public final class ReadyDialogFragment2 extends DialogFragment {

    public interface ReadyListener {
        void onReady();
    }

    /**
     * Non-null only between attach and detach, where bindListener sets it and onDetach clears it.
     */
    public ReadyListener listener;
    GameData gameData;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog;

        dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which happens
        // after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ready_dialog, container, false);
        // A transparent window background means only the inflated layout draws, not the default
        // dialog background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageButton btn = (ImageButton) v.findViewById(R.id.buttonDialogReady);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onReady();
                dismiss();
            }});

        ImageView imageView = (ImageView) v.findViewById(R.id.imageViewDialogReady);

        // The cast throws ClassCastException unless the app's Application class is GameData.
        gameData = (GameData) getActivity().getApplicationContext();
        File photoFile = gameData.getCurrentPhoto();

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // The image takes the full display width and 80% of its height, so a 1080x1920 display
        // gives 1080x1536.
        imageView.getLayoutParams().width = size.x;
        imageView.getLayoutParams().height = (int)(size.y*0.8F);

        // Both disk and memory caching are off, so each load decodes the current contents of the
        // file.
        RequestOptions picOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);

        Glide.with(this).load(photoFile.getPath()).apply(picOptions).into(imageView);

        TextView teamText = (TextView) v.findViewById(R.id.textViewDialogReadyTeam);
        TextView giveText = (TextView) v.findViewById(R.id.textViewDialogReadyGive);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BRLNSDB.TTF");
        teamText.setTypeface(typeFace);
        giveText.setTypeface(typeFace);

        int currentTeam = gameData.currentTeam;
        int otherTeam;

        // Any value other than 1 maps to team 1, so currentTeam 2 gives the team string followed
        // by 1, in parentheses.
        if (currentTeam==1) {
            otherTeam = 2;
        } else {
            otherTeam = 1;
        }

        String nextTeam = "(" + getString(R.string.team) + otherTeam + ")";
        teamText.setText(nextTeam);

        return v;
    }

    /**
     * On API 23 and later the framework calls this overload, and its super call reaches the
     * Activity overload below, which returns early there, so the listener is bound once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        bindListener(context);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // On API 23 and later the Context overload binds the listener after this returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { return; };

        bindListener(activity);
    }

    private void bindListener(Context context) {
        try {
            // The cast fails unless the host implements ReadyListener, and the rethrown exception
            // names the context.
            listener = (ReadyListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }
}

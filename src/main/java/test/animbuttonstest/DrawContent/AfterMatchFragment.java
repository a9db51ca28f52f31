package test.animbuttonstest.DrawContent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.castadraw.R;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.GameContent.GameData;

/**
 * Review of the round just played: each word with a toggle that corrects what was solved and the
 * playing team's score. With the TV the grid and scoreboard follow. The host activity must
 * implement AfterMatchListener.
 */
public final class AfterMatchFragment extends Fragment implements ReviewAdapter.ReviewListener {

    public interface AfterMatchListener {
        void onReady();
        void onReadyRequested();
    }

    public AfterMatchListener listener;
    GameData gameData;
    ReviewAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_after_match, container, false);
        gameData = (GameData) getActivity().getApplicationContext();

        TextView titleText = (TextView) v.findViewById(R.id.textViewAfterMatchTitle);
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BRLNSDB.TTF");
        titleText.setTypeface(typeFace);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewAfterMatch);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ReviewAdapter(gameData.words, gameData.solvedFlags, this);
        recyclerView.setAdapter(adapter);

        Button nextButton = (Button) v.findViewById(R.id.buttonAfterMatchNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // DrawActivity shows ReadyDialogFragment2, whose button starts the next turn.
                listener.onReadyRequested();
            }
        });

        if (CastRemoteDisplayLocalService.getInstance() != null) initCastService();

        return v;
    }

    /**
     * Puts the TV on its review page. Also called by DrawActivity when a session starts here.
     */
    public void initCastService() {
        // Without the adapter yet, onCreateView calls this itself.
        if (adapter == null) return;
        PicPresentationService service = PicPresentationService.getActive();
        if (service == null) return;
        gameData.tvScreen = 4;
        service.setDrawAdapter(new WordGridAdapter(adapter.words, adapter.flags, service));
        service.presentation.showReview();
    }

    //-- ReviewAdapter.ReviewListener -->
    @Override
    public final void onChecked() {
        // The team that played is still current.
        if (gameData.currentTeam == 1) {
            gameData.teamOneScore++;
        } else {
            gameData.teamTwoScore++;
        }
        refreshTv();
    }

    @Override
    public final void onUnchecked() {
        if (gameData.currentTeam == 1) {
            gameData.teamOneScore--;
        } else {
            gameData.teamTwoScore--;
        }
        refreshTv();
    }

    private void refreshTv() {
        PicPresentationService service = PicPresentationService.getActive();
        if (service == null) return;
        // A new adapter over the changed flags. setDrawAdapter also updates the scoreboard.
        service.setDrawAdapter(new WordGridAdapter(adapter.words, adapter.flags, service));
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

    private void bindListener(Context context) {
        try {
            listener = (AfterMatchListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AfterMatchListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }
}

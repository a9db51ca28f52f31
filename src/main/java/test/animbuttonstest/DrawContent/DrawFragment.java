/*
 * Runs one player's drawing turn and keeps the phone and an active TV presentation in step. On
 * first creation onCreate loads the round's words from WordStore into GameData; onCreateView shows
 * the current word and starts a one-second CountDownTimer whose ticks report the remaining time to
 * the activity, so a recreated fragment resumes from it. Each stroke on the DrawingView sends the
 * whole path to PicPresentationService. Got-it scores the word for the current team, skip just
 * moves on, and the turn ends through endTurn when time runs out or no word is left unsolved.
 */
package test.animbuttonstest.DrawContent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.castadraw.R;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.util.List;

import test.animbuttonstest.CCastStuff.PicPresentationService;
import test.animbuttonstest.GameContent.GameData;
import test.animbuttonstest.wordpacks.WordRecord;
import test.animbuttonstest.wordpacks.WordStore;

/**
 * One player's turn: the word to draw, the countdown, "got it" and skip. With the TV the drawing,
 * the countdown and the got-it text are mirrored there. The host activity must implement
 * DrawListener.
 */
public final class DrawFragment extends Fragment implements DrawingView.StrokeListener {

    /**
     * The fragment keeps no time of its own, so a recreated turn reads back through
     * getRemainingTime what saveRemainingTime stored on the last tick.
     */
    public interface DrawListener {
        void onDrawFinished();
        void onInvalidSession();
        void saveRemainingTime(long timerTime);
        long getRemainingTime();
    }

    public DrawListener listener;
    GameData gameData;
    private DrawingView drawingView;
    private TextView wordText;
    private TextView countDownText;
    private Button gotItButton;
    private Button skipButton;
    private CountDownTimer timer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GameData is the application object; the cast throws if the manifest names another
        // application class.
        gameData = (GameData) getActivity().getApplicationContext();
        // A recreated fragment keeps the words (and wordIndex) already in GameData.
        if (savedInstanceState == null) {
            // The database is opened just for this fetch of wordsPerRound words from the chosen
            // pack, and its helper is closed before the words are handed to GameData.
            WordStore store = new WordStore(getActivity());
            store.openDatabase();
            List<WordRecord> words = store.fetchWords(gameData.packName, gameData.wordsPerRound);
            store.dbHelper.close();
            gameData.loadWords(words);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_draw, container, false);

        wordText = (TextView) v.findViewById(R.id.textViewDrawWord);
        countDownText = (TextView) v.findViewById(R.id.textViewDrawCountDown);
        gotItButton = (Button) v.findViewById(R.id.buttonDrawGotIt);
        skipButton = (Button) v.findViewById(R.id.buttonDrawSkip);
        drawingView = (DrawingView) v.findViewById(R.id.drawingViewPhone);
        drawingView.setStrokeListener(this);

        // wordIndex must point into words; a recreated fragment shows the word that was current
        // before.
        wordText.setText(gameData.words.get(gameData.wordIndex).word);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onGotIt();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onSkip();
            }
        });

        // A fresh turn gets the chosen time; a recreated one continues from the time saved on the
        // last tick.
        long millis;
        if (savedInstanceState == null) {
            // The 60L makes the sum a long; for example 1 minute 30 seconds gives (60 + 30) * 1000
            // = 90000 ms.
            millis = (gameData.roundMinutes * 60L + gameData.roundSeconds) * 1000L;
        } else {
            // This relies on the listener bound in onAttach, which runs before onCreateView; a
            // turn saved after endTurn reads back 0.
            millis = listener.getRemainingTime();
        }
        showTime(millis);
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTime(millisUntilFinished);
                listener.saveRemainingTime(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The last tick can come with almost a second left, so 0:00 is drawn here before
                // the turn ends.
                showTime(0);
                endTurn();
            }
        };

        // This runs after drawingView is bound, because initCastService returns early without it,
        // and before the timer starts.
        if (CastRemoteDisplayLocalService.getInstance() != null) initCastService();

        timer.start();
        return v;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Makes sure the recreated fragment gets a bundle, so it resumes the turn.
        outState.putBoolean("turnRunning", true);
    }

    /**
     * Puts the TV on its drawing page. Also called by DrawActivity when a session starts mid-turn.
     */
    public void initCastService() {
        // Without a view yet, onCreateView calls this itself.
        if (drawingView == null) return;
        PicPresentationService service = (PicPresentationService) CastRemoteDisplayLocalService.getInstance();
        if (service == null) return;
        // A service instance that is not active cannot be used, so the activity is told and the TV
        // is left alone.
        if (!service.isActive()) {
            listener.onInvalidSession();
            return;
        }
        // The review page uses 4 for the same field.
        gameData.tvScreen = 3;
        service.presentation.showGotIt();
        // Runs after layout, so neither view is scaled with a size of 0.
        drawingView.post(new Runnable() {
            @Override
            public void run() {
                // The service and view are fetched again because the session may have ended or
                // onDestroyView may have run before this runnable.
                PicPresentationService service = PicPresentationService.getActive();
                if (service == null || drawingView == null || drawingView.getWidth() == 0) return;
                // The phone view's size lets the service scale the path to the TV's view.
                service.scaleDrawView(drawingView.getWidth(), drawingView.getHeight());
                mirrorDrawing();
            }
        });
    }

    @Override
    public final void onStroke() {
        mirrorDrawing();
    }

    private void mirrorDrawing() {
        PicPresentationService service = PicPresentationService.getActive();
        if (service == null) return;
        // The whole accumulated path is sent on every stroke, then the TV view redraws it.
        service.setDrawPath(drawingView.getDrawPath());
        service.invalidateDrawView();
    }

    private void showTime(long millis) {
        // Rounded up, so a fresh 1:00 turn starts on 1:00 and 0:00 only shows at the end.
        long seconds = (millis + 999) / 1000;
        // Example: 90000 ms gives 90 seconds, shown as 1:30; 1500 ms rounds up to 2 seconds, shown
        // as 0:02.
        long min = seconds / 60;
        long sec = seconds % 60;
        countDownText.setText(min + ":" + String.format("%02d", sec));
        PicPresentationService service = PicPresentationService.getActive();
        if (service != null) {
            // The TV shows minutes and seconds in two separate views.
            service.countDownMinText.setText(String.valueOf(min));
            service.countDownSecText.setText(String.format("%02d", sec));
        }
    }

    private void onGotIt() {
        // solvedFlags is indexed like words: 1 for solved, 0 for not yet.
        gameData.solvedFlags.set(gameData.wordIndex, 1);
        if (gameData.currentTeam == 1) {
            gameData.teamOneScore++;
        } else {
            gameData.teamTwoScore++;
        }
        showOnTv(R.string.draw_tv_got_it);
        // Without a 0 flag every word is solved, so the turn ends early and no next word is asked
        // for.
        if (!gameData.solvedFlags.contains(0)) {
            endTurn();
            return;
        }
        newWord(gameData.nextWord());
    }

    private void onSkip() {
        // A skip changes neither the flags nor the score.
        showOnTv(R.string.draw_tv_skipped);
        newWord(gameData.nextWord());
    }

    private void showOnTv(int textId) {
        PicPresentationService service = PicPresentationService.getActive();
        if (service == null) return;
        service.gotItText.setText(textId);
        service.fadeView(service.gotItText);
    }

    private void newWord(String word) {
        wordText.setText(word);
        // clear does not notify the stroke listener, so the blank drawing is pushed to the TV
        // explicitly.
        drawingView.clear();
        mirrorDrawing();
    }

    private void endTurn() {
        // Cancelling stops onFinish from calling endTurn a second time after got-it ended the turn
        // early.
        timer.cancel();
        // No second "got it" or skip while the review is being put up.
        gotItButton.setEnabled(false);
        skipButton.setEnabled(false);
        // Stores 0, so a turn recreated after this point has no time left.
        listener.saveRemainingTime(0);
        listener.onDrawFinished();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Stops ticks that would write to views that are gone; clearing drawingView makes
        // initCastService and an already posted runnable return early.
        if (timer != null) timer.cancel();
        drawingView = null;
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
     * A host that does not implement DrawListener fails at attach time with a message naming it.
     */
    private void bindListener(Context context) {
        try {
            listener = (DrawListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DrawListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is no longer referenced.
        listener = null;
    }
}

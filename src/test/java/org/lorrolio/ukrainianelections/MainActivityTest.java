/*
 * Drives MainActivity under Robolectric with native graphics and checks what a player would see.
 * Each frame of SurfaceViewPresiki is drawn into a 720x1280 bitmap while its text is recorded, and
 * the result is compared with pixels sampled from the app's drawables. Touches go straight to the
 * wheel's onTouch, sign-in runs through BaseGameActivity, and scores go through the in-memory
 * Games.Leaderboards, which is replaced before every test. open() must run before anything reads
 * activity or wheel. A test calls draw() after a change and before it reads pixels or the
 * rectangles set for a frame. Motion runs on the wheel's own thread, so tests poll for it with
 * await.
 */
package org.lorrolio.ukrainianelections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's jobs, used as a player uses them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Id of the board behind the total count: a vote raises it and the activity reads it into
     * total_voices.
     */
    private static final String TOTAL = "CgkI1fHTpOYWEAIQAQ";

    /**
     * Every frame is drawn here, so tap coordinates and sampled pixels are in this bitmap's
     * 720x1280 space.
     */
    private final Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    /**
     * Holds only the last frame's drawText output, each piece followed by a space.
     */
    private final StringBuilder texts = new StringBuilder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SurfaceViewPresiki wheel;

    @Before
    public void freshBoards() {
        // Games.Leaderboards is static, so without a fresh instance the scores from one test would
        // carry into the next test in the same process.
        Games.Leaderboards = new Games.MemoryLeaderboards();
    }

    @Test
    public void startShowsWheelOnBlueWithGerbAndPlates() throws InterruptedException {
        open();
        // The top-right corner is background, and the coat of arms sits at the exact centre of the
        // 720x1280 frame.
        assertEquals(Color.BLUE, screen.getPixel(710, 10));
        assertEquals(colour(R.drawable.gerb), screen.getPixel(360, 640));
        Rect plate = wheel.presiki[0].pres_rect;
        assertEquals(colour(R.drawable.pr0), pixel(plate, 0.25F, 0.6F));
        assertTrue(shown("Candidate 1 "));
        assertTrue(plate.contains(wheel.presiki[0].golos_rect));
        // Before any turn, no strong red is drawn over plate 0.
        assertEquals(0, redPixels(wheel.presiki[0].pres_rect));

        // Turns the wheel back six plate steps of 2π/PRESIK_NUMBER each, and red must then fall on
        // plate 6 and not on plate 5.
        wheel.rotation_angle = (float) (-6 * 2 * Math.PI / SurfaceViewPresiki.PRESIK_NUMBER);
        draw();
        assertTrue(redPixels(wheel.presiki[6].pres_rect) > 50);
        assertEquals(0, redPixels(wheel.presiki[5].pres_rect));

        controller.destroy();
        // Destroying the activity must end the drawing thread within 3 seconds.
        wheel.thr.join(3000);
        assertFalse(wheel.thr.isAlive());
    }

    @Test
    public void failedSignInAtStartShowsOnlySignInButton() {
        open();
        // No player is signed in at start, so onStart reports a failed sign-in.
        assertFalse(activity.isSignedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());
    }

    @Test
    public void onCreateLoadsAdIntoBanner() {
        open();
        View banner = activity.findViewById(R.id.adView);
        // The ad view turns light grey only when loadAd is called, so the colour proves onCreate
        // loaded an ad.
        assertEquals(Color.LTGRAY, ((ColorDrawable) banner.getBackground()).getColor());
    }

    @Test
    public void dragTurnsWheelAndReleaseKeepsItTurningSlower() throws InterruptedException {
        open();
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 100, 700);
        float dragged = wheel.rotation_angle;
        // A drag of 200 pixels gives asin(200 / 1536), about 0.1306 rad.
        assertEquals(Math.asin(200 / (1.2 * 1280)), dragged, 1e-4);
        touch(MotionEvent.ACTION_UP, 100, 700);
        float speed = wheel.wheel_speed;
        assertTrue(speed > 0);
        // After release the speed decays on the wheel's thread, so the test polls until it is
        // nearly zero. Over that time the angle must grow by more than twice the release speed.
        await(() -> wheel.wheel_speed < 0.001F);
        assertTrue(wheel.rotation_angle > dragged + 2 * speed);
    }

    @Test
    public void tapTicksPlateOpensPanelThenMovesOrClearsTick() {
        open();
        tapPlate(0);
        draw();
        // The frame drawn after the tap must show the tick in golos_rect, plate 0's photo in
        // photo_rect2 and its info text.
        assertTrue(wheel.presiki[0].selected);
        assertEquals(colour(R.drawable.galochka), pixel(wheel.presiki[0].golos_rect, 0.5F, 0.5F));
        assertEquals(colour(R.drawable.pr0), pixel(wheel.photo_rect2, 0.5F, 0.5F));
        assertTrue(shown(activity.getResources().getStringArray(R.array.pres_info)[0]));

        tapPlate(1);
        // Ticking another plate moves the tick, and tapping the ticked plate again clears it.
        assertFalse(wheel.presiki[0].selected);
        assertTrue(wheel.presiki[1].selected);
        tapPlate(1);
        assertFalse(wheel.presiki[1].selected);

        wheel.rotation_angle = (float) (-12 * 2 * Math.PI / SurfaceViewPresiki.PRESIK_NUMBER);
        // A frame is drawn after the turn so that tapPlate aims at where plate 12 now is.
        draw();
        tapPlate(12);
        assertTrue(wheel.presiki[12].selected);
    }

    @Test
    public void panelTapSlidesWheelAndPhotoTapZooms() throws InterruptedException {
        open();
        tapPlate(0);
        draw();
        // (600, 1200) lies in the bottom-right corner of the panel. The wheel slides to -360 while
        // pr_pos falls below 4, and a second tap slides both back.
        tap(600, 1200);
        await(() -> wheel.wheel_pos == -360 && wheel.pr_pos < 4);
        tap(600, 1200);
        await(() -> wheel.wheel_pos == 0 && wheel.pr_pos > 363);

        draw();
        int width = wheel.photo_rect2.width();
        tap(wheel.photo_rect2.centerX(), wheel.photo_rect2.centerY());
        // draw() runs inside the condition so photo_rect2 is recomputed on every poll. The photo
        // must grow past 1.9 times its width, then shrink below 1.1 times.
        await(() -> draw() && wheel.photo_rect2.width() > 1.9 * width);
        tap(wheel.photo_rect2.centerX(), wheel.photo_rect2.centerY());
        await(() -> draw() && wheel.photo_rect2.width() < 1.1 * width);
    }

    @Test
    public void signInLoadsBoardsAndShowsResults() {
        // The score is stored before the activity opens, so the load at sign-in finds a total of
        // 10.
        Games.Leaderboards.submitScore(null, TOTAL, 10);
        open();
        signIn();
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_out_button).getVisibility());
        // load_state 1 follows a full load, unlike the 2 that a failed total board gives.
        assertEquals(1, activity.load_state);
        assertEquals(10, activity.total_voices);
        // The player has no score on any candidate board, so no vote is found.
        assertEquals(-1, activity.voted_id);
        draw();
        // With every candidate at 0, the tie goes to the lowest index and Candidate 1 leads.
        assertTrue(shown("Total votes: 10 Leader: Candidate 1 0.00%(0)"));
        assertTrue(shown("Candidate 2 0.00% (0)"));
    }

    @Test
    public void voteDarkensOnPressCountsOnReleaseAndGreysButton() throws InterruptedException {
        open();
        signIn();
        tapPlate(0);
        // Waits for the button to settle in its released state before the frame that places it.
        await(() -> wheel.knopka_pressed == 0);
        draw();
        RectF button = new RectF(wheel.send_golos_rect);
        tapPlate(19);
        draw();
        // Plate 19 is now ticked, so a tap where plate 0's button was drawn counts no vote.
        tap(button.centerX(), button.centerY());
        assertEquals(0, activity.total_voices);
        tapPlate(0);
        draw();
        // Samples the button at 10% across and 15% down to tell its normal, pressed and grey
        // images apart.
        assertEquals(colour(R.drawable.knopka), pixel(wheel.send_golos_rect, 0.1F, 0.15F));
        touch(MotionEvent.ACTION_DOWN, wheel.send_golos_rect.centerX(), wheel.send_golos_rect.centerY());
        draw();
        assertEquals(colour(R.drawable.knopka_dark), pixel(wheel.send_golos_rect, 0.1F, 0.15F));
        // The vote is counted on release, not on press, and it reaches both the total board and
        // plate 0's board.
        touch(MotionEvent.ACTION_UP, wheel.send_golos_rect.centerX(), wheel.send_golos_rect.centerY());

        assertEquals(1, activity.total_voices);
        assertEquals(1, activity.presik_voices[0]);
        assertEquals(1, board(TOTAL));
        assertEquals(1, board(activity.LeaderboardID[0]));
        draw();
        assertEquals(colour(R.drawable.knopka_gray), pixel(wheel.send_golos_rect, 0.1F, 0.15F));
    }

    @Test
    public void signOutShowsSignInButtonUntilNextSignIn() {
        open();
        signIn();
        activity.findViewById(R.id.sign_out_button).performClick();
        assertFalse(activity.isSignedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());
        // A second sign-in after signing out shows the sign-out button again.
        signIn();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_out_button).getVisibility());
    }

    // The rules the jobs rest on.

    @Test
    public void voteWhileSignedOutSubmitsNothing() {
        open();
        activity.vote(0);
        assertEquals(0, activity.total_voices);
        assertEquals(0, activity.presik_voices[0]);
        // -1 means nothing was ever submitted to either board.
        assertEquals(-1, board(TOTAL));
        assertEquals(-1, board(activity.LeaderboardID[0]));
    }

    @Test
    public void failedTotalBoardShowsServerErrorInsteadOfButton() {
        open();
        // The boards are swapped after open and before sign-in, so the total board's failure is
        // met during the load at sign-in.
        Games.Leaderboards = new Boards(TOTAL);
        signIn();
        assertEquals(2, activity.load_state);
        tapPlate(0);
        draw();
        assertTrue(shown("Server error"));
        assertNull(wheel.send_golos_rect);
    }

    @Test
    public void playerWithScoreOnBoardSeesAlreadyVotedAndNoButton() {
        Games.Leaderboards.submitScore(null, TOTAL, 10);
        open();
        // LeaderboardID is read from the activity, so this score is stored after open.
        Games.Leaderboards.submitScore(null, activity.LeaderboardID[2], 4);
        signIn();
        assertEquals(2, activity.voted_id);
        tapPlate(0);
        draw();
        // 4 votes of a total of 10 give 40.00%, and the player's score on board 2 marks Candidate
        // 3 as already voted.
        assertTrue(shown("Leader: Candidate 3 40.00%(4)"));
        assertTrue(shown("Already voted: Candidate 3"));
        assertNull(wheel.send_golos_rect);
    }

    @Test
    public void leaderOnTieIsLowerIndex() {
        Games.Leaderboards.submitScore(null, TOTAL, 10);
        open();
        Games.Leaderboards.submitScore(null, activity.LeaderboardID[3], 5);
        Games.Leaderboards.submitScore(null, activity.LeaderboardID[1], 5);
        signIn();
        draw();
        // Boards 1 and 3 tie at 5 of 10, and the lower index, Candidate 2, leads with 50.00%.
        assertTrue(shown("Leader: Candidate 2 50.00%(5)"));
    }

    @Test
    public void loadingProgressCountsBoardsLoadedInOrder() {
        open();
        Games.Leaderboards = new Boards(null, activity.LeaderboardID[5], activity.LeaderboardID[22]);
        // The new boards start empty, so the total is stored again.
        Games.Leaderboards.submitScore(null, TOTAL, 10);
        signIn();
        assertTrue(activity.presik_loaded[21]);
        tapPlate(0);
        draw();
        // Board 21 has loaded, but progress counts only the boards before the first silent one.
        // Boards 0 to 4 give 5 of 23, which is 21.7%.
        assertTrue(shown("Loading results 21.7%"));
        assertNull(wheel.send_golos_rect);
    }

    /** Boards where one answers a failed status and some never answer. */
    private static class Boards extends Games.MemoryLeaderboards {
        /**
         * A null here matches no board, because equals(null) is false.
         */
        private final String failing;
        private final List<String> silent;

        Boards(String failing, String... silent) {
            this.failing = failing;
            this.silent = Arrays.asList(silent);
        }

        @Override
        public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient apiClient, String leaderboardId,
                int span, int leaderboardCollection, int maxResults, boolean forceReload) {
            if (silent.contains(leaderboardId)) {
                // The callback is dropped, so the activity never hears back from this board.
                return new PendingResult<LoadScoresResult>(null) {
                    @Override
                    public void setResultCallback(ResultCallback<LoadScoresResult> callback) {
                    }
                };
            }
            if (leaderboardId.equals(failing)) {
                return new PendingResult<>(new LoadScoresResult() {
                    @Override
                    public Status getStatus() {
                        // Any code other than 0, which is STATUS_OK, is a failed answer. The
                        // scores that come with it are null.
                        return new Status(7);
                    }

                    @Override
                    public DataBuffer<LeaderboardScore> getScores() {
                        return null;
                    }
                });
            }
            return super.loadTopScores(apiClient, leaderboardId, span, leaderboardCollection, maxResults, forceReload);
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the sign-in outcome of
        // onStart has already been reported.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        wheel = activity.findViewById(R.id.surfaceViewPresiki);
        // A first frame sets the plate rectangles that taps aim at.
        draw();
    }

    private void signIn() {
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /** Draws one frame, the screen's part, and keeps the texts it draws. */
    private boolean draw() {
        texts.setLength(0);
        // Only these two drawText overloads are recorded, and text drawn by any other call is not
        // seen by shown().
        wheel.myDraw(new Canvas(screen) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.append(text).append(' ');
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.append(text.subSequence(start, end)).append(' ');
                super.drawText(text, start, end, x, y, paint);
            }
        });
        // Returns true so it can be chained with && inside an await condition.
        return true;
    }

    private boolean shown(String text) {
        // Collapses runs of whitespace so that text split over several drawText calls, or over
        // line breaks, matches a single-spaced string.
        return texts.toString().replaceAll("\\s+", " ").contains(text);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are 0. The event bypasses view dispatch and goes
        // straight to the wheel's listener.
        wheel.onTouch(wheel, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void tapPlate(int i) {
        // Aims at the plate's position in the last drawn frame.
        Rect plate = wheel.presiki[i].pres_rect;
        tap(plate.centerX(), plate.centerY());
    }

    private int colour(int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawable);
        // Samples the drawable at its horizontal centre and three quarters down, where the tests
        // expect its colour to show on screen.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 3 / 4);
    }

    private int pixel(Rect r, float x, float y) {
        // The fractions place the point inside the rectangle, and the cast truncates toward the
        // left and top edge.
        return screen.getPixel((int) (r.left + r.width() * x), (int) (r.top + r.height() * y));
    }

    private int pixel(RectF r, float x, float y) {
        Rect rect = new Rect();
        r.round(rect);
        return pixel(rect, x, y);
    }

    private int redPixels(Rect r) {
        int count = 0;
        // Plates near the edge can reach past the bitmap, so the scan is clipped to its bounds.
        for (int x = Math.max(r.left, 0); x < Math.min(r.right, screen.getWidth()); x++) {
            for (int y = Math.max(r.top, 0); y < Math.min(r.bottom, screen.getHeight()); y++) {
                int c = screen.getPixel(x, y);
                // Counts only strong red, with red above 200 and green and blue below 120.
                if (Color.red(c) > 200 && Color.green(c) < 120 && Color.blue(c) < 120) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The player's own score on a board, or -1 where there is none. */
    private static long board(String id) {
        // An array lets the callback write the score. This works because the callback runs at
        // once, before return.
        long[] score = {-1};
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(null, id, 2, 0)
                .setResultCallback(r -> score[0] = r.getScore() == null ? -1 : r.getScore().getRawScore());
        return score[0];
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 300 tries 10 ms apart, about 3 seconds, and the final assert fails the
        // test on timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}

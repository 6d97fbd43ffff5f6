// Stand-in for the Play Games entry point (a game's server, not served). Its Leaderboards keeps
// the boards in memory for the process; each board holds the local player's best score.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Games {
    /**
     * This field is assignable, unlike the final one in Play Games, which lets tests swap in new
     * boards.
     */
    public static Leaderboards Leaderboards = new MemoryLeaderboards();

    public static class MemoryLeaderboards implements Leaderboards {
        private final Map<String, Long> best = new HashMap<>();

        @Override
        public synchronized void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            best.merge(leaderboardId, score, Math::max);
        }

        @Override
        public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient apiClient, String leaderboardId,
                int span, int leaderboardCollection, int maxResults, boolean forceReload) {
            List<LeaderboardScore> top = new ArrayList<>();
            LeaderboardScore own = playerScore(leaderboardId);
            // Only the local player's own score is ever listed, and span and collection are
            // ignored. The real service returns the top scores of all players.
            if (own != null && maxResults > 0) {
                top.add(own);
            }
            DataBuffer<LeaderboardScore> scores = new DataBuffer<>(top);
            Status ok = new Status(GamesStatusCodes.STATUS_OK);
            return new PendingResult<>(new LoadScoresResult() {
                @Override
                public Status getStatus() {
                    return ok;
                }

                @Override
                public DataBuffer<LeaderboardScore> getScores() {
                    return scores;
                }
            });
        }

        @Override
        public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient apiClient,
                String leaderboardId, int span, int leaderboardCollection) {
            LeaderboardScore own = playerScore(leaderboardId);
            return new PendingResult<>(() -> own);
        }

        private synchronized LeaderboardScore playerScore(String leaderboardId) {
            Long score = best.get(leaderboardId);
            return score == null ? null : () -> score;
        }
    }
}

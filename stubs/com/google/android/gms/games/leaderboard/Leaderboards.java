// Stand-in for the Play Games leaderboards API (a game's server, not served); Games.Leaderboards
// holds the in-memory boards.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

public interface Leaderboards {
    void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);

    PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient apiClient, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload);

    PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient apiClient,
            String leaderboardId, int span, int leaderboardCollection);

    interface LoadScoresResult {
        Status getStatus();

        DataBuffer<LeaderboardScore> getScores();
    }

    /**
     * This stub's result offers only the score, whereas the library's player-score result is also
     * a Result carrying a status.
     */
    interface LoadPlayerScoreResult {
        LeaderboardScore getScore();
    }
}

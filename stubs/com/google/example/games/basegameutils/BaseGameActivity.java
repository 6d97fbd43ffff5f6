// Stand-in for the Play Games sample helper's BaseGameActivity (not served; sign-in is not
// rebuilt): no player is signed in at start; a user-initiated sign-in signs a local player in.
package com.google.example.games.basegameutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity {
    public static final int CLIENT_GAMES = 0x01;

    private int requestedClients = CLIENT_GAMES;
    private GoogleApiClient apiClient;
    private boolean signedIn = false;

    protected void setRequestedClients(int requestedClients) {
        this.requestedClients = requestedClients;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((requestedClients & CLIENT_GAMES) != 0) {
            apiClient = new GoogleApiClient();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (signedIn) {
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void beginUserInitiatedSignIn() {
        // Signs in at once with no account prompt or connection, where the real helper connects
        // the client and reports the outcome later.
        signedIn = true;
        onSignInSucceeded();
    }

    public void signOut() {
        signedIn = false;
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}

// Stand-in for Play Games' Games entry point (the games service cannot be reached here): a client
// connects only when a test set a player; while connected, achievement increments and unlocks are
// recorded in public static collections a test can read.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Games {
    public static final String API = "Games.API";
    public static final Scope SCOPE_GAMES = new Scope("games");
    public static final String SHOW_ACHIEVEMENTS_ACTION = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    // Achievement id -> sum of all increments.
    public static final Map<String, Integer> incrementedAchievements = new LinkedHashMap<>();
    public static final Set<String> unlockedAchievements = new LinkedHashSet<>();
    public static int signOutCount = 0;

    private static Player testPlayer = null;

    public static class Achievements {
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
            Integer old = incrementedAchievements.get(id);
            // Sums without limit; the service caps progress at the achievement's total steps.
            incrementedAchievements.put(id, (old == null ? 0 : old) + numSteps);
        }

        public static void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            unlockedAchievements.add(id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent(SHOW_ACHIEVEMENTS_ACTION);
        }
    }

    public static class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            checkConnected(client);
            return testPlayer;
        }
    }

    public static void signOut(GoogleApiClient client) {
        checkConnected(client);
        signOutCount++;
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    // Test hook: the player a client connects as; without it every connect fails.
    public static void setTestPlayer(String playerId, String displayName) {
        testPlayer = new Player(playerId, displayName);
    }

    // Test hook: the player a test set, or null.
    public static Player getTestPlayer() {
        return testPlayer;
    }

    // Test hook: no player, nothing recorded.
    public static void reset() {
        testPlayer = null;
        incrementedAchievements.clear();
        unlockedAchievements.clear();
        signOutCount = 0;
    }
}

package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.PlayerView;

/**
 * Selector for player-activity portraits: given a {@link PlayerView} and an activity key, pick the asset that
 * portrait should show — or {@code null} when there is none.
 */
final class PlayerActivityAsset {
    private PlayerActivityAsset() { }

    /**
     * The portrait asset id the player has for {@code activityKey}, or {@code null} when the player has no asset for
     * that activity. {@code player} and {@code activityKey} may be {@code null}.
     */
    static String assetFor(PlayerView player, String activityKey) {
        // Any null input, or a player without an activity map, yields null instead of throwing.
        if (player == null || activityKey == null || player.activityAssets == null) return null;
        return player.activityAssets.get(activityKey);
    }
}

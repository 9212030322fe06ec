package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipient-picker payload: a name list built from the given player list, with a cancel row at the
 * bottom. Strings in, strings out, no libGDX types.
 */
final class GiveRecipientMenu {

    /** Maximum number of recipients listed. */
    private static final int MAX_ROWS = 20;

    private GiveRecipientMenu() {
    }

    /**
     * Line payload: recipient names (or an empty-state line) in sorted order, then the cancel row.
     */
    static String[] lines(List<PlayerView> otherPlayers, String currentRoomId) {
        // lines and recipientFor both rebuild the list with the same filter, sort and cap, so a
        // row index means the same name in both.
        List<String> names = recipientNames(otherPlayers, currentRoomId);
        List<String> out = new ArrayList<>();
        if (names.isEmpty()) {
            out.add("No one else is here.");
        } else {
            out.addAll(names);
        }
        // The cancel row is always last. Its index equals the name count, which recipientFor maps
        // to null. With no names, row 0 is the empty-state line and also maps to null.
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /**
     * Selected row → recipient name, or {@code null} for the cancel row / an empty list / an
     * out-of-range index. Indexes the same ordering {@link #lines} built (both call
     * {@link #recipientNames}).
     */
    static String recipientFor(List<PlayerView> otherPlayers, String currentRoomId, int row) {
        List<String> names = recipientNames(otherPlayers, currentRoomId);
        return (row >= 0 && row < names.size()) ? names.get(row) : null;
    }

    /**
     * Named players whose room equals {@code currentRoomId}, sorted case-insensitively, capped at
     * {@link #MAX_ROWS}. An unknown current room ({@code null}) yields nobody.
     */
    private static List<String> recipientNames(List<PlayerView> otherPlayers, String currentRoomId) {
        List<String> names = new ArrayList<>();
        if (otherPlayers != null && currentRoomId != null) {
            for (PlayerView p : otherPlayers) {
                // Players with a null name are left out. A null roomId never equals the current
                // room.
                if (p.name != null && currentRoomId.equals(p.roomId)) {
                    names.add(p.name);
                }
            }
        }
        // Sorted before capping, so the names kept are the first 20 in case-insensitive order.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        if (names.size() > MAX_ROWS) {
            // subList returns a view of the first MAX_ROWS names, so callers get at most 20 rows.
            names = names.subList(0, MAX_ROWS);
        }
        return names;
    }
}

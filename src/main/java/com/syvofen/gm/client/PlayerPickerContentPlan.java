/*
 * Turns a PlayerPickerModel into an immutable snapshot of what the Search Players overlay shows:
 * one labelled row per filtered player, a detail title and lines for the selected player, plus the
 * model's status note, query and whether confirm is allowed. of() reads the model once and builds
 * everything up front. toPickerPlan() then wraps the rows in a single "Players" panel of the
 * generic PickerContentPlan. Equality and hashing cover all six fields, so plans built from
 * identical model state compare equal.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.PlayerBrowseSync;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Search Players overlay's render contract. Scene2d-free by design — only strings, bools,
 * and plain values — so GDX-free tests can assert the exact rows, labels, selection, detail, and
 * status flags the overlay draws.
 */
final class PlayerPickerContentPlan {
    private final List<PickerContentPlan.Row> rows;
    private final String detailTitle;
    private final List<PickerContentPlan.DetailLine> detailLines;
    private final String statusNote;
    private final String query;
    private final boolean canConfirm;

    private PlayerPickerContentPlan(List<PickerContentPlan.Row> rows, String detailTitle,
            List<PickerContentPlan.DetailLine> detailLines, String statusNote,
            String query, boolean canConfirm) {
        // List.copyOf gives unmodifiable lists, so later edits to the builder lists in of() cannot
        // reach a built plan; it also rejects null elements.
        this.rows = List.copyOf(rows);
        this.detailTitle = detailTitle;
        this.detailLines = List.copyOf(detailLines);
        this.statusNote = statusNote;
        this.query = query;
        this.canConfirm = canConfirm;
    }

    /**
     * Derive the plan from a model. One row per {@code filteredPlayers()} entry in that order; no
     * selection yields a generic detail title and a placeholder line; a selection yields the
     * player's name as title + detail lines. Confirm enabled == selection present.
     */
    static PlayerPickerContentPlan of(PlayerPickerModel model) {
        Objects.requireNonNull(model, "model");

        List<PickerContentPlan.Row> rows = new ArrayList<>();
        for (PlayerBrowseSync.PlayerEntry e : model.filteredPlayers()) {
            // Example: name "Ana", level 12, room "Hall", muted and not playing gives "Ana  (lvl
            // 12)  Hall  [muted]  [offline]". A null room contributes an empty string.
            String label = e.name + "  (lvl " + e.level + ")  " + nullSafe(e.roomName);
            if (e.isMuted()) label += "  [muted]";
            if (!e.playing) label += "  [offline]";
            // Rows are marked selected by name equality, so an entry with a null name is never
            // selected.
            boolean sel = e.name != null && e.name.equals(model.selectedName());
            rows.add(new PickerContentPlan.Row(e.name, label, sel));
        }

        List<PickerContentPlan.DetailLine> lines = new ArrayList<>();
        String title;
        PlayerBrowseSync.PlayerEntry entry = model.selectedEntry();
        // A null entry means either nothing is selected or the selected name has no entry in the
        // model's catalog.
        if (entry == null) {
            title = "Player detail";
            lines.add(PickerContentPlan.DetailLine.field("Select a player to see their status."));
        } else {
            title = entry.name;
            lines.add(PickerContentPlan.DetailLine.field("Level:  " + entry.level));
            // Only playing players show room and mute state; offline players show last-seen time
            // instead.
            if (entry.playing) {
                lines.add(PickerContentPlan.DetailLine.field("Room:  " + nullSafe(entry.roomName)));
                lines.add(PickerContentPlan.DetailLine.field("State:  Playing"));
                lines.add(PickerContentPlan.DetailLine.field("Muted:  " + muteText(entry)));
            } else {
                lines.add(PickerContentPlan.DetailLine.field("State:  Offline"));
                lines.add(PickerContentPlan.DetailLine.field("Last seen:  " + lastSeenText(entry)));
            }
            lines.add(PickerContentPlan.DetailLine.field("Party:  " + partyText(entry)));
        }

        // Confirm follows selectedName alone, so it stays enabled even when selectedEntry() found
        // no entry for that name.
        return new PlayerPickerContentPlan(rows, title, lines, model.statusNote(),
                model.query(), model.selectedName() != null);
    }

    private static String muteText(PlayerBrowseSync.PlayerEntry entry) {
        if (!entry.isMuted()) return "Not muted";
        // Long.MAX_VALUE marks an indefinite mute. Any other time is printed as an ISO-8601 UTC
        // instant, e.g. 0 becomes "1970-01-01T00:00:00Z".
        if (entry.mutedUntilMs == Long.MAX_VALUE) return "Muted (indefinite)";
        return "Muted until " + Instant.ofEpochMilli(entry.mutedUntilMs);
    }

    private static String lastSeenText(PlayerBrowseSync.PlayerEntry entry) {
        // Zero or negative timestamps are treated as never recorded.
        return entry.lastSeenMs > 0
                ? Instant.ofEpochMilli(entry.lastSeenMs).toString()
                : "Unknown";
    }

    private static String partyText(PlayerBrowseSync.PlayerEntry entry) {
        // Example: members ["Ana", "Bo"] with leader "Ana" gives "Ana, Bo  (leader: Ana)". Without
        // a leader, only the joined names are shown.
        if (entry.partyMembers == null || entry.partyMembers.isEmpty()) return "(none)";
        String members = String.join(", ", entry.partyMembers);
        return entry.partyLeader != null
                ? members + "  (leader: " + entry.partyLeader + ")"
                : members;
    }

    private static String nullSafe(String s) {
        return s != null ? s : "";
    }

    List<PickerContentPlan.Row> rows() {
        return rows;
    }

    String detailTitle() {
        return detailTitle;
    }

    String statusNote() {
        return statusNote;
    }

    String query() {
        return query;
    }

    boolean canConfirm() {
        return canConfirm;
    }

    /** Bridge this model-derived content plan to the generic picker's panel/row contract. */
    PickerContentPlan toPickerPlan() {
        PickerContentPlan.Panel panel = new PickerContentPlan.Panel("Players",
                "(no matching players)",
                rows);
        return new PickerContentPlan(List.of(panel),
                detailTitle, detailLines, statusNote,
                query, canConfirm);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayerPickerContentPlan that)) return false;
        return canConfirm == that.canConfirm
                && Objects.equals(rows, that.rows)
                && Objects.equals(detailTitle, that.detailTitle)
                && Objects.equals(detailLines, that.detailLines)
                && Objects.equals(statusNote, that.statusNote)
                && Objects.equals(query, that.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rows, detailTitle, detailLines, statusNote, query, canConfirm);
    }
}

package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.AbilityKitSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hotbar layout maths (slot rects, affordability, hit-testing). The panel itself is drawn by
 * {@link HotbarHudPanel}; this class is pure geometry.
 */
final class HotbarPanel {

    /** At most this many abilities get a slot. */
    static final int MAX_SLOTS = 9;

    private static final float PAD = 4f; // gap around and between slots

    private HotbarPanel() {}

    /** One laid-out slot: rect + the ability it casts + derived display flags. */
    static final class Slot {
        final AbilityKitSync.AbilityView ability;
        final float x;
        final float y;
        final float w;
        final float h;
        final float cooldownFraction; // 0 = ready, 1 = full
        final boolean affordable;

        Slot(AbilityKitSync.AbilityView ability, float x, float y, float w, float h,
             float cooldownFraction, boolean affordable) {
            this.ability = ability;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.cooldownFraction = cooldownFraction;
            this.affordable = affordable;
        }

        boolean contains(float px, float py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }

        boolean dimmed() {
            return cooldownFraction > 0f || !affordable;
        }
    }

    /**
     * Lays out up to MAX_SLOTS equal-width slots in one row inside win, with PAD at both ends and
     * between slots. Abilities past MAX_SLOTS get no slot. A null window or an empty or null
     * ability list gives an empty list.
     */
    static List<Slot> slots(HudWindow win,
                            List<AbilityKitSync.AbilityView> abilities,
                            Map<String, Float> cooldownsRemaining,
                            int playerMana,
                            int playerMove) {
        List<Slot> out = new ArrayList<>();
        if (win == null || abilities == null || abilities.isEmpty()) return out;
        int n = Math.min(abilities.size(), MAX_SLOTS);
        // Example: win.w = 400 and n = 3 give (400 - 16) / 3 = 128 per slot.
        float slotW = (win.w - PAD * (n + 1)) / n;
        float slotH = win.h - PAD * 2f;
        for (int i = 0; i < n; i++) {
            AbilityKitSync.AbilityView a = abilities.get(i);
            float x = win.x + PAD + i * (slotW + PAD);
            float y = win.y + PAD;
            // A null map or a missing id counts as ready.
            float remaining = cooldownsRemaining == null ? 0f : cooldownsRemaining.getOrDefault(a.id, 0f);
            // Clamped to 0..1. Example: 3 s left of a 12 s cooldown gives 0.25. A cooldownSeconds
            // of zero or less never shows a sweep.
            float fraction = a.cooldownSeconds > 0 ? Math.min(1f, Math.max(0f, remaining / a.cooldownSeconds)) : 0f;
            out.add(new Slot(a, x, y, slotW, slotH, fraction, affordable(a, playerMana, playerMove)));
        }
        return out;
    }

    static boolean affordable(AbilityKitSync.AbilityView ability, int playerMana, int playerMove) {
        // Any resource other than "MANA", including null, is checked against playerMove.
        int available = "MANA".equals(ability.resource) ? playerMana : playerMove;
        return available >= ability.cost;
    }

    /** @return the slot index under the mouse, or -1. */
    static int slotAt(List<Slot> slots, float mx, float my) {
        // Edges are inclusive and the first match wins. Adjacent slots are PAD apart, so they
        // never overlap.
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).contains(mx, my)) return i;
        }
        return -1;
    }

    /** e.g. {@code "[1] Basic Melee"}: one-based slot number followed by the ability name. */
    static String label(int index, AbilityKitSync.AbilityView ability) {
        return "[" + (index + 1) + "] " + ability.name;
    }
}

package com.syvofen.gm.client;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.WearVerb;
import com.syvofen.gm.common.protocol.CharacterSheetSync;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.QuestSync;

import java.util.List;

/**
 * Deterministic fixtures for {@code ui <target>} replay modes — synthetic syncs built
 * straight from the shared protocol records so a scripted run shows populated panels with
 * no server round-trip.
 */
final class ReplayUiFixtures {
    /** Static hint text for the HUD configuration mode. */
    static final String HUD_CONFIG_HINT =
            "CONFIGURE HUD  —  drag move / corner resize  |  [L]ock  [V]isible  [R]eset  [F10]/[Esc] done";

    /**
     * Not instantiable; it holds only static fixture builders.
     */
    private ReplayUiFixtures() {
    }

    /** A two-item corpse for the loot preview. */
    static CorpseSync lootCorpse() {
        // Fixed ids and names, so every run renders identical panels.
        return new CorpseSync("replay-corpse", List.of(
                new CorpseSync.Item("replay.loot-sword", "a rusty sword"),
                new CorpseSync.Item("replay.loot-cap", "a leather cap")));
    }

    /** A two-entry quest journal — one in progress, one turn-in ready. */
    static QuestSync demoQuestJournal() {
        QuestSync.Entry rats = new QuestSync.Entry();
        rats.slug = "replay.quest-rats";
        rats.name = "Clear the Cellar Rats";
        rats.objectiveLines = List.of("Kill cellar rats", "Report to the innkeeper");
        // Counts and targets line up by index with objectiveLines, giving 2 of 5 rats and 0 of 1
        // reports.
        rats.counts = List.of(2, 0);
        rats.targets = List.of(5, 1);

        QuestSync.Entry letter = new QuestSync.Entry();
        letter.slug = "replay.quest-letter";
        letter.name = "Deliver the Mayor's Letter";
        letter.objectiveLines = List.of("Deliver the letter to the mayor");
        // Shows 1 of 1 done with readyToTurnIn set, so the journal shows both quest states side by
        // side.
        letter.counts = List.of(1);
        letter.targets = List.of(1);
        letter.readyToTurnIn = true;
        return new QuestSync(List.of(rats, letter));
    }

    /** A complete sheet: identity, vitals, attributes, saves, and equipment. */
    static CharacterSheetSync characterSheet() {
        CharacterSheetSync s = new CharacterSheetSync();
        s.name = "Aldric";
        s.race = Race.HUMAN;
        s.charClass = CharClass.MAGE;
        s.level = 12;
        s.alignment = 320;
        s.xp = 12_500;
        // This leaves 5,500 xp to the next level (18,000 - 12,500).
        s.xpForNextLevel = 18_000;
        s.gold = 250;
        s.hp = 48;
        // Vitals sit below their maximums (48/60, 95/120, 80/100), so the bars render partly
        // filled.
        s.maxHp = 60;
        s.mana = 95;
        s.maxMana = 120;
        s.move = 80;
        s.maxMove = 100;
        s.hpRegen = 2;
        s.manaRegen = 5;
        s.moveRegen = 3;
        s.attack = 14;
        s.damage = 9;
        s.defense = 11;
        // Rolled and effective differ in one attribute (+2) to show both values.
        s.rolled = new int[]{10, 11, 12, 12, 13, 14, 16, 16, 14, 15, 12, 11, 13, 14};
        // Index 6 is the one entry that differs: 16 rolled, 18 effective.
        s.effective = new int[]{10, 11, 12, 12, 13, 14, 18, 16, 14, 15, 12, 11, 13, 14};
        s.saveMods = new int[]{0, 0, 1, 2, 1, 0, 1};
        // Same slots, ids and names as the worn items in inventoryWithGear, so the sheet and
        // inventory panels agree.
        s.equipment = List.of(
                new InventorySync.WornItem(EquipSlot.HEAD, "replay.worn-helm", "a steel helm", true),
                new InventorySync.WornItem(EquipSlot.WIELD, "replay.worn-sword", "a longsword", true));
        return s;
    }

    /** A two-worn-item, four-held-item inventory, with the worn items matching the sheet's equipment. */
    static InventorySync inventoryWithGear() {
        InventorySync.WornItem helm = new InventorySync.WornItem(EquipSlot.HEAD, "replay.worn-helm", "a steel helm", true);
        InventorySync.WornItem sword = new InventorySync.WornItem(EquipSlot.WIELD, "replay.worn-sword", "a longsword", true);
        // The four held items each use a different combination of flags and wear verb, so each
        // variant appears once.
        InventorySync.Item bread = new InventorySync.Item("replay.held-bread", "a loaf of bread", true, false, null);
        InventorySync.Item potion = new InventorySync.Item("replay.held-potion", "a blue potion", false, true, null);
        InventorySync.Item robe = new InventorySync.Item("replay.held-robe", "a plain robe", false, false, WearVerb.WEAR);
        InventorySync.Item key = new InventorySync.Item("replay.held-key", "a rusty key", false, false, null);
        // Held items come first and worn items second, matching the constructor order.
        return new InventorySync(List.of(bread, potion, robe, key), List.of(helm, sword));
    }
}

package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.List;

/** A per-area quests wrapper around {@code quests: [...]}. */
public class QuestFile {
    public String areaSlug;
    /**
     * Starts as an empty list, so a file with no quests key yields no quests rather than null.
     */
    public List<QuestDef> quests = new ArrayList<>();
}

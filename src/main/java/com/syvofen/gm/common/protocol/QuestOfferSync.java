package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server &rarr; client: the quest lines one quest-giving mob hands out, each with its
 * current state for this character, so a line already knows whether to read as an
 * offer, In progress, or Ready to turn in. {@link ShopListSync} but for quests.
 */
public class QuestOfferSync {
    /**
     * Wire tag for this message. The instance field below carries it, so every serialized object
     * names its own type.
     */
    public static final String TYPE = "QUEST_OFFER_SYNC";
    public String type = TYPE;

    /** Reference to the quest-giver this offer belongs to. */
    public String giverRef;
    /** The quest-giver's name, for the panel header. */
    public String giverName;
    /**
     * The constructor stores the caller's list as given, so passing null replaces this empty
     * default.
     */
    public List<Line> lines = new ArrayList<>();

    public QuestOfferSync() {}

    /**
     * Stores all three values as given.
     */
    public QuestOfferSync(String giverRef, String giverName, List<Line> lines) {
        this.giverRef = giverRef;
        this.giverName = giverName;
        this.lines = lines;
    }

    /** Where a quest stands &mdash; and therefore what the offer line reads. */
    public enum State { OFFER, IN_PROGRESS, READY_TO_TURN_IN }

    /** One quest line as this player sees it. */
    public static class Line {
        public String slug;
        public String name;
        /** The giver's pitch for this quest. */
        public String offerText;
        public State state;

        public Line() {}

        public Line(String slug, String name, String offerText, State state) {
            this.slug = slug;
            this.name = name;
            this.offerText = offerText;
            this.state = state;
        }
    }
}

package com.syvofen.gm.common.help;

import java.util.ArrayList;
import java.util.List;

/** Root JSON object for the help tree file. */
public class HelpTreeFile {
    /**
     * A JSON null here sets the field to null; the loader then builds an empty tree.
     */
    public List<HelpTopic> topics = new ArrayList<>();
}

package com.syvofen.gm.client;

/**
 * State for the script text editor within room edit mode. One field - a multi-line text buffer
 * capped at {@code maxLen} (default {@link #DEFAULT_MAX_LEN}).
 *
 * <p>State-only, no Scene2D.
 */
final class ScriptEditorDialog {
  static final int DEFAULT_MAX_LEN = 8000;
  static final String SCRIPT_SECTION_HEADER = "Lua script";

  String title = "";

  String text = "";

  int maxLen = DEFAULT_MAX_LEN;

  String legacySource;

  /**
   * Section caption shown above the text; it also picks the noun in the too-long message.
   * {@code null} or blank hides the heading.
   */
  String sectionHeader = "Lua script";

  String rejection;

  boolean awaitingReply;

  private boolean open;

  boolean isOpen() {
    return open;
  }

  void open(String title, String initialText, int maxLen) {
    open(title, initialText, maxLen, null);
  }

  void open(String title, String initialText, int maxLen, String legacySource) {
    open(title, initialText, maxLen, legacySource, "Lua script");
  }

  /**
   * The cap is at least 1, and seed text longer than the cap is cut to fit. A blank header or
   * legacy source is stored as null.
   */
  void open(String title, String initialText, int maxLen, String legacySource, String sectionHeader) {
    open = true;
    this.sectionHeader = sectionHeader != null && !sectionHeader.isBlank() ? sectionHeader : null;
    this.title = title != null ? title : "";
    this.maxLen = Math.max(1, maxLen);
    String seed = initialText != null ? initialText : "";
    text = seed.length() > this.maxLen ? seed.substring(0, this.maxLen) : seed;
    this.legacySource = legacySource != null && !legacySource.isBlank() ? legacySource : null;
    rejection = null;
    awaitingReply = false;
  }

  boolean hasLegacySource() {
    return legacySource != null && !legacySource.isBlank();
  }

  boolean hasSectionHeader() {
    return sectionHeader != null && !sectionHeader.isBlank();
  }

  /** Word for the length-limit message: "Script" under the Lua script header, otherwise "Text". */
  private String lengthNoun() {
    // This compares against the exact default header. A header such as "lua script" yields "Text".
    return "Lua script".equals(sectionHeader) ? "Script" : "Text";
  }

  /**
   * Clears awaitingReply so the user can save again after a refusal.
   */
  void setRejection(String message) {
    rejection = message != null ? message : "Edit refused.";
    awaitingReply = false;
  }

  boolean hasRejection() {
    return rejection != null && !rejection.isBlank();
  }

  /** Replace the editor content, truncated to the cap. */
  void setText(String value) {
    if (!open) {
      return;
    }
    String next = value != null ? value : "";
    text = next.length() > maxLen ? next.substring(0, maxLen) : next;
    rejection = null;
  }

  /** Append one typed character if under the cap. */
  void typeChar(char c) {
    if (!open) {
      return;
    }
    if (text.length() >= maxLen) {
      return;
    }
    text += c;
    rejection = null;
  }

  /** Insert a newline if under the cap. */
  void insertNewline() {
    typeChar('\n');
  }

  /** True when the buffer has reached its length cap. */
  boolean atCap() {
    return text.length() >= maxLen;
  }

  String counterLabel() {
    return text.length() + " / " + maxLen;
  }

  /**
   * Returns null when the editor is closed or the text is too long. Otherwise it marks a reply as
   * pending and returns the text to send.
   */
  String save() {
    if (!open) {
      return null;
    }
    if (text.length() > maxLen) {
      setRejection(lengthNoun() + " is too long (max " + maxLen + " characters).");
      return null;
    }
    awaitingReply = true;
    rejection = null;
    return text;
  }

  /**
   * Restores the default header, so the next open without a header argument shows "Lua script".
   */
  void cancel() {
    open = false;
    text = "";
    title = "";
    sectionHeader = "Lua script";
    legacySource = null;
    rejection = null;
    awaitingReply = false;
  }

  void closeAfterSuccess() {
    cancel();
  }

  /**
   * Returns null unless the script starts with the marker. Otherwise it strips "-- " from each
   * line and turns a bare "--" into an empty line. For example, "-- unported legacy-script\n-- say
   * hi\n--\nx" gives "unported legacy-script\nsay hi\n\nx".
   */
  static String legacySourceFromScript(String script) {
    if (script == null || script.isBlank()) {
      return null;
    }
    if (!script.startsWith("-- unported legacy-script")) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (String line : script.split("\n", -1)) {
      String raw = line;
      if (raw.startsWith("-- ")) {
        raw = raw.substring(3);
      } else if (raw.equals("--")) {
        raw = "";
      }
      if (sb.length() > 0) {
        sb.append('\n');
      }
      sb.append(raw);
    }
    return sb.toString();
  }
}

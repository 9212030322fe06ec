/*
 * Holds the editable state of a room text form: raw field strings, one error message per field
 * plus a form-wide one, and a pending-reply flag. open copies a payload in, turning the look-at
 * list into escaped "keyword | text" rows and the ambient list into newline-joined lines. validate
 * fills the error strings, and toSubmit parses the text back into lists, so validate should pass
 * first. The overlay copies live widget text into these fields on each sync.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.RoomLookAtView;
import com.syvofen.gm.common.protocol.RoomTextFormPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for a room's descriptive text within room edit mode. Owns name, description, sector,
 * look-at table, and ambient lines.
 *
 * <p>State-only — render via {@code RoomTextFormOverlay}.
 */
final class RoomTextFormDialog {
  /**
   * The overlay builds a new window whenever this differs from the title it last built with.
   */
  String title = "Edit room";
  String roomId = "";

  String name = "";
  String description = "";
  String sector = "";
  /**
   * Look-at entries as editable text, one escaped row per entry; only parseLookAt turns it back
   * into entries.
   */
  String lookAtText = "";
  String ambientText = "";

  String nameError = "";
  String descriptionError = "";
  String sectorError = "";
  String lookAtError = "";
  String ambientError = "";
  String formError = "";

  static final String LOOK_AT_SEP = " | ";

  /**
   * Trimmed, parsed values ready to send; the lists start out empty and immutable.
   */
  static final class FormSubmit {
    String roomId;
    String name;
    String description;
    String sector;
    List<RoomLookAtView> lookAt = List.of();
    List<String> ambient = List.of();
  }

  boolean awaitingReply;

  private boolean open;

  boolean isOpen() { return open; }

  /**
   * Null payload values become empty strings, so validation and the widgets never see null.
   */
  void open(RoomTextFormPayload payload) {
    open = true;
    title = "Edit room";
    roomId = payload.roomId != null ? payload.roomId : "";
    name = payload.name != null ? payload.name : "";
    description = payload.description != null ? payload.description : "";
    sector = payload.sector != null ? payload.sector : "";
    lookAtText = formatLookAt(payload.lookAt);
    ambientText = formatAmbient(payload.ambient);
    clearErrors();
    awaitingReply = false;
  }

  void cancel() {
    open = false;
    awaitingReply = false;
    clearErrors();
  }

  /**
   * Every check runs without stopping at the first failure, so a blank name and a blank sector
   * both show their messages at once. Description length is measured untrimmed, and ambient text
   * never fails.
   */
  boolean validate() {
    clearErrors();
    boolean valid = true;
    String n = name != null ? name.trim() : "";
    if (n.isEmpty()) {
      nameError = "Name is required.";
      valid = false;
    } else if (n.length() > 200) {
      nameError = "Name max 200 characters.";
      valid = false;
    }

    String d = description != null ? description : "";
    if (d.length() > 4000) {
      descriptionError = "Description max 4000 characters.";
      valid = false;
    }

    String s = sector != null ? sector.trim() : "";
    if (s.isEmpty()) {
      sectorError = "Sector is required.";
      valid = false;
    }

    // parseLookAt writes lookAtError itself and returns null on the first bad row.
    if (parseLookAt(lookAtText) == null) {
      valid = false;
    }
    return valid;
  }

  FormSubmit toSubmit() {
    FormSubmit submit = new FormSubmit();
    submit.roomId = roomId;
    submit.name = name != null ? name.trim() : "";
    submit.description = description != null ? description : "";
    submit.sector = sector != null ? sector.trim() : "";
    // This is null when the look-at text is invalid, which validate would have reported.
    submit.lookAt = parseLookAt(lookAtText);
    submit.ambient = parseAmbient(ambientText);
    return submit;
  }

  void setFormError(String message) {
    formError = message != null ? message : "Save failed.";
  }

  void clearErrors() {
    nameError = "";
    descriptionError = "";
    sectorError = "";
    lookAtError = "";
    ambientError = "";
    formError = "";
  }

  /**
   * Null entries are skipped and each field is escaped so it survives the row format, e.g. keyword
   * door with text Old|oak becomes the row door | Old\|oak.
   */
  static String formatLookAt(List<RoomLookAtView> lookAt) {
    if (lookAt == null || lookAt.isEmpty()) {
      return "";
    }
    List<String> lines = new ArrayList<>();
    for (RoomLookAtView entry : lookAt) {
      if (entry == null) continue;
      String keyword = entry.keyword != null ? entry.keyword : "";
      String text = entry.text != null ? entry.text : "";
      lines.add(escapeLookAtField(keyword) + LOOK_AT_SEP + escapeLookAtField(text));
    }
    return String.join("\n", lines);
  }

  static String formatAmbient(List<String> ambient) {
    if (ambient == null || ambient.isEmpty()) {
      return "";
    }
    List<String> lines = new ArrayList<>();
    for (String line : ambient) {
      if (line != null && !line.isBlank()) {
        lines.add(line);
      }
    }
    return String.join("\n", lines);
  }

  List<RoomLookAtView> parseLookAt(String raw) {
    lookAtError = "";
    List<RoomLookAtView> out = new ArrayList<>();
    if (raw == null || raw.isBlank()) {
      return out;
    }
    String[] lines = raw.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.isEmpty()) continue;
      int sep = indexOfUnescapedPipe(line);
      if (sep < 0) {
        lookAtError =
                "Line " + (i + 1) + ": use keyword | text";
        return null;
      }
      // Only the first unescaped pipe splits the row, so later escaped pipes stay inside the text.
      String keyword = unescapeLookAtField(line.substring(0, sep).trim());
      String text = unescapeLookAtField(line.substring(sep + 1).trim());
      if (keyword.isEmpty()) {
        lookAtError = "Line " + (i + 1) + ": keyword is required.";
        return null;
      }
      if (text.isEmpty()) {
        lookAtError = "Line " + (i + 1) + ": description text is required.";
        return null;
      }
      out.add(new RoomLookAtView(keyword, text));
    }
    return out;
  }

  /** First {@code |} not preceded by backslash escape. */
  static int indexOfUnescapedPipe(String line) {
    // A backslash consumes exactly the next character, so in a\\|b the pipe is found, because the
    // second backslash was used up by the first.
    if (line == null || line.isEmpty()) {
      return -1;
    }
    boolean escaped = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (escaped) {
        escaped = false;
        continue;
      }
      if (c == '\\') {
        escaped = true;
        continue;
      }
      if (c == '|') {
        return i;
      }
    }
    return -1;
  }

  static String escapeLookAtField(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    // Backslashes are doubled first so the backslashes added for pipes and line breaks are not
    // doubled again; CRLF is replaced before LF so it becomes one \n, not two.
    return value
        .replace("\\", "\\\\")
        .replace("|", "\\|")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n");
  }

  /**
   * Only \n, \| and \\ are decoded; any other backslash, including a trailing one, is kept as
   * written.
   */
  static String unescapeLookAtField(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        char next = value.charAt(i + 1);
        if (next == 'n') {
          out.append('\n');
          i++;
          continue;
        }
        if (next == '|') {
          out.append('|');
          i++;
          continue;
        }
        if (next == '\\') {
          out.append('\\');
          i++;
          continue;
        }
      }
      out.append(c);
    }
    return out.toString();
  }

  /**
   * Each non-blank line is trimmed and kept in order; null or blank input yields an empty list.
   */
  static List<String> parseAmbient(String raw) {
    List<String> out = new ArrayList<>();
    if (raw == null || raw.isBlank()) {
      return out;
    }
    for (String line : raw.split("\n", -1)) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty()) {
        out.add(trimmed);
      }
    }
    return out;
  }
}

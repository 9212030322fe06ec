package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ProtocolJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/**
 * Local persistence of reconnect tokens in {@code ~/.elementalrealms/sessions.json}.
 *
 * <p>The token is a bearer secret, so the file's permissions matter: it's written owner-only
 * (0600/0700) where the filesystem supports it. All methods fail closed — a corrupt file reads
 * as empty, and a write failure is swallowed rather than interrupting play.</p>
 */
public final class SessionStore {

    /**
     * Joined under defaultDir(); the no-arg constructor resolves the full path once, at
     * construction.
     */
    static final String FILE = "sessions.json";

    private final Path file;

    public SessionStore() {
        this(defaultFile());
    }

    /** @param file the sessions file — injectable so tests can point at a temp dir. */
    public SessionStore(Path file) {
        this.file = file;
    }

    static Path defaultDir() {
        return Path.of(System.getProperty("user.home"), ".elementalrealms");
    }

    static Path defaultFile() {
        return defaultDir().resolve(FILE);
    }

    /** @return the file this store reads and writes. */
    public Path file() {
        return file;
    }

    /** On-disk shape: {@code { "sessions": [ ... ] }}. */
    static final class Doc {
        /**
         * Public and pre-initialised so the mapper can fill it, and a document without a
         * "sessions" key still yields an empty list.
         */
        public List<SessionEntry> sessions = new ArrayList<>();
    }

    /** @return every entry that is not expired right now. Corrupt/missing file -> empty. */
    public List<SessionEntry> load() {
        long now = System.currentTimeMillis();
        List<SessionEntry> live = new ArrayList<>();
        for (SessionEntry e : readAll()) {
            // Null entries and blank tokens are dropped along with expired ones. All entries are
            // judged against the single "now" read above.
            if (e != null && e.token != null && !e.token.isBlank() && !e.isExpired(now)) {
                live.add(e);
            }
        }
        return live;
    }

    /** @return only the non-expired entries whose env matches. */
    public List<SessionEntry> loadFor(String env) {
        List<SessionEntry> matching = new ArrayList<>();
        for (SessionEntry e : load()) {
            // A null env matches only entries whose env is also null.
            if (env == null ? e.env == null : env.equals(e.env)) {
                matching.add(e);
            }
        }
        return matching;
    }

    /** Replace any entry sharing {@code entry}'s identity, dropping stale/expired ones, and save. */
    public void upsert(SessionEntry entry) {
        // load() never returns a blank-token entry, so storing one would have no effect. Such
        // input is ignored without writing.
        if (entry == null || entry.token == null || entry.token.isBlank()) {
            return;
        }
        // This starts from load(), not readAll(), so every upsert also removes expired and
        // tokenless entries from the file.
        List<SessionEntry> live = load();
        // At most one entry per identity survives: the old one is removed and the new one is
        // appended last.
        live.removeIf(entry::sameIdentity);
        live.add(entry);
        write(live);
    }

    /** Forget every entry carrying {@code token}. */
    public boolean removeToken(String token) {
        if (token == null) {
            return false;
        }
        List<SessionEntry> live = load();
        // This removes every entry with this token, whatever its env. When nothing matches, the
        // file is left untouched, including any expired entries in it.
        boolean removed = live.removeIf(e -> token.equals(e.token));
        if (removed) {
            write(live);
        }
        return removed;
    }

    /** Read the raw on-disk entries WITHOUT filtering expired ones (corrupt/missing file -> empty). */
    private List<SessionEntry> readAll() {
        try {
            if (!Files.isRegularFile(file)) {
                return new ArrayList<>();
            }
            // Any read or parse failure reads as empty, so the next upsert overwrites a corrupt
            // file with only the new entry.
            Doc doc = ProtocolJson.mapper().readValue(Files.readString(file), Doc.class);
            return doc != null && doc.sessions != null ? doc.sessions : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void write(List<SessionEntry> entries) {
        try {
            Path dir = file.getParent();
            if (dir != null) {
                // Permissions are reapplied to the directory on every write, not only when it is
                // first created.
                Files.createDirectories(dir);
                restrict(dir, "rwx------");
            }
            Doc doc = new Doc();
            doc.sessions = entries;
            // This replaces the whole file with exactly the given entries.
            Files.writeString(file, ProtocolJson.mapper().writeValueAsString(doc));
            restrict(file, "rw-------");
        } catch (IOException e) {
            // Non-fatal: the user just gets a fresh connect prompt next time.
        }
    }

    /** Owner-only permissions where the OS filesystem supports them; no-op on Windows/ACL systems. */
    private static void restrict(Path path, String perms) {
        try {
            // The mode string must be the nine-character rwx form.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(perms));
        } catch (UnsupportedOperationException | IOException e) {
            // Best-effort only.
        }
    }
}

package com.syvofen.gm.client;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Watches the InStex template directory and fires a debounced callback with a
 * template id when a {@code .json} template there is created, modified, or
 * deleted, so disk edits can be picked up without a restart.
 *
 * <p>The id is recovered from the file name: the watcher strips the
 * {@code .json} extension and runs the rest through
 * {@link RecipeTemplateStore#sanitize(String)}. Other files (e.g. {@code .png}
 * sidecars) are ignored. An event overflow reports {@link #ALL_TEMPLATES}.
 */
public final class TemplateWatcher implements AutoCloseable {

	/** Debounce before collapsing a burst of events (save tools fire
	 * create+modify). */
	static final long DEFAULT_DEBOUNCE_MILLIS = 200L;

	/** Sentinel: "rescan the whole watched set" - after an overflow individual
	 * changes may have been lost, so everything is reported once. */
	static final String ALL_TEMPLATES = "*";

	private final Path dir;
	private final Consumer<String> onTemplateChanged;
	private final long debounceMillis;

	private final Object lock = new Object();
	/** The debounced buffer of changed ids, guarded by {@link #lock}. */
	private final Set<String> pending = new HashSet<>();

	private volatile boolean running;
	private volatile WatchService watchService;
	private Thread thread;

	public TemplateWatcher(Path dir, Consumer<String> onTemplateChanged) {
		this(dir, onTemplateChanged, DEFAULT_DEBOUNCE_MILLIS);
	}

	public TemplateWatcher(Path dir, Consumer<String> onTemplateChanged, long debounceMillis) {
		this.dir = Objects.requireNonNull(dir, "dir");
		this.onTemplateChanged = Objects.requireNonNull(onTemplateChanged, "onTemplateChanged");
		if (debounceMillis < 1) {
			throw new IllegalArgumentException("debounceMillis must be >= 1");
		}
		this.debounceMillis = debounceMillis;
	}

	public Path dir() {
		return dir;
	}

	/** Start watching on a daemon thread. No-op when already running. Throws
	 * {@link IllegalStateException} on a watcher-setup failure. */
	public synchronized void start() {
		if (running) {
			return;
		}
		WatchService ws = null;
		try {
			// Create the dir if missing so registration succeeds.
			Files.createDirectories(dir);
			ws = FileSystems.getDefault().newWatchService();
			dir.register(ws,
				StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE);
			watchService = ws;
			ws = null; // ownership transferred for cleanup below
		} catch (IOException e) {
			if (ws != null) {
				try {
					ws.close();
				} catch (IOException ignored) {
				}
			}
			throw new IllegalStateException("Cannot watch template dir " + dir, e);
		}
		running = true;
		thread = new Thread(this::loop, "instex-template-watcher");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public synchronized void close() {
		running = false;
		if (watchService != null) {
			try {
				watchService.close();
			} catch (IOException ignored) {
			}
			watchService = null;
		}
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
		synchronized (lock) {
			pending.clear();
		}
	}

	/** Flush whatever is pending right now. Fires the callback OUTSIDE the
	 * buffer lock; a failing listener is logged and does not stop the rest. */
	void flushNow() {
		Set<String> ids;
		synchronized (lock) {
			if (pending.isEmpty()) {
				return;
			}
			ids = new HashSet<>(pending);
			pending.clear();
		}
		for (String id : ids) {
			try {
				onTemplateChanged.accept(id);
			} catch (RuntimeException e) {
				System.err.println("TEMPLATE WATCHER: listener failed for " + id + " (" + e + ")");
			}
		}
	}

	/** Map a bare file name to a template id, or {@code null} when it is not a
	 * {@code .json} (ignores {@code .png} sidecars and editor temps) or
	 * sanitizes to empty. */
	static String templateIdFromFileName(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}
		if (!fileName.endsWith(".json")) {
			return null; // .png sidecars + any editor temp files: ignored
		}
		String stem = fileName.substring(0, fileName.length() - ".json".length());
		String id = RecipeTemplateStore.sanitize(stem);
		return id.isEmpty() ? null : id;
	}

	private void loop() {
		while (running) {
			try {
				WatchService ws = watchService;
				if (ws == null) {
					return;
				}
				WatchKey key = ws.poll(debounceMillis, TimeUnit.MILLISECONDS);
				if (key == null) {
					flushNow();
					continue;
				}
				drain(key);
				// Short follow-up polls to swallow a save tool's multi-event burst.
				while (running) {
					ws = watchService;
					if (ws == null) {
						return;
					}
					WatchKey more = ws.poll(debounceMillis, TimeUnit.MILLISECONDS);
					if (more == null) {
						break;
					}
					drain(more);
				}
				flushNow();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (ClosedWatchServiceException e) {
				return; // close() raced us; clean shutdown
			} catch (Exception e) {
				System.err.println("TEMPLATE WATCHER: " + e);
			}
		}
	}

	private void drain(WatchKey key) {
		try {
			for (WatchEvent<?> event : key.pollEvents()) {
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					noteOverflow();
					continue;
				}
				Object context = event.context();
				if (!(context instanceof Path)) {
					continue;
				}
				Path fileName = ((Path) context).getFileName();
				String id = fileName == null ? null : templateIdFromFileName(fileName.toString());
				if (id != null) {
					noteTemplateId(id);
				}
			}
		} finally {
			if (!key.reset()) {
				// Directory gone or watch service closed; stop the loop.
				running = false;
			}
		}
	}

	// Buffer writes, guarded by lock.

	void noteOverflow() {
		synchronized (lock) {
			pending.clear();
			pending.add(ALL_TEMPLATES);
		}
	}

	void noteTemplateId(String id) {
		synchronized (lock) {
			if (pending.contains(ALL_TEMPLATES)) {
				return; // full rescan already pending
			}
			pending.add(id);
		}
	}
}

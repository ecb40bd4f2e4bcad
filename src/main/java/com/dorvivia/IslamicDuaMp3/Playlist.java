package com.dorvivia.IslamicDuaMp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one screen, with the current index and the repeat and shuffle modes. The items
 * keep the order of the track arrays; shuffling changes only the play order.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * Why the current track changes: the user asked for it, or the track played to its end.
	 */
	public enum AdvanceCause { MANUAL, COMPLETED }

	/**
	 * An id is "<screen>/<name>", as in "Audio293557/playlist_775517_495624_293557". Its first
	 * part is the folder under assets that holds the screen's bundled tracks.
	 */
	static String folderOf(String id) {
		int slash = id != null ? id.indexOf('/') : -1;
		return slash > 0 ? id.substring(0, slash) : "";
	}

	/**
	 * True when a row of the arrays is a remote playlist file, which the playlist manager must
	 * fetch and expand.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.Type.fromCode(type) == AudioItem.Type.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before comparing the service's playlist with a screen's. A playlist holds nothing
	 * that needs to be brought up to date first, so there is nothing to do.
	 */
	public static void checkConsistency() {
	}

	public String id;
	public String name;
	public String description;
	public String author;
	public String artwork;
	public String category;
	/**
	 * Audio293588's manager carries these over to the expanded list, and version too.
	 */
	public String sourcePath;
	public String baseUrl;
	public String language;
	/** Audio293572's manager carries these two over to the expanded list. */
	public String copyright;
	public String version;
	/** Audio293562's manager carries this one over to the expanded list. */
	public String info;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private int[] shuffleOrder;

	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<>(items);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.uri : null;
	}

	public int currentIndex() {
		return currentIndex;
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	/**
	 * -1 clears the current track; any other index outside the list is ignored. With shuffle on,
	 * another track picked leads a new play order, so that the rest still play once each.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			boolean picked = index != -1 && index != currentIndex;
			currentIndex = index;
			if (picked && shuffleMode == ShuffleMode.SHUFFLE) {
				shuffle();
			}
		}
	}

	/**
	 * The current track's row is the one that its pause, stop and rewind commands act on.
	 */
	public boolean canPlayIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item || items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist: the same id, even when it was loaded or expanded again since.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order. The current track comes first, so the tracks after it are
	 * the ones not yet heard.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A completed track plays again with ONE_TRACK; past
	 * the last track the list starts over with ALL_TRACKS. Returns false, keeping the current
	 * index, when there is no next track.
	 */
	public boolean advance(AdvanceCause cause) {
		if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS || order.length == 0) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the previous track in play order, to the last one before the first with
	 * ALL_TRACKS. Without a current track it takes the first. Returns false when there is none.
	 */
	public boolean previous() {
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (order.length == 0) {
			return false;
		}
		if (position == -1) {
			position = 0;
		}
		else if (position > 0) {
			position--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			position = order.length - 1;
		}
		else {
			return false;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * The result of PlaylistExpander.expand: the playlist, or null when expanding failed or was
	 * cancelled.
	 */
	public static class ExpandResult {
		private final Playlist playlist;

		ExpandResult(Playlist playlist) {
			this.playlist = playlist;
		}

		public Playlist getResult() {
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four track arrays. withTracks takes the rows as they are, at
	 * once; expand, on a worker thread, also fetches each remote playlist file over HTTP and puts
	 * its entries in its place.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String sourcePath;
		public String baseUrl;
		public String language;
		public String copyright;
		public String version;
		public String info;
		/** The screens set these two; nothing reads them. */
		public String receiverClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean finished;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromCode(types[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.sourcePath = sourcePath;
			playlist.baseUrl = baseUrl;
			playlist.language = language;
			playlist.copyright = copyright;
			playlist.version = version;
			playlist.info = info;
			playlist.folder = folderOf(id);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public ExpandResult expand(String[] urls, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				for (int i = 0; i < urls.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.fromCode(types[i]);
					if (type == AudioItem.Type.REMOTE_PLAYLIST) {
						items.addAll(fetchEntries(urls[i], titles[i], descriptions[i]));
					}
					else {
						items.add(new AudioItem(urls[i], titles[i], descriptions[i], type));
					}
				}
				return new ExpandResult(cancelled ? null : build());
			}
			catch (IOException e) {
				e.printStackTrace();
				return new ExpandResult(null);
			}
			finally {
				running = false;
				finished = true;
			}
		}

		/**
		 * Reads an .m3u or .pls file. An entry takes its own title when the file gives one, else
		 * the row's; an entry whose length is -1 is a live stream, any other a remote file.
		 */
		private static List<AudioItem> fetchEntries(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			List<String> lines = new ArrayList<>();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			}
			finally {
				connection.disconnect();
			}

			// Each entry is {file, title, length}.
			List<String[]> entries = new ArrayList<>();
			if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
				Map<Integer, String[]> numbered = new TreeMap<>();
				for (String line : lines) {
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
					int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
					String number = field == -1 ? "" : key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
					if (field != -1 && number.matches("\\d+")) {
						Integer n = Integer.valueOf(number);
						if (!numbered.containsKey(n)) {
							numbered.put(n, new String[3]);
						}
						numbered.get(n)[field] = line.substring(eq + 1).trim();
					}
				}
				entries.addAll(numbered.values());
			}
			else {
				String[] info = null;
				for (String line : lines) {
					if (line.toUpperCase().startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						info = new String[] {null,
								comma > 0 ? line.substring(comma + 1).trim() : null,
								(comma > 0 ? line.substring(8, comma) : line.substring(8)).trim()};
					}
					else if (!line.startsWith("#")) {
						String[] entry = info != null ? info : new String[3];
						entry[0] = line;
						entries.add(entry);
						info = null;
					}
				}
			}

			List<AudioItem> result = new ArrayList<>();
			for (String[] entry : entries) {
				if (entry[0] != null) {
					AudioItem.Type type = "-1".equals(entry[2]) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE;
					String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
					result.add(new AudioItem(new URL(new URL(url), entry[0]).toString(), entryTitle, description, type));
				}
			}
			return result;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Not started yet.
		 */
		public boolean isPending() {
			return !running && !finished && !cancelled;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's private files: a JSON object with the save
	 * time ("timestamp", in ms) and the playlist ("playlist"). The task is used on the manager's
	 * worker thread; its state may be set to CANCELLED from the main thread.
	 */
	public static class PlaylistFileTask {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject body;

		public PlaylistFileTask() {
			this(null);
		}

		public PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file and its save time. A missing file throws FileNotFoundException, an
		 * unreadable one IOException. A cancelled task reads nothing.
		 */
		public void readFile(Context context, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					for (String line = reader.readLine(); line != null && state != LoaderState.CANCELLED; line = reader.readLine()) {
						text.append(line).append('\n');
					}
				}
				finally {
					in.close();
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				body = json.getJSONObject("playlist");
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FINISHED;
				}
			}
			catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(fileName + ": " + e.getMessage(), e);
			}
		}

		/**
		 * The playlist of the file that readFile read; null before that.
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			if (body == null) {
				return null;
			}
			try {
				JSONArray array = body.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.Type.fromCode(o.optString("type", null)));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist pl = new Playlist(items);
				pl.id = body.optString("id", null);
				pl.name = body.optString("name", null);
				pl.description = body.optString("description", null);
				pl.author = body.optString("author", null);
				pl.artwork = body.optString("artwork", null);
				pl.category = body.optString("category", null);
				pl.sourcePath = body.optString("sourcePath", null);
				pl.baseUrl = body.optString("baseUrl", null);
				pl.language = body.optString("language", null);
				pl.copyright = body.optString("copyright", null);
				pl.version = body.optString("version", null);
				pl.info = body.optString("info", null);
				pl.folder = body.optString("folder", null);
				pl.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
				pl.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
				pl.setCurrentIndex(body.getInt("currentIndex"));
				return pl;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		/**
		 * Writes the playlist with the current time as its save time.
		 */
		public void writeFile(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.type != null ? item.type.code : null)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year));
				}
				JSONObject body = new JSONObject()
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("description", playlist.description)
						.put("author", playlist.author)
						.put("artwork", playlist.artwork)
						.put("category", playlist.category)
						.put("sourcePath", playlist.sourcePath)
						.put("baseUrl", playlist.baseUrl)
						.put("language", playlist.language)
						.put("copyright", playlist.copyright)
						.put("version", playlist.version)
						.put("info", playlist.info)
						.put("folder", playlist.folder)
						.put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex)
						.put("items", items);
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", body);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				state = LoaderState.FINISHED;
			}
			catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(fileName + ": " + e.getMessage(), e);
			}
		}
	}
}

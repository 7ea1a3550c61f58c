/*
 * Keeps one CacheItem per remote URI. The setters create records on demand, while the getters fall
 * back to CacheItem.empty() and never add a uri. setStatus notifies the listener outside the lock.
 * createPath picks a file name in the cache folder that neither the disk nor another record uses.
 * write and read define the binary format that the loader and the saver use, and writeToParcel and
 * CREATOR carry the same fields across intents.
 */
package com.mivorio.dev102374.app327326;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: remote URI to {@link CacheItem}. Screens read and write it from their
 * background sync tasks too, so every access is synchronized. The listener is not parceled.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** Returns the record of uri, making one (READY) if there is none */
    private CacheItem record(String uri) {
        // Callers already hold the map's lock. A new record starts as READY, so a first
        // setStatus(uri, READY) on an unknown uri stores the record but notifies nobody.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.state = CacheItem.CacheState.READY;
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // Unknown uris get CacheItem.empty() instead of a new record, so a lookup leaves
        // contains() false.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own folder on external storage, which needs no storage permission */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev102374.app327326/files/audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setPosition(String uri, int position) {
        record(uri).position = position;
    }

    @Override
    public void setPositionStatus(String uri, int position, CacheItem.CacheState status) {
        // Each call takes the lock on its own, so another thread may act between storing the
        // position and storing the status.
        setPosition(uri, position);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        final CacheListener changed;
        synchronized (this) {
            final CacheItem item = record(uri);
            // The listener is picked up under the lock but called after the lock is released, so
            // its callback never runs while holding the map. Only a real change of state notifies
            // it.
            changed = item.state != status ? listener : null;
            item.state = status;
        }
        if (changed != null) changed.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // A null path is stored as an empty string, which getDisplayName and createPath treat as
        // having no file yet.
        record(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        record(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        // Having a record is not enough: a uri counts as cached only once its downloaded flag is
        // set.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getPosition(String uri) {
        return getItem(uri).position;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getDisplayName(String uri) {
        final String path = getItem(uri).path;
        // For a path ending in /audio/show.mp3 this returns show.mp3; an empty path returns an
        // empty name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /** Keeps the path the uri already has; else the file name of the uri, numbered if taken */
    @Override
    public synchronized String createPath(String uri) {
        final String own = getItem(uri).path;
        if (own.length() > 0) return own;
        final String name = URLUtil.guessFileName(uri, null, null);
        final int dot = name.lastIndexOf('.');
        // A leading dot (dot == 0) counts as no extension, so ".hidden" keeps the whole name as
        // its base.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheFolder(), name);
        // If the guessed name is talk.mp3 and that file exists or another record holds its path,
        // the loop tries talk-1.mp3, then talk-2.mp3, and so on. The result is not stored, so
        // until setPath records it, another call can return the same path.
        for (int n = 1; file.exists() || isTaken(file.getAbsolutePath()); n++) {
            file = new File(getCacheFolder(), base + "-" + n + ext);
        }
        return file.getAbsolutePath();
    }

    private boolean isTaken(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return true;
        }
        return false;
    }

    /** Writes the items; {@link #read} gives them back */
    synchronized void write(DataOutput out) throws IOException {
        // The count comes first, then for each entry the uri, the state name, downloaded, position
        // and path; read must consume the fields in exactly this order. writeUTF fails for a
        // string longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.position);
            out.writeUTF(item.path);
        }
    }

    /** Reads what {@link #write} wrote; a download that was running is queued again */
    static AudioCacheMap read(DataInput in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below gives an empty map. A count larger than the entries actually
        // present ends in an EOFException from the stream.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = new CacheItem();
            final String uri = in.readUTF();
            try {
                // An unknown state name is turned into an IOException, so the loader broadcasts
                // ERROR instead of letting the exception escape.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) item.state = CacheItem.CacheState.QUEUED;
            item.downloaded = in.readBoolean();
            item.position = in.readInt();
            item.path = in.readUTF();
            // A uri that appears twice in the stream keeps its later entry.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.position);
            dest.writeString(item.path);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                final CacheItem item = new CacheItem();
                final String uri = source.readString();
                // Unlike read, this keeps DOWNLOADING as it is, and an unknown name throws
                // IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.position = source.readInt();
                item.path = source.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

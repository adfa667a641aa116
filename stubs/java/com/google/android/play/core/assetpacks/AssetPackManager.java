// Stand-in for Play asset delivery (com.google.android.play:asset-delivery, not served here): with no store here, a pack can be fetched only after offer() named
// it (a test's own call); fetching copies the offered folder into the app's files, as a download would.
package com.google.android.play.core.assetpacks;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class AssetPackManager {
    private static final Map<String, File> offered = new HashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final File root;

    AssetPackManager(Context context) {
        root = new File(context.getFilesDir(), "assetpacks");
    }

    /** The store offers this folder as the pack's assets. */
    public static void offer(String name, File assets) {
        offered.put(name, assets);
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copies at once and calls the listeners before returning, so every update arrives inside this
     * call; the library's manager downloads in the background and reports state updates later.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        for (String name : packNames) {
            File source = offered.get(name);
            if (source == null) {
                notify(new AssetPackState(name, AssetPackStatus.FAILED, AssetPackException.PACK_UNAVAILABLE, 0, 0));
                return Tasks.forException(new AssetPackException(AssetPackException.PACK_UNAVAILABLE));
            }
            long size = 0;
            Path target = new File(root, name + "/assets").toPath();
            try (Stream<Path> files = Files.walk(source.toPath())) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = target.resolve(source.toPath().relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        size += Files.size(p);
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            notify(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, 0, size));
            notify(new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size));
        }
        return Tasks.forResult(new AssetPackStates());
    }

    /** Null until the pack is fetched. */
    public AssetPackLocation getPackLocation(String packName) {
        File pack = new File(root, packName);
        return pack.isDirectory() ? new AssetPackLocation(pack.getPath()) : null;
    }

    private void notify(AssetPackState state) {
        for (AssetPackStateUpdateListener l : new ArrayList<>(listeners)) {
            l.onStateUpdate(state);
        }
    }
}

/*
 * Resolves the playback details for a queue item's store id by trying, in order, a readable local
 * file whose MP4 metadata is read, two asset-cache lookups keyed by id and one chosen flavour, and
 * finally a network request through the controller. Each successful path records the asset id and
 * a source from sourceFor on the base loader before returning. The network path also marks the
 * asset as streamed. Failures surface as IOException or its subclasses: an unparsable store id,
 * missing request parameters or flavours, no asset found, or no reachable network.
 */
package com.apple.android.music.playback.mp4;

import android.net.Uri;
import android.os.Looper;

import com.apple.android.music.playback.assetlookup.AssetLookupTask;
import com.apple.android.music.playback.core.PlayerEnvironment;
import com.apple.android.music.playback.core.cache.AssetCache;
import com.apple.android.music.playback.format.UriUtils;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.AssetNotFoundException;
import com.apple.android.music.playback.model.AssetReadException;
import com.apple.android.music.playback.model.MissingFileError;
import com.apple.android.music.playback.model.NetworkUnavailableException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.UnreadableFileError;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Supplies only loadAssetInfo; the constructor hands every argument unchanged to the base loader.
 */
final class AssetInfoLoader extends AbstractAssetLoader {

    AssetInfoLoader(MediaSourceProvider callback, PlayerMediaItem item, PlayerEnvironment environment,
                    AssetRequestCallback controller, boolean codecFallbackEnabled, RetryPolicy retryPolicy,
                    AssetCache cache, Looper looper, SourceListener listener,
                    AssetRequestCallback.AssetRequestListener assetRequestListener) {
        super(callback, item, environment, controller, codecFallbackEnabled, retryPolicy, cache, looper, listener, assetRequestListener);
    }

    @Override
    protected AssetInfo loadAssetInfo() throws IOException {
        long id;
        try {
            // A non-numeric store id, for example "abc", becomes an IOException wrapping the
            // NumberFormatException before any lookup runs.
            id = Long.parseLong(item.getStoreId());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        // A local file wins over cache and network; null here means no usable file, so the lookup
        // falls through.
        AssetInfo info = loadLocalAsset(item, environment);
        if (info != null) {
            String.format("Using asset info from download: id = %d, title = %s", id, item.getTitle());
            setAssetId(id);
            setAssetSource(sourceFor(true, false));
            return info;
        }
        // Parameters and flavours are checked only after the local path fails, so a downloaded
        // item plays without them.
        String params = item.getRequestParameters();
        if (params == null || params.isEmpty())
            throw new IOException(new IllegalArgumentException("Invalid request parameters specified"));
        String[] flavours = getFlavors();
        if (flavours == null || flavours.length == 0)
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        String.format("Requesting asset: id = %d, title = %s, params = %s, flavors = %s", id, item.getTitle(), params, Arrays.toString(flavours));
        String url;
        // Quality setting 1 takes the first flavour and any other setting the last; with flavours
        // {a, b, c}, setting 1 gives a and setting 0 gives c. The chosen flavour is only the cache
        // key, while the network request gets the whole array.
        if (environment.getQualitySetting() == 1)
            url = flavours[0];
        else
            url = flavours[flavours.length - 1];
        // Cache type 2 is checked before type 6, and a hit on either records the same source.
        info = assetCache.getAssetInfo(id, 2, url);
        if (info != null) {
            setAssetId(id);
            setAssetSource(sourceFor(false, true));
            return info;
        }
        info = assetCache.getAssetInfo(id, 6, url);
        if (info != null) {
            setAssetId(id);
            setAssetSource(sourceFor(false, true));
            return info;
        }
        // Check network connectivity
        if (environment.isNetworkReachable()) {
            // Request streaming asset lookup
            onNetworkLookup();
            info = controller.requestAsset(id, flavours, forceLease);
            // A result without a non-empty URL counts as not found, even when the controller
            // returned an object.
            if (info == null || info.getUrl() == null || info.getUrl().isEmpty())
                throw new AssetNotFoundException(item);
            setStreamed(true);
        }
        else
            throw new NetworkUnavailableException("Network is unreachable with current settings");
        return info;
    }

    /**
     * Each unusable case returns null instead of throwing, so loadAssetInfo falls back to the
     * cache and then the network.
     */
    private static AssetInfo loadLocalAsset(PlayerMediaItem item, PlayerEnvironment environment) {
        // Using file as a criteria
        String uri = item.getAssetUrl();
        if (uri == null || uri.isEmpty())
            return null;
        if (!UriUtils.isLocalUri(Uri.parse(uri)))
            return null;
        // Only URIs that UriUtils accepts as local reach this point, and the file is taken from
        // the URI's path.
        File file = new File(Uri.parse(uri).getPath());
        if (!file.exists()) {
            new MissingFileError(item, 1);
            return null;
        }
        if (!file.canRead()) {
            new UnreadableFileError(item, 1);
            return null;
        }
        long id = Long.parseLong(item.getStoreId());
        // Item type 1 gets flavour "HQ" and any other type "720p".
        String flavour = (item.getType() == 1) ? "HQ" : "720p";
        AssetInfo info = new AssetInfo(id, flavour, 1);
        info.setUrl(Uri.fromFile(file).toString());
        info.setFileSize(file.length());
        // The reader fills in the metadata of the info built above; any exception, interruption
        // included, discards the info and returns null.
        Mp4MetadataReader reader = new Mp4MetadataReader(file);
        try {
            reader.readMetadata(info);
        } catch (IOException e) {
            new AssetReadException(item, e.getMessage());
            return null;
        } catch (InterruptedException e) {
            new AssetReadException(item, e.getMessage());
            return null;
        } catch (Exception e) {
            new AssetReadException(item, e.getMessage());
            return null;
        }
        return info;
    }
}

package com.velsatro.laguminang.andrarespatimp3;

/** TODO(issue 5). */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata info);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected ShoutcastMetadata doInBackground(String... urls) {
        return ShoutcastMetadata.empty();
    }
}

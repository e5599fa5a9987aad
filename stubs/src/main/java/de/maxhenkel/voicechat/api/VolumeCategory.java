// Stand-in for the Simple Voice Chat API: a volume slider audio channels can be put under.
package de.maxhenkel.voicechat.api;

public interface VolumeCategory {

    String getId();

    interface Builder {

        Builder setId(String id);

        Builder setName(String name);

        Builder setDescription(String description);

        /** @throws IllegalStateException without an id or a name */
        VolumeCategory build();
    }
}

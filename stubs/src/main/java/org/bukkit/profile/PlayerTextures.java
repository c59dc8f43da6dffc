// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.profile;

import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

public class PlayerTextures implements Serializable {
    private URL skin;

    public void setSkin(URL url) {
        skin = url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerTextures textures && Objects.equals(String.valueOf(skin), String.valueOf(textures.skin));
    }

    @Override
    public int hashCode() {
        return String.valueOf(skin).hashCode();
    }
}

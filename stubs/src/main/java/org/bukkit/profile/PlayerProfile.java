// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.profile;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Bukkit's PlayerProfile is an interface obtained from Bukkit.createPlayerProfile, not constructed
 * directly.
 */
public class PlayerProfile implements Serializable {
    private final UUID uniqueId;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public PlayerTextures getTextures() {
        return textures;
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile profile && uniqueId.equals(profile.uniqueId) && textures.equals(profile.textures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, textures);
    }
}

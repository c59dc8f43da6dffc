// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile ownerProfile;

    public void setOwnerProfile(PlayerProfile profile) {
        ownerProfile = profile;
    }

    @Override
    public SkullMeta copy() {
        SkullMeta copy = copyInto(new SkullMeta());
        copy.ownerProfile = ownerProfile;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(ownerProfile, ((SkullMeta) other).ownerProfile);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}

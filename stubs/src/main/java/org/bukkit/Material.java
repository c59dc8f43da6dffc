// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit;

/** Only the materials that the plug-in, its config.yml and its tests name. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR,
    PLAYER_HEAD, STONE, DIRT, DIAMOND, BEDROCK, BARRIER, CHEST,
    SHULKER_BOX(1), RED_SHULKER_BOX(1), BLUE_SHULKER_BOX(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Null for a name that is no material. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}

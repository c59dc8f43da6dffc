// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}

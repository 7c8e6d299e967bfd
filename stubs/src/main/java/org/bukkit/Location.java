// Stand-in for Bukkit's Location, not Bukkit's code.
package org.bukkit;

/**
 * Holds only a world; Bukkit's Location also has coordinates.
 */
public record Location(World world) {}

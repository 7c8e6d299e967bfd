// Stand-in for Bukkit's World, not Bukkit's code: a world is its folder in the server folder.
package org.bukkit;

import java.io.File;

public class World {

    private final String name;

    public World(File folder) { folder.mkdirs(); name = folder.getName(); }

    /** The stand-in keeps nothing in memory: its world files are already on disk. */
    public void save() { System.out.println("Saved world " + name); }

    /**
     * Only prints, unlike Bukkit, which stores the flag.
     */
    public void setAutoSave(boolean value) { System.out.println("Autosave of " + name + (value ? " on" : " off")); }
}

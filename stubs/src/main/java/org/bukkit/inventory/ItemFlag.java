// Stand-in for Bukkit's ItemFlag, not Bukkit's code.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ATTRIBUTES }

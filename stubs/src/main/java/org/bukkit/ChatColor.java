// Stand-in for Bukkit's ChatColor, not Bukkit's code: section-sign colour codes.
package org.bukkit;

public enum ChatColor {
    /**
     * Only RED exists in this stub, unlike Bukkit's ChatColor, which has every colour and format.
     */
    RED('c');

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String translateAlternateColorCodes(char alt, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == alt && CODES.indexOf(b[i + 1]) >= 0) { b[i] = '\u00a7'; b[i + 1] = Character.toLowerCase(b[i + 1]); }
        }
        return new String(b);
    }

    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""); }
}

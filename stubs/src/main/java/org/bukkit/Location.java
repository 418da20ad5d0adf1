// Stand-in for the Bukkit server API: a position in the one world of the stand-in server.
package org.bukkit;

public class Location implements Cloneable {
    private final double x, y, z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public Location clone() { return new Location(x, y, z); }
}

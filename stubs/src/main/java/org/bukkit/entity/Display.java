// Stand-in for the Paper API (see README).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    void setBillboard(Billboard billboard);
    Billboard getBillboard();
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
}

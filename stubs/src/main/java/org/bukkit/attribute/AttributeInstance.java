// Stand-in for the Paper API (see README): one attribute of an entity.
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.getDefaultBase();
    }

    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}

// Stand-in for the Paper API (see README): something listeners are told of.
package org.bukkit.event;

public abstract class Event {
}

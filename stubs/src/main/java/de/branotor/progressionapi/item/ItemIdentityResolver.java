// Stand-in for the ProgressionAPI plug-in's item type (see README): only what this project compiles against.
package de.branotor.progressionapi.item;

/** Tells which custom item an item stack is; implementations add their own members. */
public interface ItemIdentityResolver {
}

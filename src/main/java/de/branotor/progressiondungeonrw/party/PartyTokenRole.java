/*
 * The two roles a party token can carry, leader or member.
 */
package de.branotor.progressiondungeonrw.party;

public enum PartyTokenRole {
    LEADER,
    MEMBER
}

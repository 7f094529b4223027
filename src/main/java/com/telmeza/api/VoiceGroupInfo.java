/*
 * A snapshot of one voice group as clients, commands and placeholders see it.
 */
package com.telmeza.api;

import java.util.Set;
import java.util.UUID;

/**
 * One voice group.
 *
 * @param id                the group's id
 * @param name              the name its owner gave it
 * @param type              how it meets players outside it
 * @param passwordProtected whether joining needs a password
 * @param persistent        whether it stays when its last member leaves
 * @param owner             the owning player, or null when there is none (or they are hidden)
 * @param members           the players in it
 */
public record VoiceGroupInfo(UUID id, String name, VoiceGroupType type, boolean passwordProtected,
                             boolean persistent, UUID owner, Set<UUID> members) {
    public VoiceGroupInfo {
        members = members == null ? Set.of() : Set.copyOf(members);
    }

    public int memberCount() {
        return members.size();
    }

    public boolean contains(UUID player) {
        return player != null && members.contains(player);
    }
}

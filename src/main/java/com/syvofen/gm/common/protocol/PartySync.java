package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Party panel state. The leader's row is the {@code members} entry whose
 * {@code name} equals {@code leader}.
 */
public class PartySync {
	public static final String TYPE = "PARTY_SYNC";

	public String type = TYPE;
	/** Leader's display name; matches one {@link PartyMember#name} in {@code members}. */
	public String leader;
	/** Every party member, the leader among them. */
	public List<PartyMember> members = new ArrayList<>();

	public PartySync() {
	}

	/**
	 * The list is stored as given, not copied. Passing null replaces the default empty list.
	 */
	public PartySync(String leader, List<PartyMember> members) {
		this.leader = leader;
		this.members = members;
	}
}

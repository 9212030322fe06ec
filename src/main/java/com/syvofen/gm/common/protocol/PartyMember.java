package com.syvofen.gm.common.protocol;

/** One row of {@link PartySync}: a member's name, room and vitals. */
public class PartyMember {
	public String name;
	public String roomId;
	public int hp;
	public int maxHp;
	public int mana;
	public int maxMana;
}

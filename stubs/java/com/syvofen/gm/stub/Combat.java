// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.character.Character;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.character.Sustenance;
import com.syvofen.gm.common.combat.AbilityCatalog;
import com.syvofen.gm.common.combat.AbilityDef;
import com.syvofen.gm.common.combat.AbilityKind;
import com.syvofen.gm.common.combat.AbilityResource;
import com.syvofen.gm.common.combat.AbilityTargetRule;
import com.syvofen.gm.common.combat.ActiveEffect;
import com.syvofen.gm.common.combat.AttackResult;
import com.syvofen.gm.common.combat.CombatRules;
import com.syvofen.gm.common.combat.Combatant;
import com.syvofen.gm.common.combat.EffectPresets;
import com.syvofen.gm.common.combat.GearBonus;
import com.syvofen.gm.common.combat.SaveRules;
import com.syvofen.gm.common.combat.VitalsRegen;
import com.syvofen.gm.common.protocol.AbilityKitSync;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.CombatEvent;
import com.syvofen.gm.common.protocol.CorpseSync;
import com.syvofen.gm.common.protocol.EffectsSync;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.PartyMember;
import com.syvofen.gm.common.protocol.PartySync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.LootTable;
import com.syvofen.gm.common.world.NpcSpec;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fights of the stand-in: one round every ROUND_MILLIS on a timer (CombatRules for every swing),
 * abilities from AbilityCatalog, effects, corpses and loot, experience, assist parties, and the
 * out-of-fight regen, hunger and torch fuel on the same timer. One instance per server.
 */
final class Combat {

	static final long ROUND_MILLIS = 2000;
	static final long RESPAWN_MILLIS = 30_000;
	/** Regen every 3 rounds, hunger and thirst every 15, a torch burns one game hour (75 s) every 38. */
	static final int REGEN_ROUNDS = 3, SUSTENANCE_ROUNDS = 15, FUEL_ROUNDS = 38;
	static final int POISON_SECONDS = 20;
	static final double DEATH_XP_LOSS = 0.1;
	private static final Map<StubServer, Combat> STATES = new HashMap<>();

	/** A live mob: its occupant, its combat handle, what it carries and whom it fights. */
	static final class Mob {
		final String roomId;
		final OccupantView occ;
		final Combatant cb;
		final List<String> carried;
		StubServer.Session target;

		Mob(String roomId, OccupantView occ, Combatant cb, List<String> carried) {
			this.roomId = roomId;
			this.occ = occ;
			this.cb = cb;
			this.carried = carried;
		}
	}

	private record Respawn(long at, String roomId, OccupantView occ) {
	}

	final StubServer server;
	final Random rng = new Random();
	final Map<String, Mob> mobs = new HashMap<>();
	final Map<StubServer.Session, Combatant> players = new HashMap<>();
	final Map<StubServer.Session, Mob> fighting = new HashMap<>();
	/** Assist parties: member → leader (the leader maps to itself). */
	final Map<StubServer.Session, StubServer.Session> leaders = new HashMap<>();
	final Map<StubServer.Session, Map<String, Long>> cooldowns = new HashMap<>();
	/** Corpse instanceId → the item slugs on it. */
	final Map<String, List<String>> corpses = new HashMap<>();
	private final List<Respawn> respawns = new ArrayList<>();
	private int rounds;

	private Combat(StubServer server) {
		this.server = server;
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in combat rounds");
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(() -> {
			synchronized (server) {
				try {
					round();
				} catch (RuntimeException e) {
					System.err.println("stand-in: combat round failed: " + e);
				}
			}
		}, ROUND_MILLIS, ROUND_MILLIS, TimeUnit.MILLISECONDS);
	}

	static synchronized Combat of(StubServer server) {
		return STATES.computeIfAbsent(server, Combat::new);
	}

	static boolean handle(StubServer server, StubServer.Session s, ClientCommand c) {
		Combat k = of(server);
		switch (c.type) {
			case ClientCommand.TYPE_ATTACK -> k.attack(s, c.targetRef);
			case ClientCommand.TYPE_CONSIDER -> k.consider(s, c.targetRef);
			case ClientCommand.TYPE_FLEE -> k.flee(s);
			case ClientCommand.TYPE_ASSIST -> k.assist(s, c.targetRef);
			case ClientCommand.TYPE_USE_ABILITY -> k.useAbility(s, c.abilityId, c.targetRef);
			case ClientCommand.TYPE_LOOT -> k.loot(s, c.targetRef, c.itemSlug);
			default -> {
				return false;
			}
		}
		return true;
	}

	static void enterWorld(StubServer server, StubServer.Session s) {
		Combat k = of(server);
		k.sendKit(s);
		k.sendEffects(s);
	}

	static Combatant player(StubServer server, StubServer.Session s) {
		return of(server).player(s);
	}

	static void gainXp(StubServer server, StubServer.Session s, long xp) {
		of(server).gainXp(s, xp);
	}

	static void poison(StubServer server, StubServer.Session s) {
		Combat k = of(server);
		k.player(s).applyEffect(EffectPresets.create(EffectPresets.POISON, System.currentTimeMillis(), POISON_SECONDS));
		server.system(s, "You feel sick.");
		k.sendEffects(s);
	}

	// ------------------------------------------------------------------ combatants

	/** The player's combat handle from the current stats and gear, with the session's pools and its effects. */
	Combatant player(StubServer.Session s) {
		Character c = s.character;
		Combatant pc = Combatant.rederive(players.get(s), c.id, c.name, false, c.level, StatEngine.NORMAL, StatEngine.derive(c));
		Map<EquipSlot, ObjectTemplate> worn = new EnumMap<>(EquipSlot.class);
		c.equipment.forEach((slot, slug) -> {
			ObjectTemplate t = PlayCommands.template(server, slug);
			if (t != null) worn.put(slot, t);
		});
		pc.gear = GearBonus.from(worn);
		pc.hp = s.hp;
		pc.mana = s.mana;
		pc.move = s.move;
		players.put(s, pc);
		return pc;
	}

	private static void store(StubServer.Session s, Combatant pc) {
		s.hp = pc.hp;
		s.mana = pc.mana;
		s.move = pc.move;
	}

	/** The npc occupant with this instanceId in the room, as a live mob. */
	Mob mob(String roomId, String ref) {
		OccupantView o = server.world.occupant(roomId, ref);
		if (o == null || !OccupantView.NPC.equals(o.kind)) return null;
		return mobs.computeIfAbsent(o.instanceId, id -> {
			var t = server.world.area.npcTemplates.get(o.slug);
			NpcSpec spec = NpcSpec.forTemplate(t, o.slug, t == null ? 1 : Math.max(1, t.level));
			Combatant cb = new Combatant(id, o.label, true, spec.level, spec.bossMultiplier, spec.derive());
			return new Mob(roomId, o, cb, new ArrayList<>(PlayCommands.given(server.world.area, o.slug)));
		});
	}

	// ------------------------------------------------------------------ commands

	void attack(StubServer.Session s, String ref) {
		Mob m = mob(s.roomId(), ref);
		if (m == null) server.system(s, "You don't see that here.");
		else if (fighting.get(s) == m) server.system(s, "You are already fighting " + m.occ.label + ".");
		else engage(s, m, "You attack " + m.occ.label + "!", s.character.name + " attacks " + m.occ.label + "!");
	}

	private void engage(StubServer.Session s, Mob m, String mine, String others) {
		fighting.put(s, m);
		if (m.target == null) m.target = s;
		setFighting(m, true);
		tell(s, CombatEvent.start(m.roomId, s.character.name, m.occ.label, null, s.character.id, m.occ.instanceId), mine, others);
	}

	private void setFighting(Mob m, boolean on) {
		if (m.occ.fighting == on) return;
		m.occ.fighting = on;
		server.everyone(OccupantSync.live(m.roomId, m.occ));
	}

	/** Sends the event to everyone in {@code actor}'s room, with {@code mine} as the text for the actor. */
	private void tell(StubServer.Session actor, CombatEvent e, String mine, String others) {
		for (StubServer.Session o : server.sessionsIn(actor.roomId())) {
			e.text = o == actor ? mine : others;
			server.send(o, e);
		}
	}

	void consider(StubServer.Session s, String ref) {
		Mob m = mob(s.roomId(), ref);
		if (m == null) {
			server.system(s, "You don't see that here.");
			return;
		}
		CombatEvent e = new CombatEvent();
		e.kind = CombatEvent.CONSIDER;
		e.roomId = m.roomId;
		e.attacker = s.character.name;
		e.defender = m.occ.label;
		e.defenderRef = m.occ.instanceId;
		e.defenderHp = m.cb.hp;
		e.defenderMaxHp = m.cb.maxHp();
		e.text = "You consider " + m.occ.label + ". " + CombatRules.consider(player(s), m.cb).text;
		server.send(s, e);
	}

	void flee(StubServer.Session s) {
		Mob m = fighting.get(s);
		for (Mob x : mobs.values()) if (m == null && x.target == s) m = x;
		if (m == null) {
			server.system(s, "You aren't fighting anyone.");
			return;
		}
		List<ExitView> ways = new ArrayList<>();
		for (ExitView e : server.world.room(s.roomId()).exits) if (!e.closed && server.world.room(e.toRoomId) != null) ways.add(e);
		if (ways.isEmpty() || !CombatRules.attemptFlee(player(s), m.cb, rng)) {
			server.send(s, CombatEvent.info(s.roomId(), ways.isEmpty() ? "There is nowhere to flee!" : "You try to flee, but " + m.occ.label + " blocks your way!"));
			return;
		}
		ExitView way = ways.get(rng.nextInt(ways.size()));
		String dir = way.side.name().toLowerCase(Locale.ROOT);
		CombatEvent e = new CombatEvent();
		e.kind = CombatEvent.FLEE;
		e.roomId = s.roomId();
		e.attacker = s.character.name;
		e.defender = m.occ.label;
		e.attackerRef = s.character.id;
		e.defenderRef = m.occ.instanceId;
		tell(s, e, "You flee " + dir + "!", s.character.name + " flees " + dir + "!");
		stop(s);
		server.moveTo(s, way.toRoomId, way.side.opposite());
	}

	void assist(StubServer.Session s, String name) {
		StubServer.Session ally = null;
		for (StubServer.Session o : server.sessionsIn(s.roomId()))
			if (o != s && (name == null ? fighting.containsKey(o) : o.character.name.equalsIgnoreCase(name))) ally = o;
		Mob m = ally == null ? null : fighting.get(ally);
		if (m == null) {
			server.system(s, ally == null ? "Nobody " + (name == null ? "here needs help." : "called " + name + " is here.")
					: ally.character.name + " isn't fighting anyone.");
			return;
		}
		StubServer.Session leader = leaders.getOrDefault(ally, ally);
		leaders.put(leader, leader);
		leaders.put(s, leader);
		engage(s, m, "You join " + ally.character.name + " against " + m.occ.label + "!",
				s.character.name + " joins the fight against " + m.occ.label + "!");
		sendParties();
	}

	void useAbility(StubServer.Session s, String id, String ref) {
		Character me = s.character;
		AbilityDef def = AbilityCatalog.byId(id);
		long now = System.currentTimeMillis();
		if (def == null || def.charClass != me.charClass || def.unlockLevel > me.level) {
			server.system(s, "You don't know that ability.");
			return;
		}
		Map<String, Long> ready = cooldowns.computeIfAbsent(s, k -> new HashMap<>());
		if (ready.getOrDefault(id, 0L) > now) {
			server.system(s, def.displayName + " is not ready yet.");
			return;
		}
		Mob m = def.targetRule != AbilityTargetRule.ENEMY ? null : ref != null ? mob(s.roomId(), ref) : fighting.get(s);
		if (def.targetRule == AbilityTargetRule.ENEMY && m == null) {
			server.system(s, "Use " + def.displayName + " on whom? Select a target first.");
			return;
		}
		Combatant pc = player(s);
		if (!(def.resource == AbilityResource.MANA ? pc.spendMana(def.cost) : pc.spendMove(def.cost))) {
			server.system(s, "You don't have the " + def.resource.name().toLowerCase(Locale.ROOT) + " for " + def.displayName + ".");
			return;
		}
		ready.put(id, now + def.cooldownSeconds * 1000L);
		String text;
		if (m == null) {
			if (def.kind == AbilityKind.HEAL) pc.hp = Math.min(pc.maxHp(), pc.hp + CombatRules.rollInBand(def.power(me.level), rng));
			else pc.applyEffect(def.grantedEffect(now));
			text = "You use " + def.displayName + ".";
		} else if (def.kind == AbilityKind.DAMAGE) {
			int damage = CombatRules.rollInBand(def.power(me.level), rng);
			m.cb.hp = Math.max(0, m.cb.hp - damage);
			text = "Your " + def.displayName + " hits " + m.occ.label + " for " + damage + ".";
		} else if (def.saveThreat != null && SaveRules.resolveSave(m.cb, def.saveThreat, def.saveDc, rng)) {
			text = m.occ.label + " resists your " + def.displayName + ".";
		} else {
			m.cb.applyEffect(def.grantedEffect(now));
			text = "Your " + def.displayName + " takes hold of " + m.occ.label + ".";
		}
		store(s, pc);
		if (m != null && fighting.get(s) != m) engage(s, m, "You attack " + m.occ.label + "!", me.name + " attacks " + m.occ.label + "!");
		CombatEvent e = new CombatEvent();
		e.kind = CombatEvent.ABILITY;
		e.roomId = s.roomId();
		e.attacker = me.name;
		e.attackerRef = me.id;
		if (m != null) {
			e.defender = m.occ.label;
			e.defenderRef = m.occ.instanceId;
			e.hit = true;
			e.defenderHp = m.cb.hp;
			e.defenderMaxHp = m.cb.maxHp();
		}
		tell(s, e, text, me.name + " uses " + def.displayName + ".");
		server.sendVitals(s);
		sendEffects(s);
		if (m != null && !m.cb.isAlive()) kill(m, s);
	}

	void loot(StubServer.Session s, String ref, String slug) {
		List<String> items = corpses.get(ref);
		if (items == null || server.world.occupant(s.roomId(), ref) == null) {
			server.system(s, "There is no corpse like that here.");
			return;
		}
		if (slug != null) {
			List<String> take = "all".equals(slug) ? new ArrayList<>(items) : items.contains(slug) ? List.of(slug) : List.of();
			if (take.isEmpty()) server.system(s, "That isn't on the corpse.");
			for (String item : take) {
				items.remove(item);
				s.character.heldItemSlugs.add(item);
				server.system(s, "You take " + PlayCommands.name(server, item) + " from the corpse.");
			}
			PlayCommands.sendInventory(server, s);
			PlayCommands.sendQuests(server, s);
		}
		List<CorpseSync.Item> view = new ArrayList<>();
		for (String item : items) view.add(new CorpseSync.Item(item, PlayCommands.name(server, item)));
		server.send(s, new CorpseSync(ref, view));
		if (items.isEmpty()) {
			server.system(s, "The corpse is empty; it crumbles to dust.");
			corpses.remove(ref);
			server.world.room(s.roomId()).occupants.removeIf(o -> ref.equals(o.instanceId));
			server.everyone(OccupantSync.removed(s.roomId(), ref));
		}
	}

	// ------------------------------------------------------------------ outcomes

	/** Ends {@code s}'s fight; its mob turns on another attacker or calms down. */
	private void stop(StubServer.Session s) {
		Mob m = fighting.remove(s);
		for (Mob x : mobs.values()) {
			if (x.target != s && x != m) continue;
			if (x.target == s) x.target = null;
			for (Map.Entry<StubServer.Session, Mob> f : fighting.entrySet()) if (f.getValue() == x && x.target == null) x.target = f.getKey();
			if (x.target == null) setFighting(x, false);
		}
	}

	void kill(Mob m, StubServer.Session killer) {
		Character c = killer.character;
		int level = m.cb.level;
		double mult = m.cb.bossMultiplier;
		long xp = Math.round(StatEngine.xpReward(level, mult) * StatEngine.xpScale(c.level, level));
		long gold = StatEngine.lootGold(level, mult);
		int tier = StatEngine.lootTier(level, mult);
		CombatEvent e = new CombatEvent();
		e.kind = CombatEvent.DEATH;
		e.roomId = m.roomId;
		e.attacker = c.name;
		e.defender = m.occ.label;
		e.attackerRef = c.id;
		e.defenderRef = m.occ.instanceId;
		e.deadRef = m.occ.instanceId;
		e.defenderMaxHp = m.cb.maxHp();
		e.xpAwarded = xp;
		e.goldDropped = gold;
		e.lootTier = tier;
		tell(killer, e, m.occ.label + " is dead! You gain " + xp + " experience and " + gold + " gold.", m.occ.label + " is dead!");
		fighting.values().removeIf(x -> x == m);
		m.target = null;
		mobs.remove(m.occ.instanceId);
		RoomView room = server.world.room(m.roomId);
		room.occupants.remove(m.occ);
		server.everyone(OccupantSync.removed(m.roomId, m.occ.instanceId));
		List<String> items = new ArrayList<>(m.carried);
		items.addAll(LootTable.from(server.world.area.objectTemplates).roll(tier, mult, rng));
		OccupantView corpse = OccupantView.forCorpse(server.world.newInstanceId(), "the corpse of " + m.occ.label, m.occ.tileX, m.occ.tileY);
		corpse.lootable = true;
		room.occupants.add(corpse);
		corpses.put(corpse.instanceId, items);
		server.everyone(OccupantSync.live(m.roomId, corpse));
		respawns.add(new Respawn(System.currentTimeMillis() + RESPAWN_MILLIS, m.roomId, m.occ));
		c.gold += gold;
		PlayCommands.killed(server, killer, m.occ.slug);
		gainXp(killer, xp);
	}

	void gainXp(StubServer.Session s, long xp) {
		Character c = s.character;
		c.xp += xp;
		boolean up = false;
		while (c.level < StatEngine.MAX_LEVEL && c.xp >= StatEngine.xpForLevel(c.level + 1)) {
			c.level++;
			up = true;
			server.system(s, "You are now level " + c.level + "!");
		}
		if (up) {
			s.refill();
			sendKit(s);
		}
		server.sendVitals(s);
	}

	/** The player dies: experience lost, back at the start room with half health. */
	private void die(StubServer.Session s, Mob killer) {
		Character c = s.character;
		long lost = StatEngine.deathXpLoss(c.xp, c.level, DEATH_XP_LOSS);
		c.xp -= lost;
		CombatEvent e = new CombatEvent();
		e.kind = CombatEvent.DEATH;
		e.roomId = s.roomId();
		e.attacker = killer.occ.label;
		e.defender = c.name;
		e.attackerRef = killer.occ.instanceId;
		e.defenderRef = c.id;
		e.deadRef = c.id;
		e.xpLost = lost;
		e.defenderMaxHp = player(s).maxHp();
		tell(s, e, "You are DEAD! You lose " + lost + " experience.", c.name + " is dead!");
		stop(s);
		player(s).effects.clear();
		s.hp = Math.max(1, StatEngine.derive(c).maxHp / 2);
		server.moveTo(s, server.world.startRoomId, null);
		server.sendVitals(s);
		sendEffects(s);
	}

	// ------------------------------------------------------------------ syncs

	void sendKit(StubServer.Session s) {
		List<AbilityKitSync.AbilityView> kit = new ArrayList<>();
		for (AbilityDef a : AbilityCatalog.forClass(s.character.charClass))
			if (a.unlockLevel <= s.character.level)
				kit.add(new AbilityKitSync.AbilityView(a.id, a.displayName, a.resource.name(), a.cost, a.cooldownSeconds,
						a.targetRule.name(), a.unlockLevel));
		server.send(s, new AbilityKitSync(kit));
	}

	void sendEffects(StubServer.Session s) {
		long now = System.currentTimeMillis();
		List<EffectsSync.EffectView> list = new ArrayList<>();
		for (ActiveEffect a : player(s).effects)
			if (!a.expired(now))
				list.add(new EffectsSync.EffectView(a.id, a.name, a.beneficial, (int) ((a.expiresAtMillis - now + 999) / 1000)));
		server.send(s, new EffectsSync(list));
	}

	private void sendParties() {
		leaders.keySet().removeIf(x -> !server.online().contains(x));
		leaders.values().removeIf(x -> !server.online().contains(x));
		for (StubServer.Session leader : new ArrayList<>(leaders.values())) {
			List<PartyMember> members = new ArrayList<>();
			List<StubServer.Session> who = new ArrayList<>();
			for (Map.Entry<StubServer.Session, StubServer.Session> e : leaders.entrySet()) if (e.getValue() == leader) who.add(e.getKey());
			for (StubServer.Session o : who) {
				PartyMember p = new PartyMember();
				DerivedStats d = StatEngine.derive(o.character);
				p.name = o.character.name;
				p.roomId = o.roomId();
				p.hp = o.hp;
				p.maxHp = d.maxHp;
				p.mana = o.mana;
				p.maxMana = d.maxMana;
				members.add(p);
			}
			for (StubServer.Session o : who) server.send(o, new PartySync(leader.character.name, members));
		}
	}

	// ------------------------------------------------------------------ the round timer

	private void round() {
		long now = System.currentTimeMillis();
		rounds++;
		List<StubServer.Session> online = server.online();
		for (StubServer.Session s : new ArrayList<>(fighting.keySet())) {
			Mob m = fighting.get(s);
			if (m == null) continue;
			if (!online.contains(s) || !m.roomId.equals(s.roomId()) || !m.cb.isAlive()) {
				stop(s);
				continue;
			}
			Combatant pc = player(s);
			AttackResult r = CombatRules.resolveAttack(pc, m.cb, pc.effAttack(now), m.cb.effDefense(now), pc.effDamage(now), rng);
			tell(s, CombatEvent.round(m.roomId, s.character.name, m.occ.label, r.hit, r.damage, r.defenderHp, m.cb.maxHp(), null,
					s.character.id, m.occ.instanceId),
					r.hit ? "You hit " + m.occ.label + " for " + r.damage + "." : "You miss " + m.occ.label + ".",
					s.character.name + (r.hit ? " hits " : " misses ") + m.occ.label + ".");
			if (r.fatal) kill(m, s);
		}
		for (Mob m : new ArrayList<>(mobs.values())) {
			StubServer.Session t = m.target;
			if (t == null || !m.cb.isAlive()) continue;
			if (!online.contains(t) || !m.roomId.equals(t.roomId())) {
				stop(t);
				continue;
			}
			m.cb.pruneExpiredEffects(now);
			int tick = m.cb.periodicHpDelta(now);
			m.cb.hp = Math.max(0, Math.min(m.cb.maxHp(), m.cb.hp + tick));
			if (!m.cb.isAlive()) {
				kill(m, t);
				continue;
			}
			Combatant pc = player(t);
			AttackResult r = CombatRules.resolveAttack(m.cb, pc, m.cb.effAttack(now), pc.effDefense(now), m.cb.effDamage(now), rng);
			store(t, pc);
			tell(t, CombatEvent.round(m.roomId, m.occ.label, t.character.name, r.hit, r.damage, r.defenderHp, pc.maxHp(), null,
					m.occ.instanceId, t.character.id),
					r.hit ? m.occ.label + " hits you for " + r.damage + "." : m.occ.label + " misses you.",
					m.occ.label + (r.hit ? " hits " : " misses ") + t.character.name + ".");
			server.sendVitals(t);
			if (r.fatal) die(t, m);
		}
		for (StubServer.Session s : online) tickPlayer(s, now);
		for (Respawn r : new ArrayList<>(respawns)) {
			if (r.at() > now) continue;
			respawns.remove(r);
			r.occ().instanceId = server.world.newInstanceId();
			r.occ().fighting = false;
			server.world.room(r.roomId()).occupants.add(r.occ());
			server.everyone(OccupantSync.live(r.roomId(), r.occ()));
		}
		if (!leaders.isEmpty()) sendParties();
	}

	/** Effects, regen out of a fight, hunger and thirst, and torch fuel for one player. */
	private void tickPlayer(StubServer.Session s, long now) {
		Character c = s.character;
		Combatant pc = player(s);
		int before = pc.effects.size(), hp = s.hp, mana = s.mana, move = s.move, hunger = c.hunger, thirst = c.thirst;
		pc.pruneExpiredEffects(now);
		// Effects tick every round but never kill on their own.
		pc.hp = Math.max(Math.min(1, pc.hp), Math.min(pc.maxHp(), pc.hp + pc.periodicHpDelta(now)));
		store(s, pc);
		boolean inFight = fighting.containsKey(s) || mobs.values().stream().anyMatch(m -> m.target == s);
		if (!inFight && rounds % REGEN_ROUNDS == 0) {
			DerivedStats d = pc.stats;
			double rest = s.resting ? 2.0 : 1.0;
			s.hp = VitalsRegen.tick(s.hp, d.maxHp, d.hpRegen, rest);
			s.mana = VitalsRegen.regen(s.mana, d.maxMana, d.manaRegen, rest);
			s.move = VitalsRegen.regen(s.move, d.maxMove, d.moveRegen, rest);
		}
		if (rounds % SUSTENANCE_ROUNDS == 0) {
			c.hunger = Sustenance.decay(c.hunger, 1);
			c.thirst = Sustenance.decay(c.thirst, 1);
			c.fullness = Sustenance.decay(c.fullness, 2);
		}
		if (rounds % FUEL_ROUNDS == 0 && c.litItemSlug != null && c.litItemRemainingHours != null) {
			c.litItemRemainingHours--;
			if (c.litItemRemainingHours <= 0) {
				server.system(s, PlayCommands.name(server, c.litItemSlug) + " burns out.");
				c.equipment.values().remove(c.litItemSlug);
				c.litItemSlug = null;
				c.litItemRemainingHours = null;
				PlayCommands.sendInventory(server, s);
			}
			server.sendVitals(s);
		}
		if (pc.effects.size() != before) sendEffects(s);
		if (hp != s.hp || mana != s.mana || move != s.move || hunger != c.hunger || thirst != c.thirst) server.sendVitals(s);
	}
}

// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.character.BaseStat;
import com.syvofen.gm.common.character.Character;
import com.syvofen.gm.common.character.ConsumeResolver;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.Equipment;
import com.syvofen.gm.common.character.HeldItemResolver;
import com.syvofen.gm.common.character.QuestProgress;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.character.TrainCosts;
import com.syvofen.gm.common.combat.Combatant;
import com.syvofen.gm.common.protocol.CharacterSheetSync;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.InventorySync;
import com.syvofen.gm.common.protocol.OccupantSync;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.QuestOfferSync;
import com.syvofen.gm.common.protocol.QuestSync;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.ShopListSync;
import com.syvofen.gm.common.protocol.TrainListSync;
import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.ItemValues;
import com.syvofen.gm.common.world.ObjectTemplate;
import com.syvofen.gm.common.world.QuestDef;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.ShopDef;
import com.syvofen.gm.common.world.SpawnDirective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The play commands: objects and inventory, shop, trainer, quests and the character sheet (combat is in Combat). */
final class PlayCommands {

	/** Fullness cap 80, hunger +20 flat or +5 a food hour, fullness +20 a meal, thirst +25 and fullness +10 a drink, tipsy at 50%, low at 25%. */
	static final ConsumeResolver.ConsumeConfig CONSUME = new ConsumeResolver.ConsumeConfig(80, 20, 5.0, 20, 25, 10, 0.25, 50, 25);

	private PlayCommands() {
	}

	/** Answers {@code c} for a session in the world; false when the type is not a play command. */
	static boolean handle(StubServer server, StubServer.Session s, ClientCommand c) {
		Character me = s.character;
		Area area = server.world.area;
		switch (c.type) {
			case ClientCommand.TYPE_INVENTORY -> sendInventory(server, s);
			case ClientCommand.TYPE_GET -> get(server, s, c.targetRef, c.wear);
			case ClientCommand.TYPE_DROP -> drop(server, s, c.itemSlug);
			case ClientCommand.TYPE_GIVE -> give(server, s, c.itemSlug, c.targetRef);
			case ClientCommand.TYPE_WEAR -> {
				ObjectTemplate t = HeldItemResolver.resolve(me, area, c.itemSlug);
				if (t == null) server.system(s, "You carry nothing called " + c.itemSlug + ".");
				else wear(server, s, t, c.equipSlot);
			}
			case ClientCommand.TYPE_REMOVE -> remove(server, s, c);
			case ClientCommand.TYPE_EAT -> eat(server, s, c.itemSlug);
			case ClientCommand.TYPE_DRINK -> drink(server, s, c.itemSlug, c.targetRef);
			case ClientCommand.TYPE_LIGHT_TORCH -> light(server, s, c.itemSlug);
			case ClientCommand.TYPE_INTERACT -> {
				OccupantView o = groundObject(server, s, c.targetRef);
				server.system(s, o == null ? "There is nothing like that here."
						: "You " + (c.verb == null ? "examine" : c.verb) + " " + o.label + ". " + (o.description == null ? "" : o.description));
			}
			case ClientCommand.TYPE_SHOP_LIST, ClientCommand.TYPE_SHOP_BUY, ClientCommand.TYPE_SHOP_SELL -> shop(server, s, c);
			case ClientCommand.TYPE_TRAIN_LIST, ClientCommand.TYPE_TRAIN_STAT -> train(server, s, c);
			case ClientCommand.TYPE_QUEST_LIST, ClientCommand.TYPE_QUEST_ACCEPT, ClientCommand.TYPE_QUEST_TURN_IN -> quest(server, s, c);
			case ClientCommand.TYPE_CHARACTER_SHEET -> server.send(s, sheet(server, s));
			default -> {
				return Combat.handle(server, s, c);
			}
		}
		return true;
	}

	/** What a session is sent on entering the world besides its room and vitals: inventory, abilities, quests, effects. */
	static void enterWorld(StubServer server, StubServer.Session s) {
		sendInventory(server, s);
		sendQuests(server, s);
		Combat.enterWorld(server, s);
	}

	// ------------------------------------------------------------------ shared helpers

	static ObjectTemplate template(StubServer server, String slug) {
		return slug == null ? null : server.world.area.objectTemplates.get(slug);
	}

	static String name(StubServer server, String slug) {
		ObjectTemplate t = template(server, slug);
		return t != null && t.shortDescr != null ? t.shortDescr : slug;
	}

	static InventorySync inventory(StubServer server, Character c) {
		InventorySync inv = new InventorySync();
		for (String slug : c.heldItemSlugs) {
			ObjectTemplate t = template(server, slug);
			ItemKind.ConsumeMode mode = t == null || t.kind == null ? ItemKind.ConsumeMode.NONE : t.kind.consumeMode();
			inv.items.add(new InventorySync.Item(slug, name(server, slug), mode == ItemKind.ConsumeMode.EAT,
					mode == ItemKind.ConsumeMode.DRINK, Equipment.wearVerb(t), t != null && t.kind == ItemKind.LIGHT));
		}
		for (Map.Entry<EquipSlot, String> e : c.equipment.entrySet()) {
			ObjectTemplate t = template(server, e.getValue());
			inv.equipment.add(new InventorySync.WornItem(e.getKey(), e.getValue(), name(server, e.getValue()),
					Equipment.canRemove(c, t, e.getKey()) == null, t != null && t.kind == ItemKind.LIGHT));
		}
		return inv;
	}

	static void sendInventory(StubServer server, StubServer.Session s) {
		server.send(s, inventory(server, s.character));
	}

	/** Slugs a mob is given by its spawn ("G" after its "M"): a shopkeeper's stock, a mob's loot. */
	static List<String> given(Area area, String mobSlug) {
		List<String> out = new ArrayList<>();
		for (Room room : area.rooms.values()) {
			String mob = null;
			for (SpawnDirective d : room.resets) {
				if ("M".equals(d.command)) mob = d.mobSlug;
				else if ("G".equals(d.command) && mobSlug.equals(mob)) out.add(d.objSlug);
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ objects and inventory

	private static OccupantView groundObject(StubServer server, StubServer.Session s, String ref) {
		for (OccupantView o : server.world.room(s.roomId()).occupants)
			if (OccupantView.OBJECT.equals(o.kind) && ref != null && (ref.equals(o.slug) || ref.equals(o.instanceId))) return o;
		return null;
	}

	static void get(StubServer server, StubServer.Session s, String ref, boolean andWear) {
		OccupantView o = groundObject(server, s, ref);
		if (o == null || !o.takeable) {
			server.system(s, o == null ? "There is nothing like that here." : "You can't take " + o.label + ".");
			return;
		}
		server.world.room(s.roomId()).occupants.remove(o);
		server.everyone(OccupantSync.removed(s.roomId(), o.instanceId));
		s.character.heldItemSlugs.add(o.slug);
		server.system(s, "You pick up " + o.label + ".");
		server.tellRoom(s.roomId(), s, s.character.name + " picks up " + o.label + ".");
		if (andWear) wear(server, s, template(server, o.slug), null);
		else sendInventory(server, s);
		sendQuests(server, s);
	}

	static void drop(StubServer server, StubServer.Session s, String keyword) {
		ObjectTemplate t = HeldItemResolver.resolve(s.character, server.world.area, keyword);
		if (t == null) {
			server.system(s, "You carry nothing called " + keyword + ".");
			return;
		}
		s.character.heldItemSlugs.remove(t.slug);
		RoomView room = server.world.room(s.roomId());
		OccupantView o = OccupantView.forGroundItem(server.world.newInstanceId(), t.slug, t, room.width / 2, room.length / 2);
		room.occupants.add(o);
		server.everyone(OccupantSync.live(s.roomId(), o));
		server.system(s, "You drop " + t.shortDescr + ".");
		server.tellRoom(s.roomId(), s, s.character.name + " drops " + t.shortDescr + ".");
		sendInventory(server, s);
		sendQuests(server, s);
	}

	static void give(StubServer server, StubServer.Session s, String keyword, String recipient) {
		ObjectTemplate t = HeldItemResolver.resolve(s.character, server.world.area, keyword);
		StubServer.Session to = recipient == null ? null : server.sessionOf(recipient);
		if (t == null) {
			server.system(s, "You carry nothing called " + keyword + ".");
		} else if (to == null || to == s || !to.roomId().equals(s.roomId())) {
			server.system(s, "Nobody called " + recipient + " is here.");
		} else {
			s.character.heldItemSlugs.remove(t.slug);
			to.character.heldItemSlugs.add(t.slug);
			server.system(s, "You give " + t.shortDescr + " to " + to.character.name + ".");
			server.system(to, s.character.name + " gives you " + t.shortDescr + ".");
			sendInventory(server, s);
			sendInventory(server, to);
			sendQuests(server, s);
			sendQuests(server, to);
		}
	}

	static void wear(StubServer server, StubServer.Session s, ObjectTemplate t, EquipSlot chosen) {
		Character me = s.character;
		List<EquipSlot> fits = Equipment.slotsFor(t);
		EquipSlot slot = chosen != null ? chosen : Equipment.firstFreeSlot(me, t);
		if (slot == null && !fits.isEmpty()) slot = fits.get(0);
		Equipment.Refusal why = Equipment.canWear(me, t, slot);
		if (why != null) {
			server.system(s, refusal(why, t == null ? "that" : t.shortDescr));
		} else {
			me.heldItemSlugs.remove(t.slug);
			me.equipment.put(slot, t.slug);
			String verb = slot == EquipSlot.WIELD ? "wield" : slot == EquipSlot.HOLD ? "hold" : "wear";
			server.system(s, "You " + verb + " " + t.shortDescr + ".");
			server.tellRoom(s.roomId(), s, me.name + " " + verb + "s " + t.shortDescr + ".");
		}
		sendInventory(server, s);
	}

	static String refusal(Equipment.Refusal why, String item) {
		return switch (why) {
			case NOT_CARRIED -> "You aren't carrying " + item + ".";
			case NOT_WEARABLE -> "You can't wear " + item + " there.";
			case SLOT_FULL -> "You are already wearing something there.";
			case WRONG_CLASS -> item + " is not made for your class.";
			case WRONG_ALIGNMENT -> item + " shies away from you.";
			case SLOT_EMPTY -> "You aren't wearing anything there.";
			case CURSED -> "You can't remove " + item + "; it is cursed!";
		};
	}

	static void remove(StubServer server, StubServer.Session s, ClientCommand c) {
		Character me = s.character;
		EquipSlot slot = c.equipSlot;
		if (slot == null) {
			ObjectTemplate worn = HeldItemResolver.resolveEquipped(me, server.world.area, c.itemSlug);
			slot = worn == null ? null : HeldItemResolver.equippedSlot(me, worn.slug);
		}
		String slug = slot == null ? null : me.equipment.get(slot);
		Equipment.Refusal why = Equipment.canRemove(me, template(server, slug), slot);
		if (why != null) {
			server.system(s, refusal(why, slug == null ? "that" : name(server, slug)));
		} else {
			me.equipment.remove(slot);
			me.heldItemSlugs.add(slug);
			server.system(s, "You stop using " + name(server, slug) + ".");
			if (slug.equals(me.litItemSlug)) {
				me.litItemSlug = null;
				me.litItemRemainingHours = null;
				server.sendVitals(s);
			}
		}
		sendInventory(server, s);
	}

	/** Says why eating or drinking was refused; false when it was not. */
	private static boolean refused(StubServer server, StubServer.Session s, ConsumeResolver.Refusal why, String verb) {
		if (why == ConsumeResolver.Refusal.NONE) return false;
		server.system(s, why == ConsumeResolver.Refusal.TOO_FULL ? "You are too full to " + verb + " more."
				: "There is nothing like that to " + verb + ".");
		return true;
	}

	static void eat(StubServer server, StubServer.Session s, String keyword) {
		Character me = s.character;
		ConsumeResolver.EatOutcome out = ConsumeResolver.resolveEat(me, server.world.area, keyword, CONSUME);
		if (refused(server, s, out.refusal(), "eat")) return;
		me.hunger = out.newHunger();
		me.fullness = out.newFullness();
		me.heldItemSlugs.remove(out.template().slug);
		server.system(s, "You eat " + out.template().shortDescr + "." + (out.feelBetter() ? " You feel much better." : "")
				+ (out.nowFull() ? " You are full." : ""));
		if (out.poisoned()) Combat.poison(server, s);
		sendInventory(server, s);
		server.sendVitals(s);
	}

	static void drink(StubServer server, StubServer.Session s, String keyword, String fixtureRef) {
		Character me = s.character;
		Area area = server.world.area;
		ConsumeResolver.DrinkOutcome out = ConsumeResolver.resolveDrink(me, area, area.room(s.roomId()), keyword, fixtureRef, CONSUME);
		if (refused(server, s, out.refusal(), "drink")) return;
		me.thirst = out.newThirst();
		me.fullness = out.newFullness();
		me.drunk = out.newDrunk();
		s.hp = Math.min(StatEngine.derive(me).maxHp, s.hp + out.healAmount());
		server.system(s, "You drink from " + out.template().shortDescr + "." + (out.feelBetter() ? " Your thirst is quenched." : "")
				+ (out.justTurnedTipsy() ? " You feel tipsy." : "") + (out.nowFull() ? " You are full." : ""));
		if (!out.held()) server.tellRoom(s.roomId(), s, me.name + " drinks from " + out.template().shortDescr + ".");
		if (out.poisoned()) Combat.poison(server, s);
		server.sendVitals(s);
	}

	/** Lights a carried or held light (taking it in hand), or puts out the one burning. */
	static void light(StubServer server, StubServer.Session s, String keyword) {
		Character me = s.character;
		if (me.litItemSlug != null && (keyword == null || keyword.equals(me.litItemSlug))) {
			server.system(s, "You put out " + name(server, me.litItemSlug) + ".");
			me.litItemSlug = null;
			me.litItemRemainingHours = null;
		} else {
			ObjectTemplate t = HeldItemResolver.resolve(me, server.world.area, keyword);
			if (t == null) t = HeldItemResolver.resolveEquipped(me, server.world.area, keyword);
			if (t == null || t.kind != ItemKind.LIGHT) {
				server.system(s, "You have nothing to light.");
				return;
			}
			if (HeldItemResolver.equippedSlot(me, t.slug) == null) {
				if (me.equipment.containsKey(EquipSlot.HOLD)) {
					server.system(s, "Your hand is full; remove what you hold first.");
					return;
				}
				me.heldItemSlugs.remove(t.slug);
				me.equipment.put(EquipSlot.HOLD, t.slug);
			}
			me.litItemSlug = t.slug;
			me.litItemRemainingHours = t.values.get("hours") instanceof Integer h ? h : null;
			server.system(s, "You light " + t.shortDescr + ".");
		}
		sendInventory(server, s);
		server.sendVitals(s);
		for (StubServer.Session o : server.sessionsIn(s.roomId())) server.sendRoom(o, null);
	}

	// ------------------------------------------------------------------ shop

	/** The npc {@code ref} in the session's room when it passes {@code test}; else says {@code missing} and gives null. */
	private static OccupantView npc(StubServer server, StubServer.Session s, String ref, Predicate<OccupantView> test, String missing) {
		OccupantView o = server.world.occupant(s.roomId(), ref);
		if (o != null && test.test(o)) return o;
		server.system(s, missing);
		return null;
	}

	static void shop(StubServer server, StubServer.Session s, ClientCommand c) {
		Character me = s.character;
		OccupantView keeper = npc(server, s, c.targetRef, o -> server.world.area.shopFor(o.slug) != null, "There is no shopkeeper like that here.");
		if (keeper == null) return;
		ShopDef def = server.world.area.shopFor(keeper.slug);
		List<String> stock = given(server.world.area, keeper.slug);
		if (ClientCommand.TYPE_SHOP_BUY.equals(c.type)) {
			int price = price(template(server, c.itemSlug), def.profitBuyPct);
			if (!stock.contains(c.itemSlug)) {
				server.system(s, keeper.label + " doesn't sell that.");
			} else if (me.gold < price) {
				server.system(s, keeper.label + " says, \"" + name(server, c.itemSlug) + " costs " + price + " gold; you have " + me.gold + ".\"");
			} else {
				me.gold -= price;
				me.heldItemSlugs.add(c.itemSlug);
				server.system(s, "You buy " + name(server, c.itemSlug) + " for " + price + " gold.");
				sendInventory(server, s);
				server.sendVitals(s);
			}
		} else if (ClientCommand.TYPE_SHOP_SELL.equals(c.type)) {
			ObjectTemplate t = HeldItemResolver.resolve(me, server.world.area, c.itemSlug);
			if (t == null || !def.tradedKinds.contains(t.kind)) {
				server.system(s, keeper.label + " doesn't buy that.");
			} else {
				int price = price(t, def.profitSellPct);
				me.gold += price;
				me.heldItemSlugs.remove(t.slug);
				server.system(s, "You sell " + t.shortDescr + " for " + price + " gold.");
				sendInventory(server, s);
				server.sendVitals(s);
			}
		}
		List<ShopListSync.Ware> wares = new ArrayList<>();
		for (String slug : stock) wares.add(new ShopListSync.Ware(slug, name(server, slug), price(template(server, slug), def.profitBuyPct)));
		List<ShopListSync.Ware> sellable = new ArrayList<>();
		for (String slug : me.heldItemSlugs) {
			ObjectTemplate t = template(server, slug);
			if (t != null && def.tradedKinds.contains(t.kind)) sellable.add(new ShopListSync.Ware(slug, t.shortDescr, price(t, def.profitSellPct)));
		}
		server.send(s, new ShopListSync(keeper.instanceId, keeper.label, wares, sellable));
	}

	/** The item's cost scaled by the shop's percentage, at least 1 gold. */
	static int price(ObjectTemplate t, int pct) {
		return Math.max(1, ItemValues.cost(t) * pct / 100);
	}

	// ------------------------------------------------------------------ trainer

	static void train(StubServer server, StubServer.Session s, ClientCommand c) {
		Character me = s.character;
		OccupantView trainer = npc(server, s, c.targetRef, o -> o.trainer, "There is no trainer like that here.");
		if (trainer == null) return;
		if (ClientCommand.TYPE_TRAIN_STAT.equals(c.type)) {
			BaseStat stat = null;
			for (BaseStat b : BaseStat.values()) if (b.name().equals(c.attribute)) stat = b;
			int value = stat == null ? 0 : stat.get(me.stats);
			int cost = TrainCosts.costForNextPoint(value);
			if (stat == null) {
				server.system(s, "You can't train that.");
			} else if (TrainCosts.atCap(value)) {
				server.system(s, "Your " + stat.label + " is already at its peak.");
			} else if (me.gold < cost) {
				server.system(s, "Training " + stat.label + " costs " + cost + " gold; you have " + me.gold + ".");
			} else {
				me.gold -= cost;
				stat.set(me.stats, value + 1);
				server.system(s, "You train hard. Your " + stat.label + " rises to " + (value + 1) + ".");
				server.sendVitals(s);
			}
		}
		List<TrainListSync.Line> lines = new ArrayList<>();
		for (BaseStat b : BaseStat.values()) {
			int value = b.get(me.stats);
			lines.add(new TrainListSync.Line(b.name(), b.label, b.axis().label, value, TrainCosts.costForNextPoint(value), TrainCosts.atCap(value)));
		}
		server.send(s, new TrainListSync(trainer.instanceId, trainer.label, lines));
	}

	// ------------------------------------------------------------------ quests

	static void quest(StubServer server, StubServer.Session s, ClientCommand c) {
		Character me = s.character;
		OccupantView giver = npc(server, s, c.targetRef, o -> o.questGiver, "Nobody here has work for you.");
		if (giver == null) return;
		QuestDef q = null;
		for (QuestDef d : server.world.quests) if (d.slug.equals(c.questSlug) && giver.slug.equals(d.giverSlug)) q = d;
		QuestProgress p = q == null ? null : me.quests.get(q.slug);
		if (ClientCommand.TYPE_QUEST_ACCEPT.equals(c.type)) {
			if (q == null || state(me, q) != QuestOfferSync.State.OFFER) {
				server.system(s, "You can't take that quest now.");
			} else {
				p = p == null ? new QuestProgress() : p;
				p.status = QuestProgress.Status.ACTIVE;
				p.stepCounts = new ArrayList<>();
				for (int i = 0; i < q.steps.size(); i++) p.stepCounts.add(0);
				me.quests.put(q.slug, p);
				server.system(s, giver.label + " says, \"" + q.acceptText + "\"");
				sendQuests(server, s);
			}
		} else if (ClientCommand.TYPE_QUEST_TURN_IN.equals(c.type)) {
			if (q == null || state(me, q) != QuestOfferSync.State.READY_TO_TURN_IN) {
				server.system(s, "That quest is not done yet.");
			} else {
				p.status = QuestProgress.Status.COMPLETED;
				p.completions++;
				for (QuestDef.QuestStep step : q.steps)
					if (step.kind == QuestDef.StepKind.FETCH)
						for (int i = 0; i < step.count; i++) me.heldItemSlugs.remove(step.targetSlug);
				me.gold += q.goldReward;
				me.heldItemSlugs.addAll(q.itemRewardSlugs);
				server.system(s, giver.label + " says, \"" + q.turnInText + "\" You receive " + q.xpReward + " experience and "
						+ q.goldReward + " gold.");
				Combat.gainXp(server, s, q.xpReward);
				sendQuests(server, s);
				sendInventory(server, s);
				server.sendVitals(s);
			}
		}
		List<QuestOfferSync.Line> lines = new ArrayList<>();
		for (QuestDef d : server.world.quests) {
			QuestOfferSync.State state = giver.slug.equals(d.giverSlug) ? state(me, d) : null;
			if (state != null) lines.add(new QuestOfferSync.Line(d.slug, d.name, d.offerText, state));
		}
		server.send(s, new QuestOfferSync(giver.instanceId, giver.label, lines));
	}

	/** Where a quest stands for the character; null when it is not on offer (done, too low, prerequisites missing). */
	static QuestOfferSync.State state(Character me, QuestDef q) {
		QuestProgress p = me.quests.get(q.slug);
		if (p != null && p.status == QuestProgress.Status.ACTIVE) {
			for (int i = 0; i < q.steps.size(); i++)
				if (count(me, q, i) < q.steps.get(i).count) return QuestOfferSync.State.IN_PROGRESS;
			return QuestOfferSync.State.READY_TO_TURN_IN;
		}
		if (p != null && !q.repeatable || me.level < q.minLevel) return null;
		for (String need : q.requiresQuests) {
			QuestProgress r = me.quests.get(need);
			if (r == null || r.completions == 0) return null;
		}
		return QuestOfferSync.State.OFFER;
	}

	/** A step's count: items carried for a fetch, the counted progress otherwise. */
	static int count(Character me, QuestDef q, int step) {
		QuestDef.QuestStep st = q.steps.get(step);
		if (st.kind == QuestDef.StepKind.FETCH) return (int) me.heldItemSlugs.stream().filter(st.targetSlug::equals).count();
		QuestProgress p = me.quests.get(q.slug);
		return p == null || step >= p.stepCounts.size() ? 0 : p.stepCounts.get(step);
	}

	/** Counts a kill for every active quest step that asks for this mob. */
	static void killed(StubServer server, StubServer.Session s, String mobSlug) {
		for (QuestDef q : server.world.quests) {
			QuestProgress p = s.character.quests.get(q.slug);
			if (p == null || p.status != QuestProgress.Status.ACTIVE) continue;
			for (int i = 0; i < q.steps.size() && i < p.stepCounts.size(); i++) {
				QuestDef.QuestStep st = q.steps.get(i);
				if (st.kind == QuestDef.StepKind.KILL && mobSlug.equals(st.targetSlug) && p.stepCounts.get(i) < st.count)
					p.stepCounts.set(i, p.stepCounts.get(i) + 1);
			}
		}
		sendQuests(server, s);
	}

	static void sendQuests(StubServer server, StubServer.Session s) {
		List<QuestSync.Entry> entries = new ArrayList<>();
		for (QuestDef q : server.world.quests) {
			QuestProgress p = s.character.quests.get(q.slug);
			if (p == null || p.status != QuestProgress.Status.ACTIVE) continue;
			QuestSync.Entry e = new QuestSync.Entry();
			e.slug = q.slug;
			e.name = q.name;
			for (int i = 0; i < q.steps.size(); i++) {
				e.objectiveLines.add(q.steps.get(i).label);
				e.counts.add(Math.min(count(s.character, q, i), q.steps.get(i).count));
				e.targets.add(q.steps.get(i).count);
			}
			e.readyToTurnIn = state(s.character, q) == QuestOfferSync.State.READY_TO_TURN_IN;
			entries.add(e);
		}
		server.send(s, new QuestSync(entries));
	}

	// ------------------------------------------------------------------ character sheet

	static CharacterSheetSync sheet(StubServer server, StubServer.Session s) {
		Character me = s.character;
		DerivedStats d = StatEngine.derive(me);
		CharacterSheetSync sh = new CharacterSheetSync();
		sh.name = me.name;
		sh.race = me.race;
		sh.charClass = me.charClass;
		sh.level = me.level;
		sh.alignment = me.alignment;
		sh.xp = me.xp;
		sh.xpForNextLevel = StatEngine.xpForLevel(me.level + 1);
		sh.gold = me.gold;
		sh.hp = s.hp;
		sh.maxHp = d.maxHp;
		sh.mana = s.mana;
		sh.maxMana = d.maxMana;
		sh.move = s.move;
		sh.maxMove = d.maxMove;
		sh.hpRegen = d.hpRegen;
		sh.manaRegen = d.manaRegen;
		sh.moveRegen = d.moveRegen;
		Combatant pc = Combat.player(server, s);
		long now = System.currentTimeMillis();
		sh.attack = pc.effAttack(now);
		sh.damage = pc.effDamage(now);
		sh.defense = pc.effDefense(now);
		sh.effective = StatEngine.effectiveAttributes(me.stats, me.race, me.charClass);
		sh.rolled = new int[BaseStat.values().length];
		for (BaseStat b : BaseStat.values()) sh.rolled[b.ordinal()] = b.get(me.stats);
		sh.saveMods = d.saveMods;
		sh.equipment = inventory(server, me).equipment;
		return sh;
	}
}

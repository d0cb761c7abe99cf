/*
 * Runs the land-animal side of one AnimalBrain: fights, hunting, eating dropped food, taming,
 * owner orders and brush clearing. initialize fixes the colour variant and attributes, interact
 * handles items a player uses on the animal, and hurt and defend pick foes. drive is polled for
 * movement and takes control in priority order: sit or roar, fight, meal, brush, hunt, then follow
 * the owner. tick runs passive effects and eases the animation values that sit, hop, charge,
 * strike, action, skin and status read. Lasting state sits in the entity's persistent data, and
 * short timers are brain.ticks deadlines.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Сухопутные животные: драки, приручение и еда. */
final class LandFauna {
	/**
	 * Persistent-data keys on the animal. OWNER, TRUST and TRUST2 hold UUID strings read back
	 * through uuid(); ORDER holds 0, 1 or 2; FEEDS counts kangaroo carrot feedings.
	 */
	private static final org.bukkit.NamespacedKey OWNER = Items.key("land_owner");
	private static final org.bukkit.NamespacedKey ORDER = Items.key("land_order");
	private static final org.bukkit.NamespacedKey VARIANT = Items.key("land_variant");
	private static final org.bukkit.NamespacedKey FEEDS = Items.key("land_feeds");
	private static final org.bukkit.NamespacedKey TRUST = Items.key("rhino_trust");
	private static final org.bukkit.NamespacedKey TRUST2 = Items.key("rhino_trust2");
	/**
	 * Holds the end of a gelada clearing job in world game time (LONG), so it survives reloads and
	 * is shared by writing the same value to neighbours.
	 */
	private static final org.bukkit.NamespacedKey JOB = Items.key("gelada_clear_until");
	/**
	 * Stored on the player, not the animal, as a wall-clock millisecond deadline; while it lies in
	 * the future no tiger treats that player as a foe.
	 */
	private static final org.bukkit.NamespacedKey FAVOR = Items.key("tiger_favor_until");
	/**
	 * Vanilla entity types that either cat will hunt when the entity has no custom species.
	 */
	private static final Set<EntityType> CAT_PREY = Set.of(
			EntityType.COW,
			EntityType.SHEEP,
			EntityType.GOAT,
			EntityType.PIG,
			EntityType.CHICKEN,
			EntityType.RABBIT,
			EntityType.HORSE,
			EntityType.DONKEY,
			EntityType.MULE,
			EntityType.LLAMA,
			EntityType.TRADER_LLAMA,
			EntityType.PARROT);
	/**
	 * Plant blocks a gelada removes during a clearing job.
	 */
	private static final Set<Material> BRUSH = Set.of(Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN,
			Material.DEAD_BUSH, Material.GLOW_LICHEN);

	private final AnimalBrain brain;
	private final Animals mob;
	private final Species species;
	/**
	 * Foe UUID, resolved again on each use by victim() so a despawned or unloaded entity just
	 * yields null.
	 */
	private java.util.UUID target;
	private int revengeUntil;
	private int nextScan;
	private int nextPath;
	private int nextHit;
	/**
	 * Start tick of the current swing; -100 makes ticks - strikeAt at least 13 for any tick count
	 * from -87 up, so no swing counts as active at first.
	 */
	private int strikeAt = -100;
	/**
	 * Shared deadline for the devil's roar and the maned wolf's lure; status and skin tell them
	 * apart by species.
	 */
	private int specialUntil;
	private int hopUntil;
	/**
	 * Chewing deadline; it drives action() and also paces gelada brush removal.
	 */
	private int jawUntil;
	private int nextMeal;
	private boolean didHit;
	private boolean charging;
	private Block brush;
	private int nextBrush;
	/**
	 * Eased animation values that start at 0 and only move toward 0 or 1, so they stay within
	 * 0..1.
	 */
	private float sitting;
	private float stance;
	private float hopping;

	LandFauna(AnimalBrain brain) {
		this.brain = brain;
		this.mob = brain.mob;
		this.species = brain.species;
	}

	private static ThreadLocalRandom rng() {
		return ThreadLocalRandom.current();
	}

	/** Задаёт вариант окраски и атрибуты вида. */
	static void initialize(Animals mob, Species species) {
		PersistentDataContainer data = mob.getPersistentDataContainer();
		if (!data.has(VARIANT))
			data.set(VARIANT,
					PersistentDataType.INTEGER,
					species == Species.TIGER && rng().nextInt(20) == 0 || species == Species.GORILLA && rng().nextInt(7) == 0
							|| species == Species.GELADA_MONKEY && rng().nextInt(5) == 0 ? 1 : 0);
		mob.setCanPickupItems(false);
		int damage = switch (species) {
		case TIGER -> 12;
		case SNOW_LEOPARD -> 6;
		case TASMANIAN_DEVIL, MANED_WOLF -> 2;
		case GORILLA -> silver(mob) ? 10 : 7;
		case RHINOCEROS -> 8;
		default -> 4;
		};
		// Silverback gorillas get 10 damage instead of 7 because silver() reads the variant
		// written just above.
		Herd.setAttribute(mob, Attribute.ATTACK_DAMAGE, damage);
		Herd.setAttribute(mob, Attribute.FOLLOW_RANGE, species == Species.TIGER ? 86.0 : species == Species.SNOW_LEOPARD ? 64.0 : 32.0);
		if (species == Species.GORILLA) {
			Herd.setAttribute(mob, Attribute.KNOCKBACK_RESISTANCE, 0.5);
			// Health is raised to 50 only if the animal was already at the species' full health,
			// so a wounded silverback stays wounded. tick() calls this again when a silver baby
			// grows up and its base max health is still not 50.
			if (silver(mob) && mob.isAdult()) {
				boolean full = mob.getHealth() >= species.health;
				Herd.setAttribute(mob, Attribute.MAX_HEALTH, 50.0);
				if (full)
					mob.setHealth(50.0);
				Herd.setAttribute(mob, Attribute.SCALE, species.hitboxScale * 1.25);
			}
		}
		if (species == Species.RHINOCEROS) {
			Herd.setAttribute(mob, Attribute.ARMOR, 12.0);
			Herd.setAttribute(mob, Attribute.ARMOR_TOUGHNESS, 4.0);
			Herd.setAttribute(mob, Attribute.KNOCKBACK_RESISTANCE, 0.9);
			Herd.setAttribute(mob, Attribute.ATTACK_KNOCKBACK, 2.0);
		}
	}

	private static boolean silver(Animals mob) {
		return mob.getPersistentDataContainer().getOrDefault(VARIANT, PersistentDataType.INTEGER, 0) == 1;
	}

	/**
	 * Returns null both when the key is missing and when the stored text is not a valid UUID, so
	 * callers only have to check for null.
	 */
	private UUID uuid(org.bukkit.NamespacedKey key) {
		String text = mob.getPersistentDataContainer().get(key, PersistentDataType.STRING);
		try {
			return text == null ? null : UUID.fromString(text);
		} catch (IllegalArgumentException bad) {
			return null;
		}
	}

	/**
	 * 0 means no order, 1 follow (set by tame and used by drive), 2 sit (used by commandedSit).
	 */
	private int order() {
		return mob.getPersistentDataContainer().getOrDefault(ORDER, PersistentDataType.INTEGER, 0);
	}

	private boolean tameSpecies() {
		return species == Species.GORILLA || species == Species.KANGAROO;
	}

	/**
	 * A leash overrides the sit order, so a leashed animal can be led.
	 */
	private boolean commandedSit() {
		return tameSpecies() && order() == 2 && !mob.isLeashed();
	}

	/**
	 * The owner and both trust slots count the same; this shields a player from attack, and also
	 * their pets and owned animals (see allowed).
	 */
	private boolean trusted(UUID id) {
		return id != null && (id.equals(uuid(OWNER)) || id.equals(uuid(TRUST)) || id.equals(uuid(TRUST2)));
	}

	/**
	 * Taming starts in follow mode and drops any current foe and swing, so an animal tamed
	 * mid-fight stops attacking the new owner.
	 */
	private void tame(Player player) {
		mob.getPersistentDataContainer().set(OWNER, PersistentDataType.STRING, player.getUniqueId().toString());
		mob.getPersistentDataContainer().set(ORDER, PersistentDataType.INTEGER, 1);
		mob.getWorld().spawnParticle(Particle.HEART, mob.getLocation().add(0, mob.getHeight() + 0.1, 0), 6, 0.28, 0.18, 0.28, 0.0);
		target = null;
		strikeAt = -100;
	}

	static boolean meat(Material item) {
		return switch (item) {
		case BEEF, COOKED_BEEF, PORKCHOP, COOKED_PORKCHOP, MUTTON, COOKED_MUTTON, CHICKEN, COOKED_CHICKEN, RABBIT,
				COOKED_RABBIT
			-> true;
		default
			-> false;
		};
	}

	/**
	 * custom is the plugin item id, or null for a plain vanilla item, so vanilla-based cases check
	 * custom == null to reject custom items built on the same material.
	 */
	static boolean breeding(Species species, String custom, Material item) {
		return switch (species) {
		case TIGER
			-> "acacia_blossom".equals(custom);
		case SNOW_LEOPARD
			-> "moose_ribs".equals(custom) || "cooked_moose_ribs".equals(custom);
		case TASMANIAN_DEVIL
			-> custom == null && meat(item);
		case MANED_WOLF
			-> custom == null
					&& (item == Material.RABBIT || item == Material.COOKED_RABBIT || item == Material.CHICKEN || item == Material.COOKED_CHICKEN);
		case GORILLA
			-> "banana".equals(custom);
		case RHINOCEROS, KANGAROO
			-> custom == null && (item == Material.DEAD_BUSH || item == Material.SHORT_GRASS);
		case GELADA_MONKEY
			-> custom == null && item == Material.DEAD_BUSH;
		default
			-> false;
		};
	}

	/**
	 * Adds lure items that do not breed, such as rotten flesh for the devil or an apple for the
	 * maned wolf, on top of every breeding item.
	 */
	static boolean tempting(Species species, String custom, Material item) {
		return breeding(species, custom, item) || custom == null && switch (species) {
		case TASMANIAN_DEVIL
			-> item == Material.ROTTEN_FLESH;
		case MANED_WOLF
			-> item == Material.APPLE;
		case RHINOCEROS, GELADA_MONKEY
			-> item == Material.WHEAT;
		case KANGAROO
			-> item == Material.CARROT;
		default
			-> false;
		};
	}

	/**
	 * The stack is written back after subtract so the inventory sees the change; creative players
	 * keep the item but still swing.
	 */
	private static void spend(Player player, EquipmentSlot hand) {
		if (player.getGameMode() != GameMode.CREATIVE) {
			ItemStack held = player.getInventory().getItem(hand);
			held.subtract(1);
			player.getInventory().setItem(hand, held);
		}
		player.swingHand(hand);
	}

	/**
	 * Checks run in a fixed order and the first match consumes the click and returns true; false
	 * leaves the interaction to other handlers.
	 */
	boolean interact(Player player, EquipmentSlot hand, ItemStack held) {
		if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR)
			return false;
		String custom = brain.owner.items.id(held);
		Material item = held.getType();
		PersistentDataContainer data = mob.getPersistentDataContainer();
		// Wild kangaroos count carrots in FEEDS; feeds 11 to 15 each tame with a 50% chance and
		// feed 16 always tames. The count is kept after taming.
		if (species == Species.KANGAROO && uuid(OWNER) == null && custom == null && item == Material.CARROT) {
			int feed = data.getOrDefault(FEEDS, PersistentDataType.INTEGER, 0) + 1;
			data.set(FEEDS, PersistentDataType.INTEGER, feed);
			spend(player, hand);
			if (feed > 15 || feed > 10 && rng().nextBoolean())
				tame(player);
			else
				mob.getWorld().spawnParticle(Particle.SMOKE, mob.getLocation().add(0, mob.getHeight(), 0), 3, 0.2, 0.12, 0.2, 0.0);
			chew();
			return true;
		}
		// Owned gorillas and kangaroos are healed only while below max health: a banana heals a
		// gorilla by 5, a carrot or apple heals a kangaroo by 3.
		if (tameSpecies() && uuid(OWNER) != null && mob.getHealth() < mob.getAttribute(Attribute.MAX_HEALTH).getValue()
				&& (species == Species.GORILLA ? "banana".equals(custom) : custom == null && (item == Material.CARROT || item == Material.APPLE))) {
			spend(player, hand);
			heal(species == Species.GORILLA ? 5 : 3);
			chew();
			return true;
		}
		// The owner's empty main hand cycles 0 → 1 → 2 → 0. Switching to sit calls brain.halt() at
		// once, and the old target is dropped on every change.
		if (tameSpecies() && held.isEmpty() && hand == EquipmentSlot.HAND && player.getUniqueId().equals(uuid(OWNER))) {
			int next = (order() + 1) % 3;
			data.set(ORDER, PersistentDataType.INTEGER, next);
			target = null;
			player.sendActionBar(Component.text(species.nameRu() + ": " + orderText(next)));
			player.swingHand(hand);
			if (next == 2)
				brain.halt();
			return true;
		}
		// The first untrusted wheat feeder fills TRUST; once TRUST is set, each later one
		// overwrites TRUST2. A feeder who was the foe stops being targeted.
		if (species == Species.RHINOCEROS && custom == null && item == Material.WHEAT && !trusted(player.getUniqueId())) {
			data.set(uuid(TRUST) == null ? TRUST : TRUST2, PersistentDataType.STRING, player.getUniqueId().toString());
			spend(player, hand);
			if (player.getUniqueId().equals(target))
				target = null;
			chew();
			return true;
		}
		// Starts a 45-tick roar; during it drive() keeps the devil still and tick() drives nearby
		// monsters away.
		if (species == Species.TASMANIAN_DEVIL && custom == null && item == Material.ROTTEN_FLESH
				&& brain.ticks >= specialUntil) {
			spend(player, hand);
			specialUntil = brain.ticks + 45;
			brain.halt();
			chew();
			AnimalBrain.play(mob.getLocation(), "alexsmobs:tasmanian_devil_roar", 1.15F);
			return true;
		}
		if (species == Species.MANED_WOLF && custom == null && item == Material.APPLE && brain.ticks >= specialUntil) {
			spend(player, hand);
			// nextInt(100, 130) excludes the upper bound, so the lure lasts 100 to 129 ticks.
			specialUntil = brain.ticks + rng().nextInt(100, 130);
			chew();
			return true;
		}
		// Needs mobGriefing and no running job; the 340-tick job goes to this gelada and up to
		// four other non-exhibit geladas within 10×4×10 blocks.
		if (species == Species.GELADA_MONKEY && custom == null && item == Material.WHEAT && !clearing(mob) && grief()) {
			spend(player, hand);
			chew();
			long until = mob.getWorld().getGameTime() + 340;
			data.set(JOB, PersistentDataType.LONG, until);
			mob.getWorld().getNearbyEntitiesByType(Animals.class, mob.getLocation(), 10, 4, 10,
					animal -> !animal.equals(mob) && brain.owner.species(animal) == species && brain.owner.brain(animal) != null
							&& !brain.owner.brain(animal).exhibit()).stream().limit(4).forEach(animal -> animal.getPersistentDataContainer()
									.set(JOB, PersistentDataType.LONG, until));
			return true;
		}
		// Wild gorillas cannot be hand-fed to breed; they are tamed only by eating thrown bananas
		// in meal().
		if (species == Species.GORILLA && uuid(OWNER) == null)
			return false;
		if (breeding(species, custom, item) && brain.feed(player, held)) {
			// brain.feed is given the held stack, and the stack is put back into the hand so the
			// inventory reflects any change made to it.
			player.getInventory().setItem(hand, held);
			player.swingHand(hand);
			return true;
		}
		return false;
	}

	private boolean grief() {
		return Boolean.TRUE.equals(mob.getWorld().getGameRuleValue(GameRules.MOB_GRIEFING));
	}

	private static boolean clearing(Animals mob) {
		return mob.getPersistentDataContainer().getOrDefault(JOB, PersistentDataType.LONG, 0L) > mob.getWorld().getGameTime();
	}

	private void chew() {
		mob.getWorld().playSound(mob.getLocation(), org.bukkit.Sound.ENTITY_FOX_EAT, org.bukkit.SoundCategory.NEUTRAL, 0.65F, 1);
		jawUntil = brain.ticks + 15;
	}

	private void heal(double amount) {
		mob.setHealth(Math.min(mob.getAttribute(Attribute.MAX_HEALTH).getValue(), mob.getHealth() + amount));
	}

	private boolean cats() {
		return species == Species.TIGER || species == Species.SNOW_LEOPARD;
	}

	/**
	 * Rhinos attack raiders only once someone fills the first trust slot. Devils take only vanilla
	 * chickens and rabbits. Cats take custom geladas and caimans (the tiger also moose and
	 * kangaroos) but never exhibits, plus the vanilla CAT_PREY types; only the tiger adds
	 * villagers and wandering traders.
	 */
	private boolean prey(LivingEntity other) {
		Species otherSpecies = brain.owner.species(other);
		if (species == Species.RHINOCEROS)
			return other instanceof Raider && uuid(TRUST) != null;
		if (species == Species.TASMANIAN_DEVIL)
			return otherSpecies == null && (other.getType() == EntityType.CHICKEN || other.getType() == EntityType.RABBIT);
		if (!cats())
			return false;
		if (otherSpecies != null) {
			if (brain.owner.brain(other) != null && brain.owner.brain(other).exhibit())
				return false;
			return otherSpecies == Species.GELADA_MONKEY || otherSpecies == Species.CAIMAN
					|| species == Species.TIGER && (otherSpecies == Species.MOOSE || otherSpecies == Species.KANGAROO);
		}
		return CAT_PREY.contains(other.getType())
				|| species == Species.TIGER && (other.getType() == EntityType.VILLAGER || other.getType() == EntityType.WANDERING_TRADER);
	}

	/**
	 * Shared filter for revenge, hunting and victim(). It skips creative and spectator players and
	 * everyone on Peaceful, players with live tiger favour, exhibits, land animals whose owner
	 * this animal trusts, and tamed pets of trusted players.
	 */
	private boolean allowed(LivingEntity other) {
		if (other == null || other.equals(mob) || !other.isValid() || other.isDead() || other.getWorld() != mob.getWorld()
				|| other.isInvulnerable() || trusted(other.getUniqueId()))
			return false;
		if (other instanceof Player player) {
			if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR
					|| mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
				return false;
			if (species == Species.TIGER && player.getPersistentDataContainer().getOrDefault(FAVOR, PersistentDataType.LONG, 0L) > System
					.currentTimeMillis())
				return false;
		}
		AnimalBrain alien = brain.owner.brain(other);
		if (alien != null && (alien.exhibit() || alien.land != null && trusted(alien.land.uuid(OWNER))))
			return false;
		if (other instanceof Tameable pet && pet.isTamed() && trusted(pet.getOwnerUniqueId()))
			return false;
		return true;
	}

	/**
	 * Babies and sitting animals never take a foe. Switching to a new foe resets the swing, path
	 * timer and charge; hitting the same foe again only extends the revenge window.
	 */
	private void mark(LivingEntity other, int ticks) {
		if (!allowed(other) || !mob.isAdult() || commandedSit())
			return;
		if (!other.getUniqueId().equals(target)) {
			target = other.getUniqueId();
			strikeAt = -100;
			nextPath = 0;
			charging = false;
		}
		revengeUntil = brain.ticks + ticks;
	}

	void hurt(LivingEntity attacker) {
		if (brain.exhibit() || attacker == null || trusted(attacker.getUniqueId()))
			return;
		// Babies and every maned wolf flee through brain.scare instead of fighting back.
		if (!mob.isAdult() || species == Species.MANED_WOLF) {
			brain.scare(attacker, attacker.getLocation(), 95);
			return;
		}
		mark(attacker, 200);
		// Gorillas, geladas and devils call unowned kin of the same species within 9×4×9 blocks to
		// join for 140 ticks.
		if (species == Species.GORILLA || species == Species.GELADA_MONKEY || species == Species.TASMANIAN_DEVIL)
			for (Animals near : mob.getWorld().getNearbyEntitiesByType(Animals.class, mob.getLocation(), 9, 4, 9)) {
				AnimalBrain ally = brain.owner.brain(near);
				if (ally != null && ally.species == species && ally != brain && !ally.exhibit() && ally.land.uuid(OWNER) == null)
					ally.land.mark(attacker, 140);
			}
	}

	/**
	 * The owner passed in must be trusted by this animal; a stranger's pet fight does not pull it
	 * in.
	 */
	void defend(Player owner, LivingEntity attacker) {
		if (trusted(owner.getUniqueId()) && !brain.exhibit())
			mark(attacker, 200);
	}

	/**
	 * Drops the foe when it turns disallowed, when revengeUntil has passed, or when it is 20 or
	 * more blocks away (400 squared).
	 */
	private LivingEntity victim() {
		Entity resolved = target == null ? null : Bukkit.getEntity(target);
		return resolved instanceof LivingEntity living && allowed(living) && brain.ticks < revengeUntil
				&& living.getLocation().distanceSquared(mob.getLocation()) < 400 ? living : null;
	}

	/**
	 * A swing lasts 13 ticks and deals damage once, at tick 5, only if the foe is then still in
	 * reach and in sight; otherwise the animal closes in or lunges.
	 */
	private void fight(Location self, LivingEntity other) {
		Location otherLoc = other.getLocation();
		double distance = self.distanceSquared(otherLoc);
		// Reach is measured from hitbox edges: for two mobs 1.0 wide a rhino reaches 0.5 + 0.5 +
		// 1.15 = 2.15 blocks, compared as squared distance.
		double reach = mob.getWidth() * 0.5 + other.getWidth() * 0.5 + (species == Species.RHINOCEROS ? 1.15 : 0.85);
		boolean line = mob.hasLineOfSight(other);
		int age = brain.ticks - strikeAt;
		mob.lookAt(other, 28, 20);
		if (age >= 0 && age < 13) {
			if (!didHit && age >= 5) {
				didHit = true;
				if (distance <= reach * reach && line) {
					double before = other.getHealth();
					other.damage(mob.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), mob);
					// The rhino throws the foe only if the hit landed (health dropped or it died);
					// the throw is 0.9 horizontal plus 0.5 up, and is skipped when both stand on
					// the same spot so normalize() gets no zero vector.
					if (species == Species.RHINOCEROS && (other.isDead() || other.getHealth() < before)) {
						Vector push = otherLoc.toVector().subtract(self.toVector()).setY(0);
						if (push.lengthSquared() > 0.001)
							other.setVelocity(push.normalize().multiply(0.9).setY(0.5));
					}
				}
			}
			return;
		}
		// A new swing needs sight, reach and the 24-tick cooldown. It calls brain.halt() so the
		// animal stops during the blow and ends any charge.
		if (line && brain.ticks >= nextHit && distance <= reach * reach) {
			brain.halt();
			strikeAt = brain.ticks;
			didHit = false;
			nextHit = brain.ticks + 24;
			charging = false;
			if (species == Species.TIGER)
				AnimalBrain.play(self, "alexsmobs:tiger_angry", 0.8F);
		} else if (brain.ticks >= nextPath) {
			nextPath = brain.ticks + 8;
			// Носорог начинает бросок с любой дистанции. Кошки разгоняются только вблизи.
			charging = species == Species.RHINOCEROS || cats() && distance < 20.25;
			// Speed is 1.33 when charging; a cat that sees its foe but is not charging creeps at
			// 0.73; everything else moves at 1.12.
			brain.move(otherLoc, charging ? 1.33 : cats() && line ? 0.73 : 1.12);
			// A cat pounces only when outside reach but within about 3.16 blocks (10 squared), on
			// the ground and in sight; a 28-tick cooldown keeps it from leaping again at once.
			if (cats() && charging && distance > reach * reach && distance < 10 && line && mob.isOnGround()
					&& brain.ticks >= hopUntil) {
				Vector launch = otherLoc.toVector().subtract(self.toVector()).setY(0);
				if (launch.lengthSquared() > 0.001)
					mob.setVelocity(launch.normalize().multiply(0.36).setY(0.33));
				hopUntil = brain.ticks + 28;
			}
		}
	}

	/**
	 * Scans every 8 ticks for visible dropped items at least 10 ticks old within 7×3×7 blocks that
	 * edible() accepts, and walks to the nearest one. Returning true while walking keeps drive()
	 * from falling through to later actions.
	 */
	private boolean meal(Location self) {
		if (species != Species.GORILLA && species != Species.TIGER && species != Species.TASMANIAN_DEVIL && species != Species.MANED_WOLF)
			return false;
		if (brain.ticks < nextMeal)
			return false;
		nextMeal = brain.ticks + 8;
		var nearest = mob.getWorld().getNearbyEntitiesByType(Item.class, self, 7, 3, 7,
				item -> item.getTicksLived() >= 10 && mob.hasLineOfSight(item) && edible(item)).stream()
				.min(Comparator.comparingDouble(item -> item.getLocation().distanceSquared(self)));
		if (nearest.isEmpty())
			return false;
		Item item = nearest.get();
		if (item.getLocation().distanceSquared(self) > Math.pow(0.8 + mob.getWidth() * 0.5, 2)) {
			brain.move(item.getLocation(), 1.05);
			return true;
		}
		ItemStack stack = item.getItemStack();
		Material material = stack.getType();
		UUID throwerId = item.getThrower();
		Player thrower = throwerId == null ? null : Bukkit.getPlayer(throwerId);
		// The pickup event reports the amount left after eating one; if a listener cancels it
		// nothing is eaten.
		org.bukkit.event.entity.EntityPickupItemEvent event = new org.bukkit.event.entity.EntityPickupItemEvent(mob, item,
				stack.getAmount() - 1);
		if (!event.callEvent())
			return false;
		if (stack.getAmount() == 1)
			item.remove();
		else {
			stack.subtract(1);
			item.setItemStack(stack);
		}
		chew();
		nextMeal = brain.ticks + 16;
		if (species == Species.GORILLA) {
			// A wild gorilla has a 30% chance to tame the thrower if that player is online;
			// otherwise the banana heals 5.
			if (uuid(OWNER) == null && thrower != null && rng().nextFloat() < 0.3F)
				tame(thrower);
			else
				heal(5);
		}
		if (species == Species.TIGER) {
			heal(5);
			// Favour chance is 40% for pork, 30% for chicken and 10% for other meat. Favour lasts
			// 600000 ms, that is ten minutes, and clears the tiger's current foe.
			double favorChance = material == Material.PORKCHOP || material == Material.COOKED_PORKCHOP ? 0.4
					: material == Material.CHICKEN || material == Material.COOKED_CHICKEN ? 0.3 : 0.1;
			if (thrower != null && rng().nextDouble() < favorChance) {
				thrower.getPersistentDataContainer().set(FAVOR, PersistentDataType.LONG, System.currentTimeMillis() + 600000L);
				thrower.sendActionBar(Component.text("Тигр принял угощение"));
				target = null;
			}
		}
		if (species == Species.MANED_WOLF)
			specialUntil = brain.ticks + rng().nextInt(100, 130);
		if (species == Species.TASMANIAN_DEVIL) {
			// Devils turn each bone into three bone meal dropped nearby instead of healing.
			if (material == Material.BONE)
				mob.getWorld().dropItemNaturally(self, ItemStack.of(Material.BONE_MEAL, 3));
			else
				heal(5);
		}
		return true;
	}

	private boolean edible(Item item) {
		ItemStack stack = item.getItemStack();
		String custom = brain.owner.items.id(stack);
		Material material = stack.getType();
		return switch (species) {
		case TIGER
			-> custom == null && meat(material);
		case TASMANIAN_DEVIL
			-> custom == null && (material == Material.BONE || meat(material) || material == Material.ROTTEN_FLESH);
		// Apples are ignored while the lure is running, so eating cannot restart it early.
		case MANED_WOLF
			-> custom == null && material == Material.APPLE && brain.ticks >= specialUntil;
		// Wild gorillas accept only bananas that have a thrower, so taming has a player to credit;
		// owned gorillas eat only when hurt.
		case GORILLA
			-> "banana".equals(custom)
					&& (uuid(OWNER) == null ? item.getThrower() != null : mob.getHealth() < mob.getAttribute(Attribute.MAX_HEALTH).getValue());
		default
			-> false;
		};
	}

	/**
	 * Runs only for geladas with an active job and mobGriefing on; it returns true whenever a
	 * brush block is targeted, which blocks hunting and following.
	 */
	private boolean clearBrush(Location self) {
		if (species != Species.GELADA_MONKEY || !clearing(mob) || !grief())
			return false;
		if (brush != null && !BRUSH.contains(brush.getType()))
			brush = null;
		// Rescans every 12 ticks over a 13×3×13 box and keeps the nearest brush block closer than
		// 7 blocks (49 squared), skipping blocks below the world floor and in unloaded chunks.
		if (brush == null && brain.ticks >= nextBrush) {
			nextBrush = brain.ticks + 12;
			int minY = self.getWorld().getMinHeight();
			double bestDistance = 49;
			for (int x = -6; x <= 6; x++)
				for (int z = -6; z <= 6; z++)
					for (int y = -1; y <= 1; y++) {
						Block candidate = self.getBlock().getRelative(x, y, z);
						double distance = candidate.getLocation().add(0.5, 0, 0.5).distanceSquared(self);
						if (distance >= bestDistance || candidate.getY() < minY
								|| !self.getWorld().isChunkLoaded(candidate.getX() >> 4, candidate.getZ() >> 4)
								|| !BRUSH.contains(candidate.getType()))
							continue;
						brush = candidate;
						bestDistance = distance;
					}
		}
		if (brush == null)
			return false;
		Location center = brush.getLocation().add(0.5, 0, 0.5);
		// Within 1.5 blocks (2.25 squared) the block is removed only when chewing has finished and
		// no listener cancels the block change; either way the target is dropped so the next call
		// rescans.
		if (center.distanceSquared(self) < 2.25) {
			if (brain.ticks >= jawUntil && new EntityChangeBlockEvent(mob, brush, Material.AIR.createBlockData()).callEvent()) {
				BlockData data = brush.getBlockData();
				brush.setType(Material.AIR, true);
				self.getWorld().spawnParticle(Particle.BLOCK, center.add(0, 0.35, 0), 6, 0.18, 0.18, 0.18, 0.08, data);
				chew();
			}
			// A refused or blocked attempt still starts a 15-tick wait; after a successful chew()
			// jawUntil is already in the future and this is skipped.
			if (brain.ticks >= jawUntil)
				jawUntil = brain.ticks + 15;
			brush = null;
		} else if (brain.ticks >= nextPath) {
			nextPath = brain.ticks + 8;
			brain.move(center, 0.9);
		}
		return true;
	}

	/**
	 * Returns true when this class has taken over movement this tick, false to let the brain's
	 * other behaviour run. The order of checks sets the priority.
	 */
	boolean drive(Location self) {
		if (commandedSit() || species == Species.TASMANIAN_DEVIL && brain.ticks < specialUntil) {
			brain.halt();
			return true;
		}
		// Love mode and panic take over, and the foe is kept, not cleared.
		if (mob.isLoveMode() || brain.panicking())
			return false;
		LivingEntity living = victim();
		if (living != null) {
			fight(self, living);
			return true;
		}
		target = null;
		charging = false;
		if (meal(self))
			return true;
		if (clearBrush(self))
			return true;
		// Adult cats, devils and rhinos look for prey every 15 ticks: 16 blocks out for cats and 9
		// for the others, 5 up and down, nearest visible match first.
		if (mob.isAdult() && brain.ticks >= nextScan && (cats() || species == Species.TASMANIAN_DEVIL || species == Species.RHINOCEROS)) {
			nextScan = brain.ticks + 15;
			var hunted = mob.getWorld()
					.getNearbyLivingEntities(self, cats() ? 16 : 9, 5, cats() ? 16 : 9,
							entity -> allowed(entity) && prey(entity) && mob.hasLineOfSight(entity))
					.stream().min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(self)));
			if (hunted.isPresent()) {
				mark(hunted.get(), 200);
				fight(self, hunted.get());
				return true;
			}
		}
		UUID owner = uuid(OWNER);
		if (tameSpecies() && owner != null && order() == 1) {
			Player player = Bukkit.getPlayer(owner);
			if (player != null && !player.isDead() && player.getWorld() == mob.getWorld()
					&& player.getGameMode() != GameMode.SPECTATOR) {
				double distance = player.getLocation().distanceSquared(self);
				// The animal follows only while 3.5 to 32 blocks from its owner (12.25 and 1024
				// squared) and re-paths every 10 ticks; closer or farther it returns false.
				if (distance > 12.25 && distance < 1024) {
					if (brain.ticks >= nextPath) {
						nextPath = brain.ticks + 10;
						brain.move(player.getLocation(), 1.1);
					}
					return true;
				}
			}
		}
		return false;
	}

	void tick(Location self) {
		if (species == Species.SNOW_LEOPARD && mob.getFreezeTicks() > 0)
			mob.setFreezeTicks(0);
		// Brings a silverback to its adult stats once it grows up, since initialize skips the
		// boost for babies.
		if (species == Species.GORILLA && mob.isAdult() && silver(mob) && mob.getAttribute(Attribute.MAX_HEALTH).getBaseValue() != 50)
			initialize(mob, species);
		if (!brain.exhibit()) {
			// Kangaroos hop only while walking (limb swing above 0.2), on the ground, out of water
			// and not sitting, at most every 12 ticks.
			if (species == Species.KANGAROO && !commandedSit() && mob.isOnGround() && brain.ticks >= hopUntil
					&& brain.limbAmplitude > 0.2 && !mob.isInWater()) {
				mob.setVelocity(mob.getVelocity().setY(0.35));
				hopUntil = brain.ticks + 12;
			}
			// Effects pulse every 5 ticks and stop once 2 or fewer ticks remain.
			if (brain.ticks < specialUntil && specialUntil - brain.ticks > 2 && brain.ticks % 5 == 0) {
				if (species == Species.MANED_WOLF) {
					mob.getWorld().spawnParticle(Particle.ENTITY_EFFECT, self.clone().add(0, 0.75, 0), 4, 0.56, 0.42, 0.56, 0.0,
							Color.fromRGB(142, 168, 65));
					// The lure pulls up to 16 untamed vanilla animals within 12×5×12 blocks that
					// can see the wolf toward it at speed 1.15.
					mob.getWorld().getNearbyEntitiesByType(Animals.class, self, 12, 5, 12,
							animal -> !animal.equals(mob) && brain.owner.species(animal) == null
									&& !(animal instanceof Tameable pet && pet.isTamed()) && animal.hasLineOfSight(mob)).stream().limit(16)
							.forEach(animal -> animal.getPathfinder().moveTo(self, 1.15));
				}
				if (species == Species.TASMANIAN_DEVIL)
					mob.getWorld().getNearbyEntitiesByType(Monster.class, self, 12, 5, 12, monster -> monster.hasLineOfSight(mob)).stream()
							.limit(16).forEach(monster -> {
								// Each monster that sees the devil drops its target and heads 7
								// blocks straight away from it, but only if that spot's chunk is
								// loaded; one standing on the devil is skipped so normalize() gets
								// no zero vector.
								Vector away = monster.getLocation().toVector().subtract(self.toVector()).setY(0);
								if (away.lengthSquared() < 0.001)
									return;
								monster.setTarget(null);
								Location escape = monster.getLocation().add(away.normalize().multiply(7));
								if (escape.getWorld().isChunkLoaded(escape.getBlockX() >> 4, escape.getBlockZ() >> 4))
									monster.getPathfinder().moveTo(escape, 1.28);
							});
			}
			// An idle sound plays on about one tick in 900.
			if (rng().nextInt(900) == 0)
				AnimalBrain.play(self, "alexsmobs:" + species.id + "_idle", 0.68F);
		}
		// Each value moves a fixed share of the way toward 0 or 1 every tick: sitting rises 0 →
		// 0.25 → 0.4375 → 0.578.
		sitting += ((commandedSit() ? 1 : 0) - sitting) * 0.25F;
		hopping += ((species == Species.KANGAROO && !mob.isOnGround() && !brain.exhibit() ? 1 : 0) - hopping) * 0.33F;
		stance += ((charging ? 1 : 0) - stance) * 0.25F;
	}

	/**
	 * victim() is looked up each call, so the angry skin follows the live foe and its revenge
	 * timer.
	 */
	String skin() {
		return switch (species) {
		case TIGER
			-> (silver(mob) ? "tiger_white" : "tiger") + (victim() != null ? "_angry" : "");
		case TASMANIAN_DEVIL
			-> brain.ticks < specialUntil ? "tasmanian_devil_angry" : species.id;
		case GORILLA
			-> silver(mob) && mob.isAdult() ? "gorilla_silverback" : species.id;
		case RHINOCEROS
			-> victim() != null ? "rhinoceros_angry" : species.id;
		case GELADA_MONKEY
			-> (silver(mob) && mob.isAdult() ? "gelada_monkey_leader" : "gelada_monkey") + (victim() != null ? "_angry" : "");
		default
			-> species.id;
		};
	}

	float sit() {
		return sitting;
	}

	float hop() {
		return hopping;
	}

	float charge() {
		return stance;
	}

	/**
	 * Gives a half-sine over the 13-tick swing, peaking near 1 between ticks 6 and 7; at the
	 * damage tick 5 it is sin(5π/13), about 0.94.
	 */
	float strike() {
		int age = brain.ticks - strikeAt;
		return age >= 0 && age < 13 ? (float) Math.sin(Math.PI * age / 13.0) : 0;
	}

	float action() {
		return brain.ticks < specialUntil || brain.ticks < jawUntil ? 1 : 0;
	}

	/**
	 * Order of checks sets which state is shown: special action, fight, clearing job, owner order,
	 * trust, then the default text.
	 */
	String status() {
		if (brain.ticks < specialUntil)
			return species == Species.MANED_WOLF ? "привлекает животных" : "рычит";
		if (victim() != null)
			return charging ? "бросок" : "преследует";
		if (clearing(mob))
			return "расчищает траву";
		if (uuid(OWNER) != null)
			return orderText(order());
		if (uuid(TRUST) != null)
			return "доверяет игроку";
		return "на земле";
	}

	/**
	 * Maps 1 and 2 to the follow and sit labels and any other value, including 0, to the
	 * free-roaming label.
	 */
	private static String orderText(int order) {
		return order == 1 ? "следует" : order == 2 ? "сидит" : "гуляет";
	}
}

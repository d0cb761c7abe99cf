/*
 * Adds species-specific behaviour on top of a shared AnimalBrain: taming, owner commands, riding a
 * player's glove, foraging for thrown items, hunting, gliding and wandering flight. The brain is
 * expected to call tick each cycle with the mob's mouth location. tick tries behaviours in a fixed
 * priority order and returns after the first one that claims the tick. interact, release and
 * defend handle player actions, and the static stone handler finds the throwing monkey's instance
 * through the Herd. Owner, order, feed count and capuchin shade persist in the mob's data
 * container through store; the rest is transient timers measured against animal.ticks.
 */
package io.github.caldano.alexsmobs;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Small Grove animals that need modifiers beyond the shared brain. */
final class GroveFauna {
    /**
     * Both are custom item ids compared with the result of id(), not Material names.
     */
    static final String GLOVE = "falconry_glove", OIL = "fish_oil";
    private static final Keys KEYS=new Keys();
    /**
     * Raw fish that heal a tamed bald eagle, accepted only when the stack carries no custom item
     * id.
     */
    private static final Set<Material> FISHES=Set.of(Material.COD,Material.SALMON,Material.TROPICAL_FISH,Material.PUFFERFISH);
    private final AnimalBrain animal;
    private final Animals mob;
    private final Species kind;
    private UUID owner;
    /**
     * Command mode: 0 roams, 1 follows the owner, 2 sits; persisted and clamped to 0..2 on load.
     */
    private int order;
    /**
     * Count of taming attempts, capped at 40; tame() succeeds for certain when it reaches
     * chance*4.
     */
    private int feeds;
    private int shade;
    /**
     * These int fields are deadlines in animal.ticks: an action may repeat once ticks reaches
     * them, or a state lasts while ticks stays below them.
     */
    private int nextScan;
    private int nextThink;
    private int nextHit;
    private int carrySince;
    private int releaseUntil;
    private int protectUntil;
    private int attackPose;
    /**
     * Ground item currently being foraged; recognizes() re-validates it on every tick.
     */
    private Item dropped;
    private LivingEntity target;
    private Location roost;
    private Location wander;
    private Location landing;
    /**
     * Point ahead of a tossed release, flown towards until releaseUntil.
     */
    private Location releasedTo;
    private int glideUntil;
    private int launchFromBranchUntil;
    private boolean flight;
    private boolean perching;
    /**
     * True only when this class switched gravity off, so ground() restores only gravity it
     * disabled itself.
     */
    private boolean ownedGravity;
    /**
     * Eased by 0.22 per tick towards 1 while flying and towards 0 otherwise, so a full transition
     * takes five ticks.
     */
    private float flightBlend;
    float flightBlend(){return flightBlend;}

    GroveFauna(AnimalBrain animal){
        this.animal=animal;
        mob=animal.mob;
        kind=animal.species;
        PersistentDataContainer data=mob.getPersistentDataContainer();
        // A missing or malformed stored id makes UUID.fromString throw, and the catch leaves the
        // animal untamed.
        try{owner=UUID.fromString(data.getOrDefault(KEYS.owner,PersistentDataType.STRING,""));}catch(IllegalArgumentException ignored){owner=null;}
        order=Math.clamp(data.getOrDefault(KEYS.order,PersistentDataType.INTEGER,0),0,2);
        feeds=Math.clamp(data.getOrDefault(KEYS.feeds,PersistentDataType.INTEGER,0),0,40);
        // Only capuchins have a shade; when none is stored, a random 0..3 is rolled and store()
        // persists it so it stays fixed.
        shade=kind==Species.CAPUCHIN_MONKEY?Math.clamp(data.getOrDefault(KEYS.skin,PersistentDataType.INTEGER,ThreadLocalRandom.current().nextInt(4)),0,3):0;
        // ownedGravity is false after loading, so ground() would never restore gravity on a live
        // mob that has none; it is switched back on here.
        if(!animal.exhibit()&&mob.hasAI()&&!mob.isInsideVehicle()&&!mob.hasGravity())mob.setGravity(true);
        // Writes clamped and newly rolled values back at once.
        store();
    }

    void store(){
        PersistentDataContainer data=mob.getPersistentDataContainer();
        if(owner==null)data.remove(KEYS.owner);else data.set(KEYS.owner,PersistentDataType.STRING,owner.toString());
        data.set(KEYS.order,PersistentDataType.INTEGER,order);
        data.set(KEYS.feeds,PersistentDataType.INTEGER,feeds);
        if(kind==Species.CAPUCHIN_MONKEY)data.set(KEYS.skin,PersistentDataType.INTEGER,shade);
    }

    /**
     * Shade 0 uses the plain species id; shade 2, for example, gives the id followed by "_2".
     */
    String variant(){return shade==0?kind.id:kind.id+"_"+shade;}
    boolean flying(){return flight;}
    boolean gliding(){return landing!=null;}
    boolean perched(){return perching;}
    boolean sitting(){return owner!=null&&order==2&&!flight&&landing==null;}
    /**
     * attackPose is set just past each strike, so this stays true for 11 ticks after a stone throw
     * or 12 after a dive hit.
     */
    boolean striking(){return animal.ticks<attackPose;}
    /**
     * Checks states in priority order and returns the first match as a Russian display string.
     */
    String status(){
        if(carrier()!=null)return "на сокольничьей перчатке";if(landing!=null)return "планирует вниз";
        if(perching)return "замер на ветке";if(releasedTo!=null)return "слетел с перчатки";
        if(striking())return kind==Species.CAPUCHIN_MONKEY?"бросает камешек":"пикирует";if(dropped!=null)return "подбирает корм";
        if(owner!=null)return switch(order){case 1->"следует за хозяином";case 2->"сидит, приручён";default->"гуляет, приручён";};
        return flight?"летит":"оглядывается";
    }

    /**
     * Eagle, crow and glider breed only with plain vanilla items (no custom id); capuchin and
     * potoo use whatever Species.insect accepts.
     */
    static boolean breeding(Species kind,String itemId,Material material){
        return switch(kind){
            case BALD_EAGLE -> itemId==null&&material==Material.ROTTEN_FLESH;
            case CROW -> itemId==null&&material==Material.PUMPKIN_SEEDS;
            case SUGAR_GLIDER -> itemId==null&&material==Material.HONEYCOMB;
            case CAPUCHIN_MONKEY, POTOO -> Species.insect(itemId);
            default -> false;
        };
    }

    private boolean bird(){return kind==Species.BALD_EAGLE||kind==Species.POTOO||kind==Species.CROW;}
    private boolean falcon(){return kind==Species.BALD_EAGLE||kind==Species.POTOO;}
    private boolean owner(Player player){return owner!=null&&owner.equals(player.getUniqueId());}
    private static boolean accessible(Player player){return player.isOnline()&&!player.isDead()&&player.getGameMode()!=GameMode.SPECTATOR;}
    private String id(ItemStack item){return animal.owner.items.id(item);}

    /**
     * getLocation returns a new Location, so add() moves only that copy; six particles appear at
     * about two thirds of the mob's height.
     */
    private void feedback(Particle particle){
        Location loc=mob.getLocation();loc.getWorld().spawnParticle(particle,loc.add(0,mob.getHeight()*.67,0),6,.2,.14,.2,0);
    }

    /**
     * Every attempt raises feeds; success comes from a 1-in-chance roll, or is certain when feeds
     * equals chance*4. With chance 3, the 12th feed always tames. Success sets order 1, so the new
     * pet follows at once.
     */
    private void tame(Player player,int chance){
        feeds=Math.min(40,feeds+1);
        if(ThreadLocalRandom.current().nextInt(chance)==0||feeds==chance*4){
            owner=player.getUniqueId();order=1;target=null;dropped=null;feedback(Particle.HEART);
            player.sendActionBar(Component.text(kind.nameRu()+": приручение удалось"));
        } else feedback(Particle.SMOKE);
        store();
    }

    /**
     * Creative players keep the item.
     */
    private static void eat(Player player,ItemStack item){if(player.getGameMode()!=GameMode.CREATIVE)item.subtract(1);}

    /**
     * Rules run in order and the first match consumes the click by returning true; false leaves
     * the interaction to the caller.
     */
    boolean interact(Player player,EquipmentSlot hand,ItemStack item){
        if(animal.exhibit()||!accessible(player))return false;
        String itemId=id(item);Material material=item.getType();
        // Anyone may perch a potoo on the glove, but an eagle only sits on its owner's glove;
        // young animals never do.
        if(GLOVE.equals(itemId)&&falcon()&&mob.isAdult()&&(kind==Species.POTOO||owner(player)))return perch(player);
        // Only the eagle (fish oil, 1 in 3) and the sugar glider (plain sweet berries, 1 in 5) are
        // tamed by hand, and only while unowned.
        if(owner==null&&((kind==Species.BALD_EAGLE&&OIL.equals(itemId))||(kind==Species.SUGAR_GLIDER&&itemId==null&&material==Material.SWEET_BERRIES))){
            eat(player,item);tame(player,kind==Species.BALD_EAGLE?3:5);return true;
        }
        boolean foodNow=(kind==Species.BALD_EAGLE&&itemId==null&&FISHES.contains(material))||(kind==Species.CAPUCHIN_MONKEY&&"banana".equals(itemId))||(kind==Species.SUGAR_GLIDER&&Species.insect(itemId));
        // Healing is for the owner only and only below full health: +4, capped at the species
        // maximum.
        if(foodNow&&owner(player)&&mob.getHealth()<kind.health){eat(player,item);mob.setHealth(Math.min(kind.health,mob.getHealth()+4));feedback(Particle.HEART);return true;}
        // A potoo breeds for any player; the other species only for their owner, and feed()
        // handles the rest.
        if((kind==Species.POTOO||owner(player))&&breeding(kind,itemId,material))return animal.feed(player,item);
        // An empty main-hand click by the owner cycles the order 0→1→2→0 and clears current goals,
        // so the new order applies on the next tick.
        if(hand==EquipmentSlot.HAND&&item.isEmpty()&&owner(player)&&carrier()==null){
            order=(order+1)%3;target=null;dropped=null;landing=null;wander=null;store();
            String action=switch(order){case 1->"следовать";case 2->"сидеть";default->"гулять";};
            player.sendActionBar(Component.text(kind.nameRu()+": "+action));return true;
        }
        return false;
    }

    /**
     * Only eagles and potoos count as carried, and only while their vehicle is a Player.
     */
    private Player carrier(){return falcon()&&mob.getVehicle() instanceof Player player?player:null;}
    Location heldOrigin(){
        Player player=carrier();if(player==null)return null;Location loc=player.getLocation();double yaw=Math.toRadians(loc.getYaw());
        // == associates left to right, so glove is (left-handed) == (glove in main hand). It is
        // true when the glove is in the player's left hand; for example, a right-handed player
        // with the glove in the off hand gives false==false, which is true.
        boolean glove=player.getMainHand()==MainHand.LEFT==GLOVE.equals(id(player.getInventory().getItemInMainHand()));
        double side=glove?.47:-.47;double forward=.34;
        // forward runs along (-sin yaw, cos yaw), the facing direction; side runs along the
        // perpendicular, so .47 lands on the left; height is two thirds of eye height.
        return loc.clone().add(side*Math.cos(yaw)-forward*Math.sin(yaw),player.getEyeHeight()*.66,forward*Math.cos(yaw)+side*Math.sin(yaw));
    }

    private boolean hasGlove(Player player){
        return GLOVE.equals(id(player.getInventory().getItemInMainHand()))||GLOVE.equals(id(player.getInventory().getItemInOffHand()));
    }

    private boolean perch(Player player){
        // The player must hold a glove, be within 4 blocks (16 squared) and be free of vehicles
        // and passengers, and the mob must have AI and not be frozen.
        if(!hasGlove(player)||player.isInsideVehicle()||player.isSwimming()||!player.getPassengers().isEmpty()||mob.isInsideVehicle()||!mob.getPassengers().isEmpty()||player.getLocation().distanceSquared(mob.getLocation())>16||!mob.hasAI()||animal.owner.frozen(mob))return false;
        // carrySince makes tossed releases fail for 7 ticks after perching; halt() clears walking
        // before the ride.
        if(!player.addPassenger(mob))return false;carrySince=animal.ticks;releasedTo=null;target=null;flight=false;perching=false;animal.halt();
        player.sendActionBar(Component.text(kind.nameRu()+" на перчатке. ПКМ — выпустить"));return true;
    }

    boolean release(Player player,boolean toss){
        // The origin is taken before leaveVehicle because heldOrigin needs the carrier.
        if(carrier()!=player||(toss&&animal.ticks-carrySince<7))return false;Location origin=heldOrigin();mob.leaveVehicle();
        // The mob moves to the glove spot only if it fits there in air; otherwise it stays where
        // the dismount left it.
        if(origin!=null&&EndFlight.fit(mob,origin)&&EndFlight.air(origin.getBlock()))mob.teleport(origin);
        // Pitch is clamped so a toss aims between slightly down and moderately up; the goal lies 9
        // blocks along the look plus 0.7 up, and tick() pursues it for up to 54 ticks.
        if(toss&&origin!=null){Vector look=player.getEyeLocation().getDirection();look.setY(Math.clamp(look.getY(),-.22,.38));releasedTo=origin.clone().add(look.normalize().multiply(9)).add(0,.7,0);releaseUntil=animal.ticks+54;flight=true;holdGravity();}
        else ground();return true;
    }

    /**
     * Accepts an item within 14 blocks (196) that a player still in reach and in the same world
     * threw, not claimed by anyone else. A crow wants plain pumpkin seeds, a capuchin a banana.
     */
    private boolean recognizes(Item item,Location center){
        if(item==null||!item.isValid()||item.isDead()||item.getWorld()!=center.getWorld()||item.getThrower()==null||center.distanceSquared(item.getLocation())>196||item.getOwner()!=null&&!item.getOwner().equals(item.getThrower()))return false;
        Player player=Bukkit.getPlayer(item.getThrower());if(player==null||!accessible(player)||player.getWorld()!=center.getWorld()||owner!=null&&!owner(player))return false;
        ItemStack stack=item.getItemStack();
        return kind==Species.CROW?stack.getType()==Material.PUMPKIN_SEEDS&&id(stack)==null:"banana".equals(id(stack));
    }

    /**
     * Only untamed adult crows and capuchins forage; anything else forgets its item.
     */
    private boolean forage(Location mouth){
        if((kind!=Species.CROW&&kind!=Species.CAPUCHIN_MONKEY)||owner!=null||!mob.isAdult()){dropped=null;return false;}
        if(!recognizes(dropped,mouth)){
            // A lost item is replaced only every 11 ticks, by the nearest recognized item within
            // an 11x5x11 box.
            dropped=null;if(animal.ticks%11!=0)return false;double best=196;
            for(Item item:mouth.getWorld().getNearbyEntitiesByType(Item.class,mouth,11,5,11)){double current=item.getLocation().distanceSquared(mouth);if(current<best&&recognizes(item,mouth)){best=current;dropped=item;}}
        }
        if(dropped==null)return false;Location at=dropped.getLocation();
        // Pickup needs the item within 1.8 blocks (3.24 squared) and in line of sight.
        if(mouth.distanceSquared(at)<3.24&&mob.hasLineOfSight(dropped)){
            Player player=Bukkit.getPlayer(dropped.getThrower());ItemStack stack=dropped.getItemStack();
            // The remaining count passed is one less than the stack, since only one item is eaten.
            EntityPickupItemEvent event=new EntityPickupItemEvent(mob,dropped,Math.max(0,stack.getAmount()-1));
            // A cancelled pickup abandons the item without eating it.
            if(!event.callEvent()){dropped=null;return false;}
            if(stack.getAmount()<=1)dropped.remove();else dropped.setItemStack(stack.asQuantity(stack.getAmount()-1));
            // Each eaten item counts as a taming attempt by its thrower: 1 in 4 for a crow, 1 in 3
            // for a capuchin.
            dropped=null;ground();animal.halt();tame(player,kind==Species.CROW?4:3);return true;
        }
        // Birds fly to just above the item; the capuchin walks.
        if(bird())return fly(mouth,at.clone().add(0,.22,0),.23,.19);
        animal.move(at,1.25);return true;
    }

    private void holdGravity(){if(mob.hasGravity()){ownedGravity=true;mob.setGravity(false);}}
    private void ground(){flight=false;if(ownedGravity){ownedGravity=false;mob.setGravity(true);}}

    private boolean fly(Location mouth,Location goal,double speed,double rise){
        // When EndFlight.move declines the step, the animal is grounded and the caller moves to
        // its next behaviour.
        perching=false;animal.halt();if(!EndFlight.move(animal,mouth,goal,speed,rise,point->EndFlight.air(point.getBlock()))){ground();return false;}
        flight=true;holdGravity();return true;
    }

    /**
     * A branch spot is a loaded air block above a log or leaf block, never at the world's minimum
     * height.
     */
    private static boolean branch(Location center){
        if(!EndFlight.loaded(center,.36)||center.getBlockY()<=center.getWorld().getMinHeight())return false;
        Material below=center.getBlock().getRelative(0,-1,0).getType();
        return EndFlight.air(center.getBlock())&&(Tag.LOGS.isTagged(below)||Tag.LEAVES.isTagged(below));
    }

    /**
     * Samples 49 columns on a 2-block grid across ±6, each from 3 blocks up through 9 levels down.
     * A spot is the block centre lowered 0.485, so 0.015 above the floor, and the nearest fitting
     * spot within about 8 blocks (65 squared) wins.
     */
    private Location findBranch(Location seen){
        Location best=null;double score=65;
        for(int x=-6;x<=6;x+=2)for(int z=-6;z<=6;z+=2){
            Location column=seen.clone().add(x,3,z);if(!EndFlight.loaded(column,.36))continue;
            for(int y=0;y<9;y++){
                Location spot=column.clone().subtract(0,y,0).toCenterLocation().subtract(0,.485,0);double distance=spot.distanceSquared(seen);
                if(distance<score&&branch(spot)&&EndFlight.fit(mob,spot)){best=spot;score=distance;}
            }
        }
        return best;
    }

    /**
     * Targets must be within 18 blocks (324), not players and not the herd's parts; other brains
     * qualify unless they are exhibits or pets of this animal's owner.
     */
    private boolean validTarget(LivingEntity entity,Location center){
        if(entity==null||entity==mob||entity.isDead()||!entity.isValid()||entity.getWorld()!=center.getWorld()||animal.owner.part(entity)||center.distanceSquared(entity.getLocation())>324)return false;
        if(entity instanceof Player)return false;AnimalBrain other=animal.owner.brain(entity);
        return other==null||!other.exhibit()&&(other.grove==null||other.grove.owner==null||!other.grove.owner.equals(owner));
    }

    void defend(Player player,LivingEntity attacker){
        // Only a tamed eagle or capuchin that is not sitting takes on its owner's attacker, and
        // for 140 ticks.
        if(animal.exhibit()||!owner(player)||order==2||kind!=Species.CAPUCHIN_MONKEY&&kind!=Species.BALD_EAGLE||!validTarget(attacker,mob.getLocation()))return;
        target=attacker;protectUntil=animal.ticks+140;
    }

    private void scanPrey(Location center){
        // Only untamed adult eagles and potoos hunt on their own, rescanning every 17 ticks for
        // the nearest visible prey within 12 blocks.
        if(target!=null||owner!=null||!mob.isAdult()||animal.ticks<nextScan||kind!=Species.BALD_EAGLE&&kind!=Species.POTOO)return;
        nextScan=animal.ticks+17;double score=144;
        for(LivingEntity entity:center.getWorld().getNearbyLivingEntities(center,12,6,12)){
            Species species=animal.owner.species(entity);EntityType type=entity.getType();
            boolean valuable=kind==Species.POTOO?type==EntityType.SPIDER||species==Species.FLY:type==EntityType.RABBIT||type==EntityType.SALMON||species==Species.JERBOA||species==Species.RACCOON||species==Species.FLYING_FISH||species==Species.CATFISH;
            double distance=center.distanceSquared(entity.getLocation());
            if(valuable&&distance<score&&validTarget(entity,center)&&mob.hasLineOfSight(entity)){score=distance;target=entity;}
        }
    }

    private boolean hunt(Location mouth){
        // Tamed animals drop the target once protectUntil passes; untamed ones keep it until it
        // becomes invalid.
        if(owner!=null&&animal.ticks>protectUntil||!validTarget(target,mouth)){target=null;return false;}
        Location at=target.getLocation();double distance=mouth.distanceSquared(at);
        // The capuchin gives up beyond 16 blocks and throws from within 9.
        if(kind==Species.CAPUCHIN_MONKEY&&distance>256){target=null;return false;}
        if(kind==Species.CAPUCHIN_MONKEY&&distance<81&&mob.hasLineOfSight(target)){
            animal.halt();mob.lookAt(target,30,20);if(animal.ticks>=nextHit){nextHit=animal.ticks+32;attackPose=animal.ticks+11;
                // Lift grows with distance d: 0.027*min(9,d)*d is added to Y before normalising,
                // so a target 6 blocks away gets about 0.97.
                Vector shot=target.getEyeLocation().toVector().subtract(mob.getEyeLocation().toVector());shot.setY(shot.getY()+.027*Math.min(9,Math.sqrt(distance))*Math.sqrt(distance));
                // The projectile carries its target's UUID, so stone() damages only that entity.
                Snowball stone=mob.launchProjectile(Snowball.class,shot.normalize().multiply(.82));stone.setItem(ItemStack.of(Material.FLINT));stone.getPersistentDataContainer().set(KEYS.stone,PersistentDataType.STRING,target.getUniqueId().toString());}
            return true;
        }
        // Out of range or out of sight, the capuchin walks closer.
        if(kind==Species.CAPUCHIN_MONKEY){animal.move(at,1.28);return true;}
        // Birds strike within about 1.6 blocks (2.6 squared), every 24 ticks: 5 damage from an
        // eagle, 1 from a potoo.
        if(distance<2.6&&mob.hasLineOfSight(target)){
            if(animal.ticks>=nextHit){nextHit=animal.ticks+24;attackPose=animal.ticks+12;target.damage(kind==Species.BALD_EAGLE?5:1,mob);}
            animal.halt();return true;
        }
        // Targets beyond about 4.5 blocks (20 squared) are approached from 1.55 above, close ones
        // almost level.
        return fly(mouth,at.clone().add(0,distance>20?1.55:.18,0),kind==Species.BALD_EAGLE?.29:.22,.21);
    }

    static void stone(ProjectileHitEvent event,Herd herd){
        // Ignores anything but a tagged snowball hitting its own tagged target and shot by an
        // animal.
        if(!(event.getEntity() instanceof Snowball stone)||!(event.getHitEntity() instanceof LivingEntity target)||!stone.getPersistentDataContainer().getOrDefault(KEYS.stone,PersistentDataType.STRING,"").equals(target.getUniqueId().toString())||!(stone.getShooter() instanceof Animals thrower))return;
        // Damage applies only when the thrower is a tamed, non-exhibit capuchin still aiming at
        // this target.
        AnimalBrain brain=herd.brain(thrower);if(brain==null||brain.species!=Species.CAPUCHIN_MONKEY||brain.exhibit()||brain.grove.owner==null||brain.grove.target!=target||!brain.grove.validTarget(target,thrower.getLocation()))return;
        target.damage(2,DamageSource.builder(DamageType.THROWN).withDirectEntity(stone).withCausingEntity(thrower).build());
    }

    private boolean glide(Location mouth,Player owner){
        if(landing==null){
            // A glide starts only from a branch, with one attempt every 36 ticks.
            if(!branch(mouth)||animal.ticks<nextThink)return false;nextThink=animal.ticks+36;
            // The glider prefers landing beside a following owner standing over 1.5 blocks lower
            // and within about 13.4 blocks (180 squared).
            if(owner!=null&&owner.getLocation().getY()<mouth.getY()-1.5&&mouth.distanceSquared(owner.getLocation())<180)landing=EndFlight.floor(owner.getLocation().add(0,.65,0));
            if(landing==null){
                ThreadLocalRandom random=ThreadLocalRandom.current();
                // Otherwise it tries up to seven random points at least 3 blocks away whose floor
                // is 1.55 to 9 blocks below.
                for(int attempt=0;attempt<7;attempt++){
                    Location point=mouth.clone().add(random.nextDouble(-9,9),.1,random.nextDouble(-9,9));
                    if(mouth.distanceSquared(point)<9)continue;point=EndFlight.floor(point);
                    if(point!=null&&mouth.getY()-point.getY()>=1.55&&mouth.getY()-point.getY()<=9){landing=point;break;}
                }
            }
            if(landing==null||mouth.getY()-landing.getY()<1.45||mouth.getY()-landing.getY()>12){landing=null;return false;}
            // The glide lasts at most 112 ticks, and the first 4 ticks lift off the branch.
            glideUntil=animal.ticks+112;launchFromBranchUntil=animal.ticks+4;
        }
        Vector delta=landing.toVector().subtract(mouth.toVector());double horizontal=Math.hypot(delta.getX(),delta.getZ());double descent=-delta.getY();
        if(descent<.12||animal.ticks>=glideUntil||descent>13){landing=null;ground();return false;}
        // Each step covers at most 0.22 horizontally and drops in proportion to the slope, clamped
        // to 0.045..0.18 and never past the landing. At 4 blocks down and 8 across: 4*0.22/8 =
        // 0.11 drop per step.
        double step=Math.min(.22,horizontal);double glide=-Math.min(descent-.02,Math.clamp(descent*step/Math.max(.13,horizontal),.045,.18));
        Vector push=new Vector(horizontal<.01?0:delta.getX()*step/horizontal,animal.ticks<launchFromBranchUntil?.114:glide,horizontal<.01?0:delta.getZ()*step/horizontal);
        if(!fly(mouth,mouth.clone().add(push),.33,.18)){landing=null;return false;}
        return true;
    }

    void tick(Location mouth){
        // Updated before any early exit, so the blend still decays while behaviour is off.
        flightBlend=Math.clamp(flightBlend+(flight?.22f:-.22f),0,1);
        // Exhibits, leashed or AI-less mobs and swimming mobs drop all grove states.
        if(animal.exhibit()||!mob.hasAI()||mob.isLeashed()||mob.isInWater()){close();return;}
        Player carrier=carrier();
        if(carrier!=null){
            // The animal stays on the glove while the carrier is reachable, in the same world,
            // gloved, not sneaking and not riding; otherwise it is released without a toss.
            if(accessible(carrier)&&carrier.getWorld()==mob.getWorld()&&hasGlove(carrier)&&!carrier.isSneaking()&&!carrier.isInsideVehicle()){animal.halt();return;}
            release(carrier,false);
        }
        if(releasedTo!=null){
            // The toss flight ends on timeout, arrival within about 0.42 blocks, an unloaded goal
            // or a failed move.
            if(animal.ticks<releaseUntil&&EndFlight.loaded(releasedTo,.33)&&mouth.distanceSquared(releasedTo)>.18&&fly(mouth,releasedTo,.24,.17))return;
            releasedTo=null;
        }
        // Sitting overrides every later behaviour.
        if(owner!=null&&order==2){landing=null;perching=false;ground();animal.halt();return;}
        if(forage(mouth))return;
        if(kind==Species.POTOO&&mouth.getWorld().isDayTime()){
            // A daytime potoo drops its prey and perches when it stands within 0.18 of a branch
            // floor; otherwise it looks for a roost every 33 ticks.
            target=null;if(branch(mouth)&&mouth.getY()-mouth.getBlockY()<.18){perching=true;ground();animal.halt();return;}
            if(animal.ticks>=nextThink){roost=findBranch(mouth);nextThink=animal.ticks+33;}
            if(roost!=null&&branch(roost)&&mouth.distanceSquared(roost)>.045&&fly(mouth,roost,.19,.16))return;
        }
        perching=false;scanPrey(mouth);if(hunt(mouth))return;
        // There is only an owner to follow in order 1, and only while that player is reachable in
        // this world.
        Player owner=this.owner!=null&&order==1?Bukkit.getPlayer(this.owner):null;if(owner!=null&&(!accessible(owner)||owner.getWorld()!=mouth.getWorld()))owner=null;
        if(kind==Species.SUGAR_GLIDER&&glide(mouth,owner))return;
        if(owner!=null){
            double distance=mouth.distanceSquared(owner.getLocation());
            // Between 2 and 24 blocks, birds fly to a point 1 block above the owner and others
            // walk; beyond 24 the animal wanders instead.
            if(distance>4&&distance<576){
                if(bird()&&fly(mouth,owner.getLocation().add(0,1,0),.24,.2))return;
                ground();animal.move(owner.getLocation(),1.14);return;
            }
            if(distance<=4){ground();animal.halt();return;}
        }
        // Eagles, and potoos at night, pick a new drift goal every 115..169 ticks; crows do not
        // wander in flight.
        if(bird()&&!(kind==Species.POTOO&&mouth.getWorld().isDayTime())&&kind!=Species.CROW&&animal.ticks>=nextThink){
            nextThink=animal.ticks+115+ThreadLocalRandom.current().nextInt(55);wander=EndFlight.drift(animal,mouth,7,1.2,4.8);
            if(kind==Species.POTOO)AnimalBrain.play(mouth,"alexsmobs:potoo_call",.7f);
        }
        // The animal flies towards the wander goal until within about 0.53 blocks, then lands.
        if(wander!=null&&mouth.distanceSquared(wander)>.28&&fly(mouth,wander,.17,.15))return;
        wander=null;ground();
    }

    void close(){
        // Drops the glove ride and every airborne state, restoring any gravity this class
        // disabled.
        if(carrier()!=null)release(carrier(),false);landing=null;releasedTo=null;perching=false;ground();
    }

    /**
     * Persistent-data keys shared by every instance and by the static stone handler.
     */
    private static final class Keys{
        final NamespacedKey owner=Items.key("grove_owner"),order=Items.key("grove_order"),feeds=Items.key("grove_feeds"),skin=Items.key("grove_skin"),stone=Items.key("grove_stone");
    }
}

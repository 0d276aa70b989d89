/*
 * Static registry of the game objects in play, shared with the rest of the game through its public
 * vectors. addEntity and removeEntity keep entities unique by uid and capped at 200. updateAll
 * runs each object's update, decides per object whether it is visible, and finally falls back to
 * the player as target when the current target is gone, hidden or out of range. Targeting goes
 * through chooseTarget, selectNextTarget and selectTarget, all filtered by isWithinRange. The
 * cached and pooled lists fill only while GameScreen.serverLocked, and the static initializer
 * creates all four vectors on class load.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class EntityManager
{
	/**
	 * Currently selected character; removeEntity and clearAll reset it, and updateAll replaces it
	 * with the player when it can no longer be shown.
	 */
	public static Character target;
    public static Vector entities;
    public static Vector cached;
    public static Vector pooled;
    public static Vector linkedEntities;
    /**
     * Radius in world units used for the range checks in selectNextTarget, chooseTarget and
     * updateAll.
     */
    public static int sightRange = 80;

    public static void addEntity(final GameObject gameObject)
    {
		// When 200 objects are registered the new one is dropped without notice, even if it would
		// replace one with the same uid.
		if (EntityManager.entities.size() < 200)
        {
			GameObject existing = null;
            for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
            {
				existing = (GameObject)EntityManager.entities.elementAt(i);
                if (gameObject.uid == existing.uid)
                {
                    break;
                }
                existing = null;
            }
            // An object with the same uid is removed first, which also clears target if it pointed
            // there, so the newcomer ends up last in the list.
            if (existing != null)
            {
                removeEntity(existing);
            }
            EntityManager.entities.addElement(gameObject);
        }
    }

    public static void removeEntity(final GameObject gameObject)
    {
        if (EntityManager.target != null && EntityManager.target.uid == gameObject.uid)
        {
            EntityManager.target = null;
        }
        // Kind 3 objects take their follower out of the list with them.
        if (gameObject.kind == 3)
        {
            EntityManager.entities.removeElement(((Player3)gameObject).follower);
            ((Player3)gameObject).follower = null;
        }
        EntityManager.entities.removeElement(gameObject);
    }

    /**
     * linkedEntities is not cleared here.
     */
    public static void clearAll()
    {
        EntityManager.target = null;
        EntityManager.entities.removeAllElements();
        EntityManager.cached.removeAllElements();
        EntityManager.pooled.removeAllElements();
    }

    public static int count()
    {
        return EntityManager.entities.size();
    }

    public static GameObject findEntityAt(final short tileY, final short tileX)
    {
		// Parameters come row first. An entity matches when the query tile equals its own tile
		// plus an offset, so entities from 0 to 3 tiles right of and below the query are hit; e.g.
		// query (5, 5) matches an entity at tileX 6, tileY 5 through {-1, 0}. The first visible
		// match in list order wins.
		byte[][] offsets = {{0, 0}, {-1, 0}, {0, -1}, {-1, -1}, {-2, -1}, {-1, -2}, {-2, -2}, {-3, -2}, {-2, -3}, {-3, -3}};
        for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
        {
			GameObject gameObject;
            for (int length = offsets.length, j = 0; j < length; ++j)
            {
				if (((gameObject = (GameObject)EntityManager.entities.elementAt(i)).visible && gameObject.tileX + offsets[j][0] == tileX) && gameObject.tileY + offsets[j][1] == tileY)
                {
                    return gameObject;
                }
            }
        }
        return null;
    }
	
	public static boolean isWithinRange(final Character character, final int range)
    {
        // Null or invisible characters, hostile ones in state 2, kinds 9 and 10, and anything
        // drawn off screen are never in range.
        if (character == null || !character.isVisible())
        {
            return false;
        }
        if (character.hostile)
        {
            if (character.state == 2)
            {
                return false;
            }
        }
        if (character.kind == 9 || character.kind == 10)
        {
            return false;
        }
        else if (character.getScreenX() < 0 || character.getScreenX() > GameCanvas2.screenWidth || character.getScreenY() < 0 || character.getScreenY() > GameCanvas2.screenHeight)
        {
            return false;
        }
        // Comparing squared distance with the squared range avoids a square root: with range 80,
        // dx 30 and dy 40 give 2500 < 6400 and pass, while dx 60 and dy 60 give 7200 and fail.
        return (Math.abs(character.worldX - GameScreen.instance.player.worldX) * Math.abs(character.worldX - GameScreen.instance.player.worldX) + Math.abs(character.worldY - GameScreen.instance.player.worldY) * Math.abs(character.worldY - GameScreen.instance.player.worldY)) < range * range;
    }

    public static void selectTarget(final Character newTarget, final boolean clearInput)
    {
        // Null characters and hostile ones in state 2 are refused, and the current target is left
        // as it was.
        if (newTarget == null)
        {
            return;
        }
        if (newTarget.hostile)
        {
            if (newTarget.state == 2)
            {
                return;
            }
        }
        EntityManager.target = newTarget;
        ActionBar.getInstance().moveQueued = false;
        ActionBar.getInstance().moveBlocked = false;
        if (GameScreen.instance.savedPanelState != null)
        {
            GameScreen.instance.savedPanelState.waiting = false;
            GameScreen.instance.savedPanelState.blocked = false;
        }
        if (clearInput)
        {
            ((GameCanvas2)GameScreen.instance).clearKeys();
        }
    }

    public static void selectNextTarget()
    {
        int start;
		// Scanning starts at the current target's slot, which is then skipped along with kinds 9
		// and 1, so the search moves on round-robin; with 5 entries and the target at index 3, the
		// order is 3, 4, 0, 1, 2.
		if ((start = EntityManager.entities.indexOf(EntityManager.target)) < 0)
        {
            start = 0;
        }
		for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
        {
			final GameObject candidate;
            if (((candidate = (GameObject)EntityManager.entities.elementAt((start + i) % size)).kind == 9 || candidate.kind == 1) || EntityManager.target != null && candidate.uid == EntityManager.target.uid)
            {
                continue;
            }
            if (isWithinRange((Character)candidate, EntityManager.sightRange))
            {
                selectTarget((Character)candidate, true);
                return;
            }
        }
    }

    public static boolean chooseTarget(final boolean includeAdjacent)
    {
        final Character currentTarget = EntityManager.target;
		Character best = null;
		final Character player = GameScreen.instance.player;
		boolean found = false;
		final Vector candidates;
		candidates = new Vector();
		// The first pass collects every in-range candidate other than the player, kinds 1 and 9,
		// and hostile characters in state 2.
		for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
        {
			candidate: {
				final GameObject gameObject;
                if (((!(gameObject = (GameObject)EntityManager.entities.elementAt(i)).hostile || gameObject.state != 2) && gameObject != player) && gameObject.kind != 1 && gameObject.kind != 9)
                {
                    if (!isWithinRange((Character)gameObject, EntityManager.sightRange))
                    {
                        continue;
                    }
                    candidates.addElement(gameObject);
                    // break candidate only ends the work for this object while the loop goes on,
                    // so a later object on the player's tile, or an adjacent kind 2 when
                    // includeAdjacent is set, overrides an earlier one.
                    if (gameObject.tileX == player.tileX && gameObject.tileY == player.tileY)
                    {
                        best = (Character)gameObject;
                        found = true;
                        break candidate;
                    }
					if (!(includeAdjacent && Math.abs(gameObject.tileX - player.tileX) <= 1 && Math.abs(gameObject.tileY - player.tileY) <= 1) || gameObject.kind != 2)
					{
						break candidate;
					}
                    best = (Character)gameObject;
                    found = true;
                }
            }
        }
		if (!found)
		{
			// Pick the closest candidate ahead of the player, weighting distance along the other axis double
			int bestScore = 1000000;
			Object bestMatch = null;
			switch (player.direction)
			{
				// Any facing other than 0..3 leaves bestMatch null.
				default:
				{
					break;
				}
				case 0:
				{
					for (int count = candidates.size(), j = 0; j < count; ++j)
					{
						final Character character;
						if (!(character = (Character)candidates.elementAt(j)).hostile || character.state != 2)
						{
							int score;
							// The score is the weighted distance times 3 for kind 2, times 1 for
							// hostiles and times 10 for others; e.g. facing 0, a hostile at dx 10,
							// dy 20 scores 40, while a kind 2 at dx 0, dy 10 scores 30 and wins.
							if (character.kind == 2)
							{
								score = (Math.abs(player.worldX - character.worldX) * 2 + Math.abs(player.worldY - character.worldY)) * 3;
							}
							else if (character.hostile)
							{
								score = Math.abs(player.worldX - character.worldX) * 2 + Math.abs(player.worldY - character.worldY);
							}
							else
							{
								score = (Math.abs(player.worldX - character.worldX) * 2 + Math.abs(player.worldY - character.worldY)) * 10;
							}
							// Only candidates strictly ahead count: direction 0 accepts smaller
							// worldY, 1 larger worldY, 2 smaller worldX and 3 larger worldX.
							if (bestScore > score && player.worldY > character.worldY)
							{
								bestScore = score;
								bestMatch = character;
							}
						}
					}
					break;
				}
				case 1:
				{
					for (int count = candidates.size(), j = 0; j < count; ++j)
					{
						Character character;
						if (!(character = (Character)candidates.elementAt(j)).hostile || character.state != 2)
						{
							int score;
							if (character.kind == 2)
							{
								score = (Math.abs(player.worldX - character.worldX) * 2 + Math.abs(player.worldY - character.worldY)) * 3;
							}
							else if (character.hostile)
							{
								score = Math.abs(player.worldX - character.worldX) * 2 + Math.abs(player.worldY - character.worldY);
							}
							else
							{
								score = (Math.abs(player.worldX - character.worldX) * 2 + Math.abs(player.worldY - character.worldY)) * 10;
							}
							if (bestScore > score && player.worldY < character.worldY)
							{
								bestScore = score;
								bestMatch = character;
							}
						}
					}
					break;
				}
				case 2:
				{
					for (int count = candidates.size(), j = 0; j < count; ++j)
					{
						Character character;
						if (!(character = (Character)candidates.elementAt(j)).hostile || character.state != 2)
						{
							int score;
							if (character.kind == 2)
							{
								score = (Math.abs(player.worldX - character.worldX) + Math.abs(player.worldY - character.worldY) * 2) * 3;
							}
							else if (character.hostile)
							{
								score = Math.abs(player.worldX - character.worldX) + Math.abs(player.worldY - character.worldY) * 2;
							}
							else
							{
								score = (Math.abs(player.worldX - character.worldX) + Math.abs(player.worldY - character.worldY) * 2) * 10;
							}
							if (bestScore > score && player.worldX > character.worldX)
							{
								bestScore = score;
								bestMatch = character;
							}
						}
					}
					break;
				}
				case 3:
				{
					for (int count = candidates.size(), j = 0; j < count; ++j)
					{
						Character character;
						if (!(character = (Character)candidates.elementAt(j)).hostile || character.state != 2)
						{
							int score;
							if (character.kind == 2)
							{
								score = (Math.abs(player.worldX - character.worldX) + Math.abs(player.worldY - character.worldY) * 2) * 3;
							}
							else if (character.hostile)
							{
								score = Math.abs(player.worldX - character.worldX) + Math.abs(player.worldY - character.worldY) * 2;
							}
							else
							{
								score = (Math.abs(player.worldX - character.worldX) + Math.abs(player.worldY - character.worldY) * 2) * 10;
							}
							if (bestScore > score && player.worldX < character.worldX)
							{
								bestScore = score;
								bestMatch = character;
							}
						}
					}
					break;
				}
			}
			best = (Character)bestMatch;
		}
		if (best == null)
        {
			// With nothing found, the current target is kept, or the player when there is none.
			best = ((currentTarget == null) ? player : currentTarget);
        }
		// A hostile current target is never replaced here. A non-hostile one is replaced only when
		// best is strictly nearer by a weighting in which the axis across the facing counts
		// double, and both axes count double for a facing outside 0..3.
		if (currentTarget != null && currentTarget != player)
        {
			if (!currentTarget.hostile)
            {
				int xWeight;
				if (player.direction != 2 && player.direction != 3)
				{
					xWeight = 2;
				}
				else
				{
					xWeight = 1;
				}
				int yWeight;
				if (player.direction != 0 && player.direction != 1)
				{
					yWeight = 2;
				}
				else
				{
					yWeight = 1;
				}
				if (Math.abs(player.worldX - currentTarget.worldX) * xWeight + Math.abs(player.worldY - currentTarget.worldY) * yWeight > Math.abs(player.worldX - best.worldX) * xWeight + Math.abs(player.worldY - best.worldY) * yWeight)
				{
					selectTarget(best, true);
				}
            }
        }
        else
        {
			// Without a current target, or when it is the player, best is selected directly, and
			// best can be the player itself.
			selectTarget(best, true);
        }
		// Returns false when selectTarget refused best or reselected the same character.
		if (EntityManager.target != currentTarget)
		{
			return true;
		}
		return false;
    }

    /**
     * Linear search by uid; returns the first match or null.
     */
    public static GameObject findById(final long id)
    {
		GameObject gameObject = null;
        for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
        {
			if (id == (gameObject = (GameObject)EntityManager.entities.elementAt(i)).uid)
            {
                return gameObject;
            }
        }
        return null;
    }

    private static GameObject findLinked(final long id)
    {
		GameObject gameObject = null;
        for (int i = 0; i < EntityManager.linkedEntities.size(); ++i)
        {
			if ((gameObject = (GameObject)EntityManager.linkedEntities.elementAt(i)).uid == id)
            {
                return gameObject;
            }
        }
        return null;
    }

    /**
     * Type 0 entries are simply dropped. Type 1 entries also detach from their owner and clear the
     * owning object's linked field. Other types stay in the list.
     */
    public static void removeLinked(final long id)
    {
		final GameObject linked;
		if ((linked = findLinked(id)) != null && linked instanceof ObjectEntry)
        {
			if (((ObjectEntry)linked).type == 0)
			{
				EntityManager.linkedEntities.removeElement(linked);
			}
			else
			{
				if (((ObjectEntry)linked).type == 1)
				{
					((ObjectEntry)linked).owner = null;
					GameObject gameObject;
					if ((gameObject = findById(((ObjectEntry)linked).ownerId)) != null)
					{
						gameObject.linked = null;
					}
					EntityManager.linkedEntities.removeElement(linked);
				}
			}
        }
    }

    /**
     * Matches by uid rather than identity; returns -1 when absent.
     */
    public static int indexOfLinked(final GameObject gameObject)
    {
        for (int i = 0; i < EntityManager.linkedEntities.size(); ++i)
        {
            if (((GameObject)EntityManager.linkedEntities.elementAt(i)).uid == gameObject.uid)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks the entry up by its old id, then gives it a new uid and effect value; unknown ids and
     * objects that are not ObjectEntry are ignored.
     */
    public static void relinkEntity(final long id, final long uid, final int value)
    {
		final GameObject linked;
		if ((linked = findLinked(id)) != null && linked instanceof ObjectEntry)
        {
			linked.uid = uid;
			((ObjectEntry)linked).effect.value = value;
        }
    }

    /**
     * Indexes at or past the end give null.
     */
    public static GameObject getAt(final int index)
    {
        if (index < EntityManager.entities.size())
        {
            return (GameObject)EntityManager.entities.elementAt(index);
        }
        return null;
    }

    public static void updateAll()
    {
        // update() runs before the visibility rules, so those rules see this frame's states.
        final Enumeration elements = EntityManager.entities.elements();
        while (elements.hasMoreElements())
        {
			final GameObject gameObject;
            (gameObject = (GameObject)elements.nextElement()).update();
            // The local player's own object is hidden only in states 11 and 12.
            if (gameObject.uid == ActionBar.getInstance().uid)
            {
                if (gameObject.state != 11 && gameObject.state != 12)
                {
                    gameObject.visible = true;
                }
				else
				{
					gameObject.visible = false;
				}
            }
			else
			{
				if (gameObject.kind == 9)
                {
                    // Another player's companion is hidden in label modes 2 to 6 and otherwise
                    // follows its owner's states 10 to 12; the local player's companion follows
                    // the local player's states 11 and 12.
                    if (((Companion)gameObject).homeId != ActionBar.getInstance().uid)
                    {
                        if (GameObject.labelMode == 3 || GameObject.labelMode == 2 || GameObject.labelMode == 4 || GameObject.labelMode == 5 || GameObject.labelMode == 6)
                        {
                            gameObject.visible = false;
                        }
                        else
                        {
							final GameObject home = ((Companion)gameObject).home;
							if (home.state != 11 && home.state != 12 && home.state != 10)
							{
								gameObject.visible = true;
							}
							else
							{
								gameObject.visible = false;
							}
                        }
                    }
                    else if (ActionBar.getInstance().state == 12 || ActionBar.getInstance().state == 11)
                    {
                        gameObject.visible = false;
                    }
					else
					{
						gameObject.visible = true;
					}
                }
                else if (gameObject.kind == 3)
                {
                     gameObject.visible = true;
                }
                else
                {
                    // In label mode 3, non-hostile objects other than kinds 2, 3 and 10 stay
                    // visible only when ActionBar has a child with their uid; modes 4 to 6 apply
                    // the same test to everything except kind 2.
                    if (GameObject.labelMode == 3 && (gameObject.kind != 3) && (gameObject.kind != 10) && (gameObject.kind != 2) && (gameObject.hostile != true))
                    {
                        if (ActionBar.getInstance().findChild(gameObject.uid) == null)
                        {
                            gameObject.visible = false;
                        }
                        else
                        {
							gameObject.visible = true;
                        }
                    }
                    else if ((GameObject.labelMode == 4 || GameObject.labelMode == 5 || GameObject.labelMode == 6) && gameObject.kind != 2)
                    {
                        if (ActionBar.getInstance().findChild(gameObject.uid) == null)
                        {
                            gameObject.visible = false;
                        }
                        else
                        {
                            gameObject.visible = true;
                        }
                    }
                    else
                    {
                        // Otherwise states 10 to 12 hide an object, an image id of 94 or more in
                        // state 2 keeps the old flag, and everything else is shown.
                        if (gameObject.state == 11 || gameObject.state == 12 || gameObject.state == 10)
                        {
                            gameObject.visible = false;
                        }
                        else if (gameObject.imageId >= 94 && gameObject.state == 2)
                        {
                            // keeps its previous visibility
                        }
						else
						{
							gameObject.visible = true;
						}
                    }
                }
			}
        }
		// Runs after all the visibility updates, so a target hidden this frame falls back to the
		// player; pressed keys are not cleared.
		if (EntityManager.target == null || !EntityManager.target.isVisible() || !isWithinRange(EntityManager.target, EntityManager.sightRange))
        {
            selectTarget(GameScreen.instance.player, false);
        }
    }

    public static void markAllVisible(final boolean visible)
    {
        for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
        {
            ((GameObject)EntityManager.entities.elementAt(i)).visible = visible;
        }
    }

    public static void drawBubbles(final Graphics graphics)
    {
        for (int size = EntityManager.entities.size(), i = 0; i < size; ++i)
        {
			GameObject gameObject;
            // Only kind 2 objects carry bubbles, and they are drawn in list order.
            if ((gameObject = (GameObject)EntityManager.entities.elementAt(i)).kind == 2 && ((MapItem)gameObject).bubbleShown)
            {
                ((MapItem)gameObject).drawBubble(graphics);
            }
        }
    }

    public static GameObject findCachedById(final long id)
    {
		GameObject gameObject = null;
        for (int size = EntityManager.cached.size(), i = 0; i < size; ++i)
        {
			if (id == (gameObject = (GameObject)EntityManager.cached.elementAt(i)).uid)
            {
                return gameObject;
            }
        }
        return null;
    }

    public static GameObject findPooledById(final long id)
    {
		GameObject gameObject = null;
        for (int size = EntityManager.pooled.size(), i = 0; i < size; ++i)
        {
			if (id == (gameObject = (GameObject)EntityManager.pooled.elementAt(i)).uid)
            {
				return gameObject;
            }
        }
        return null;
    }

    public static void cache(final GameObject gameObject)
    {
        // Objects are cached only while serverLocked and while the cache holds fewer than
        // imageCacheA entries. When it is full, the object is not added and any existing entry
        // with its uid is left as it was.
        if (GameScreen.serverLocked)
        {
            if (EntityManager.cached.size() < GameScreen.imageCacheA)
            {
                if (findCachedById(gameObject.uid) != null)
                {
                    EntityManager.removeCached(gameObject.uid);
                }
                EntityManager.cached.addElement(gameObject);
            }
        }
    }

    public static void pool(final GameObject gameObject)
    {
        // Same rules as cache, limited by imageCacheB.
        if (GameScreen.serverLocked)
        {
            if (EntityManager.pooled.size() < GameScreen.imageCacheB)
            {
                if (findPooledById(gameObject.uid) != null)
                {
                    EntityManager.removePooled(gameObject.uid);
                }
                EntityManager.pooled.addElement(gameObject);
            }
        }
    }

    public static void removeCached(final long id)
    {
        // Removes only the first match; cache keeps uids unique, so there is at most one.
        for (int size = EntityManager.cached.size(), i = 0; i < size; ++i)
        {
            if (id == ((GameObject)EntityManager.cached.elementAt(i)).uid)
            {
                EntityManager.cached.removeElementAt(i);
                return;
            }
        }
    }

    public static void removePooled(final long id)
    {
		for (int size = EntityManager.pooled.size(), i = 0; i < size; ++i)
        {
            if (id == ((GameObject)EntityManager.pooled.elementAt(i)).uid)
            {
                EntityManager.pooled.removeElementAt(i);
                return;
            }
        }
    }

    public static void requestEntity(final long id)
    {
        if (GameScreen.serverLocked)
        {
            // Sends the id as a decimal string with packet code 16777249, only while serverLocked.
            GameScreen.connection.sendPacket(16777249, id + "");
        }
    }

    /**
     * Creates the four lists on class load, so every static method can run before any other setup.
     */
    static
    {
        entities = new Vector(10);
        cached = new Vector(10);
        pooled = new Vector(10);
        linkedEntities = new Vector(10);
    }
}

/*
 * Models an animated character on a tile map. Each update moves it one step using one of four
 * kinds of steering: queued path steps, direct pixel steering to a destination cell, greedy
 * cell-by-cell walking, or a route from TileMath.findPath. It then brings its cell, map occupancy
 * and height into line with its pixels and advances its animation. setAction maps requested
 * actions through status flags to animation rows, and setState adds tasks and UI reactions. paint
 * draws the body from shared equipment-layered tables or per-sprite frame lists, both filled by
 * the static loaders, then draws labels and number popups.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CacheItem;
import main.Client;
import main.Config;
import main.ResourceCache;
import main.Resources;

public class GameActor extends WorldObject {

  /**
   * Rows of equipment parameters. drawIcon picks a row with getSlotIndex and passes it to
   * drawSprite and the measuring methods the same way an actor's offsets are passed.
   */
  public static short[][] npcData;

  /**
   * Indexed [action][column], where column is clampLevel(direction). Each entry is a motion index
   * into motionTable for actors drawn from the shared tables.
   */
  public static short[][] sortTable;
  /**
   * One short[] per sprite id, indexed action * 3 + column. Each entry is a motion index into that
   * sprite's getMotions list, e.g. action 1 facing 5 reads entry 5.
   */
  public static Vector sortLists;
  public byte side;
  public byte teamIndex;
  public short spriteBase;
  public int maxHealth;
  public int health;
  public int maxMana;
  public int mana;
  public int energy;
  public int maxEnergy;
  public byte colorMode;
  /**
   * Action that setAction puts in place of a special action; 9, set in the constructor, means no
   * override.
   */
  public byte defaultAction;

  /**
   * For each part slot, tiles of four shorts each: source x, source y, width << 8 | height, and
   * anchor x << 8 | anchor y.
   */
  public static short[][] tileSheet;
  /**
   * For each part slot, the index into images of the texture its tiles come from. drawSprite
   * replaces -1 with 0 in place.
   */
  private static byte[] spellData;
  /**
   * Frames as flat short triples: a part code (slot in the bits above 6, flip bit 0x10, rotation
   * in the low four bits), then x and y.
   */
  private static short[][] frameData;
  /**
   * Maps a motion index to its list of frame ids, one per animation step; frameIndex walks this
   * list.
   */
  public static short[][] motionTable;

  /**
   * Indexed [set][chosen value][slot]. Each entry is the tile index inside tileSheet for that
   * part, or -1 when the part is not drawn.
   */
  private static byte[][][] equipData;
  /**
   * For each part slot, {set index into the params array, slot index into equipData}.
   */
  private static byte[][] equipGroups;

  /**
   * Equipment parameters passed to drawSprite: one chosen value per set, where a negative value
   * means nothing is drawn for that set.
   */
  public short[] offsets;

  /**
   * Per-sprite tile, frame and motion lists for sprite ids outside 94..999, filled by
   * loadExtraData.
   */
  private static Vector tileSet1;
  private static Vector frameSet1;
  private static Vector motionSet1;

  /**
   * Fallback lists for ids 94..999 that have no entry of their own in overrideTable.
   */
  public static Vector tileOverride;
  public static Vector frameOverride;
  public static Vector motionOverride;
  /**
   * Keyed by the decimal string of a sprite id; each value is a Vector[3] of tiles, frames and
   * motions, in that order.
   */
  public static Hashtable overrideTable;
  /**
   * Texture sheets s0.png onward; loadSprites sizes the array by graphicsLevel.
   */
  public static Image[] images;
  private static Image markerImage;
  /**
   * Keyed by the decimal sprite id string; getImage serves ids 94..999 from here.
   */
  public static Hashtable imagesById;

  /**
   * Facing, 0..7. Directions 0-3 move along one screen axis and 4-7 along both, while dirOffsets
   * gives the row and column change each one means on the grid.
   */
  public byte direction;
  public byte action;
  public byte subState;
  /**
   * Position in the current motion's frame list. paint and advanceFrame wrap it to 0 when it runs
   * past the end.
   */
  private byte frameIndex;
  /**
   * Pixels moved per step as {x, y}. With {4, 2}, a diagonal direction moves 4 across and 2 down
   * or up.
   */
  public byte[] stepSize;
  /**
   * Sprite id: 1000 and above draw from the shared tables, 94..999 from overrideTable and
   * imagesById, and lower ids from the set1 lists.
   */
  public short spriteId;
  /**
   * Which axis the last successful tryDirection favoured. chooseMove's fallback steers by rows
   * when it is 1 and by columns when it is 0.
   */
  private byte turnSide;
  /**
   * Calls of chooseMove mode 0 made without reaching the destination. At 60 the actor is placed on
   * the destination cell.
   */
  private byte stuckCounter;
  /**
   * Set when a new destination is chosen. chooseMove mode 1 then rebuilds route once and clears
   * the flag.
   */
  private boolean pathDirty;
  public boolean hitFlag;

  /**
   * Effect id slots, where 0 means empty. getEffectLevel reports which half holds the highest used
   * slot.
   */
  public short[] effects;
  /**
   * Pixels above the screen position at which the name, titles and markers are drawn.
   */
  public short heightOffset;

  public String titleText;
  public String subtitleText;

  public static byte stage;

  public int ticks;
  /**
   * The scheduled task for the current state; only replaceTask and stopTask set it.
   */
  private ScheduledTask pendingTask;
  public Structure behavior;
  /**
   * Status flags read by setAction to remap actions; the first flag set in its checking order
   * wins.
   */
  public boolean armored;
  public boolean poisoned;
  public boolean burning;
  public boolean frozen;
  public boolean stunned;
  public boolean sleeping;
  public boolean confused;
  public boolean silenced;
  public boolean charmed;

  /**
   * When set, update steers through pathSteps (kinds 4 and 5) or straight to the destination cell,
   * and setAction substitutes action 23 for actions 0, 1 and 4.
   */
  public boolean hasPath;
  /**
   * Queue of int[] {row, col, lift}. The head is the next target, and paint raises the sprite by
   * its lift.
   */
  public Vector pathSteps;

  /**
   * When set, setAction maps action 0 to 8 and action 1 to 9, unless a status flag remaps them
   * afterwards.
   */
  public boolean bound;

  /**
   * When false, kind 0 actors other than the current target are not drawn.
   */
  public static boolean animate;
  /**
   * Added to the base range and the target's range to decide whether auto attack starts.
   */
  public byte range;
  /**
   * Height carried over from a higher cell. paint lowers it by 2 per frame until it meets the
   * height of the current cell.
   */
  public byte peakHeight;
  /**
   * PathNode list from TileMath.findPath, consumed from its end.
   */
  public Vector route;
  /**
   * Queue of short[] {row, col}. The next one becomes the destination when the current one is
   * reached.
   */
  public Vector waypoints;

  /**
   * Five popup slots holding a type, a value (0 means free) and how far the number has risen.
   */
  byte[] popupType;
  int[] popupValue;
  byte[] popupRise;
  /**
   * Five floating-number slots. Values are stored negated, so a negative value marks a slot in
   * use.
   */
  byte[] floatType;

  int[] floatValue;
  byte[] floatRise;

  /**
   * Fill colours for the team bar, indexed by teamIndex, so teamIndex stays within 0..5.
   */
  private static int[] barColors = {
    16737792,
    16776960,
    13209,
    10079743,
    104756,
    10898373
  };

  /**
   * Last orientation set by pixel steering, or -1 before the first. A reversal away from it starts
   * a delayed turn.
   */
  private byte lastDir;
  /**
   * Calls spent facing sideways during a delayed reversal; at 5 the reversal is applied.
   */
  private int turnCount;
  /**
   * The reversed orientation waiting to be applied, or -1 when none is waiting.
   */
  private byte pendingDir;
  /**
   * The sideways orientation used while a reversal waits, or -1.
   */
  private byte nextDir;
  /**
   * {row change, column change} for each of the eight directions, used to test the neighbour cell
   * a direction leads to.
   */
  private static final byte[][] dirOffsets = {
    {-1, -1},
    {1, 1},
    {-1, 1},
    {1, -1},
    {-1, 0},
    {0, -1},
    {0, 1},
    {1, 0}
  };

  /**
   * Transform codes for drawSprite parts, indexed [flip][rotation].
   */
  private static int[][] flipOffsets;

  /**
   * Starts with no default-action override (9), no reversal pending (-1), ten empty effect slots
   * and five free popup and float slots.
   */
  public GameActor() {
    this.defaultAction = (byte) 9;
    this.lastDir = (byte) -1;
    this.stepSize = new byte[] {
        4, 2
    };
    this.effects = new short[10];
    this.heightOffset = (short) 40;
    this.range = (byte) 5;
    this.peakHeight = (byte) 0;
    this.route = new Vector();
    this.waypoints = new Vector();
    this.popupType = new byte[5];
    this.popupValue = new int[5];
    this.popupRise = new byte[5];
    this.floatType = new byte[5];
    this.floatValue = new int[5];

    this.floatRise = new byte[5];
    this.pendingDir = (byte) -1;
    this.nextDir = (byte) -1;
  }

  /**
   * Cancels any running task before scheduling the new one, so pendingTask only ever refers to the
   * newest task.
   */
  private void replaceTask(int id) {
    if (this.pendingTask != null)
      stopTask();
    this.pendingTask = new ScheduledTask(this, id, false);
    Notifier.schedule(this.pendingTask);
  }

  public final void stopTask() {
    Notifier.cancel(this.pendingTask);
    this.pendingTask = null;
  }

  /**
   * Math.abs then % 8 folds any value into 0..7; for example, findFreeDir's -1 becomes 1, and 9
   * also becomes 1.
   */
  public final void setDirection(byte dir) {
    this.direction = (byte)(Math.abs(dir) % 8);
  }

  public void readState(DataInputStream stream) {}

  /**
   * Runs once per tick. It chooses a move by kind and path state, brings the cell, occupancy and
   * height into line with the new pixel position, advances the frame, and then forces the action
   * for states 2 and 9.
   */
  public void update() {
    moving:
    {
      // State 2 stops all steering and drops any path.
      if (this.state != 2) {
        if ((this.kind == 5) || (this.kind == 4)) {
          // Kinds 4 and 5 with a path steer in pixels toward the head of pathSteps; an empty queue
          // ends the path.
          if (this.hasPath) {
            if ((this.pathSteps != null) && (this.pathSteps.size() > 0)) {
              byte mode = TileMath.mapMode;
              GameActor self = this;
              if ((self.pathSteps != null) && (self.pathSteps.size() > 0)) {
                int[] step = (int[])self.pathSteps.elementAt(0);
                int targetRow = step[0];
                int targetCol = step[1];
                int deltaX;
                int deltaY;
                if (mode == 0) {
                  // Reaching the step's cell drops that step. The labelled break then skips the
                  // steering for this call and jumps straight to the cell update below.
                  if ((targetCol == self.col) && (targetRow == self.row)) {
                    self.pathSteps.removeElementAt(0);
                    break moving;
                  }
                  // An out-of-range target clears the whole queue, but this call still computes a
                  // facing toward it; the nudges below are skipped by their own bounds check.
                  if ((targetCol < 0) || (targetCol > TileMath.cols) || (targetRow < 0) || (targetRow > TileMath.rows)) self.pathSteps.removeAllElements();
                  int cellX = TileMath.cellX(targetRow, targetCol);
                  int cellY = TileMath.cellY(targetRow, targetCol);
                  deltaX = cellX - self.tileX;
                  deltaY = cellY - self.tileY;
                } else {
                  if ((targetCol == self.layerCol) && (targetRow == self.layerRow)) {
                    self.pathSteps.removeElementAt(0);
                    break moving;
                  }
                  if ((targetCol < 0) || (targetCol > TileMath.layer.cols) || (targetRow < 0) || (targetRow > TileMath.layer.rows)) self.pathSteps.removeAllElements();
                  int cellX = TileMath.layer.cellX(targetRow, targetCol);
                  int cellY = TileMath.layer.cellY(targetRow, targetCol);
                  deltaX = cellX - self.layerX;
                  deltaY = cellY - self.layerY;
                }
                // Orientation starts as the current facing folded to 0..3 and is replaced by the
                // dominant axis: 3 right, 2 left, 1 down, 0 up. When the axes differ by less than
                // two half-tiles, the other axis also gives secondaryDir. E.g. with deltaX 30,
                // deltaY 10 and 2 * halfTileWidth 32, 20 < 32 gives orientation 3 and secondaryDir
                // 1, a step right and down. With positive tile sizes, equal magnitudes match no
                // branch and keep the current facing.
                byte orientation = (byte)(self.direction % 4);
                int secondaryDir = -1;
                if (abs(deltaX) - abs(deltaY) >= 2 * TileMath.halfTileWidth) {
                  if (deltaX > 0) orientation = 3; else if (deltaX < 0) orientation = 2;
                } else if ((abs(deltaX) - abs(deltaY) > 0) && (abs(deltaX) - abs(deltaY) < 2 * TileMath.halfTileWidth)) {
                  if (abs(deltaX) >= abs(deltaY)) {
                    if (deltaX >= 0) orientation = 3; else if (deltaX < 0) orientation = 2; else
                      orientation = -1;
                    if (deltaY > 0) secondaryDir = 1; else if (deltaY < 0) secondaryDir = 0; else
                      secondaryDir = -1;
                  } else if (abs(deltaX) < abs(deltaY)) {
                    if (deltaY > 0) orientation = 1; else if (deltaY < 0) orientation = 0;
                    if (deltaX > 0) secondaryDir = 3; else if (deltaX < 0) secondaryDir = 2; else
                      secondaryDir = -1;
                  }
                } else if (abs(deltaY) - abs(deltaX) >= 2 * TileMath.halfTileHeight) {
                  if (deltaY > 0) orientation = 1; else if (deltaY < 0) orientation = 0;
                } else if ((abs(deltaY) - abs(deltaX) > 0) && (abs(deltaY) - abs(deltaX) < 2 * TileMath.halfTileHeight)) {
                  if (abs(deltaY) >= abs(deltaX)) {
                    if (deltaY >= 0) orientation = 1; else if (deltaY < 0) orientation = 0; else
                      orientation = -1;
                    if (deltaX > 0) secondaryDir = 3; else if (deltaX < 0) secondaryDir = 2; else
                      secondaryDir = -1;
                  } else if (abs(deltaY) < abs(deltaX)) {
                    if (deltaX > 0) orientation = 3; else if (deltaX < 0) orientation = 2;
                    if (deltaY > 0) secondaryDir = 1; else if (deltaY < 0) secondaryDir = 0; else
                      secondaryDir = -1;
                  }
                }
                // A negative orientation falls back to the secondary axis, or to 1 when there is
                // none.
                if (orientation < 0) {
                  if (secondaryDir >= 0) {
                    orientation = (byte)secondaryDir;
                    secondaryDir = -1;
                  } else {
                    orientation = 1;
                  }
                }
                // A direct reversal (0 to 1, 1 to 0, 2 to 3 or 3 to 2) is not applied at once. It
                // is parked in pendingDir, and the actor faces nextDir, which is either the
                // secondary axis or a fixed sideways direction.
                if (orientation != self.lastDir) {
                  if ((self.lastDir == 0) && (orientation == 1)) {
                    self.pendingDir = orientation;
                    if (secondaryDir != -1) self.nextDir = (byte)secondaryDir; else self.nextDir = 3;
                  } else if ((self.lastDir == 1) && (orientation == 0)) {
                    self.pendingDir = orientation;
                    if (secondaryDir != -1) self.nextDir = (byte)secondaryDir; else self.nextDir = 2;
                  } else if ((self.lastDir == 2) && (orientation == 3)) {
                    self.pendingDir = orientation;
                    if (secondaryDir != -1) self.nextDir = (byte)secondaryDir; else self.nextDir = 1;
                  } else if ((self.lastDir == 3) && (orientation == 2)) {
                    self.pendingDir = orientation;
                    if (secondaryDir != -1) self.nextDir = (byte)secondaryDir; else self.nextDir = 0;
                  }
                }
                // While a reversal waits, calls 1 to 4 face nextDir and call 5 faces pendingDir
                // and clears both fields. Because lastDir holds nextDir in between, the following
                // calls do not see a new reversal.
                if (self.pendingDir != -1) {
                  self.turnCount += 1;
                  orientation = self.nextDir;
                  if (self.turnCount >= 5) {
                    self.turnCount = 0;
                    orientation = self.pendingDir;
                    self.pendingDir = -1;
                    self.nextDir = -1;
                  }
                }
                self.setDirection(orientation);
                self.lastDir = orientation;
                // tile 32 stops the walk on the base map
                if ((TileMath.mapMode == 2) || (self.row < 0) || (self.row > TileMath.rows) || (self.col < 0) || (self.col > TileMath.cols) || (TileMath.tiles[self.row][self.col] != 32)) {
                  // In mode 0 only tileX and tileY matter. On a layer, both positions move
                  // together and both cells are refreshed. The step is popped once its cell is
                  // reached.
                  if (mode == 0) {
                    if ((targetCol >= 0) && (targetCol <= TileMath.cols) && (targetRow >= 0) && (targetRow <= TileMath.rows)) {
                      self.nudge(orientation);
                      self.nudge(secondaryDir);
                    }
                    self.setCell(TileMath.toCol(self.tileX, self.tileY), TileMath.toRow(self.tileX, self.tileY));
                    if ((targetCol == self.col) && (targetRow == self.row)) self.pathSteps.removeElementAt(0);
                  } else {
                    if ((targetCol >= 0) && (targetCol <= TileMath.layer.cols) && (targetRow >= 0) && (targetRow <= TileMath.layer.rows)) {
                      self.nudge(orientation);
                      self.nudge(secondaryDir);
                    }
                    self.setCell(TileMath.toCol(self.tileX, self.tileY), TileMath.toRow(self.tileX, self.tileY));
                    self.setLayerCell(TileMath.layer.toCol(self.layerX, self.layerY), TileMath.layer.toRow(self.layerX, self.layerY));
                    if ((targetCol == self.layerCol) && (targetRow == self.layerRow)) self.pathSteps.removeElementAt(0);
                  }
                }
              }
            } else {
              // An empty queue ends the path and dispatches an event. In mapMode 2, the player's
              // layer cell is stored in TileMath.savedCol and savedRow, and the client switches to
              // mode 1.
              this.hasPath = false;
              Client.dispatcher.dispatch(671088640, null);
              if (TileMath.mapMode == 2) {
                TileMath.savedCol = PlayerState.getInstance().layerCol = TileMath.layer.toCol(PlayerState.getInstance().layerX, PlayerState.getInstance().layerY);
                TileMath.savedRow = PlayerState.getInstance().layerRow = TileMath.layer.toRow(PlayerState.getInstance().layerX, PlayerState.getInstance().layerY);
                Client.setMode((byte) 1);
              }
            }
          } else {
            // Without a path, kinds 4 and 5 follow a route from findPath.
            chooseMove((byte) 1);
          }
        } else if (this.kind == 3) {
          // A pet walks greedily unless it is commanded or returning, in which case it follows a
          // route.
          if ((!((Pet)this).commanded) && (!((Pet)this).returning)) chooseMove((byte) 0);
          else
            chooseMove((byte) 1);
        } else if (!this.hasPath) {
          // Other kinds walk greedily without a path. With a path, they steer in pixels to destRow
          // and destCol until the cell (the layer cell outside mode 0) matches.
          chooseMove((byte) 0);
        } else if (TileMath.mapMode == 0) {
          if ((this.row != this.destRow) || (this.col != this.destCol))
            setTryPath(this.destRow, this.destCol, TileMath.mapMode);
          else
            this.hasPath = false;
        } else if ((this.layerRow != this.destRow) || (this.layerCol != this.destCol))
          setTryPath(this.destRow, this.destCol, TileMath.mapMode);
        else
          this.hasPath = false;
      } else {
        this.hasPath = false;
      }
    }

    // Cells are recomputed from pixels after any move, so the occupancy and height checks below
    // see the current cell.
    setCell(TileMath.toCol(this.tileX, this.tileY), TileMath.toRow(this.tileX, this.tileY));
    if (TileMath.mapMode != 0) setLayerCell(TileMath.layer.toCol(this.layerX, this.layerY), TileMath.layer.toRow(this.layerX, this.layerY));

    // On entering a new cell, the old cell is released, and for the player in mode 1 the
    // projection is refreshed.
    if ((this.row != this.lastRow) || (this.col != this.lastCol)) {
      TileMath.setOccupied(this.lastRow, this.lastCol, false);
      if ((this == Client.instance.player) && (TileMath.mapMode == 1)) {
        TileMath.projection.refresh();
      }
      this.lastRow = this.row;
      this.lastCol = this.col;

      // lastRow and lastCol already hold the new cell, so both reads give its height. peakHeight
      // is raised to a cell of equal or greater height, while a lower cell leaves it for paint to
      // lower.
      byte newHeight = TileMath.heightAt(this.row, this.col);
      if (this.peakHeight <= newHeight)
        this.peakHeight = TileMath.heightAt(this.lastRow, this.lastCol);
    }
    advanceFrame();
    // Occupancy is set on every call, so the current cell stays marked even when the actor did not
    // move.
    TileMath.setOccupied(this.row, this.col, true);
    // State 2 keeps action 3 and state 9 keeps action 7, even if steering has just set another
    // action.
    switch (this.state) {
    case 2:
      if (this.action != 3) {
        setAction((byte) 3);
        return;
      } break;
    case 9:
      if (this.action != 7) {
        setAction((byte) 7);
      }
      break;
    default:
      break;
    }
  }

  /**
   * In mode 1 the base-map pixels move with the layer, e.g. layerX 100 -> 110 shifts tileX
   * by +10. Map modes other than 0 and 1 change nothing.
   */
  public final void setPosition(int newX, int newY)
  {
    if (TileMath.mapMode == 1) {
      this.tileX += newX - this.layerX;
      this.tileY += newY - this.layerY;
      this.layerX = newX;
      this.layerY = newY;
      setCell(TileMath.toCol(this.tileX, this.tileY), TileMath.toRow(this.tileX, this.tileY));
      setLayerCell(TileMath.layer.toCol(this.layerX, this.layerY), TileMath.layer.toRow(this.layerX, this.layerY));
      return;
    }
    // In mode 0 the layer position is left unchanged and the values are truncated to short.
    if (TileMath.mapMode == 0) {
      this.tileX = (short)newX;
      this.tileY = (short)newY;
      setCell(TileMath.toCol(this.tileX, this.tileY), TileMath.toRow(this.tileX, this.tileY));
    }
  }

  /**
   * Takes x as a column and y as a row. In mode 1, unless setPos is set, the cell is projected
   * through the layer's level at that cell. An unwalkable target is ignored and the old
   * destination kept. A change of cell ends the player's engagement (kind 5) or the combat attack,
   * for actors in the player's world, and marks the route for rebuilding.
   */
  private void setTarget(short x, short y, boolean setPos)
  {
    short targetCol = x; short targetRow = y;
    if ((!setPos) && (TileMath.mapMode == 1)) {
      targetCol = Projection.toCol(x, TileMath.projection.offset(TileMath.layer.cellLevel(y, x)));
      targetRow = Projection.toRow(y, TileMath.projection.offset(TileMath.layer.cellLevel(y, x)));
    }
    if (!TileMath.isWalkable(targetRow, targetCol)) return;
    this.destCol = targetCol;
    this.destRow = targetRow;
    this.stuckCounter = 0;
    if ((this.destCol != this.col) || (this.destRow != this.row)) {
      if (Client.instance.player.worldId == this.worldId) {
        if (this.kind == 5) {
          PlayerState.getInstance().engaged = false;
        } else if (Client.instance.combat != null) {
          Client.instance.combat.attacking = false;
        }
      }
      this.pathDirty = true;
    }
  }

  /**
   * Waypoints are cleared after setting the target, so a direct destination cancels any queued
   * ones.
   */
  public final void setDestination(short x, short y, boolean setPos)
  {
    setTarget(x, y, setPos);
    this.waypoints.removeAllElements();
  }

  /**
   * Converts pixels to a cell in the current map mode. Mode 1 reads the layer grid and lets
   * setTarget project the cell; other modes do nothing.
   */
  public final void setTargetAt(int newX, int newY)
  {
    if (TileMath.mapMode == 1) {
      setDestination(TileMath.layer.toCol(newX, newY), TileMath.layer.toRow(newX, newY), false);
      return;
    }
    if (TileMath.mapMode == 0) {
      setDestination(TileMath.toCol(newX, newY), TileMath.toRow(newX, newY), true);
    }
  }

  /**
   * The UI reactions compare the old this.state with newState, so they run before the assignment.
   * Leaving state 2 calls Notifier.send with 98 for any actor; for one in the player's world it
   * also closes the panel, respawns, refreshes the menu and returns the client to mode 0.
   */
  public final void setState(byte newState)
  {
    if (this.worldId == Client.instance.player.worldId) {
      if ((this.state == 2) && (newState != 2)) {
        Notifier.send(this, 98, true);
        ((GameView)Client.instance).closePanel();
        PlayerState.getInstance().respawn();
        ((GameView)Client.instance).refreshMenu(true);
        Client.setMode((byte) 0);
        GlobalFlags.redraw = true;
      } else if ((this.state == 9) && (newState != 9)) {
        ((GameView)Client.instance).closePanel();
        ((GameView)Client.instance).refreshMenu(true);
      } else if ((this.state != 9) && (newState == 9)) {
        ((GameView)Client.instance).refreshMenu(true);
      } else if (newState == 12) {
        ((GameView)Client.instance).refreshMenu(true);
      } else if ((this.state == 11) && (newState != 11)) {
        ((GameView)Client.instance).refreshMenu(true);
      }
    } else if ((this.state == 2) && (newState != 2)) {
      Notifier.send(this, 98, true);
    }

    this.state = newState;
    // States 1 and 3 to 8 each replace the task and return. Every other state falls through to the
    // final stopTask, which cancels any task left from before.
    switch (newState) {
    case 0:
      setAction((byte) 0);
      break;
    case 1:
      replaceTask(95);
      return;
    case 2:
      // When this actor is the selected target, the selection moves to the player.
      if (this == ObjectRegistry.target) {
        ObjectRegistry.setTarget(Client.instance.player, false);
      }
      setAction((byte) 3);

      if (this.worldId == Client.instance.player.worldId)
        Client.instance.showDialog("/xml/deathatn.xml");
      stopTask();
      setAction((byte) 3);
      // frameIndex restarts so action 3 plays from its first frame.
      this.frameIndex = 0;
      break;
    case 3:
      replaceTask(93);
      return;
    case 4:
      replaceTask(92);
      return;
    case 5:
      replaceTask(97);
      return;
    case 6:
      replaceTask(22);
      return;
    case 7:
      replaceTask(96);
      return;
    case 8:
      replaceTask(94);
      return;
    case 9:
      setAction((byte) 7);
      break;
    default:
      break;
    }

    stopTask();
  }

  /**
   * Stores the id in the first empty slot. When all ten slots are used, the id is dropped.
   */
  public final void addEffect(short effectId)
  {
    int limit = this.effects.length;
    for (short index = 0; index < limit; index = (short)(index + 1))
      if (this.effects[index] == 0) {
        this.effects[index] = effectId;
        return;
      }
  }

  /**
   * Clears only the first slot holding the id; any duplicates stay.
   */
  public final void removeEffect(short effectId)
  {
    int limit = this.effects.length;
    for (short index = 0; index < limit; index = (short)(index + 1))
      if (this.effects[index] == effectId) {
        this.effects[index] = 0;
        return;
      }
  }

  /**
   * Mode 0 picks a direction from the current cell and steps unless the actor has arrived or was
   * just placed. Mode 1 follows route nodes and steps only when the next node is adjacent or
   * reached.
   */
  public final void chooseMove(byte moveMode)
  {
    switch (moveMode)
    {
    case 0:
      // At the destination the actor idles, unless a special action is playing; that action is
      // left to finish and no step is taken.
      if ((this.destRow == this.row) && (this.destCol == this.col)) {
        if (!isSpecialState(this.action)) {
          setAction((byte) 0);
          return;
        }
        break;
      }
      // After 60 calls without arriving, the pixels jump to TileMath.cellX and cellY of the
      // destination cell, without using the map layer.
      if (this.stuckCounter >= 60) {
        this.tileX = (short)TileMath.cellX(this.destRow, this.destCol);
        this.tileY = (short)TileMath.cellY(this.destRow, this.destCol);
        setAction((byte) 0);
        this.stuckCounter = 0;
        return;
      }
      boolean found = false;
      // look for a diagonal leading to the destination
      for (int step = 0; (!found) && (step < 20); step++) {
        // Each branch tests whether the destination lies step cells away along one diagonal; e.g.
        // dest (5,5) and current (3,3) match here at step 2. tryStepDir faces the diagonal when
        // its cell is walkable, and tryRoute otherwise tries two other directions. This first
        // branch ends the search on any outcome. The others end it only on a successful tryRoute,
        // or on a diagonal step with at least one open orthogonal neighbour.
        if ((this.destCol - step == this.col) && (this.destRow - step == this.row)) {
          if (tryStepDir((byte) 1)) {
            if (!canStepDir(this.col, this.row, 1)) {
              found = true;
              break;
            }
          } else if (tryRoute((byte) 6, (byte) 0, (byte) 7, (byte) 1)) {
            found = true;
            break;
          }
          found = true;
          break;
        }
        if ((this.destCol + step == this.col) && (this.destRow + step == this.row)) {
          if (tryStepDir((byte) 0)) {
            if (!canStepDir(this.col, this.row, 0)) {
              found = true;
              break;
            }
          } else if (tryRoute((byte) 4, (byte) 1, (byte) 5, (byte) 0)) {
            found = true;
            break;
          }
        } else if ((this.destCol - step == this.col) && (this.destRow + step == this.row)) {
          if (tryStepDir((byte) 2)) {
            if (!canStepDir(this.col, this.row, 2)) {
              found = true;
              break;
            }
          } else if (tryRoute((byte) 4, (byte) 1, (byte) 6, (byte) 0)) {
            found = true;
            break;
          }
        } else if ((this.destCol + step == this.col) && (this.destRow - step == this.row)) {
          if (tryStepDir((byte) 3)) {
            if (!canStepDir(this.col, this.row, 3)) {
              found = true;
              break;
            }
          } else if (tryRoute((byte) 7, (byte) 1, (byte) 5, (byte) 0)) {
            found = true;
            break;
          }
        }
      }
      // With no diagonal match, a shared row or column is walked straight, with a tryRoute
      // sidestep when the next cell is blocked.
      if (!found) {
        boolean straight;
        if (this.destCol == this.col) {
          if (this.destRow > this.row) {
            if (TileMath.isWalkable(this.row + 1, this.col)) {
              setDirection((byte) 7);
              straight = true;
            } else {
              straight = tryRoute((byte) 6, (byte) 1, (byte) 5, (byte) 1);
            }
          } else if (this.destRow < this.row) {
            if (TileMath.isWalkable(this.row - 1, this.col)) {
              setDirection((byte) 4);
              straight = true;
            } else {
              straight = tryRoute((byte) 6, (byte) 1, (byte) 5, (byte) 1);
            }
          } else {
            straight = false;
          }
        } else if (this.destRow == this.row) {
          if (this.destCol > this.col) {
            if (TileMath.isWalkable(this.row, this.col + 1)) {
              setDirection((byte) 6);
              straight = true;
            } else {
              straight = tryRoute((byte) 4, (byte) 0, (byte) 7, (byte) 0);
            }
          } else if (this.destCol < this.col) {
            if (TileMath.isWalkable(this.row, this.col - 1)) {
              setDirection((byte) 5);
              straight = true;
            } else {
              straight = tryRoute((byte) 4, (byte) 0, (byte) 7, (byte) 0);
            }
          } else {
            straight = false;
          }
        } else {
          straight = false;
        }
        // If still blocked, turnSide decides whether to close the row gap or the column gap, and
        // findFreeDir supplies any open neighbour as a last resort.
        if (!straight) {
          if (this.turnSide == 1) {
            if (this.destRow > this.row) {
              if (!tryStepDir((byte) 7) && !tryRoute((byte) 5, (byte) 1, (byte) 5, (byte) 1)) {
                setDirection(findFreeDir());
              }
            } else if ((this.destRow < this.row) && !tryStepDir((byte) 4)
                && !tryRoute((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
              setDirection(findFreeDir());
            }
          } else if (this.turnSide == 0) {
            if (this.destCol > this.col) {
              if (!tryStepDir((byte) 6) && !tryRoute((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                setDirection(findFreeDir());
              }
            } else if ((this.destCol < this.col) && !tryStepDir((byte) 5)
                && !tryRoute((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
              setDirection(findFreeDir());
            }
          }
        }
      }
      // A step is taken in the resulting facing even when no direction was found, and stuckCounter
      // counts the attempt.
      advance();
      this.stuckCounter = (byte)(this.stuckCounter + 1);
      return;
    case 1:
      // On arrival the route is dropped and the next waypoint, if any, becomes the destination.
      // destRow and destCol are set before setTarget, so they hold the waypoint even when
      // setTarget rejects an unwalkable cell.
      if ((this.row == this.destRow) && (this.col == this.destCol)) {
        Client.autoMoving = false;
        this.route.removeAllElements();
        if (this.waypoints.size() == 0) { return; }
        short[] point = (short[])this.waypoints.elementAt(0);
        this.destRow = point[0];
        this.destCol = point[1];
        this.waypoints.removeElementAt(0);
        if (TileMath.mapMode == 1) {
          setTarget(point[1], point[0], false);
        } else if (TileMath.mapMode == 0) {
          setTarget(point[1], point[0], true);
        }
      }
      // The route is rebuilt only once per destination change.
      if (this.pathDirty)
      {
        this.route = TileMath.findPath(this.row, this.col, this.destRow, this.destCol);

        this.pathDirty = false;
      }
      boolean moved = true;
      // Before walking, an actor in the player's world may stop to fight. Ordinary kinds start
      // auto attack when the target is within baseRange + range + the target's range, e.g. 2 + 5 +
      // 5 = 12. Kinds 4 and 5 engage when auto-chase finds the target within range 2.
      if (Client.instance.player.worldId == this.worldId) {
        if ((this.kind != 5) && (this.kind != 4)) {
          if (Client.instance.combat.autoAttack) {
            GameActor target = ObjectRegistry.target;
            PlayerState.getInstance();
            if (ObjectRegistry.isWithin(target, PlayerState.baseRange + this.range + ObjectRegistry.target.range)) {
              Client.instance.combat.attacking = true;
              this.route.removeAllElements();
              return;
            }
          }
        } else if ((PlayerState.getInstance().autoChase) && (PlayerState.getInstance().inRange((byte) 2))) {
          PlayerState.getInstance().engaged = true;
          this.route.removeAllElements();
          return;
        }
      }
      // The last element is the next node, and its cell packs row * cols + col; with cols 50, cell
      // 123 is column 23, row 2. Standing on the node removes it, and the step below still goes
      // ahead in the current facing. A node that is not adjacent cancels this step.
      if (this.route.size() > 0) {
        Client.autoMoving = true;
        int pathIndex = this.route.size() - 1;
        PathNode node = (PathNode)this.route.elementAt(pathIndex);
        int px = node.cell % TileMath.cols;
        int py = node.cell / TileMath.cols;
        if ((this.col == px) && (this.row == py)) {
          this.route.removeElementAt(pathIndex);
        }
        else if ((this.col == px - 1) && (this.row == py - 1))
          setDirection((byte) 1);
        else if ((this.col == px + 1) && (this.row == py + 1))
          setDirection((byte) 0);
        else if ((this.col == px + 1) && (this.row == py - 1))
          setDirection((byte) 3);
        else if ((this.col == px - 1) && (this.row == py + 1))
          setDirection((byte) 2);
        else if ((this.col == px) && (this.row == py - 1))
          setDirection((byte) 7);
        else if ((this.col == px) && (this.row == py + 1))
          setDirection((byte) 4);
        else if ((this.col == px - 1) && (this.row == py))
          setDirection((byte) 6);
        else if ((this.col == px + 1) && (this.row == py)) {
          setDirection((byte) 5);
        }
        else {
          moved = false;
        }
        // arrived is set while heading to the final node with no waypoints left.
        if ((pathIndex == 0) && (this.waypoints.size() == 0))
          PlayerState.getInstance().arrived = true;
      } else {
        // An empty route pops the next waypoint and returns; the step comes on a later call, after
        // the route is built.
        if (this.waypoints.size() > 0) {
          short[] point = (short[])this.waypoints.elementAt(0);
          this.destRow = point[0];
          this.destCol = point[1];
          this.waypoints.removeElementAt(0);
          if (TileMath.mapMode == 1) {
            setTarget(point[1], point[0], false);
            return;
          }
          if (TileMath.mapMode == 0) {
            setTarget(point[1], point[0], true);
          }
          return;
        }
        // With nothing left to follow, auto-moving stops and the arrival tip is shown once.
        moved = false;
        Client.autoMoving = false;
        if (Client.showArrivalTip) {
          Client.showMessage(Resources.texts[318], 4);
          Client.showArrivalTip = false;
        }
      }
      if (moved) advance();
      break;
    default:
      break;
    }
  }

  /**
   * Steers in pixels toward one target cell, like update's path-step steering; update uses it for
   * actors outside kinds 3, 4 and 5 that have a path. It returns without moving when already on
   * the cell or when the cell is out of range.
   */
  private void setTryPath(int row, int col, byte mode)
  {
    if (mode == 0) {
      if ((col == this.col) && (row == this.row)) return;
      if ((col < 0) || (col > TileMath.cols) || (row < 0) || (row > TileMath.rows)) return;
    } else {
      if ((col == this.layerCol) && (row == this.layerRow)) return;
      if ((col < 0) || (col > TileMath.layer.cols) || (row < 0) || (row > TileMath.layer.rows)) return;
    }
    int deltaX;
    int deltaY;
    if (mode == 0) {
      int tgtX = TileMath.cellX(row, col);
      int tgtY = TileMath.cellY(row, col);
      deltaX = tgtX - this.tileX;
      deltaY = tgtY - this.tileY;
    } else {
      int tgtX = TileMath.layer.cellX(row, col);
      int tgtY = TileMath.layer.cellY(row, col);
      deltaX = tgtX - this.layerX;
      deltaY = tgtY - this.layerY;
    }
    byte orientation = (byte)(this.direction % 4);
    int secondaryDir = -1;
    if (abs(deltaX) - abs(deltaY) >= 2 * TileMath.halfTileWidth) {
      if (deltaX > 0) orientation = 3; else if (deltaX < 0) orientation = 2;
    } else if ((abs(deltaX) - abs(deltaY) > 0) && (abs(deltaX) - abs(deltaY) < 2 * TileMath.halfTileWidth)) {
      if (abs(deltaX) >= abs(deltaY)) {
        if (deltaX >= 0) orientation = 3; else if (deltaX < 0) orientation = 2; else
          orientation = -1;
        if (deltaY > 0) secondaryDir = 1; else if (deltaY < 0) secondaryDir = 0; else
          secondaryDir = -1;
      } else if (abs(deltaX) < abs(deltaY)) {
        if (deltaY > 0) orientation = 1; else if (deltaY < 0) orientation = 0;
        if (deltaX > 0) secondaryDir = 3; else if (deltaX < 0) secondaryDir = 2; else
          secondaryDir = -1;
      }
    } else if (abs(deltaY) - abs(deltaX) >= 2 * TileMath.halfTileHeight) {
      if (deltaY > 0) orientation = 1; else if (deltaY < 0) orientation = 0;
    } else if ((abs(deltaY) - abs(deltaX) > 0) && (abs(deltaY) - abs(deltaX) < 2 * TileMath.halfTileHeight)) {
      if (abs(deltaY) >= abs(deltaX)) {
        if (deltaY >= 0) orientation = 1; else if (deltaY < 0) orientation = 0; else
          orientation = -1;
        if (deltaX > 0) secondaryDir = 3; else if (deltaX < 0) secondaryDir = 2; else
          secondaryDir = -1;
      } else if (abs(deltaY) < abs(deltaX)) {
        if (deltaX > 0) orientation = 3; else if (deltaX < 0) orientation = 2;
        if (deltaY > 0) secondaryDir = 1; else if (deltaY < 0) secondaryDir = 0; else
          secondaryDir = -1;
      }
    }
    if (orientation < 0) {
      if (secondaryDir >= 0) {
        orientation = (byte)secondaryDir;
        secondaryDir = -1;
      } else {
        orientation = 1;
      }
    }
    // a reversal is delayed for a few steps by turning sideways first
    if (orientation != this.lastDir) {
      if ((this.lastDir == 0) && (orientation == 1)) {
        this.pendingDir = orientation;
        if (secondaryDir != -1) this.nextDir = (byte)secondaryDir; else this.nextDir = 3;
      } else if ((this.lastDir == 1) && (orientation == 0)) {
        this.pendingDir = orientation;
        if (secondaryDir != -1) this.nextDir = (byte)secondaryDir; else this.nextDir = 2;
      } else if ((this.lastDir == 2) && (orientation == 3)) {
        this.pendingDir = orientation;
        if (secondaryDir != -1) this.nextDir = (byte)secondaryDir; else this.nextDir = 1;
      } else if ((this.lastDir == 3) && (orientation == 2)) {
        this.pendingDir = orientation;
        if (secondaryDir != -1) this.nextDir = (byte)secondaryDir; else this.nextDir = 0;
      }
    }
    if (this.pendingDir != -1) {
      this.turnCount += 1;
      orientation = this.nextDir;
      if (this.turnCount >= 5) {
        this.turnCount = 0;
        orientation = this.pendingDir;
        this.pendingDir = -1;
        this.nextDir = -1;
      }
    }
    setDirection(orientation);
    this.lastDir = orientation;
    // Mode 0 moves and refreshes only the base cell; other modes refresh the layer cell too.
    if (mode == 0) {
      if ((col >= 0) && (col <= TileMath.cols) && (row >= 0) && (row <= TileMath.rows)) {
        nudge(orientation);
        nudge(secondaryDir);
      }
      setCell(TileMath.toCol(this.tileX, this.tileY), TileMath.toRow(this.tileX, this.tileY));
      return;
    }
    if ((col >= 0) && (col <= TileMath.layer.cols) && (row >= 0) && (row <= TileMath.layer.rows)) {
      nudge(orientation);
      nudge(secondaryDir);
    }
    setCell(TileMath.toCol(this.tileX, this.tileY), TileMath.toRow(this.tileX, this.tileY));
    setLayerCell(TileMath.layer.toCol(this.layerX, this.layerY), TileMath.layer.toRow(this.layerX, this.layerY));
  }

  private static int abs(int value) {
    return value < 0 ? -value : value;
  }

  /**
   * Moves one step on a single axis for orientations 0 to 3. Any other value, such as a
   * secondaryDir of -1, moves nothing but still sets action 1.
   */
  private void nudge(int direction) {
    setAction((byte) 1);
    switch (direction) {
    case 0:
      this.tileY = (short)(this.tileY - this.stepSize[1]);
      this.layerY -= this.stepSize[1];
      break;
    case 1:
      this.tileY = (short)(this.tileY + this.stepSize[1]);
      this.layerY += this.stepSize[1]; break;
    case 2:
      this.tileX = (short)(this.tileX - this.stepSize[0]);
      this.layerX -= this.stepSize[0]; break;
    case 3:
      this.tileX = (short)(this.tileX + this.stepSize[0]);
      this.layerX += this.stepSize[0];
    }
  }

  /**
   * Moves one step in the current facing: 0 to 3 along one axis, 4 to 7 along both, with tile and
   * layer pixels kept together. E.g. facing 7 from (100, 50) with stepSize {4, 2} ends at (104,
   * 52).
   */
  private void advance()
  {
    setAction((byte) 1);
    switch (this.direction) {
    case 0:
      this.tileY = (short)(this.tileY - this.stepSize[1]);
      this.layerY -= this.stepSize[1];
      break;
    case 1:
      this.tileY = (short)(this.tileY + this.stepSize[1]);
      this.layerY += this.stepSize[1];
      break;
    case 2:
      this.tileX = (short)(this.tileX - this.stepSize[0]);
      this.layerX -= this.stepSize[0];
      break;
    case 3:
      this.tileX = (short)(this.tileX + this.stepSize[0]);
      this.layerX += this.stepSize[0];
      break;
    case 7:
      this.tileX = (short)(this.tileX + this.stepSize[0]);
      this.tileY = (short)(this.tileY + this.stepSize[1]);
      this.layerX += this.stepSize[0];
      this.layerY += this.stepSize[1];
      break;
    case 4:
      this.tileX = (short)(this.tileX - this.stepSize[0]);
      this.tileY = (short)(this.tileY - this.stepSize[1]);
      this.layerX -= this.stepSize[0];
      this.layerY -= this.stepSize[1];
      break;
    case 5:
      this.tileX = (short)(this.tileX + this.stepSize[0]);
      this.tileY = (short)(this.tileY - this.stepSize[1]);
      this.layerX += this.stepSize[0];
      this.layerY -= this.stepSize[1];
      break;
    case 6:
      this.tileX = (short)(this.tileX - this.stepSize[0]);
      this.tileY = (short)(this.tileY + this.stepSize[1]);
      this.layerX -= this.stepSize[0];
      this.layerY += this.stepSize[1]; }
  }

  /**
   * Returns true only when both orthogonal cells beside the diagonal dir are unwalkable; for dir 1
   * those are (row+1, col) and (row, col+1). Any other dir gives false.
   */
  private static boolean canStepDir(int col, int row, int dir) {
    switch (dir) {
    case 0:
      if ((TileMath.isWalkable(row - 1, col)) || (TileMath.isWalkable(row, col - 1))) return false; return true;
    case 1:
      if ((TileMath.isWalkable(row + 1, col)) || (TileMath.isWalkable(row, col + 1))) return false; return true;
    case 2:
      if ((TileMath.isWalkable(row - 1, col)) || (TileMath.isWalkable(row, col + 1))) return false; return true;
    case 3:
      if ((TileMath.isWalkable(row + 1, col)) || (TileMath.isWalkable(row, col - 1))) return false; return true;
    }return false;
  }

  /**
   * Faces dir and records side in turnSide, but only when that neighbour cell is walkable.
   */
  private boolean tryDirection(byte dir, byte side)
  {
    if (TileMath.isWalkable(this.row + dirOffsets[dir][0], this.col + dirOffsets[dir][1])) {
      setDirection(dir);
      this.turnSide = side;
      return true;
    }
    return false;
  }

  /**
   * A coin flip decides whether index1 is tried before index2; if both fail, index1 is tried once
   * more. Only the successful direction's side is stored.
   */
  private boolean tryRoute(byte index1, byte side1, byte index2, byte side2) {
    if (Resources.random(2) == 0) {
      if (tryDirection(index1, side1)) {
        return true;
      }
    }
    if (tryDirection(index2, side2)) {
      return true;
    }
    if (tryDirection(index1, side1)) {
      return true;
    }
    return false;
  }

  /**
   * Like tryDirection, but turnSide is left unchanged.
   */
  private boolean tryStepDir(byte dir)
  {
    if (TileMath.isWalkable(this.row + dirOffsets[dir][0], this.col + dirOffsets[dir][1])) {
      setDirection(dir);
      return true;
    }
    return false;
  }

  /**
   * Scans directions from 1, never 0, and returns the first walkable neighbour, or -1, which
   * setDirection turns into 1.
   */
  private byte findFreeDir() {
    int limit = dirOffsets.length;
    for (byte dir = 1; dir < limit; dir = (byte)(dir + 1)) {
      if (TileMath.isWalkable(this.row + dirOffsets[dir][0], this.col + dirOffsets[dir][1])) {
        return dir;
      }
    }
    return -1;
  }

  /**
   * Draws in this order: target marker and path ellipse, attachment layer 0, the body by kind,
   * attachment layer 1, markers and name, then at most one popup. It also lowers peakHeight and,
   * in state 2, releases the attachment.
   */
  public void paint(Graphics g)
  {
    // The target marker alternates between two icons as Client.tick changes.
    if ((this == ObjectRegistry.target) && (!this.hasPath)) {
      int baseX = getScreenX();
      int baseY = getScreenY();
      if (this.hostile)
        Client.icons.draw(g, 886 + Client.tick % 2, baseX - 20, baseY - 13, 0);
      else {
        Client.icons.draw(g, 888 + Client.tick % 2, baseX - 20, baseY - 13, 0);
      }
    }
    if (this.hasPath) {
      g.setColor(3224372);
      g.fillArc(getScreenX(), getScreenY(), 20, 15, 0, 360);
    }
    // E.g. a peakHeight of 10 over a cell of height 4 becomes 8, 6 and then 4 on the next three
    // paints.
    byte height = TileMath.heightAt(this.row, this.col);
    if (this.peakHeight > height)
      this.peakHeight = ((byte)(this.peakHeight - 2));
    else {
      this.peakHeight = height;
    }
    if ((this.state == 2) && (this.attachment != null)) {
      ObjectRegistry.release(this.attachment.worldId);
    }
    if ((this.attachment != null) && (this.attachment.layer == 0)) {
      this.attachment.paint(g);
    }
    switch (this.kind) {
    case 0: {
      // The frame index is wrapped here too, because setAction or setDirection may have switched
      // to a shorter motion since advanceFrame ran. clampLevel puts directions 2 to 7 in column 2,
      // and isMirrored flips 3, 5 and 7.
      if (this.frameIndex >= motionTable[sortTable[this.action][clampLevel(this.direction)]].length)
        this.frameIndex = 0;
      if ((!animate) && (this != ObjectRegistry.target)) break;
      int y;
      // A kind 0 actor on a path is drawn 50 pixels above its tile position.
      if (this.hasPath)
        y = this.tileY - TileMath.cameraY - 50;
      else {
        y = getScreenY();
      }
      drawSprite(g, images, motionTable[sortTable[this.action][clampLevel(this.direction)]][this.frameIndex], tileSheet, this.offsets, getScreenX(), y, isMirrored());

      break;
    }
    case 2:
    case 3:
    case 9:
    case 10: {
      // Ids of 1000 and above use the shared equipment tables with this actor's offsets. Lower ids
      // use their own lists; e.g. action 1 facing 5 reads sortLists entry 1 * 3 + 2 = 5.
      if (this.spriteId >= 1000) {
        if (this.frameIndex >= motionTable[sortTable[this.action][clampLevel(this.direction)]].length)
          this.frameIndex = 0;
        drawSprite(g, images, motionTable[sortTable[this.action][clampLevel(this.direction)]][this.frameIndex], tileSheet, this.offsets, getScreenX(), getScreenY(), isMirrored());
        break;
      }
      if (this.frameIndex >= ((short[])getMotions(this.spriteId).elementAt(((short[])sortLists
        .elementAt(this.spriteId))[(this.action * 3 + clampLevel(this.direction))])).length)
        this.frameIndex = 0;
      // The frame's horizontal and vertical extents size drawFrame's cache buffer and place it on
      // screen.
      int[] frameOffsets = getFrameOffsets(((short[])getMotions(this.spriteId).elementAt(((short[])sortLists
        .elementAt(this.spriteId))[(this.action * 3 + clampLevel(this.direction))]))[this.frameIndex], this.spriteId);
      int[] frameBounds = getFrameBounds((int)((short[])getMotions(this.spriteId).elementAt(((short[])sortLists
        .elementAt(this.spriteId))[(this.action * 3 + clampLevel(this.direction))]))[this.frameIndex], this.spriteId);

      drawFrame(g, getImage(this.spriteId), getFrames(this.spriteId), ((short[])getMotions(this.spriteId).elementAt(((short[])sortLists
        .elementAt(this.spriteId))[(this.action * 3 + clampLevel(this.direction))]))[this.frameIndex], getTiles(this.spriteId), getScreenX(),
        getScreenY(), frameOffsets, frameBounds, isMirrored());
      break;
    }
    case 4:
    case 5: {
      if (this.frameIndex >= motionTable[sortTable[this.action][clampLevel(this.direction)]].length)
        this.frameIndex = 0;
      int y;
      // On a path the sprite is lifted by the third value of the head step instead of using the
      // normal screen y.
      if ((this.hasPath) && (this.pathSteps != null) && (this.pathSteps.size() > 0)) {
        int[] step = (int[])this.pathSteps.elementAt(0);
        int delta = step[2];
        y = this.tileY - TileMath.cameraY - delta;
      } else {
        y = getScreenY();
      }

      drawSprite(g, images, motionTable[sortTable[this.action][clampLevel(this.direction)]][this.frameIndex], tileSheet, this.offsets, getScreenX(), y, isMirrored());

      break;
    }
    default:
      break;
    }

    if ((this.attachment != null) && (this.attachment.layer == 1)) {
      this.attachment.paint(g);
    }
    getScreenX();
    getScreenY();
    // Kinds 5 and 0 get a marker above the name: an animated icon when this is the player's
    // target, otherwise a team bar at graphicsLevel 0 plus an icon chosen by side.
    if ((this.kind == 5) || (this.kind == 0)) {
      int y;
      if ((this.hasPath) && (this.pathSteps != null) && (this.pathSteps.size() > 0)) {
        int[] step = (int[])this.pathSteps.elementAt(0);
        int delta = step[2];
        y = this.tileY - TileMath.cameraY - delta;
      } else if ((this.hasPath) && (this.pathSteps == null)) {
        y = this.tileY - TileMath.cameraY - 50;
      }
      else {
        y = getScreenY();
      }
      if (this.worldId == PlayerState.getInstance().targetId) {
        Client.icons.draw(g, 853 + Client.tick % 3, getScreenX() - 5, y - this.heightOffset + Client.labelOffset - 1, 0);
      } else {
        if (Client.graphicsLevel == 0) {
          g.setColor(barColors[this.teamIndex]);
          g.fillRect(getScreenX() - 6, y - this.heightOffset + Client.labelOffset, 10, 5);
        }
        if (this.side == 0) {
          Client.icons.draw(g, 856 + Client.tick % 3, getScreenX() - 3, y - this.heightOffset + Client.labelOffset - 1, 0);
        }
        else {
          Client.icons.draw(g, 859 + Client.tick % 3, getScreenX() - 3, y - this.heightOffset + Client.labelOffset - 1, 0);
        }
      }
    }
    // A non-hostile kind 2 actor always shows a name, shortened to its first character when
    // labelMode is set and it is not the target. Kind 9 never gets a name.
    if ((this.kind == 2) && (!this.hostile))
    {
      if ((WorldObject.labelMode != 0) && (this != ObjectRegistry.target))
        Resources.drawText(g, this.name.substring(0, 1), getScreenX(), getScreenY() - this.heightOffset, 0, 22781, 17);
      else
        Resources.drawText(g, this.name, getScreenX(), getScreenY() - this.heightOffset, 0, 22781, 17);
    }
    else if ((this.kind != 9) && ((WorldObject.labelMode == 0) || (this == ObjectRegistry.target))) {
      int nameColor = 16776960; //0xFFFF00
      if (this.colorMode == 1)
        nameColor = 16711935; //0xFF00FF
      // Hostility overrides the colour mode, and kind 2 uses its own colour in both cases.
      if (this.hostile) {
        nameColor = 16711680; //0xFF0000
        if ((this.kind == 2) && (this.state == 14))
          nameColor = 16758456; //0xFFB6B8
      }
      else if (this.kind == 2) {
        nameColor = 22781;
      }
      int y;
      if ((this.hasPath) && (this.pathSteps != null) && (this.pathSteps.size() > 0)) {
        int[] step = (int[])this.pathSteps.elementAt(0);
        int delta = step[2];
        y = this.tileY - TileMath.cameraY - delta;
      } else if ((this.hasPath) && (this.pathSteps == null)) {
        y = this.tileY - TileMath.cameraY - 50;
      }
      else {
        y = getScreenY();
      }
      int titleWidth = 0;
      int subtitleWidth = 0;
      if (this.titleText != null) titleWidth = Metrics.font.stringWidth(this.titleText);
      if (this.subtitleText != null) subtitleWidth = Metrics.font.stringWidth(this.subtitleText);
      boolean hasLevel = false;
      int nameWidth;
      // A name with a colon after its first character is split. The first part is the main name;
      // the rest, with its first character dropped, is drawn 14 pixels higher, so "ab: cd" gives
      // "ab" and "cd".
      if (this.name.indexOf(":") > 0) {
        String[] parts = Resources.split(this.name, ":");
        nameWidth = Metrics.font.stringWidth(parts[0]);
        parts[1] = parts[1].substring(1);
        if (parts[1] != null) {
          hasLevel = true;
        }
        // The main name is shifted right by half the title and subtitle widths, leaving room for
        // them on its left.
        Resources.drawText(g, parts[0], getScreenX() + (titleWidth >> 1) + (subtitleWidth >> 1), y - this.heightOffset, 0, nameColor, 17);

        Resources.drawText(g, parts[1], getScreenX(), y - this.heightOffset - (hasLevel ? 14 : 0), 0, nameColor, 17);
      } else {
        nameWidth = Metrics.font.stringWidth(this.name);
        Resources.drawText(g, this.name, getScreenX() + (titleWidth >> 1) + (subtitleWidth >> 1), y - this.heightOffset, 0, nameColor, 17);
      }
      if ((this.kind == 5) || (this.kind == 0)) {
        // Title and subtitle are drawn left of the name; the subtitle moves one icon width further
        // left when a title is present.
        if (this.titleText != null) Resources.drawText(g, this.titleText, getScreenX() - (nameWidth >> 1) - (Client.iconWidth >> 1) + 4, y - this.heightOffset, 0, 65297, 17);
        if (this.subtitleText != null) {
          int subX;
          if (this.titleText == null) subX = getScreenX() - (nameWidth >> 1) - (Client.iconWidth >> 1); else
            subX = getScreenX() - (nameWidth >> 1) - (Client.iconWidth >> 1) - Client.iconWidth;
          Resources.drawText(g, this.subtitleText, subX, y - this.heightOffset, 0, 16711934, 17);
        }
      }
    }
    // only the first active popup is drawn each frame
    byte slot = 0;
    while (slot < 5) {
      if (this.popupValue[slot] > 0) {
        if (Client.useIcons) {
          // With icons on, types 2 and 4 show fixed icons, and in states 3 to 8 any other type
          // shows one icon. Otherwise type 1 shows an icon and the rest show digits centred on the
          // actor, 10 pixels per glyph.
          if (this.popupType[slot] == 2) {
            Client.icons.draw(g, 898, getScreenX() - 8, getScreenY() - 30 - this.popupRise[slot], 0);
          } else if (this.popupType[slot] == 4) {
            Client.icons.draw(g, 899, getScreenX() - 8, getScreenY() - 30 - this.popupRise[slot], 0);
          } else if ((this.state != 4) && (this.state != 3) && (this.state != 5)
            && (this.state != 6) && (this.state != 7) && (this.state != 8))
          {
            if (this.popupType[slot] == 1) {
              Client.icons.draw(g, 841, getScreenX() - 8, getScreenY() - 30 - this.popupRise[slot], 0);
            } else {
              drawDigits(g, getScreenX() - (countDigits(this.popupValue[slot]) * 10 >> 1), getScreenY() - 30 - this.popupRise[slot], this.popupValue[slot], this.popupType[slot], this.hostile, false);
            }
          } else {
            Client.icons.draw(g, 900, getScreenX() - 8, getScreenY() - 30 - this.popupRise[slot], 0);
          }
        }
        else {
          drawDigits(g, getScreenX() - (countDigits(this.popupValue[slot]) * 10 >> 1), getScreenY() - 30 - this.popupRise[slot], this.popupValue[slot], this.popupType[slot], this.hostile, false);
        }
        // The rise grows by 7 per paint below 20 and by 4 after that, and the slot is freed at 30
        // or more. Rises 0, 7, 14, 21, 25 and 29 are drawn, so a popup lasts six paints.
        if (this.popupRise[slot] < 20) {
          this.popupRise[slot] = ((byte)(this.popupRise[slot] + 7));
        }
        else {
          this.popupRise[slot] = ((byte)(this.popupRise[slot] + 4));
        }
        if (this.popupRise[slot] >= 30) {
          this.popupValue[slot] = 0;
          return;
        }
        break;
      }
      // A slot with no popup may hold a floating number, stored negative; non-negative values move
      // on to the next slot.
      if (this.floatValue[slot] >= 0) {
        slot++;
        continue;
      }
      drawDigits(g, getScreenX() - (countDigits(this.floatValue[slot]) * 10 >> 1), getScreenY() - 30 - this.floatRise[slot], this.floatValue[slot], this.floatType[slot], false, true);
      if (this.floatRise[slot] < 20) {
        this.floatRise[slot] = ((byte)(this.floatRise[slot] + 7));
      }
      else {
        this.floatRise[slot] = ((byte)(this.floatRise[slot] + 4));
      }
      if (this.floatRise[slot] >= 30) {
        this.floatValue[slot] = 0;
        return;
      }
      break;
    }
  }

  /**
   * flagB marks a floating number, stored negated, which is made positive again here.
   * digitValues[0] is kept for the sign glyph, and entries from 1 hold the decimal digits, most
   * significant first. E.g. 123 gives four entries: 1 = 123 / 100, 2 = (123 - 100) / 10 and 3 =
   * (123 - 20) % 10.
   */
  private static void drawDigits(Graphics g, int x, int y, int amount, byte level, boolean flagA, boolean flagB)
  {
    if (flagB) amount = 0 - amount;
    byte digits = countDigits(amount);
    byte[] digitValues = new byte[digits];
    for (byte s = 1; s < digits; s = (byte)(s + 1)) {
      if (s == 1) {
        digitValues[s] = (byte)(amount / powerOf10(10, digits - 2));
      } else if (s == digits - 1) {
        digitValues[s] = (byte)((amount - digitValues[(s - 1)] * powerOf10(10, digits - s)) % 10);
      } else {
        int sum = 0;
        for (int idx = 2; idx <= s; idx++)
          sum += digitValues[(idx - 1)] * powerOf10(10, digits - idx);
        digitValues[s] = (byte)((amount - sum) / powerOf10(10, digits - s - 1));
      }
    }
    // The glyph set is chosen in this order: floating, level 3, hostile, default. Each glyph is
    // icon 840 + set + digit.
    int baseSprite;
    if (flagB)
      baseSprite = 61;
    else if (level == 3)
      baseSprite = 22;
    else if (flagA) {
      baseSprite = 33;
    } else {
      baseSprite = 2;
    }
    // the first glyph is the sign
    for (int index = 0; index < digits; index++) {
      if (index == 0) {
        Client.icons.draw(g, baseSprite + 840 + 10, x + index * 10, y, 0);
      } else
        Client.icons.draw(g, baseSprite + 840 + digitValues[index], x + index * 10, y, 0);
    }
  }

  /**
   * Returns one more than the decimal digit count, leaving room for the sign glyph: 7 gives 2 and
   * 45 gives 3. Values of 100000000 or more fail every test and get 1, so only the sign glyph is
   * drawn.
   */
  private static byte countDigits(int value)
  {
    byte result = 1;
    for (byte i = 1; i <= 8; i = (byte)(i + 1)) {
      if (value < powerOf10(10, i)) {
        return (byte)(i + 1);
      }
    }
    return result;
  }

  /**
   * Returns 10 to the power exp for exp of 0 or more; e.g. exp 3 gives 1000.
   */
  private static int powerOf10(int base, int exp) {
    if (exp == 0) return 1;
    int result = 10;
    for (int i = 1; i < exp; i++) {
      result *= 10;
    }
    return result;
  }

  /**
   * isFloating writes to the float slots and negates value, so paint can recognise it. The first
   * free slot (value 0) takes the entry, and when all five are busy slot 0 is overwritten. Type 1
   * stores 1, so the slot counts as used whatever value was given.
   */
  public final void addPopup(byte type, int value, boolean isFloating)
  {
    int[] targetValues = this.popupValue;
    byte[] targetTypes = this.popupType;
    byte[] targetRises = this.popupRise;
    if (isFloating) {
      targetValues = this.floatValue;
      targetTypes = this.floatType;
      targetRises = this.floatRise;
      value = -value;
    }
    boolean replaced = true;
    for (byte i = 0; i < 5; i = (byte)(i + 1)) {
      if (targetValues[i] != 0) continue;
      replaced = false;
      targetTypes[i] = type;
      targetValues[i] = value;
      targetRises[i] = 0;
      if (type == 1) targetValues[i] = 1;
      break;
    }
    if (replaced) {
      targetTypes[0] = type;
      targetValues[0] = value;
      targetRises[0] = 0;
      if (type == 1) targetValues[0] = 1;
    }
  }

  /**
   * Kinds 0, 4 and 5, and kinds 2, 3, 9 and 10 with sprite ids of 1000 or more, step through
   * motionTable; at the end of the motion a special action returns to action 0. Lower ids use
   * their own lists and are first clamped, because the motion may have become shorter since the
   * last call.
   */
  public final void advanceFrame() {
    switch (this.kind) {
    case 0:
    case 4:
    case 5:
      if (++this.frameIndex >= motionTable[sortTable[this.action][clampLevel(this.direction)]].length) {
        this.frameIndex = 0;
        if (isSpecialState(this.action)) {
          setAction((byte) 0);
          return;
        }
      }
      break;
    case 2:
    case 3:
    case 9:
    case 10:
      if (this.spriteId >= 1000) {
        if (++this.frameIndex >= motionTable[sortTable[this.action][clampLevel(this.direction)]].length) {
          this.frameIndex = 0;
          if (isSpecialState(this.action)) {
            setAction((byte) 0);
            return;
          }
          if (this.action == 3) {
            this.frameIndex = 0;
            return;
          }
        }
        break;
      }
      if (this.frameIndex >= ((short[])getMotions(this.spriteId).elementAt(((short[])sortLists
        .elementAt(this.spriteId))[(this.action * 3 + clampLevel(this.direction))])).length)
        this.frameIndex = 0;
      // At the end of the motion, special actions return to 0. Action 3 stays on frame 0, except
      // that kind 2 with an id of 94 or more becomes invisible. Kind 2 actions of 4 or more reset
      // subState and return to 0.
      if (++this.frameIndex >= ((short[])getMotions(this.spriteId).elementAt(((short[])sortLists
        .elementAt(this.spriteId))[(this.action * 3 + clampLevel(this.direction))])).length) {
        this.frameIndex = 0;
        if (isSpecialState(this.action)) {
          setAction((byte) 0);
          return;
        }
        if (this.action == 3) {
          if ((this.kind == 2) && (this.spriteId >= 94)) {
            this.visible = false;
            return;
          }
          break;
        }
        if ((this.kind == 2) && (this.action >= 4)) {
          this.subState = 0;
          setAction((byte) 0);
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * The order matters: locks first, then the special override, the bound mapping, the status
   * variants and finally path action 23, each step able to overwrite the one before. The later
   * steps remap only the requested actions 0, 1 and 4.
   */
  public final void setAction(byte newAction) {
    if (this.kind == 9) System.out.println();
    // While a path holds action 23 no other action is accepted, and a special action cannot be
    // replaced by another special one.
    if ((this.hasPath) && (this.action == 23)) return;
    if ((isSpecialState(this.action)) && (isSpecialState(newAction))) return;
    if (this.kind == 2) {
      if ((this.action >= 4) && (this.subState == 1)) return;
      this.subState = 0;
    }
    this.action = newAction;
    // A special action is replaced by defaultAction when one is set (kind 2 below 1000 keeps the
    // request). It is then replaced by the first set status flag's special row: armored 22,
    // poisoned 26, frozen 30 (26 at graphicsLevel 1), burning 34, and so on through silenced 54
    // and charmed 50.
    if (isSpecialState(this.action)) {
      if (this.defaultAction != 9)
        this.action = this.defaultAction;
      if ((this.kind == 2) && (this.spriteId < 1000))
        this.action = newAction;
      if (this.armored)
        this.action = 22;
      else if (this.poisoned)
        this.action = 26;
      else if (this.frozen) {
        if (Client.graphicsLevel == 1)
          this.action = 26;
        else
          this.action = 30;
      }
      else if (this.burning)
        this.action = 34;
      else if (this.stunned)
        this.action = 38;
      else if (this.sleeping)
        this.action = 42;
      else if (this.confused)
        this.action = 46;
      else if (this.silenced)
        this.action = 54;
      else if (this.charmed) {
        this.action = 50;
      }
    }
    if (this.bound) {
      if (newAction == 0)
        this.action = 8;
      else if (newAction == 1) {
        this.action = 9;
      }
    }
    if (this.action == 3) this.health = 0;
    // Status flags remap actions 0, 1 and 4 to their own rows. From poisoned on, each status uses
    // four consecutive rows for 0, 1, its special row and 4, e.g. burning 32, 33, 34 and 35.
    // Frozen at graphicsLevel 1 borrows poisoned's rows. A status wins over bound because it is
    // applied later.
    if (this.armored) {
      if (newAction == 0) this.action = 5;
      else if (newAction == 1) this.action = 6;
      else if (newAction == 4)
        this.action = 21;
    } else if (this.poisoned) {
      if (newAction == 0) this.action = 24;
      else if (newAction == 1) this.action = 25;
      else if (newAction == 4)
        this.action = 27;
    } else if (this.frozen) {
      if (newAction == 0) {
        if (Client.graphicsLevel == 1) this.action = 24; else
          this.action = 28;
      } else if (newAction == 1) {
        if (Client.graphicsLevel == 1) this.action = 25; else
          this.action = 29;
      } else if (newAction == 4) {
        if (Client.graphicsLevel == 1) this.action = 27; else
          this.action = 31;
      }
    }
    else if (this.burning) {
      if (newAction == 0) this.action = 32;
      else if (newAction == 1) this.action = 33;
      else if (newAction == 4)
        this.action = 35;
    } else if (this.stunned) {
      if (newAction == 0) this.action = 36;
      else if (newAction == 1) this.action = 37;
      else if (newAction == 4)
        this.action = 39;
    } else if (this.sleeping) {
      if (newAction == 0) this.action = 40;
      else if (newAction == 1) this.action = 41;
      else if (newAction == 4)
        this.action = 43;
    } else if (this.confused) {
      if (newAction == 0) this.action = 44;
      else if (newAction == 1) this.action = 45;
      else if (newAction == 4)
        this.action = 47;
    } else if (this.charmed) {
      if (newAction == 0) this.action = 48;
      else if (newAction == 1) this.action = 49;
      else if (newAction == 4)
        this.action = 51;
    } else if (this.silenced) {
      if (newAction == 0) this.action = 52;
      else if (newAction == 1) this.action = 53;
      else if (newAction == 4)
        this.action = 55;
    }
    // A path replaces actions 0, 1 and 4 with 23, after all other mapping.
    if ((this.hasPath) && ((newAction == 0) || (newAction == 1) || (newAction == 4)))
      this.action = 23;
  }

  /**
   * Directions 3, 5 and 7 draw the art of sort column 2 mirrored.
   */
  private boolean isMirrored()
  {
    if ((this.direction == 3) || (this.direction == 5) || (this.direction == 7)) {
      return true;
    }
    return false;
  }

  /**
   * Loads the shared tables only once; a non-null tileSheet means they are already loaded, and the
   * call returns.
   */
  public static void loadCoreData()
  {
    if (tileSheet != null) return;
    tileSheet = Resources.loadTiles("/tile.dat");
    spellData = Resources.loadSpells("/spell.dat");
    frameData = Resources.loadFrames("/frame.dat");
    motionTable = Resources.loadMotions("/motion.dat");
    equipData = Resources.loadEquip("/equip.dat");
    equipGroups = Resources.loadEquipGroups("/eg.dat");
    sortTable = Resources.loadSort("/sort.dat");
  }

  /**
   * Loads the per-sprite lists and npcData only once, guarded by tileSet1.
   */
  public static void loadExtraData()
  {
    if (tileSet1 != null) return;
    tileSet1 = Resources.loadTileList("/tile1.dat", (Vector) null);
    frameSet1 = Resources.loadFrameList("/frame1.dat", (Vector) null);
    motionSet1 = Resources.loadMotionList("/motion1.dat", null);
    sortLists = Resources.loadSortList("/sort1.dat", null);
    npcData = Resources.loadNpcData("/npcData.dat");
  }

  /**
   * The sheet count grows with graphicsLevel: 15 at level 2, 7 at level 1 and 1 otherwise.
   * spellData entries must stay below that count.
   */
  public static void loadSprites() {
    StringUtil.setFolder("role");
    int capacity = Client.graphicsLevel == 2 ? 15 : Client.graphicsLevel == 1 ? 7 : 1;
    images = new Image[capacity];
    for (int i = 0; i < images.length; i++)
      images[i] = StringUtil.loadImage("s" + i + ".png");
    markerImage = StringUtil.loadImage("m.png");
  }

  /**
   * Sets source's facing from its cell offset to target, matching dirOffsets. A differing row and
   * column give 0 to 3, a shared column gives 4 or 7, and a shared row gives 5 or 6. The same cell
   * leaves the facing unchanged.
   */
  public static void faceToward(GameActor source, GameActor target) {
    if ((source.row != target.row) && (source.col != target.col)) {
      if ((source.row > target.row) && (source.col > target.col))
        source.setDirection((byte)0);
      else if ((source.row < target.row) && (source.col < target.col))
        source.setDirection((byte)1);
      else if ((source.row > target.row) && (source.col < target.col))
        source.setDirection((byte)2);
      else if ((source.row < target.row) && (source.col > target.col)) {
        source.setDirection((byte)3);
      }
    }
    else if ((source.row != target.row) && (source.col == target.col)) {
      if (source.row > target.row)
        source.setDirection((byte)4);
      else
        source.setDirection((byte)7);
    }
    else if ((source.row == target.row) && (source.col != target.col)) {
      if (source.col > target.col)
        source.setDirection((byte)5);
      else
        source.setDirection((byte)6);
    }
  }

  /**
   * Draws one frame from a per-sprite list. Each part is three shorts (code, x, y); the code holds
   * the tile index above bit 6, a flip flag when bits 3 to 5 equal 1, and the rotation in bits 0
   * to 2. Tiles are {source x, source y, width << 8 | height}. E.g. code 329 is tile 5, flipped,
   * rotation 1.
   */
  private static void drawFrame(Graphics g, Image sheet, Vector frames, short index, Vector tiles, int x, int y, int[] frameOffsets, int[] frameBounds, boolean flag)
  {
    int[][] mirrorModes = {
      {0, StringUtil.ROT270, StringUtil.ROT180, StringUtil.ROT90},
      {StringUtil.MIRROR, StringUtil.MIRROR_ROT90, StringUtil.MIRROR_ROT180, StringUtil.MIRROR_ROT270}
    };
    Hashtable cacheTable = (Hashtable)ResourceCache.getTable("FRAME");
    // The cache key holds the frame list and the frame index, so each sprite set's frames are
    // cached apart.
    StringBuffer key = new StringBuffer("m" + System.identityHashCode(frames) + "," + index);
    CacheItem cached = null;
    Image buffer = null;
    Graphics bufferGraphics = null;
    // Uncached drawing mirrors part by part: flip toggles, x is negated, and rotations 1 and 3
    // swap through (4 - dir) % 4. With caching, the parts are drawn plain into the buffer and the
    // whole buffer is mirrored instead.
    boolean useBuffer = flag;
    // With caching on, a hit draws the stored image and returns without reading any parts.
    if (Config.cacheFrames) cached = (CacheItem)cacheTable.get(key.toString());
    if (cached != null) {
      Image cachedImage = (Image)cached.getValue();
      StringUtil.drawRegion(g, cachedImage, 0, 0, cachedImage.getWidth(), cachedImage.getHeight(), flag ? StringUtil.MIRROR : 0, flag ? x - (frameOffsets[1] + frameOffsets[0]) : x + frameOffsets[1], y + frameBounds[1], 20);
      return;
    }
    // A buffer is made only when caching is on and the frame has a positive width and height. Its
    // origin is the frame's top-left corner, (frameOffsets[1], frameBounds[1]).
    if ((Config.cacheFrames) && (frameOffsets[0] > 0) && (frameBounds[0] > 0)) {
      int[] pixels = new int[frameOffsets[0] * frameBounds[0]];
      for (int i = 0; i < pixels.length; i++) pixels[i] = 0;
      Image blank = DirectUtils.createImage(frameOffsets[0], frameBounds[0], 0);
      buffer = Resources.prepareImage(blank, 0);
      bufferGraphics = buffer.getGraphics();
    }
    int loops = ((short[])frames.elementAt(index)).length / 3;
    for (int k = 0; k < loops; k++) {
      short tileIdx = (short)(((short[])frames.elementAt(index))[(k * 3)] >> 6);
      if (tileIdx == -1) continue;
      boolean rawFlip = (((short[])frames.elementAt(index))[(k * 3)] & 0x3F) >> 3 == 1;
      boolean flip = rawFlip;
      byte dir = (byte)(((short[])frames.elementAt(index))[(k * 3)] & 0x7);
      byte w = (byte)(((short[])tiles.elementAt(tileIdx))[2] >> 8);
      byte h = (byte)((short[])tiles.elementAt(tileIdx))[2];
      short posX = ((short[])frames.elementAt(index))[(k * 3 + 1)];
      short posY = ((short[])frames.elementAt(index))[(k * 3 + 2)];
      byte dx = 0;
      byte dy = 0;
      byte tw = w;
      byte th = h;
      // Rotations 1 and 3 swap the drawn width and height, and dx and dy move the anchor to match
      // flip and rotation.
      if ((dir == 1) || (dir == 3)) {
        tw = h;
        th = w;
      }

      if (Config.cacheFrames) useBuffer = false;
      if (useBuffer) {
        flip = useBuffer ^ flip;
        posX = (short)-posX;
        dir = (byte)((4 - dir) % 4);
      }
      if (flip) dx = tw;
      switch (dir) {
      case 1:
        dx = tw;
        if (!useBuffer) {
          dy = 0;
          break;
        }
        dy = th;
        break;
      case 2:
        dy = th;
        if (useBuffer) {
          dx = 0;
          break;
        }
        dx = tw;
        break;
      case 3:
        dx = 0;
        if (!useBuffer) dy = th;
        break;
      default:
        break;
      }

      if (bufferGraphics == null) {
        StringUtil.drawRegion(g, sheet, ((short[])tiles.elementAt(tileIdx))[0], ((short[])tiles.elementAt(tileIdx))[1], w, h, mirrorModes[(flip ? 1 : 0)][dir], x + (posX - dx), y + (posY - dy), 20);
      }
      else
        StringUtil.drawRegion(bufferGraphics, sheet, ((short[])tiles.elementAt(tileIdx))[0], ((short[])tiles.elementAt(tileIdx))[1], w, h, mirrorModes[(rawFlip ? 1 : 0)][dir], -frameOffsets[1] + (posX - dx), -frameBounds[1] + (posY - dy), 20);
    }
    // The frame is cached only after the loop ends; a part with tile index -1 is skipped.
    if (buffer != null) {
      // Mirrored placement puts the left edge at x - (minX + width), so the image is the
      // reflection about x. E.g. minX -10 and width 30 span x - 20 to x + 10 instead of x - 10 to
      // x + 20.
      StringUtil.drawRegion(g, buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), flag ? StringUtil.MIRROR : 0, flag ? x - (frameOffsets[1] + frameOffsets[0]) : x + frameOffsets[1], y + frameBounds[1], 20);

      ResourceCache.put("FRAME", key.toString(), new CacheItem(buffer));
    }
  }

  /**
   * Builds a figure from equipment layers. Each part names a slot; equipGroups maps the slot to a
   * parameter set and a position in equipData, and the actor's value for that set selects the tile
   * in sheet. Negative values and -1 tiles skip the part, and the texture is
   * images[spellData[slot]]. With Config.cacheFrames, the figure is drawn once into a buffer and
   * cached under "r" + frameId and the first 17 params.
   */
  public static void drawSprite(Graphics g, Image[] textures, int frameId, short[][] sheet, short[] params, int x, int y, boolean flip)
  {
    short[] frame = frameData[frameId];
    Hashtable cacheTable = (Hashtable)ResourceCache.getTable("FRAME");
    StringBuffer key = new StringBuffer("r" + frameId);
    for (int i = 0; (i < params.length) && (i < 17); i++) key.append(',').append(params[i]);
    CacheItem cached = null;
    Image buffer = null;
    Graphics bufferGraphics = null;

    boolean useBuffer = flip;

    if (Config.cacheFrames) cached = (CacheItem)cacheTable.get(key.toString());
    if (cached != null)
    {
      int[] bounds = getBoundsOf(frameId, params);
      int[] offsets = getOffsetsOf(frameId, params);
      Image cachedImage = (Image)cached.getValue();
      StringUtil.drawRegion(g, cachedImage, 0, 0, cachedImage.getWidth(), cachedImage.getHeight(), flip ? StringUtil.MIRROR : 0, flip ? x - (bounds[1] + bounds[0]) : x + bounds[1], y + offsets[1], 20);
      return;
    }
    int[] bounds = Config.cacheFrames ? getBoundsOf(frameId, params) : null;
    int[] offsets = Config.cacheFrames ? getOffsetsOf(frameId, params) : null;
    if ((Config.cacheFrames) && (bounds[0] > 0) && (offsets[0] > 0)) {
      Image blank = DirectUtils.createImage(bounds[0], offsets[0], 0);
      buffer = Resources.prepareImage(blank, 0);
      bufferGraphics = buffer.getGraphics();
    }
    int itemCount = frame.length / 3;
    for (int i = 0; i < itemCount; i++) {
      short itemId = (short)(frame[(i * 3)] >> 6);
      if (itemId == -1) continue;
      byte slotIndex = equipGroups[itemId][1];
      byte setIndex = equipGroups[itemId][0];
      short value = params[setIndex];
      if (value >= 0)
      {
        byte tileIndex = -1;
        // An out-of-range value is reported and leaves tileIndex at -1, so the part is skipped
        // instead of ending the frame.
        try {
          tileIndex = equipData[setIndex][value][slotIndex];
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (tileIndex != -1) {
          boolean rawFlip = (frame[(i * 3)] & 0xFF & 0x10) == 16;
          boolean partFlip = rawFlip;
          byte dir = (byte)(frame[(i * 3)] & 0xF);
          // Each tile takes four shorts starting at tileIndex << 2: source x, source y, width << 8
          // | height, and anchor x << 8 | anchor y. E.g. tile 3 starts at entry 12.
          byte w = (byte)(sheet[itemId][((tileIndex << 2) + 2)] >> 8);
          byte h = (byte)sheet[itemId][((tileIndex << 2) + 2)];
          byte offX = (byte)(sheet[itemId][((tileIndex << 2) + 3)] >> 8);
          byte offY = (byte)sheet[itemId][((tileIndex << 2) + 3)];
          short posX = frame[(i * 3 + 1)];
          short posY = frame[(i * 3 + 2)];
          byte dx = offX;
          byte dy = offY;
          byte tw = w;
          byte th = h;
          if ((dir == 1) || (dir == 3)) {
            tw = h;
            th = w;
          }
          if (Config.cacheFrames) useBuffer = false;
          if (useBuffer) {
            partFlip = useBuffer ^ partFlip;
            posX = (short)-posX;
            dir = (byte)((4 - dir) % 4);
          }
          // dx and dy hold the anchor offset adjusted for flip and rotation; the part is drawn at
          // its position minus this offset.
          if (partFlip) dx = (byte)(tw - offX);
          switch (dir) {
          case 1:
            dx = (byte)(tw - offY);
            if (useBuffer) {
              dy = (byte)(th - offX);
              break;
            }
            dy = offY;
            break;
          case 2:
            dy = (byte)(th - offY);
            if (useBuffer) {
              dx = offX;
              break;
            }
            dx = (byte)(tw - offX);
            break;
          case 3:
            if (useBuffer) {
              dx = offX;
              break;
            }
            dx = offY;
            dy = (byte)(th - offX);
            break;
          default:
            break;
          }
          // A -1 texture index is replaced in the shared table, so later draws of that slot use
          // sheet 0 directly.
          if (spellData[itemId] == -1) spellData[itemId] = 0;
          if (bufferGraphics == null) {
            StringUtil.drawRegion(g, textures[spellData[itemId]], sheet[itemId][(tileIndex << 2)], sheet[itemId][((tileIndex << 2) + 1)], w, h, flipOffsets[(partFlip ? 1 : 0)][dir], x + (posX - dx), y + (posY - dy), 20);
          }
          else
          {
            StringUtil.drawRegion(bufferGraphics, textures[spellData[itemId]], sheet[itemId][(tileIndex << 2)], sheet[itemId][((tileIndex << 2) + 1)], w, h, flipOffsets[(rawFlip ? 1 : 0)][dir], -bounds[1] + (posX - dx), -offsets[1] + (posY - dy), 20);
          }
        }
      }
    }
    if (buffer != null) {
      StringUtil.drawRegion(g, buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), flip ? StringUtil.MIRROR : 0, flip ? x - (bounds[1] + bounds[0]) : x + bounds[1], y + offsets[1], 20);

      ResourceCache.put("FRAME", key.toString(), new CacheItem(buffer));
    }
  }

  /**
   * params ends with a motion counter at length - 2. At 10000 or more it selects the motion at
   * length - 3 with frame counter % 10000; otherwise it selects the motion at length - 4. A
   * counter past the motion's length is written back to its start (10000 or 0). E.g. length 20 and
   * counter 10003 read motion params[17], frame 3.
   */
  public static int measureWidth(short[] params)
  {
    if (params == null) return 0;
    int lastIndex = params.length - 2;
    short motion;
    if (params[lastIndex] >= 10000) {
      if (params[lastIndex] % 10000 >= motionTable[params[(lastIndex - 1)]].length)
        params[lastIndex] = 10000;
      motion = motionTable[params[(lastIndex - 1)]][(params[lastIndex] % 10000)];
    } else {
      if (params[lastIndex] >= motionTable[params[(lastIndex - 2)]].length)
        params[lastIndex] = 0;
      motion = motionTable[params[(lastIndex - 2)]][params[lastIndex]];
    }
    return measureWidthAt(motion, params);
  }

  /**
   * Returns the horizontal span of the frame's drawn parts, each covering x - anchor x plus its
   * width. With no drawable part, the result is -1000 - 1000 = -2000.
   */
  public static int measureWidthAt(int frameId, short[] params) {
    int minX = 1000;
    int maxX = -1000;
    int frameCount = frameData[frameId].length / 3;
    for (int i = 0; i < frameCount; i++) {
      byte tileIdx = (byte)(frameData[frameId][(i * 3)] >> 6);
      if ((tileIdx < 0) || (params[equipGroups[tileIdx][0]] < 0)) continue;
      short subtypeIdx = (short)equipData[equipGroups[tileIdx][0]][params[equipGroups[tileIdx][0]]][equipGroups[tileIdx][1]];
      if ((tileIdx == -1) || (subtypeIdx == -1)) continue;
      byte w = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 2)] >> 8);
      byte offX = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 3)] >> 8);
      int x = frameData[frameId][(i * 3 + 1)] - offX;
      if (minX > x) minX = x;
      if (maxX < x + w) maxX = x + w;
    }
    return maxX - minX;
  }

  /**
   * Returns the horizontal span and left edge used for drawSprite's cache buffer, with 10 pixels
   * of margin on each side: bounds[0] = width + 20 and bounds[1] = minX - 10.
   */
  private static int[] getBoundsOf(int frameId, short[] params) {
    int[] bounds = new int[2];
    int minX = 1000;
    int maxX = -1000;
    int frameCount = frameData[frameId].length / 3;
    for (int i = 0; i < frameCount; i++) {
      byte tileIdx = (byte)(frameData[frameId][(i * 3)] >> 6);
      if ((tileIdx < 0) || (params[equipGroups[tileIdx][0]] < 0)) continue;
      short subtypeIdx = (short)equipData[equipGroups[tileIdx][0]][params[equipGroups[tileIdx][0]]][equipGroups[tileIdx][1]];
      if ((tileIdx == -1) || (subtypeIdx == -1)) continue;
      byte w0 = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 2)] >> 8);
      byte h0 = (byte)tileSheet[tileIdx][((subtypeIdx << 2) + 2)];
      byte w1 = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 3)] >> 8);
      byte h1 = (byte)tileSheet[tileIdx][((subtypeIdx << 2) + 3)];
      boolean rawFlip = (frameData[frameId][(i * 3)] & 0xFF & 0x10) == 16;
      byte rotation = (byte)(frameData[frameId][(i * 3)] & 0xF);
      byte h2 = w1;
      byte w2 = w0;
      if ((rotation == 1) || (rotation == 3)) {
        w2 = h0;
      }
      if (rawFlip) h2 = (byte)(w2 - w1);
      switch (rotation) {
      case 1:
        h2 = (byte)(w2 - h1);
        break;
      case 2:
        h2 = rawFlip ? w1 : (byte)(w2 - w1);
        break;
      case 3:
        h2 = rawFlip ? w1 : h1;
        break;
      default:
        break;
      }

      int x = frameData[frameId][(i * 3 + 1)] - h2;
      if (minX > x) minX = x;
      if (maxX < x + w0) maxX = x + w0;
    }
    bounds[0] = maxX - minX + 20;
    bounds[1] = minX - 10;
    return bounds;
  }

  /**
   * Handles the motion counter the same way as measureWidth, then hands the frame to
   * measureHeightAt.
   */
  public static int measureHeight(short[] params)
  {
    if (params == null) return 0;
    int lastIndex = params.length - 2;
    short motion;
    if (params[lastIndex] >= 10000) {
      if (params[lastIndex] % 10000 >= motionTable[params[(lastIndex - 1)]].length)
        params[lastIndex] = 10000;
      motion = motionTable[params[(lastIndex - 1)]][(params[lastIndex] % 10000)];
    } else {
      if (params[lastIndex] >= motionTable[params[(lastIndex - 2)]].length)
        params[lastIndex] = 0;
      motion = motionTable[params[(lastIndex - 2)]][params[lastIndex]];
    }
    return measureHeightAt(motion, params);
  }

  /**
   * Both ends start at 0, so the span always includes the origin. Each part reaches from -posY -
   * (h0 - h) up to -posY + h, where h is its anchor share chosen by rotation.
   */
  public static int measureHeightAt(int frameId, short[] params) {
    int[] bounds = new int[2];
    int frameCount = GameActor.frameData[frameId].length / 3;
    for (int i = 0; i < frameCount; i++) {
      byte tileIdx = (byte)(GameActor.frameData[frameId][(i * 3)] >> 6);
      if ((tileIdx < 0) || (params[equipGroups[tileIdx][0]] < 0)) continue;
      short subtypeIdx = (short)equipData[equipGroups[tileIdx][0]][params[equipGroups[tileIdx][0]]][equipGroups[tileIdx][1]];
      if ((tileIdx == -1) || (subtypeIdx == -1)) continue;
      byte rotation = (byte)(GameActor.frameData[frameId][(i * 3)] & 0xF);
      byte h0 = (byte)tileSheet[tileIdx][((subtypeIdx << 2) + 2)];
      byte w1 = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 3)] >> 8);
      byte h1 = (byte)tileSheet[tileIdx][((subtypeIdx << 2) + 3)];
      int y = -GameActor.frameData[frameId][(i * 3 + 2)];
      byte h = h1;
      switch (rotation) {
      case 1:
        h = h1;
        break;
      case 2:
        h = (byte)(h0 - h1);
        break;
      case 3:
        h = (byte)(h0 - w1);
        break;
      default:
        break;
      }

      if (bounds[0] < y + h) bounds[0] = (y + h);
      if (bounds[1] > y - (h0 - h)) bounds[1] = (y - (h0 - h));
    }
    return bounds[0] - bounds[1];
  }

  /**
   * Returns the vertical span and top edge for drawSprite's buffer, with no margin: offsets[0] =
   * maxY - minY and offsets[1] = minY.
   */
  private static int[] getOffsetsOf(int frameId, short[] params) {
    int[] offsets = new int[2];
    int minY = 1000;
    int maxY = -1000;
    int frameCount = frameData[frameId].length / 3;
    for (int i = 0; i < frameCount; i++) {
      byte tileIdx = (byte)(frameData[frameId][(i * 3)] >> 6);
      if ((tileIdx < 0) || (params[equipGroups[tileIdx][0]] < 0)) continue;
      short subtypeIdx = (short)equipData[equipGroups[tileIdx][0]][params[equipGroups[tileIdx][0]]][equipGroups[tileIdx][1]];
      if ((tileIdx == -1) || (subtypeIdx == -1)) continue;
      byte w0 = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 2)] >> 8);
      byte h0 = (byte)tileSheet[tileIdx][((subtypeIdx << 2) + 2)];
      byte w1 = (byte)(tileSheet[tileIdx][((subtypeIdx << 2) + 3)] >> 8);
      byte h1 = (byte)tileSheet[tileIdx][((subtypeIdx << 2) + 3)];
      boolean rawFlip = (frameData[frameId][(i * 3)] & 0xFF & 0x10) == 16;
      byte rotation = (byte)(frameData[frameId][(i * 3)] & 0xF);
      byte h2 = h1;
      byte w2 = h0;
      if ((rotation == 1) || (rotation == 3)) {
        w2 = w0;
      }
      switch (rotation) {
      case 1:
        h2 = rawFlip ? (byte)(w2 - w1) : h1;
        break;
      case 2:
        h2 = (byte)(w2 - h1);
        break;
      case 3:
        if (!rawFlip) h2 = (byte)(w2 - w1);
        break;
      default:
        break;
      }

      int y = frameData[frameId][(i * 3 + 2)] - h2;
      if (minY > y) minY = y;
      if (maxY < y + h0) maxY = y + h0;
    }
    offsets[0] = maxY - minY;
    offsets[1] = minY;
    return offsets;
  }

  /**
   * Returns the vertical span of a per-sprite frame, from each part's y and the low byte of its
   * tile's size.
   */
  public static int measureFrameWidth(int frameId, short motionId) {
    short minY = 1000;
    int maxY = -1000;
    int frameCount = ((short[])getFrames(motionId).elementAt(frameId)).length / 3;
    for (int i = 0; i < frameCount; i++) {
      short tileIdx = (short)(((short[])getFrames(motionId).elementAt(frameId))[(i * 3)] >> 6);
      if (tileIdx == -1) continue;
      byte tileValue = (byte)((short[])getTiles(motionId).elementAt(tileIdx))[2];
      short y = ((short[])getFrames(motionId).elementAt(frameId))[(i * 3 + 2)];
      if (minY > y) minY = y;
      if (maxY < y + tileValue) maxY = y + tileValue;
    }
    return maxY - minY;
  }

  /**
   * Returns height and top edge as {maxY - minY, minY}; drawFrame uses them to size and place its
   * buffer.
   */
  private static int[] getFrameBounds(int frameId, short motionId) {
    int[] bounds = new int[2];
    short minY = 1000;
    int maxY = -1000;
    int frameCount = ((short[])getFrames(motionId).elementAt(frameId)).length / 3;
    for (int i = 0; i < frameCount; i++) {
      short tileIdx = (short)(((short[])getFrames(motionId).elementAt(frameId))[(i * 3)] >> 6);
      if (tileIdx == -1) continue;
      byte tileValue = (byte)((short[])getTiles(motionId).elementAt(tileIdx))[2];
      short y = ((short[])getFrames(motionId).elementAt(frameId))[(i * 3 + 2)];
      if (minY > y) minY = y;
      if (maxY < y + tileValue) maxY = y + tileValue;
    }
    bounds[0] = maxY - minY;
    bounds[1] = minY;
    return bounds;
  }

  /**
   * Returns the horizontal span from each part's x and the high byte of its tile's size, without
   * the flip shift that getFrameOffsets applies.
   */
  public static int measureFrameHeight(int frameId, short motionId)
  {
    short minX = 1000;
    int maxX = -1000;
    int frameCount = ((short[])getFrames(motionId).elementAt(frameId)).length / 3;
    for (int i = 0; i < frameCount; i++) {
      short tileIdx = (short)(((short[])getFrames(motionId).elementAt(frameId))[(i * 3)] >> 6);
      if (tileIdx == -1) continue;
      byte tileValue = (byte)(((short[])getTiles(motionId).elementAt(tileIdx))[2] >> 8);
      short x = ((short[])getFrames(motionId).elementAt(frameId))[(i * 3 + 1)];
      if (minX > x) minX = x;
      if (maxX < x + tileValue) maxX = x + tileValue;
    }
    return maxX - minX;
  }

  /**
   * Returns width and left edge as {maxX - minX, minX}; a flipped part extends left of its x by
   * its width.
   */
  private static int[] getFrameOffsets(int frameId, short motionId) {
    int[] offsets = new int[2];
    int minX = 1000;
    int maxX = -1000;
    int frameCount = ((short[])getFrames(motionId).elementAt(frameId)).length / 3;
    for (int i = 0; i < frameCount; i++) {
      short tileIdx = (short)(((short[])getFrames(motionId).elementAt(frameId))[(i * 3)] >> 6);
      if (tileIdx == -1) continue;
      byte tileValue = (byte)(((short[])getTiles(motionId).elementAt(tileIdx))[2] >> 8);
      boolean rawFlip = ((((short[])getFrames(motionId).elementAt(frameId))[(i * 3)] & 0x3F) >> 3 == 1);
      byte shift = 0;
      if (rawFlip) shift = tileValue;
      int x = ((short[])getFrames(motionId).elementAt(frameId))[(i * 3 + 1)] - shift;
      if (minX > x) minX = x;
      if (maxX < x + tileValue) maxX = x + tileValue;
    }
    offsets[0] = maxX - minX;
    offsets[1] = minX;
    return offsets;
  }

  /**
   * Advances the counter in params before drawing, so repeated calls animate the figure. The
   * figure is centred at x + w / 2, and its base sits at y + h - (h - height) / 2; e.g. h 60 and
   * height 40 put it at y + 50.
   */
  public static void drawFigure(Graphics g, short[] params, int x, int y, int w, int h)
  {
    if (params == null) return;
    int lastIndex = params.length - 2;
    params[lastIndex] = (short)(params[lastIndex] + 1);
    short motion;
    if (params[lastIndex] >= 10000) {
      if (params[lastIndex] % 10000 >= motionTable[params[(lastIndex - 1)]].length)
        params[lastIndex] = 10000;
      motion = motionTable[params[(lastIndex - 1)]][(params[lastIndex] % 10000)];
    } else {
      if (params[lastIndex] >= motionTable[params[(lastIndex - 2)]].length)
        params[lastIndex] = 0;
      motion = motionTable[params[(lastIndex - 2)]][params[lastIndex]];
    }
    int frameHeight = measureHeight(params);
    drawSprite(g, images, motion, tileSheet, params, x + (w >> 1), y + (h - (h - frameHeight >> 1)), false);
  }

  /**
   * Ids below 1000 draw frame 0 of the motion at entry 1 of the NPC sprite's sort list. Other ids
   * draw frame 0 of sortTable[0][1] with the npcData row from getSlotIndex. Both are shifted right
   * by half the width and down by the height.
   */
  public static void drawIcon(Graphics g, int iconId, int x, int y)
  {
    if (iconId < 1000) {
      short npcSprite = Npc.spriteFor((short)iconId);
      int[] iconOffsets = getFrameOffsets(((short[])getMotions(npcSprite).elementAt(((short[])sortLists
        .elementAt(npcSprite))[1]))[0], npcSprite);
      int[] iconBounds = getFrameBounds((int)((short[])getMotions(npcSprite).elementAt(((short[])sortLists
        .elementAt(npcSprite))[1]))[0], npcSprite);
      drawFrame(g, getImage(npcSprite), getFrames(npcSprite), ((short[])getMotions(npcSprite).elementAt(((short[])sortLists
        .elementAt(npcSprite))[1]))[0], getTiles(npcSprite), x + (iconOffsets[0] >> 1), y + iconBounds[0] + 2, iconOffsets, iconBounds, false);
      return;
    }
    int w = measureWidthAt(motionTable[sortTable[0][1]][0], npcData[getSlotIndex(iconId)]);
    int h = measureHeightAt(motionTable[sortTable[0][1]][0], npcData[getSlotIndex(iconId)]);
    drawSprite(g, images, motionTable[sortTable[0][1]][0], tileSheet, npcData[getSlotIndex(iconId)], x + (w >> 1), y + h, false);
  }

  /**
   * Drops route and waypoints and makes the current cell the destination, so chooseMove sees
   * arrival. A facing of 4 to 7 is replaced by Resources.random(4).
   */
  public final void resetPosition()
  {
    this.route.removeAllElements();
    this.waypoints.removeAllElements();
    this.destRow = this.row;
    this.destCol = this.col;
    if (this.direction >= 4) {
      this.direction = ((byte)Resources.random(4));
    }
    this.pathDirty = false;
  }

  /**
   * frameData[0] entries 30, 27 and 33, chosen by graphicsLevel, are the codes of parts 10, 9 and
   * 11 of frame 0. Their slot picks the tile as in drawSprite. With nothing chosen for that set,
   * icon 840 is drawn instead, and a -1 tile falls back to tile 0. The image is centred on (x, y).
   */
  public static void drawPortrait(Graphics g, short[] params, int x, int y)
  {
    int slot;
    if (Client.graphicsLevel == 2)
      slot = 30;
    else if (Client.graphicsLevel == 1)
      slot = 27;
    else
      slot = 33;

    byte element = (byte)(frameData[0][slot] >> 6);
    if (params[equipGroups[element][0]] < 0) {
      Client.icons.draw(g, 840, x - 8, y - 7, 0);
      return;
    }
    byte state = equipData[equipGroups[element][0]][params[equipGroups[element][0]]][equipGroups[element][1]];
    if (state < 0) state = 0;
    if (state >= 0) {
      byte w = (byte)(tileSheet[element][((state << 2) + 2)] >> 8);
      byte h = (byte)tileSheet[element][((state << 2) + 2)];
      StringUtil.drawRegion(g, images[spellData[element]], tileSheet[element][(state << 2)], tileSheet[element][((state << 2) + 1)], w, h, 0, x - (w >> 1), y - (h >> 1), 20);
    }
  }

  /**
   * Uses the same lookup as drawPortrait, but places the image's top-left corner at (x, y).
   */
  public static void drawPortraitTopLeft(Graphics g, short[] actor, int x, int y)
  {
    int slot;
    if (Client.graphicsLevel == 2)
      slot = 30;
    else if (Client.graphicsLevel == 1)
      slot = 27;
    else
      slot = 33;

    byte element = (byte)(frameData[0][slot] >> 6);
    if (actor[equipGroups[element][0]] < 0) {
      Client.icons.draw(g, 840, x, y, 0);
      return;
    }

    byte state = equipData[equipGroups[element][0]][actor[equipGroups[element][0]]][equipGroups[element][1]];
    if (state < 0) state = 0;
    byte w = (byte)(tileSheet[element][((state << 2) + 2)] >> 8);
    byte h = (byte)tileSheet[element][((state << 2) + 2)];
    StringUtil.drawRegion(g, images[spellData[element]], tileSheet[element][(state << 2)], tileSheet[element][((state << 2) + 1)], w, h, 0, x, y, 20);
  }

  /**
   * Uses entry 27 of frame 0 at every graphicsLevel and returns the high byte of the tile's size
   * short.
   */
  public static int getPortraitWidth(short[] params)
  {
    byte element = (byte)(frameData[0][27] >> 6);
    byte state = equipData[equipGroups[element][0]][params[equipGroups[element][0]]][equipGroups[element][1]];
    if (state < 0) state = 0;
    return tileSheet[element][((state << 2) + 2)] >> 8;
  }

  /**
   * Returns the low size byte of the same part as getPortraitWidth.
   */
  public static int getPortraitHeight(short[] params)
  {
    byte element = (byte)(frameData[0][27] >> 6);
    byte state = equipData[equipGroups[element][0]][params[equipGroups[element][0]]][equipGroups[element][1]];
    if (state < 0) state = 0;
    return tileSheet[element][((state << 2) + 2)] & 0xFF;
  }

  public void onInteract(int arg1, int arg2) {}

  public void onTurn(int arg) { }

  public void onIdle() {
  }

  /**
   * Maps sprite ids to npcData rows. 1000-1049 give 0 and 1050-1099 give 19. 1100-1499 give (id %
   * 1100) % 19, so 1125 gives 6. 1500 and above give (id - 1481) % 23, so 1500 gives 19 and 1504
   * gives 0. Any other id gives 0.
   */
  private static int getSlotIndex(int spriteId)
  {
    int index = 0;
    if ((spriteId >= 1000) && (spriteId < 1100)) {
      if (spriteId <= 1049)
        index = 0;
      else
        index = 19;
    } else if ((spriteId >= 1100) && (spriteId < 1500))
      index = spriteId % 1100 % 19;
    else if (spriteId >= 1500) {
      index = (spriteId + 19 - 1500) % 23;
    }
    return index;
  }

  /**
   * Collapses facings 2 to 7 into column 2, leaving three sort columns per action.
   */
  private static byte clampLevel(byte level)
  {
    if (level >= 2) return 2;
    return level;
  }

  /**
   * Special actions are 2, 10 to 20, 22, 26 and 30 to 54 in steps of four. setAction never
   * replaces one special action with another, and advanceFrame returns them to 0 when their motion
   * ends.
   */
  public static boolean isSpecialState(byte state) {
    if ((state == 2) || ((state >= 10) && (state <= 20)))
    {
      return true; }
    if ((state == 22) || (state == 26) || (state == 30) || (state == 26) ||
      (state == 34) || (state == 38) || (state == 42) || (state == 46) || (state == 50) || (state == 54))
    {
      return true;
    }
    return false;
  }

  /**
   * Tier of the highest occupied effect slot: none -> 0, slots 0..4 -> 1, slots 5..9 -> 2.
   */
  public final byte getEffectLevel() {
    byte highest = -1;
    int i = this.effects.length - 1;
    while (i >= 0) {
      if (this.effects[i] > 0) {
        highest = (byte)i;
        break;
      }
      i--;
    }
    if (highest == -1) return 0;
    if (highest < 5) return 1;
    return 2;
  }

  /**
   * Any pair with a negative value, a non-positive maximum or a value above its maximum is reset
   * to 1 of 1; e.g. health 50 of 40 becomes 1 of 1.
   */
  public final void validateStats()
  {
    if ((this.health < 0) || (this.maxHealth <= 0) || (this.maxHealth < this.health))
    {
      this.maxHealth = 1; this.health = 1;
    }
    if ((this.mana < 0) || (this.maxMana <= 0) || (this.maxMana < this.mana))
    {
      this.maxMana = 1; this.mana = 1;
    }
    if ((this.energy < 0) || (this.maxEnergy <= 0) || (this.maxEnergy < this.energy))
    {
      this.maxEnergy = 1; this.energy = 1;
    }
  }

  /**
   * Ids 94 to 999 use their own overrideTable entry when one is loaded, and the shared overrides
   * otherwise; all other ids use motionSet1.
   */
  public static Vector getMotions(short param) {
    if ((param >= 94) && (param < 1000)) {
      Vector[] t = (Vector[])overrideTable.get("" + param);
      if (t != null) return t[2];
      return motionOverride;
    }
    return motionSet1;
  }

  /**
   * Selects in the same way as getMotions, returning entry 1 of the override.
   */
  private static Vector getFrames(short param) {
    if ((param >= 94) && (param < 1000)) {
      Vector[] t = (Vector[])overrideTable.get("" + param);
      if (t != null) return t[1];
      return frameOverride;
    }
    return frameSet1;
  }

  /**
   * Selects in the same way as getMotions, returning entry 0 of the override.
   */
  private static Vector getTiles(short param) {
    if ((param >= 94) && (param < 1000)) {
      Vector[] t = (Vector[])overrideTable.get("" + param);
      if (t != null) return t[0];
      return tileOverride;
    }
    return tileSet1;
  }

  /**
   * Ids 94 to 999 look up imagesById; all others share markerImage.
   */
  private static Image getImage(short spriteId) {
    if ((spriteId >= 94) && (spriteId < 1000)) {
      return (Image)imagesById.get("" + spriteId);
    }
    return markerImage;
  }

  static
  {
    animate = true;

    overrideTable = new Hashtable();

    // Indexed [flip][rotation] and shared by every drawSprite call.
    flipOffsets = new int[][] { { 0, StringUtil.ROT90, StringUtil.ROT180, StringUtil.ROT270 }, { StringUtil.MIRROR, StringUtil.MIRROR_ROT90, StringUtil.MIRROR_ROT180, StringUtil.MIRROR_ROT270 }
    };
  }
}

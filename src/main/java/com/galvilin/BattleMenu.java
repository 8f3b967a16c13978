package com.galvilin;

import game.ui.graphics.CanvasPainter;

import java.util.Vector;

/**
 * Base of the menu screens. cursorIndex is both the id of the open screen and the layout frame
 * that the screen reads its positions from; -1 means no menu is open.
 */
public abstract class BattleMenu {
    public static int cursorIndex = -1;
    /**
     * Sub-view of a tab: 0 is the overview or list, 1 the detail or active selection.
     */
    public static byte scrollOffset = 0;
    /**
     * Remaining passes of the effect animation (see tickAnimation).
     */
    public static int turnPhase = 0;
    /**
     * Message shown once a craft paid by SMS has been delivered.
     */
    public static String title;
    public static int selection = 0;

    protected GameState game;
    protected GameView view;
    protected short cursorPos;
    protected short[][] menuItems;
    protected short[][] storageRows;
    protected short[][] equipRows;
    protected short[] slotIndices;
    protected byte menuMode;
    protected byte pageFlag;
    protected byte[] gridParams = new byte[3];
    protected short listLength;
    protected short listLength2;
    protected short cursorPos2;
    protected short startCol;
    protected short startRow;
    protected short pageIndex;
    protected byte[] rowMarks = new byte[12];
    protected byte[] itemSlots;
    protected int animFrame;
    protected int animTick;
    protected short attackDiff;
    protected short defenseDiff;
    protected short healthDiff;
    protected short speedDiff;
    protected short magicDiff;
    protected short spellDiff;
    protected short evadeDiff;
    protected short critDiff;
    protected short dodgeDiff;
    protected short resistDiff;
    protected short hitDiff;

    /**
     * Screen ids of the main-menu tabs, in the order left and right step through them, and the
     * word shown on each tab. Tab t is game state t + 6, and tab 13 (the pet page) is state 22.
     */
    static final byte[] tabIds = {0, 1, 2, 3, 4, 5, 6, 7, 13, 8, 9};
    static final String[] tabNames = {"属性", "物品", "技能", "强化", "合成", "任务", "成就", "设置", "精灵", "挑战", "充值"};
    /**
     * The tabs share the strip above the screens' content, left of the back button.
     */
    static final int tabHeight = 60;

    public BattleMenu(GameState g) {
        this.game = g;
        this.view = g.host;
    }

    abstract void paintIdle(CanvasPainter g, int tab);

    /**
     * Draws the screen's layout frame at the centre. Mode 0 adds the main-menu tab strip with the
     * tab of this layout highlighted.
     */
    void paintCursor(CanvasPainter g, int layout, int mode) {
        view.drawSpriteAt(g, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, layout, -1, null);
        if (mode == 0) {
            int w = (GameView.viewWidth - 140) / tabIds.length;
            for (int i = 0; i < tabIds.length; i++) {
                GameView.drawLabelColor(tabNames[i], i * w + w / 2, tabHeight / 2 - GameView.font.getHeight() / 2, g,
                        tabIds[i] == layout ? 16776960 : 5513217, 0, 17);
            }
        }
    }

    /**
     * Left and right (-3/52, -4/54) step to the previous or next main-menu tab, wrapping at the
     * ends.
     */
    void openPanel(int key, int layout) {
        int i = 0;
        while (i < tabIds.length && tabIds[i] != layout) {
            i++;
        }
        if (i < tabIds.length) {
            i = GameView.moveCursor(i, tabIds.length, key, 5);
            if (tabIds[i] != layout) {
                showTab(tabIds[i]);
            }
        }
    }

    /**
     * A tap on the tab strip opens that tab.
     */
    void selectAtPoint(int x, int y) {
        int w = (GameView.viewWidth - 140) / tabIds.length;
        if (y >= 0 && y < tabHeight && x >= 0 && x < w * tabIds.length && tabIds[x / w] != cursorIndex) {
            showTab(tabIds[x / w]);
        }
    }

    /**
     * The menu stays open: GameState builds the screen of the new state on the next frame. Tab 8
     * (PvP) logs in when not connected, else asks for the PvP list, whose reply enters state 14.
     */
    void showTab(int tab) {
        game.activeScreens.removeAllElements();
        scrollOffset = 0;
        if (tab == 8) {
            game.mapRoute.loadStage(game, false, 0);
        } else {
            game.bitField(0, tab < 10 ? tab + 6 : 22, true);
        }
        view.resetInput();
        view.clearTouch();
    }

    /**
     * Closes the menu and goes back to the state the menu was opened from. After a return to the
     * title the hero is gone.
     */
    void resetBattle() {
        game.bitField(0, view.exitTarget, true);
        cursorIndex = -1;
        turnPhase = 0;
        scrollOffset = 0;
        game.activeScreens.removeAllElements();
        view.resetInput();
        view.clearTouch();
        if (game.hero != null) {
            game.hero.onHide(false);
        }
    }

    /**
     * Soft keys of a screen or popup. Mode bit 1 draws confirm at the lower left corner (x, y);
     * modes 2 and 4 draw back at the mirrored corner (viewWidth - x, y).
     */
    void paintStatusIcons(CanvasPainter g, int x, int y, int mode) {
        if ((mode & 1) != 0) {
            view.drawSpriteAt(g, view.uiSprites, x, y, 4, 19, null);
        }
        if ((mode & 6) != 0) {
            view.drawSpriteAt(g, view.uiSprites, GameView.viewWidth - x, y, 4, 10, null);
        }
    }

    void drawLabel(CanvasPainter g, int x, int y, String s, int frame, int step) {
        view.drawGlyphs(g, x, y, s, false, null, frame, step);
    }

    /**
     * Distance from part p1 of layout l1 to part p2 of layout l2, along y when vertical, else
     * along x.
     */
    int diffGridPos(int l1, int p1, int l2, int p2, boolean vertical) {
        short[] a = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, l1, p1);
        short[] b = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, l2, p2);
        return vertical ? b[1] - a[1] : b[0] - a[0];
    }

    void clearBuffer() {
        for (int i = 0; i < rowMarks.length; i++) {
            rowMarks[i] = 0;
        }
    }

    /**
     * Rebuilds menuItems with one 13-column row per entry: [0] id, [1] type (0 equipment, 1 card
     * or material, 2 gem or medicine, 3 pet item), [2] count, [3] kind, [4] enchant, [5..7]
     * sockets, [8] refine level, [9] excellent flag, [10] icon, [11..12] item table columns 22
     * and 23. src 1 is every row of the shop and forge table (recipeTable), 3 the rows of one
     * category, 2 the bag and 4 the pet items. Categories and bag filters: 0..7 keep the
     * equipment of slot filter (kind filter + 1), 8 the kinds from 9 on and 10 everything. For 1
     * and 3, slotIndices gives each row's recipeTable index; for the bag, its place in itemList
     * (-1 for a stack), storageRows the stack rows and equipRows the warehouse.
     */
    void buildMenuList(int src, int filter) {
        BattleScene hero = game.hero;
        Vector rows = new Vector();
        Vector places = new Vector();
        if (src == 1 || src == 3) {
            for (int i = 0; i < hero.recipeTable.length; i++) {
                short[] s = hero.recipeTable[i];
                if (src == 3 && !inCategory(s[3], filter)) {
                    continue;
                }
                // Row types 1, 2 and 3 are equipment, medicine and cards.
                if (s[0] == 1) {
                    rows.addElement(new short[]{s[1], 0, 1, s[3], 0, 0, 0, 0, 0, 0, s[4], s[5], s[6]});
                } else if (s[0] == 2) {
                    rows.addElement(new short[]{(short) (hero.firstItemIndex + s[1]), 2, 1, s[3], 0, 0, 0, 0, 0, 0, s[4], 0, 0});
                } else if (s[0] == 3) {
                    rows.addElement(new short[]{s[1], 1, 1, s[3], 0, 0, 0, 0, 0, 0, s[4], 0, 0});
                } else {
                    continue;
                }
                places.addElement(Integer.valueOf(i));
            }
        } else if (src == 2) {
            for (int i = 0; i < hero.itemList.size(); i++) {
                short[] r = (short[]) hero.itemList.elementAt(i);
                if (inCategory(r[3], filter)) {
                    rows.addElement(r.clone());
                    places.addElement(Integer.valueOf(i));
                }
            }
            Vector stacks = new Vector();
            addStacks(stacks, hero.itemCounts);
            addStacks(stacks, hero.equipCounts);
            storageRows = new short[stacks.size()][];
            stacks.copyInto(storageRows);
            for (int i = 0; i < storageRows.length; i++) {
                short[] r = storageRows[i];
                if (inCategory(r[3], filter)) {
                    rows.addElement(new short[]{r[0], r[1], r[2], r[3], 0, 0, 0, 0, 0, 0, r[4], 0, 0});
                }
            }
            equipRows = new short[hero.equipList.size()][];
            hero.equipList.copyInto(equipRows);
        } else if (src == 4) {
            addStacks(rows, hero.equipCounts);
            for (int i = 0; i < rows.size(); i++) {
                short[] r = (short[]) rows.elementAt(i);
                rows.setElementAt(new short[]{r[0], r[1], r[2], r[3], 0, 0, 0, 0, 0, 0, r[4], 0, 0}, i);
            }
        }
        menuItems = new short[rows.size()][];
        rows.copyInto(menuItems);
        slotIndices = new short[menuItems.length];
        for (int i = 0; i < slotIndices.length; i++) {
            slotIndices[i] = (short) (i < places.size() ? ((Integer) places.elementAt(i)).intValue() : -1);
        }
    }

    boolean inCategory(int kind, int filter) {
        return filter == 10 || filter == 8 && kind >= 9 || filter < 8 && kind == filter + 1;
    }

    /**
     * Adds the rows of table that hold a count.
     */
    void addStacks(Vector rows, short[][] table) {
        for (int i = 0; table != null && i < table.length; i++) {
            if (table[i][2] > 0) {
                rows.addElement(table[i]);
            }
        }
    }

    /**
     * Grid cells: which 0 is the current list rounded up to whole pages, 1 the bag capacity and 2
     * the warehouse capacity (its base rows plus the bought ones).
     */
    short pageSize(int a, int which) {
        if (which == 1) {
            return game.hero.pageCapacity;
        }
        if (which == 2) {
            return (short) ((gridParams[1] + game.attackCount) * gridParams[0]);
        }
        int page = gridParams[0] * gridParams[1];
        int count = menuItems == null ? 0 : menuItems.length;
        return (short) (count <= page ? page : (count + page - 1) / page * page);
    }

    /**
     * Grid cursor: up and down move a row, left and right one cell, within 0..max. Down from a
     * row above the last one snaps to max when the cell below is empty.
     */
    int snapPosition(int pos, int rows, int cols, int max, int key) {
        if (key == -1 || key == 50) {
            if (pos - cols >= 0) {
                pos -= cols;
            }
        } else if (key == -2 || key == 56) {
            if (pos + cols <= max) {
                pos += cols;
            } else if (pos / cols < rows - 1) {
                pos = max;
            }
        } else if (key == -3 || key == 52) {
            if (pos > 0) {
                pos--;
            }
        } else if (key == -4 || key == 54) {
            if (pos < max) {
                pos++;
            }
        }
        return pos;
    }

    /**
     * Gem sockets of equipment itemId (item table column 25).
     */
    byte socketCount(int itemId) {
        return (byte) view.accessSlot(view.itemData, itemId, 25, 0, null, false);
    }

    /**
     * Class restriction of equipment itemId: column 22 holds the class + 1, 0 for every class.
     */
    boolean isUnlocked(int itemId) {
        int c = view.accessSlot(view.itemData, itemId, 22, 0, null, false);
        return c == 0 || c == game.difficulty + 1;
    }

    /**
     * Level requirement of equipment itemId (column 23).
     */
    boolean canAfford(int itemId) {
        return game.hero.stats[25] >= view.accessSlot(view.itemData, itemId, 23, 0, null, false);
    }

    /**
     * Touch on the option popup, whose place paint keeps in view.menuX, menuY and menuWidth: the
     * corners are confirm (-6) and back (-7), each row is 50 px, and tapping the selected row
     * again gives 53.
     */
    int hitActionMenu(int x, int y) {
        view.clearTouch();
        int bottom = view.menuY - 5 + (itemSlots.length + 1) * 50;
        view.setButton(0, view.menuX, bottom - 50, 50, 50, -6);
        view.setButton(1, view.menuX + view.menuWidth - 50, bottom - 50, 50, 50, -7);
        int key = view.hitTest(x, y);
        int row = view.findHitCell(x, y, itemSlots.length, 1, view.menuX, view.menuY, view.menuWidth, 50, 0, 0);
        if (row != -1) {
            key = row == pageIndex ? 53 : key;
            pageIndex = (short) row;
        }
        return key;
    }

    /**
     * Ends the GameView.keepLooping wait that a grid tap starts and hands the key back.
     */
    int readFlag(int key, boolean touch) {
        GameView.keepLooping = false;
        return key;
    }

    /**
     * Adds delta (negative: removes) of item id of the given kind and type to the hero's bag.
     * Pet items (type 3) and kinds above 8 are stacks, changed through grantReward: itemCounts
     * holds the cards below firstItemIndex and the gems and medicine from there on. Equipment
     * rows keep the enchant, sockets, refine level and excellent flag v4..v9, and a removal takes
     * the row that has them, else the first of that id. False when the bag is full or nothing
     * was found.
     */
    boolean applyItemStats(int id, int kind, int delta, int type, int v4, int v5, int v6, int v7, int v8, int v9) {
        BattleScene hero = game.hero;
        if (type == 3) {
            return hero.grantReward(id, 7, delta, false);
        }
        if (kind > 8) {
            return id >= hero.firstItemIndex ? hero.grantReward(id - hero.firstItemIndex, 5, delta, false) : hero.grantReward(id, 6, delta, false);
        }
        for (; delta > 0; delta--) {
            if (!game.effectManager.changeCounter(id, kind, 1, false)) {
                return false;
            }
            hero.itemList.addElement(new short[]{(short) id, 0, 1, (short) kind, (short) v4, (short) v5, (short) v6, (short) v7, (short) v8, (short) v9,
                    (short) view.accessSlot(view.itemData, id, 14, 0, null, false), (short) view.accessSlot(view.itemData, id, 22, 0, null, false),
                    (short) view.accessSlot(view.itemData, id, 23, 0, null, false)});
        }
        for (; delta < 0; delta++) {
            int at = -1;
            for (int i = hero.itemList.size() - 1; i >= 0; i--) {
                short[] r = (short[]) hero.itemList.elementAt(i);
                if (r[0] == id && (at == -1 || r[4] == v4 && r[5] == v5 && r[6] == v6 && r[7] == v7 && r[8] == v8 && r[9] == v9)) {
                    at = i;
                }
            }
            if (at == -1) {
                return false;
            }
            hero.itemList.removeElementAt(at);
            game.effectManager.changeCounter(id, kind, -1, false);
        }
        return true;
    }

    /**
     * Gives count of the item in row to the hero; false if the bag refuses it.
     */
    boolean tryUseItem(short[] row, int count) {
        return applyItemStats(row[0], row[3], count, row[1], row[4], row[5], row[6], row[7], row[8], row[9]);
    }

    /**
     * Price of the item in row: column 24 of its table.
     */
    int getStatusValue(short[] row, int mode) {
        Vector table = row[1] == 0 ? view.itemData : row[1] == 1 ? view.mapData : row[1] == 3 ? view.miscData : view.npcData;
        return view.accessSlot(table, row[1] == 2 ? row[0] - game.hero.firstItemIndex : row[0], 24, 0, null, false);
    }

    /**
     * Moves bag row menuItems[index], the whole stack, into the warehouse.
     */
    void storeRow(short[] row, int index) {
        if (applyItemStats(row[0], row[3], -row[2], row[1], row[4], row[5], row[6], row[7], row[8], row[9])) {
            game.hero.equipList.addElement(row.clone());
        }
    }

    /**
     * Takes warehouse row index back into the bag.
     */
    void takeRow(short[] row, int index) {
        if (applyItemStats(row[0], row[3], row[2], row[1], row[4], row[5], row[6], row[7], row[8], row[9])) {
            game.hero.equipList.removeElementAt(index);
        }
    }

    /**
     * Adds (sign 1) or takes off (sign -1) the bonuses of equipment id, read the way Unit reads
     * them for the equipped items: column 7 armour, 6 the extra value, the bits of column 2 with
     * values from column 3 on and the status bits of column 8 with values from column 9 on. An
     * empty slot (id -1) changes nothing. kind is the piece's kind, its slot + 1: the refine level
     * of the piece in that slot (column 8) gives what refineItem gave it, attack for kind 1 and
     * defence for the others. v is the row's column 1 (0 for equipment).
     */
    void applyItemEffect(int id, int kind, int sign, int v) {
        if (id < 0) {
            return;
        }
        BattleScene hero = game.hero;
        hero.stats[12] += sign * view.accessSlot(view.itemData, id, 7, 0, null, false);
        hero.stats[23] += sign * view.accessSlot(view.itemData, id, 6, 0, null, false);
        int level = hero.equippedItems[kind - 1][8];
        int base = view.accessSlot(view.itemData, id, 13, 0, null, false);
        if (kind == 1) {
            hero.stats[23] += sign * game.triangularSum(level) * base * 3;
        } else {
            hero.stats[12] += sign * level * base * 5;
        }
        int mask = view.accessSlot(view.itemData, id, 2, 0, null, false);
        int col = 3;
        for (int bit = 0; bit < 6; bit++) {
            if ((mask >> bit & 1) == 1) {
                int value = sign * view.accessSlot(view.itemData, id, col++, 0, null, false);
                if (bit == 5) {
                    hero.stats[24] += value;
                    hero.stats[6] += value * 10;
                } else {
                    hero.stats[bit + 5] += value;
                    if (bit == 0) {
                        hero.hp[1] += value;
                    }
                    if (bit == 4) {
                        hero.hp[1] += value * 10;
                    }
                }
            }
        }
        mask = view.accessSlot(view.itemData, id, 8, 0, null, false);
        col = 9;
        for (int bit = 0; bit < 8; bit++) {
            if ((mask >> bit & 1) == 1) {
                hero.statusTimers[bit] += sign * view.accessSlot(view.itemData, id, col++, 0, null, false);
            }
        }
    }

    /**
     * Equipment swap. Mode 1: the equipped row (equippedItems[slot], id + 1) leaves its slot and
     * goes back to the bag, or is dropped when discard is set. Mode 0: the bag row goes into slot.
     */
    void applyItemEffectList(short[] row, int mode, int slot, boolean discard) {
        BattleScene hero = game.hero;
        if (mode == 1) {
            if (row[0] > 0) {
                if (!discard) {
                    short[] back = (short[]) row.clone();
                    back[0] = (short) (row[0] - 1);
                    game.effectManager.changeCounter(back[0], back[3], 1, true);
                    hero.itemList.addElement(back);
                }
                for (int i = 0; i < row.length; i++) {
                    row[i] = 0;
                }
                hero.stats[slot + 15] = 0;
            }
        } else {
            applyItemStats(row[0], row[3], -1, row[1], row[4], row[5], row[6], row[7], row[8], row[9]);
            short[] equipped = hero.equippedItems[slot];
            System.arraycopy(row, 0, equipped, 0, equipped.length);
            equipped[0] = (short) (row[0] + 1);
            equipped[2] = 1;
            hero.stats[slot + 15] = equipped[0];
        }
    }

    /**
     * The hero's eleven derived stats at layout parts part..part + 10, as on the attribute page,
     * each followed by its change (the *Diff fields) when that is not 0.
     */
    void paintStatsPanel(CanvasPainter g, int part, boolean f) {
        BattleScene hero = game.hero;
        int[] values = {game.unitStat(0, hero), game.unitStat(1, hero), hero.hp[1], hero.stats[6], game.unitStat(6, hero), game.unitStat(2, hero),
                game.unitStat(3, hero), game.unitStat(4, hero), game.unitStat(5, hero), game.unitStat(7, hero), game.unitStat(8, hero)};
        short[] diffs = {attackDiff, defenseDiff, healthDiff, speedDiff, magicDiff, spellDiff, evadeDiff, critDiff, dodgeDiff, resistDiff, hitDiff};
        byte[] icons = {8, 9, 2, 3, 17, 10, 11, 24, 15, 18, 29};
        for (int i = 0; i < values.length; i++) {
            short[] p = view.getTileCoords(null, view.panelSprites, GameView.viewWidth / 2, GameView.viewHeight / 2, cursorIndex, part + i);
            view.drawSpriteAt(g, GameView.glyphSprites, p[0], p[1], 16, icons[i], null);
            String text = values[i] + (i > 3 ? "%" : "");
            if (diffs[i] != 0) {
                drawLabel(g, p[0] + 55, p[1] + 2, text + "%" + Math.abs(diffs[i]), diffs[i] > 0 ? 19 : 20, 14);
            } else {
                drawLabel(g, p[0] + 55, p[1] + 2, text, 6, 14);
            }
        }
    }

    /**
     * Plays the result effect at (x, y): four frames of two ticks, turnPhase passes. Returns true
     * once the last pass is over.
     */
    boolean tickAnimation(CanvasPainter g, int x, int y) {
        animFrame = animTick / 2 % 4;
        view.drawSpriteAt(g, view.panelSprites, x, y, 30, animFrame, null);
        ++animTick;
        if (animTick == 8) {
            --turnPhase;
            animTick = 0;
        }
        if (turnPhase <= 0) {
            animFrame = 0;
            animTick = 0;
            turnPhase = 0;
            return true;
        }
        return false;
    }

    /**
     * Soft-key captions: left at (inset, y), right at (viewWidth - inset, y), both bottom-anchored.
     * An empty caption is skipped.
     */
    public static void drawTitleBar(CanvasPainter g, String left, String right, int inset, int y, int color) {
        if (left.length() > 0) {
            GameView.drawLabelColor(left, inset, y, g, color, color, 36);
        }
        if (right.length() > 0) {
            GameView.drawLabelColor(right, GameView.viewWidth - inset, y, g, color, color, 40);
        }
    }
}

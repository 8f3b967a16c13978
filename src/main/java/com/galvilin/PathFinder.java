/*
 * Grid search from a start cell to a goal cell in the style of A*, over a fixed-size grid in which
 * bit 0 of the blocked map marks impassable cells. Callers create the finder once, fill the
 * blocked map with loadBlockMap, markBlocked or clearBlocked, then call reset with the endpoints
 * and move offsets; reset runs search and buildPath, leaving the steps in path. Grid arrays are
 * indexed [y][x]. PathNode objects in nodes are reused across searches, with their state, parent
 * and costs rewritten by each reset.
 */
package com.galvilin;

import java.lang.reflect.Array;
import java.util.Vector;

public class PathFinder {
	short startX;
	short startY;
	short goalX;
	short goalY;
	protected GameState owner;
	/**
	 * Each row is a {dx, dy} offset tried from the current cell, so the caller decides which
	 * neighbours count as reachable.
	 */
	protected short[][] moves;
	protected int[][] blocked;
	Vector openList;
	Vector closedList;
	Vector path;
	protected PathNode[][] nodes;
	PathNode current;

	public PathFinder(GameState owner, short startX, short startY, short goalX, short goalY, short[][] moves, int width, int height) {
		int[] dims = new int[2];
		this.startX = startX;
		this.startY = startY;
		this.goalX = goalX;
		this.goalY = goalY;
		this.owner = owner;
		this.moves = moves;
		// Sizes are {height, width}, so the first index of blocked and nodes is y.
		int[] sizes = {height, width};
		this.blocked = (int[][]) Array.newInstance(Integer.TYPE, sizes);
		this.openList = new Vector(10);
		this.closedList = new Vector(10);
		this.path = new Vector();
		dims[0] = this.blocked.length;
		dims[1] = this.blocked[0].length;
		this.nodes = (PathNode[][]) Array.newInstance(PathNode.class, dims);
		for (short row = 0; row < this.blocked.length; row = (short) (row + 1)) {
			for (short col = 0; col < this.blocked[0].length; col = (short) (col + 1)) {
				this.nodes[row][col] = new PathNode(this, null, col, row);
			}
		}
		// The start is a fresh node, not the grid node at the start cell. The constructor neither
		// queues it nor searches; that happens only in reset.
		this.current = new PathNode(this, null, startX, startY);
	}

	/**
	 * Keeps the head of the open list as the choice for pollBest. A node goes to the front only if
	 * its estimate is at most the head's, otherwise to the back. With a head of 10, a node of 8
	 * becomes the head and a node of 12 goes last.
	 */
	private void insertOpen(PathNode node) {
		node.state = (short) 1;
		if (this.openList.size() == 0) {
			this.openList.addElement(node);
		} else if (node.estimate <= ((PathNode) this.openList.elementAt(0)).estimate) {
			this.openList.insertElementAt(node, 0);
		} else {
			this.openList.addElement(node);
		}
	}

	// Manhattan distance to the goal plus the steps taken so far.
	private void computeCost(PathNode node) {
		int dx = Math.abs(node.x - this.goalX);
		int dy = Math.abs(node.y - this.goalY);
		// The parent must be set before this call. For example, at (3,4) with goal (0,0) and a
		// parent cost of 2, pathCost becomes 3 and the estimate 7+3=10.
		node.pathCost = node.parent.pathCost + 1;
		node.estimate = Math.abs(dx + dy) + node.pathCost;
	}

	private PathNode pollBest() {
		// Returns the head without removing it; search removes the current node itself after
		// expanding it.
		return this.openList.size() == 0 ? null : (PathNode) this.openList.elementAt(0);
	}

	void buildPath() {
		// A path exists only if the goal's grid node was closed. Walking the parent links and
		// inserting each cell at the front orders path from the first step to the goal; the start
		// node has no parent and is left out.
		PathNode node = this.nodes[this.goalY][this.goalX];
		if (this.nodes[this.goalY][this.goalX].state != 2) {
			return;
		}
		while (node.parent != null) {
			this.path.insertElementAt(new short[]{node.x, node.y}, 0);
			node = node.parent;
		}
	}

	void markBlocked(int col, int row) {
		// Sets only bit 0. The arguments are column then row, the reverse of the array's index
		// order.
		this.blocked[row][col] = this.blocked[row][col] | 1;
	}

	void reset(short startX, short startY, short goalX, short goalY, short[][] moves) {
		this.path.removeAllElements();
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		this.startX = startX;
		this.startY = startY;
		this.goalX = goalX;
		this.goalY = goalY;
		this.moves = moves;
		// The blocked map is not touched, so blocks set before this call stay in force for the new
		// search.
		for (short row = 0; row < this.blocked.length; row = (short) (row + 1)) {
			for (short col = 0; col < this.blocked[0].length; col = (short) (col + 1)) {
				this.nodes[row][col].parent = null;
				this.nodes[row][col].x = col;
				this.nodes[row][col].y = row;
				this.nodes[row][col].state = (short) 0;
			}
		}
		this.current = new PathNode(this, null, startX, startY);
		this.current.estimate = Integer.MAX_VALUE;
		// After the clears above, the start node is the only open entry when search begins.
		insertOpen(this.current);
		search();
		buildPath();
	}

	void release(boolean dispose) {
		// After a true call every list, grid and map is null, so the finder cannot be reset again.
		// A false call only empties and trims the lists and keeps the grid and blocked map for
		// another search.
		if (dispose) {
			this.openList = null;
			this.closedList = null;
			this.path = null;
			this.nodes = null;
			this.current = null;
			this.moves = null;
			this.blocked = null;
			return;
		}
		this.openList.removeAllElements();
		this.openList.trimToSize();
		this.closedList.removeAllElements();
		this.closedList.trimToSize();
		this.path.removeAllElements();
		this.path.trimToSize();
	}

	void loadBlockMap(int[][] mapData) {
		// Border rows and columns are skipped, so their blocked bits stay as they were.
		for (int row = 1; row < mapData.length - 1; row++) {
			for (int col = 1; col < mapData[0].length - 1; col++) {
				// code is the extracted field doubled. Field 0 blocks the cell, while field 3
				// gives code 6 and checks the low four bits of mapBlockCodes[5].
				int code = ((mapData[row][col] >> this.owner.mapFlags[1]) & this.owner.mapMasks[0]) * 2;
				if (code < 2) {
					this.blocked[row][col] = this.blocked[row][col] | 1;
				} else if ((this.owner.mapBlockCodes[code - 1] & 15) != 0) {
					this.blocked[row][col] = this.blocked[row][col] | 1;
				}
			}
		}
	}

	public void search() {
		// Expands the current node and then moves to the open list's head, until the goal cell
		// becomes current.
		while (this.current.x != this.goalX || this.current.y != this.goalY) {
			for (int i = 0; i < this.moves.length; i++) {
				short nx = (short) (this.moves[i][0] + this.current.x);
				short ny = (short) (this.moves[i][1] + this.current.y);
				// A neighbour is considered only if it lies inside the grid, is not the current
				// cell and has bit 0 clear.
				if (nx >= 0 && nx < this.blocked[0].length && ny >= 0 && ny < this.blocked.length && !(nx == this.current.x && ny == this.current.y) && ((this.blocked[ny][nx] >> 0) & 1) != 1) {
					PathNode neighbor = this.nodes[ny][nx];
					// Node states: 0 not yet seen, 1 open, 2 closed. Closed nodes are never
					// revisited.
					if (neighbor.state != 2) {
						if (neighbor.state == 0) {
							neighbor.state = (short) 1;
							neighbor.parent = this.current;
							computeCost(neighbor);
							insertOpen(neighbor);
						} else {
							// Tries the current node as the new parent and keeps it unless the
							// estimate grows; on a tie the new parent wins and the node is queued
							// again.
							PathNode priorParent = neighbor.parent;
							neighbor.parent = this.current;
							int priorEstimate = neighbor.estimate;
							computeCost(neighbor);
							if (neighbor.estimate > priorEstimate) {
								neighbor.parent = priorParent;
								computeCost(neighbor);
							} else {
								this.openList.removeElement(neighbor);
								insertOpen(neighbor);
							}
						}
					}
				}
			}
			this.openList.removeElement(this.current);
			// An empty open list means every reachable cell was expanded without reaching the
			// goal; the goal stays unclosed and buildPath then leaves path empty.
			if (this.openList.size() == 0) {
				return;
			}
			this.closedList.addElement(this.current);
			this.current.state = (short) 2;
			this.current = pollBest();
		}
		// Closing the goal lets buildPath run. If start equals goal, the loop never runs and only
		// the separate start node is closed, so path stays empty.
		if (this.current.state != 2) {
			this.current.state = (short) 2;
			this.closedList.addElement(this.current);
		}
	}

	void clearBlocked(int col, int row) {
		// -2 has every bit set except the lowest, so this clears only bit 0.
		this.blocked[row][col] = this.blocked[row][col] & -2;
	}
}

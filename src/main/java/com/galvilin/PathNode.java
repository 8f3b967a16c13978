/*
 * Per-cell record for PathFinder: the cell position, a parent link for rebuilding the path, a
 * search state (0 unseen, 1 open, 2 closed) and cost fields.
 */
package com.galvilin;

class PathNode {
	final PathFinder finder;

	public PathNode(PathFinder pathfinder, PathNode parent, short x, short y) {
		this.finder = pathfinder;
		this.state = (short) 0;
		this.estimate = 0;
		this.pathCost = 0;
		this.parent = parent;
		this.x = x;
		this.y = y;
	}

	PathNode parent;
	short x;
	short y;
	short state;
	int estimate;
	int pathCost;
}

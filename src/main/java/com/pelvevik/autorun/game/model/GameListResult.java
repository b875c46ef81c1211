/*
 * Pairs a total count with a list of GameInfo entries, both stored as given.
 */
package com.pelvevik.autorun.game.model;

import java.util.List;

public class GameListResult {
	public int count;
	public List<GameInfo> items;

	public GameListResult(int count, List<GameInfo> items) {
		this.count = count;
		this.items = items;
	}
}

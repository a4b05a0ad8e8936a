/*
 * Tests Position's equals and hashCode as a hash key: angle takes part in equality.
 */
package com.ralvolor.wcs.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PositionTest {
	static Position at(int x, int y, int angle) {
		Position p = new Position();
		p.x = x;
		p.y = y;
		p.angle = angle;
		return p;
	}

	@Test
	void equalPositionsAreOneKey() {
		// (1,2,90) and (1,2,0) are distinct, so the set starts with 2; adding another (1,2,90)
		// leaves it at 2.
		Set<Position> set = new HashSet<>(Set.of(at(1, 2, 90), at(1, 2, 0)));
		set.add(at(1, 2, 90));
		assertEquals(2, set.size());
	}
}

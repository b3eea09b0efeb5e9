/*
 * Checks that LockedContent unlocks a Journal with an empty price and keeps one with a price
 * locked.
 */
package br.com.galvidor.shelves.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.galvidor.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LockedContentTest {

	@Test
	public void pricedEditionStaysLockedAndFreeOneOpens() {
		final LockedContent locked = LockedContent.newInstance();
		// Both journals carry a product and only the price differs, so the price alone decides.
		final Journal priced = new Journal.Builder(456, 123).product("sku.456").price("R$ 9,90").build();
		final Journal free = new Journal.Builder(457, 123).product("sku.457").price("").build();

		assertFalse(locked.isContentUnlockedFor(priced));
		assertTrue(locked.isContentUnlockedFor(free));
	}
}

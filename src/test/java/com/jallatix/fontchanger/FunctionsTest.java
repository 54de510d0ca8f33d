/*
 * Checks Functions.getNameFromFile: four fixed base names map to full font names, and any other
 * name is split into capitalised words, with an empty name kept empty.
 */
package com.jallatix.fontchanger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FunctionsTest {
	@Test
	public void fixedNamesStandForTheirFonts() {
		assertEquals("Tahoma", Functions.getNameFromFile("tahoma"));
		assertEquals("Times New Roman", Functions.getNameFromFile("times"));
		assertEquals("Trebuchet MS", Functions.getNameFromFile("trebuc"));
		assertEquals("Verdana", Functions.getNameFromFile("verdana"));
	}

	@Test
	public void otherNamesAreSplitAtCaseAndLetterBoundaries() {
		assertEquals("Comic", Functions.getNameFromFile("comic"));
		assertEquals("Deja Vu Serif", Functions.getNameFromFile("DejaVuSerif"));
		assertEquals("Font 2", Functions.getNameFromFile("font2"));
		// A run of capitals stays whole, and the split falls before the capital that starts a
		// lowercase word.
		assertEquals("ABC Font", Functions.getNameFromFile("ABCFont"));
		assertEquals("", Functions.getNameFromFile(""));
	}
}

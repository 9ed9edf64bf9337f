/*
 * Builds a fresh lookup table from integer indices 0 through 98 to hex colour strings that sweep
 * the hue circle. Each call makes a new raw HashMap whose keys are autoboxed Integer and whose
 * values are String, so lookups need an Integer key and a cast on the result.
 */
package com.renvator.util;

import java.util.HashMap;

public class ColorMap {

	/**
	 * Returns 99 entries keyed 0 to 98; any other key is absent, so get returns null for it.
	 */
	public static HashMap buildColorMap() {
		HashMap colorMap = new HashMap();
		colorMap.clear();
		// hue gradient from red through yellow, green, cyan and blue to violet
			colorMap.put(0, "#ff0000");
			// Each 20-key stretch moves one channel between 00 and ff in steps of about 0x0d, e.g.
			// green goes 00, 0d, 19, 26 at keys 0 to 3 and reaches ff at key 20.
			colorMap.put(1, "#ff0d00");
			colorMap.put(2, "#ff1900");
			colorMap.put(3, "#ff2600");
			colorMap.put(4, "#ff3300");
			colorMap.put(5, "#ff4000");
			colorMap.put(6, "#ff4d00");
			colorMap.put(7, "#ff5900");
			colorMap.put(8, "#ff6600");
			colorMap.put(9, "#ff7300");
			colorMap.put(10,"#ff7f00");
			colorMap.put(11,"#ff8c00");
			colorMap.put(12,"#ff9900");
			colorMap.put(13,"#ffa600");
			colorMap.put(14,"#ffb300");
			colorMap.put(15,"#ffbf00");
			colorMap.put(16,"#ffcc00");
			colorMap.put(17,"#ffd900");		
			colorMap.put(18,"#ffe500");		
			colorMap.put(19,"#fff200");		
			// Pure yellow here; from this point red falls while green stays at ff, reaching pure
			// green at key 40.
			colorMap.put(20,"#ffff00");
			colorMap.put(21,"#f2ff00");
			colorMap.put(22,"#e5ff00");
			colorMap.put(23,"#d9ff00");
			colorMap.put(24,"#ccff00");
			colorMap.put(25,"#bfff00");
			colorMap.put(26,"#b3ff00");
			colorMap.put(27,"#a6ff00");
			colorMap.put(28,"#99ff00");
			colorMap.put(29,"#8cff00");
			colorMap.put(30,"#80ff00");
			colorMap.put(31,"#73ff00");
			colorMap.put(32,"#66ff00");
			colorMap.put(33,"#59ff00");
			colorMap.put(34,"#4cff00");
			colorMap.put(35,"#40ff00");
			colorMap.put(36,"#33ff00");
			colorMap.put(37,"#26ff00");
			colorMap.put(38,"#1aff00");
			colorMap.put(39,"#0dff00");
			// Pure green here; blue now rises to ff, giving cyan at key 60.
			colorMap.put(40,"#00ff00");
			colorMap.put(41,"#00ff0d");
			colorMap.put(42,"#00ff1a");
			colorMap.put(43,"#00ff26");
			colorMap.put(44,"#00ff33");
			colorMap.put(45,"#00ff40");
			colorMap.put(46,"#00ff4c");
			colorMap.put(47,"#00ff59");
			colorMap.put(48,"#00ff66");
			colorMap.put(49,"#00ff73");
			colorMap.put(50,"#00ff80");
			colorMap.put(51,"#00ff8c");
			colorMap.put(52,"#00ff99");
			colorMap.put(53,"#00ffa6");
			colorMap.put(54,"#00ffb2");
			colorMap.put(55,"#00ffbf");
			colorMap.put(56,"#00ffcc");
			colorMap.put(57,"#00ffd9");
			colorMap.put(58,"#00ffe6");
			colorMap.put(59,"#00fff2");
			// Cyan here; green now falls to 00, so key 80 is pure blue.
			colorMap.put(60,"#00ffff");
			colorMap.put(61,"#00f2ff");
			colorMap.put(62,"#00e6ff");
			colorMap.put(63,"#00d9ff");
			colorMap.put(64,"#00ccff");
			colorMap.put(65,"#00bfff");
			colorMap.put(66,"#00b2ff");
			colorMap.put(67,"#00a6ff");
			colorMap.put(68,"#0099ff");
			colorMap.put(69,"#008cff");
			colorMap.put(70,"#0080ff");
			colorMap.put(71,"#0073ff");
			colorMap.put(72,"#0066ff");
			colorMap.put(73,"#0059ff");
			colorMap.put(74,"#004cff");
			colorMap.put(75,"#0040ff");
			colorMap.put(76,"#0033ff");
			colorMap.put(77,"#0026ff");		
			colorMap.put(78,"#001aff");		
			colorMap.put(79,"#000dff");		
			// From pure blue, red climbs again but stops at e5 on key 98, short of magenta, so the
			// table never wraps back to red.
			colorMap.put(80,"#0000ff");
			colorMap.put(81,"#0d00ff");
			colorMap.put(82,"#1a00ff");
			colorMap.put(83,"#2600ff");
			colorMap.put(84,"#3300ff");
			colorMap.put(85,"#4000ff");
			colorMap.put(86,"#4c00ff");
			colorMap.put(87,"#5900ff");
			colorMap.put(88,"#6600ff");
			colorMap.put(89,"#7300ff");
			colorMap.put(90,"#8000ff");
			colorMap.put(91,"#8c00ff");
			colorMap.put(92,"#9900ff");
			colorMap.put(93,"#a600ff");
			colorMap.put(94,"#b300ff");
			colorMap.put(95,"#bf00ff");
			colorMap.put(96,"#cc00ff");		
			colorMap.put(97,"#d900ff");
			colorMap.put(98,"#e500ff");
			return colorMap;
	}
}

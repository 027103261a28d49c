/*
 * Builds every icon once, as a property of one singleton. Each entry gives strokeIcon or fillIcon
 * a name and one or more SVG path-data strings, and some stroke entries also pass sw. Several
 * separate strings, or several M subpaths in one string, make up a multi-part shape.
 */
package com.brateto.filmpourtous.ui

object Icons {
    /**
     * The circle is drawn as two half arcs of radius 7: from (18,11), -14 reaches (4,11) and +14
     * returns, giving a centre of (11,11).
     */
    val search = strokeIcon("search", "M18,11a7,7 0 1,1 -14,0a7,7 0 1,1 14,0", "m20 20-3.5-3.5")
    val close = strokeIcon("close", "M18 6 6 18M6 6l12 12")
    val back = strokeIcon("back", "M15 18l-6-6 6-6")
    val share = strokeIcon("share", "M4 12v7a1 1 0 0 0 1 1h14a1 1 0 0 0 1-1v-7", "M12 3v12", "m7 8 5-5 5 5")
    val down = strokeIcon("down", "M12 4v11", "m7 10 5 5 5-5", "M5 20h14")
    val home = strokeIcon("home", "M3 10.5 12 3l9 7.5", "M5 9.5V20h14V9.5")
    /**
     * This passes sw = 3f, the heaviest stroke in the set.
     */
    val check = strokeIcon("check", "M5 12l5 5L20 7", sw = 3f)
    val bookmark = strokeIcon("bookmark", "M6 3h12a1 1 0 0 1 1 1v17l-7-4.5L5 21V4a1 1 0 0 1 1-1z")
    /**
     * This is the filled pair of bookmark, with its outline widened to 2.5 to 19.5 from 3 to 19.
     */
    val bookmarkOn = fillIcon("bookmarkOn", "M6 2.5h12A1.5 1.5 0 0 1 19.5 4v17.9L12 17.1l-7.5 4.8V4A1.5 1.5 0 0 1 6 2.5z")
    val bell = strokeIcon("bell", "M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9", "M10.3 21a1.94 1.94 0 0 0 3.4 0")
    val ticket = strokeIcon(
        "ticket",
        "M3 9a2 2 0 0 0 0 6v3a1 1 0 0 0 1 1h16a1 1 0 0 0 1-1v-3a2 2 0 0 0 0-6V6a1 1 0 0 0-1-1H4a1 1 0 0 0-1 1z",
        "M14 5v2M14 11v2M14 17v2",
        sw = 2f,
    )
    val wifiOff = strokeIcon("wifiOff", "M2 2l20 20", "M8.5 16.5a5 5 0 0 1 7 0", "M5 12.9a10 10 0 0 1 5.2-2.8", "M19 12.9a10 10 0 0 0-2.3-1.7", sw = 2f)
    val comment = strokeIcon("comment", "M21 11.5a8.5 8.5 0 0 1-12.4 7.6L3 20.5l1.4-5.2A8.5 8.5 0 1 1 21 11.5z", sw = 2f)
    val play = fillIcon("play", "M8 5.5v13l11-6.5z")
    /**
     * One string holds two rectangle subpaths: x 7 to 10.5 and x 13.5 to 17, each 3.5 wide with a
     * gap of 3.
     */
    val pause = fillIcon("pause", "M7 5h3.5v14H7zM13.5 5H17v14h-3.5z")
    val gift = strokeIcon("gift", "M4 11h16v9a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1z", "M3 7h18v4H3z", "M12 7v14", "M12 7S10.5 3 8 3a2 2 0 0 0 0 4", "M12 7s1.5-4 4-4a2 2 0 0 1 0 4", sw = 2f)
    /**
     * Each slider line breaks around a radius-2 knob: the top knob is centred at (14,7) in the 12
     * to 16 gap, and the bottom knob at (9,17) in the 7 to 11 gap.
     */
    val settings = strokeIcon("settings", "M4 7h8", "M16 7h4", "M16,7a2,2 0 1,1 -4,0a2,2 0 1,1 4,0", "M4 17h3", "M11 17h9", "M11,17a2,2 0 1,1 -4,0a2,2 0 1,1 4,0", sw = 2f)
}

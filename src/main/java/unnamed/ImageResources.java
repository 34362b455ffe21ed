/*
 * Holds the classpath paths of the PNG images in one public static array. Elements are reached by
 * position, so inserting or removing an entry shifts the index of every later one. Four of the
 * screen images also appear as suffixed copies, in groups of four per suffix.
 */
package unnamed;

public final class ImageResources
{
    /**
     * The array ends with an empty string entry, so its length is one more than the number of
     * image paths.
     */
    public static final String[] imagePaths =
    {
        "/bg0.png", "/bg1.png", "/bg2.png", "/bg3.png", "/bg4.png", "/complete.png",
        "/titleback.png", "/cursedanim.png", "/cursor.png", "/dirt.png", "/gold.png", "/hint.png",
        "/iplay.png", "/item10m.png", "/item12m.png", "/item1m.png", "/item2m.png", "/item3m.png", "/item4m.png", "/item5m.png",
        "/iwin.png", "/lrarrows.png", "/nomoves.png", "/parch.png", "/pause.png", "/relic0.png", "/relic0gold.png",
        "/relic1.png", "/relic1gold.png", "/relic2.png", "/relic2gold.png", "/relic3.png", "/relic3gold.png", "/relic4.png",
        "/relic4gold.png", "/silver.png", "/stone_tile.png", "/mainfont.png", "/storyFont.png", "/timerend.png", "/timerhead.png", "/timesup.png",
        "/tst.png", "/udarrows.png", "/more.png", "/less.png", "/buried.png", "/sparkle.png", "/story01.png", "/story02.png", "/story03.png",
        "/story04.png", "/story05.png", "/story06.png", "/story07.png", "/story08.png", "/story09.png", "/hidden.png", "/dirty.png",
        "/tongue.png", "/numbers.png", "/hudTile.png", "/menu_text_bg.png", "/tongue_red.png", "/timerend_red.png", "/completeFR.png", "/nomovesFR.png", "/timesupFR.png", "/pauseFR.png",
        "/completeDE.png", "/nomovesDE.png", "/timesupDE.png", "/pauseDE.png",
        "/completeIT.png", "/nomovesIT.png", "/timesupIT.png", "/pauseIT.png",
        "/completeES.png", "/nomovesES.png", "/timesupES.png", "/pauseES.png",
        "/timerheadBlink.png",
        "/overlay.png", "/mainfont_light.png",
        ""
    };
}

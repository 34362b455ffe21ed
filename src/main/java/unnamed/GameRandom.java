/*
 * Adds nothing to java.util.Random; it is the same generator under another name.
 */
package unnamed;

import java.util.Random;

public final class GameRandom extends Random
{
}

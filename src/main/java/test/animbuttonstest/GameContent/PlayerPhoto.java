package test.animbuttonstest.GameContent;

import java.io.File;

/**
 * played (the player has had a turn) starts false and is cleared again by resetProgress.
 */
public final class PlayerPhoto {
    public File photo;
    public boolean played = false;
}

package test.animbuttonstest.GameContent;

import java.io.File;

/**
 * solved starts false and is cleared again by resetProgress.
 */
public final class PlayerPhoto {
    public File photo;
    public boolean solved = false;
}

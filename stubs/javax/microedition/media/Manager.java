/*
 * Stand-in for the phone's camera: takes the place of MicroEmulator's Manager, whose
 * createPlayer(String) returns null for every locator, and gives a CapturePlayer for capture://.
 */
package javax.microedition.media;

public final class Manager
{
    public static Player createPlayer(String locator) throws MediaException
    {
        // A null locator throws NullPointerException here, where MMAPI's Manager throws
        // IllegalArgumentException.
        if (!locator.startsWith("capture://"))
            throw new MediaException("No player for " + locator);
        int end = locator.indexOf('?');
        return new CapturePlayer(locator.substring("capture://".length(), end < 0 ? locator.length() : end));
    }
}

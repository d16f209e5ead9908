/*
 * Receives a status text and a completion percentage from running work.
 */
package IxteNix;

@FunctionalInterface
public interface ProgressCallback {

    public void update(String info, int progressinpercent);
}

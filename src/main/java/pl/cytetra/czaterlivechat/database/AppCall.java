package pl.cytetra.czaterlivechat.database;

/**
 * An ended call, as it is sent to the site.
 */
public class AppCall {
    public final long id;
    public final String idDataset;
    public final int duration;

    AppCall(long id, String idDataset, int duration) {
        this.id = id;
        this.idDataset = idDataset;
        this.duration = duration;
    }
}

/*
 * Immutable pair of a text code and an integer line id.
 */
package app.data.loader;

public class LineCode {
    public final String code;
    public final int lineId;

    public LineCode(String code, int lineId) {
        this.code = code;
        this.lineId = lineId;
    }

}

package core.ui.pager;

/** One page of the subscription screen's feature pager: an image page or a title page (no image). */
public class FeaturePage {
    public final int drawable;
    public final int title;
    public final int text;
    // analytics name of the feature
    public final String name;

    public FeaturePage(int drawable, int title, int text, String name) {
        this.drawable = drawable;
        this.title = title;
        this.text = text;
        this.name = name;
    }

    /**
     * A title-only page: drawable 0 means no image, and the analytics name is always "title".
     */
    public FeaturePage(int title, int text) {
        this(0, title, text, "title");
    }
}

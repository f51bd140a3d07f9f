package app.ui.screens;

public class ActivityCallRunnable implements Runnable {
    public final StationInfoFragment2 owner;

    public ActivityCallRunnable(final StationInfoFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.getHomeActivity() !=  null)
                owner.getHomeActivity().refreshFavouriteStars();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

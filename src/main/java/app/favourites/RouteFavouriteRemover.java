/*
 * Route finder that deletes the matched route favourite by its key and does nothing when no
 * favourite matches. It is meant to be passed to findRouteFavourite.
 */
package app.favourites;

public class RouteFavouriteRemover implements FavouritesRepository.RouteFinder {

    public final FavouritesRepository repository;

    public RouteFavouriteRemover(FavouritesRepository favouritesRepository) {
        this.repository = favouritesRepository;
    }

    @Override
    public boolean onFound(String keyValue) {
        repository.getRouteFavouritesRef().child(keyValue).removeValue();
        return true;
    }

    @Override
    public boolean onNotFound() {
        return false;
    }
}

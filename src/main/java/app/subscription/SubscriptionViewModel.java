/*
 * Holds two selection indexes as LiveData; each is created lazily by its getter with a starting
 * value of 0.
 */
package app.subscription;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SubscriptionViewModel extends ViewModel {
    public MutableLiveData<Integer> primaryIndex;
    public MutableLiveData<Integer> secondaryIndex;

    /**
     * The fields stay null until their getter runs, so reads should go through the getters.
     */
    public MutableLiveData<Integer> getSecondaryIndex() {
        if (secondaryIndex == null) {
            secondaryIndex = new MutableLiveData<>();
            secondaryIndex.setValue(0);
        }
        return secondaryIndex;
    }

    public MutableLiveData<Integer> getPrimaryIndex() {
        if (primaryIndex == null) {
            primaryIndex = new MutableLiveData<>();
            primaryIndex.setValue(0);
        }
        return primaryIndex;
    }
}

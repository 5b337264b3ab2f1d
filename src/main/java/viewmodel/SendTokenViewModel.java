/*
 * A MutableLiveData sits behind a read-only LiveData getter, so only setAmount can change the
 * total. It starts at 0.0, so an observer gets a value as soon as it subscribes.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped holder of the running total of the notes and coins picked in the token pager
 * pages. The load, unload and send screens observe it and write it into their amount field.
 */
public class SendTokenViewModel extends ViewModel {

    private final MutableLiveData<Double> amount = new MutableLiveData<>(0.0);

    public LiveData<Double> getAmount() {
        return amount;
    }

    /**
     * setValue must run on the main thread, and it notifies every active observer at once.
     */
    public void setAmount(double value) {
        amount.setValue(value);
    }
}

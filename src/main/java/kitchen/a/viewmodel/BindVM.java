package kitchen.a.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import kitchen.a.model.CountryModel;
import kitchen.a.realm.DeviceModelRealm;
import kitchen.a.realm.SmsModelRealm;

/**
 * The state the screens of one activity share and observe: the signed-in user, the chosen country, the
 * oven's connection and read status, the stored devices and the cooking recovery. (Java, so that callers
 * may read each value as a property or through its getter.)
 */
public class BindVM extends ViewModel {
    private final MutableLiveData<SmsModelRealm> userViewModel = new MutableLiveData<>();
    private final MutableLiveData<CountryModel> countryViewModel = new MutableLiveData<>();
    private final MutableLiveData<AKStatus> akStatus = new MutableLiveData<>();
    private final MutableLiveData<BleReadViewModel> bleReadViewModel = new MutableLiveData<>();
    private final MutableLiveData<List<DeviceModelRealm>> deviceViewModels = new MutableLiveData<>();
    private final MutableLiveData<RecoveryViewMode> recoveryViewMode = new MutableLiveData<>();

    public MutableLiveData<SmsModelRealm> getUserViewModel() {
        return userViewModel;
    }

    public MutableLiveData<CountryModel> getCountryViewModel() {
        return countryViewModel;
    }

    public MutableLiveData<AKStatus> getAkStatus() {
        return akStatus;
    }

    public MutableLiveData<BleReadViewModel> getBleReadViewModel() {
        return bleReadViewModel;
    }

    public MutableLiveData<List<DeviceModelRealm>> getDeviceViewModels() {
        return deviceViewModels;
    }

    public MutableLiveData<RecoveryViewMode> getRecoveryViewMode() {
        return recoveryViewMode;
    }
}

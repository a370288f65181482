package com.norrotec.rplayer.features.appconfig;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.AppConfig;

/**
 * Activity-scoped: starts with the saved config, loads the current one once and hands it to
 * AppConfigManager, where the other screens read it.
 */
public class AppConfigViewModel extends AndroidViewModel {

    private final MutableLiveData<AppConfig> appConfig = new MutableLiveData<>();
    private final ContentRepository repository;

    public AppConfigViewModel(Application application) {
        super(application);
        this.repository = new ContentRepository(application);
        appConfig.setValue(AppConfigManager.getInstance(application).getAppConfig());
        loadAppConfig();
    }

    public LiveData<AppConfig> getAppConfig() {
        return appConfig;
    }

    /**
     * A failed load keeps the config that was there before.
     */
    public void loadAppConfig() {
        repository.fetchAppConfig(new ContentRepository.AppConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                AppConfigManager.getInstance(getApplication()).setAppConfig(config);
                appConfig.postValue(config);
            }

            @Override
            public void onConfigFailed(String error) {
            }
        });
    }
}

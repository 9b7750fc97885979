/*
 * Lets the user pick one of two catalog servers, downloads that server's channel list, and hands
 * off to MainActivity with the chosen index once channels are available. The starting selection
 * comes from the launching intent if it names a catalog server, and otherwise from
 * ServerSelectionStore. loadChannels keeps one request live at a time. Its callback either saves
 * the fresh list and opens the main screen, or falls through to useCacheOrShowRetry, which opens
 * the main screen on a cached list or else re-enables the choices and shows retry. mainOpened
 * guards every path so MainActivity is started at most once.
 */
package android.os.enginep2p;

import android.content.Intent;
import android.os.Bundle;
import android.os.enginep2p.catalog.ChannelCatalogClient;
import android.os.enginep2p.catalog.ChannelCatalogDto;
import android.os.enginep2p.catalog.ChannelCatalogMapper;
import android.os.enginep2p.catalog.ChannelCatalogStore;
import android.os.enginep2p.item.ChannelBinItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the channel catalog before opening the main screen.
 * The cached catalog is used only after a fresh fetch fails.
 */
public final class SplashActivity extends AppCompatActivity {

    private ProgressBar progress;
    private TextView status;
    private TextView server2Choice;
    private TextView server7Choice;
    private Button retry;

    private int selectedServerIndex = 7;
    private Call<List<ChannelCatalogDto>> request;
    /**
     * Set once openMainActivity runs. Late callbacks and onDestroy check it so they stop acting
     * after the hand-off.
     */
    private boolean mainOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_splash);

        progress = findViewById(R.id.splash_progress);
        status = findViewById(R.id.splash_status);
        server2Choice = findViewById(R.id.splash_server_2);
        server7Choice = findViewById(R.id.splash_server_7);
        retry = findViewById(R.id.splash_retry);
        setupServerSelector();
        retry.setOnClickListener(v -> loadChannels());
        // Focus is posted so it runs after the view has been attached and laid out.
        selectedChoice().post(() -> selectedChoice().requestFocus());
    }

    private void setupServerSelector() {
        // -1 marks an absent extra and fails isCatalogServer, which sends control to the stored
        // selection.
        int intentServer = getIntent() == null
                ? -1
                : getIntent().getIntExtra(ServerSelectionStore.EXTRA_SERVER_INDEX, -1);
        selectedServerIndex = ServerConfig.isCatalogServer(intentServer)
                ? intentServer
                : ServerSelectionStore.load(this);

        server2Choice.setText(ServerConfig.get(2).displayName);
        server7Choice.setText(ServerConfig.get(7).displayName);

        server2Choice.setOnClickListener(v -> selectAndLoad(2));
        server7Choice.setOnClickListener(v -> selectAndLoad(7));

        updateServerChoiceState();
    }

    private void selectAndLoad(int selectedServerIndex) {
        if (!ServerConfig.isCatalogServer(selectedServerIndex)) {
            return;
        }
        this.selectedServerIndex = selectedServerIndex;
        updateServerChoiceState();
        loadChannels();
    }

    /**
     * Any index other than 2 maps to the server-7 view.
     */
    private TextView selectedChoice() {
        return selectedServerIndex == 2 ? server2Choice : server7Choice;
    }

    private void updateServerChoiceState() {
        server2Choice.setSelected(selectedServerIndex == 2);
        server7Choice.setSelected(selectedServerIndex == 7);
    }

    private void loadChannels() {
        // Cancelling the previous call first means its callback sees isCanceled and returns. Only
        // the newest request can therefore open the main screen or show the error.
        if (request != null) request.cancel();
        final ServerConfig serverConfig = ServerConfig.get(selectedServerIndex);
        // The choice is persisted before the fetch, so it is remembered even if loading fails.
        ServerSelectionStore.save(this, selectedServerIndex);
        progress.setVisibility(View.VISIBLE);
        // Both choices stay disabled while loading and are re-enabled only by the error path in
        // useCacheOrShowRetry.
        server2Choice.setEnabled(false);
        server7Choice.setEnabled(false);
        retry.setVisibility(View.GONE);
        status.setText(R.string.splash_loading_channels);

        final Call<List<ChannelCatalogDto>> currentRequest;
        try {
            currentRequest = ChannelCatalogClient.fetchChannels(serverConfig);
            this.request = currentRequest;
        } catch (Throwable unavailable) {
            this.request = null;
            useCacheOrShowRetry();
            return;
        }
        currentRequest.enqueue(new Callback<List<ChannelCatalogDto>>() {
            @Override
            public void onResponse(Call<List<ChannelCatalogDto>> call, Response<List<ChannelCatalogDto>> response) {
                if (call.isCanceled() || mainOpened) return;

                // An unsuccessful HTTP status counts as an empty list. An empty mapped list or a
                // failed save both fall back to the cache.
                List<ChannelBinItem> channels = response.isSuccessful()
                        ? ChannelCatalogMapper.toItems(response.body())
                        : Collections.emptyList();

                if (!channels.isEmpty() && ChannelCatalogStore.save(SplashActivity.this, selectedServerIndex, channels)) {
                    openMainActivity();
                } else {
                    useCacheOrShowRetry();
                }
            }

            @Override
            public void onFailure(Call<List<ChannelCatalogDto>> call, Throwable t) {
                if (!call.isCanceled() && !mainOpened) useCacheOrShowRetry();
            }
        });
    }

    private void useCacheOrShowRetry() {
        // The cache is read for the currently selected server only, so a list cached for the other
        // server does not count.
        if (!ChannelCatalogStore.load(this, selectedServerIndex).isEmpty()) {
            openMainActivity();
            return;
        }

        progress.setVisibility(View.GONE);
        server2Choice.setEnabled(true);
        server7Choice.setEnabled(true);
        status.setText(R.string.splash_channels_error);
        retry.setVisibility(View.VISIBLE);
        retry.requestFocus();
    }

    private void openMainActivity() {
        // Guards against starting MainActivity twice if more than one path reaches here.
        if (mainOpened) return;
        mainOpened = true;
        Intent target = new Intent(this, MainActivity.class);
        target.putExtra(ServerSelectionStore.EXTRA_SERVER_INDEX, selectedServerIndex);
        // finish removes the splash screen, so back navigation from MainActivity does not return
        // to it.
        startActivity(target);
        finish();
    }

    private void setFullscreen() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Hides the status and navigation bars. Sticky immersive mode lets them reappear briefly
        // after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    @Override
    protected void onDestroy() {
        // Before the hand-off, cancelling keeps a late callback from acting on a destroyed
        // activity. After it, the request is left alone.
        if (!mainOpened && request != null) request.cancel();
        request = null;
        super.onDestroy();
    }
}

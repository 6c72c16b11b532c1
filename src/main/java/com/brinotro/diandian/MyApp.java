package com.brinotro.diandian;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brinotro.diandian.bll.AccountService;
import com.brinotro.diandian.data.LocalCacheStore;
import com.brinotro.diandian.entity.Notification;
import com.brinotro.diandian.logic.P2PService;
import com.brinotro.diandian.logic.P2PServiceInterface;
import com.brinotro.diandian.logic.UpdateDownloader;
import com.brinotro.diandian.ui.ShareCode;
import com.brinotro.diandian.ui.kitchen.printing.PrintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The application. It holds the one local store and the one API session that screens, tasks
 * and services share.
 */
public class MyApp extends Application {

    // local.db, local_cache.db and the device prefs
    public LocalCacheStore dataStore;

    // one client, so the login cookie and the signed-in user serve every later request
    public UpdateDownloader downloader;

    public final SessionInitializer sessionInitializer = new SessionInitializer();
    // the share sign-in calls, on the same session
    public AccountService accountService;

    // the P2PService bound by sessionInitializer.init(); pushMessage forwards kitchen notices
    public P2PServiceInterface p2pService;
    // the kitchen print spooler, made once here
    public PrintManager printManager;
    private boolean p2pBound = false;
    // speech for calling numbers, started by sessionInitializer.init()
    public TtsManager ttsManager;
    // objects kept for the signed-in account, cleared before another account logs in
    public final HashMap<String, Object> cache = new HashMap<String, Object>();
    // notices received while the app runs, oldest first (NotificationListActivity)
    public final List<Notification> notifications = new ArrayList<Notification>();
    private PushNotifier pushNotifier;
    private static MyApp instance;

    private final ServiceConnection p2pConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            p2pService = P2PServiceInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            p2pService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dataStore = new LocalCacheStore(this);
        downloader = new UpdateDownloader(this);
        printManager = new PrintManager(this);
        accountService = new AccountService(downloader);
    }

    public LocalCacheStore getDataStore() {
        return dataStore;
    }

    public void addNotification(Notification notification) {
        notifications.add(notification);
    }

    public PushNotifier getPushNotifier() {
        if (pushNotifier == null) {
            pushNotifier = new PushNotifier(this);
        }
        return pushNotifier;
    }

    /**
     * Opens the share page; ShareCode asks for the share sign-in first when no code is stored.
     */
    public void share() {
        Intent intent = new Intent(this, ShareCode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Closes every tracked screen and ends the process.
     */
    public static void exitApp() {
        AppActivityManager.getInstance().finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Restarts the P2PService (unbound and stopped, then started and bound again), as a main
     * screen is left.
     */
    public static void resetP2PService() {
        MyApp app = instance;
        if (app.p2pBound) {
            app.unbindService(app.p2pConnection);
            app.p2pBound = false;
            app.p2pService = null;
        }
        app.stopService(new Intent(app, P2PService.class));
        app.sessionInitializer.init();
    }

    /**
     * Run by LoginTask once the new user is stored: starts the background service that keeps the
     * restaurant data up to date and binds it (p2pService), and starts the speech (ttsManager).
     */
    public final class SessionInitializer {
        public void init() {
            startService(new Intent(MyApp.this, P2PService.class));
            p2pBound = bindService(new Intent(MyApp.this, P2PService.class), p2pConnection, BIND_AUTO_CREATE);
            if (ttsManager == null) {
                ttsManager = new TtsManager(MyApp.this);
            }
        }
    }
}

/*
 * Acts as an in-app proxy between the host app and a VPN extension service that it starts by class
 * name. Static entry points (init, prepareVPN, connectVPN, disconnectVPN, finish) send action
 * intents to this service, and onStartCommand validates them and forwards them to the extension.
 * Intents with the "status" action update the shared static status and error fields and are fanned
 * out to per-Context callback handlers, which queue results while paused. A screen on/off receiver
 * registered in onCreate can schedule a WorkManager job that disconnects after a set delay. init
 * must succeed first: while inited is false, most static calls do nothing.
 */
package jp.co.galsalia.nv_vpn_sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.co.galsalia.nv_vpn.SDK_ERROR_CODE;
import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.nv_vpn_sdk.internal.DebugLogBase;

//VPNService(VPN Extension外部Processから接続、状態監視、通知処理の代理、画面オフ後の切断処理など)
public class VPNService extends Service {
    /**
     * Holds the latest reported status, including ones like PREPARE_CANCEL; vpn_connect_status
     * below only takes the four connection states and is what getStatus returns.
     */
    private static SDK_STATUS_CODE vpn_status = SDK_STATUS_CODE.DISCONNECTED;
    private static SDK_STATUS_CODE vpn_connect_status = SDK_STATUS_CODE.DISCONNECTED;
    /**
     * Keeps the last non-NONE error until a connect, disconnect, prepare or unknown action resets
     * it to CONNECT_ERROR_NONE.
     */
    private static SDK_ERROR_CODE vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;

    /**
     * Actions this class sends to itself; requests to the extension use the separate actions
     * "prepare", "connect" and "disconnect".
     */
    private static final String ACTION_VPN_PREPARE = "action_vpn_prepare";
    private static final String ACTION_VPN_CONNECT = "action_vpn_connect";
    private static final String ACTION_VPN_DISCONNECT = "action_vpn_disconnect";
    private static final String ACTION_VPN_STOP = "action_vpn_stop";
    /**
     * Extra keys shared by connectVPN, which writes them, and onStartCommand, which reads them.
     */
    private static final String START_FORGROUND = "start_foreground";
    private static final String NOTIFICATION_KEY = "notification";
    private static final String NOTIFICATION_ID_KEY = "notification_id";
    private static final String SCREEN_OFF_KEY = "disconnectOnScreenOff";

    /**
     * Set in init to the application context; the weak reference does not keep that context
     * reachable.
     */
    static WeakReference<Context> mContextRef;
    /**
     * Becomes true only when ExtClassLoader.init returns true; every static API except init,
     * getStatus, isPrepared and registerCallback returns early while it is false.
     */
    static boolean inited = false;
    /**
     * True from onCreate until onDestroy, a STOP action or a failed parameter check; finish uses
     * it to send STOP only when the service is running, since startService would otherwise create
     * it.
     */
    private static boolean startService = false;
    private static boolean startServiceForeground = false;
    /**
     * Set by init when a running VpnStateService is found while status is DISCONNECTED; it keeps
     * the CONNECTED status through init and lets registerCallback work before inited is true, and
     * the first registerCallback clears it.
     */
    private static boolean force_status_callback = false;
    /**
     * Taken from the connect intent, default 0, and shared by the foreground notification,
     * setNotification and the cancel calls on stop.
     */
    private static int VPN_STATE_NOTIFICATION_ID = 0;

    /**
     * Finishes in onCreate as soon as it starts; its only launch point is onTaskRemoved.
     */
    public static final class DummyActivity extends Activity {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            finish();
        }
    }

    /**
     * Its init result becomes the value of inited.
     */
    private static ExtClassLoader mClassLoader = null;

    //VPN接続パラメータ
    public static class ConnectVPN_Params{
        /**
         * connectVPN copies these fields into intent extras; user, pass, secret and server must be
         * non-empty, or the service reports CONNECT_ERROR_PARAM and stops.
         */
        public String p_dns_server;             //1次DNSサーバ
        public String s_dns_server;             //2次DNSサーバ
        public String secret;                   //事前共有鍵
        public String user;                     //ユーザ名
        public String pass;                     //パスワード
        public String server;                   //接続先
        public String local;                    //ローカルID
        public String remote;                   //リモートID
        /**
         * Sent as seconds when zero or more, e.g. 60 becomes a "lifetime" of 3600; the int default
         * 0 is sent unless this is set negative.
         */
        public int lifetimeMinutes;             //IKE keyライフタイム[分]
        /**
         * Like lifetimeMinutes, the default 0 is sent as "dpd" 0 unless this is set negative.
         */
        public int deadPeerDetectionRate;       //IKE Dead Peer Detection設定(負の場合は未指定)
        /**
         * For example, 30 schedules a disconnect 30 seconds after the screen turns off, cancelled
         * if it turns back on first.
         */
        public int disconnectOnScreenOff = -1;  //スリープ時自動切断(未指定/負の場合は無効、0以上は秒数)
        /**
         * On API 26+ a non-null value makes connectVPN use startForegroundService, and the service
         * then posts it through startForeground.
         */
        public Notification notification;  //フォアグランドサービスの通知
        public int notification_id;        //フォアグランドサービスの通知ID
    }

    /**
     * Gates every request forwarded to the extension, and depends only on whether init has
     * succeeded.
     */
    private static boolean hasBaseApp(Service context) {
        if(!inited) {
            return false;
        }

        return true;
    }

    //VPNの接続実行
    public static void connectVPN(Context application, @NonNull ConnectVPN_Params params){
        if(!inited) {
            return;
        }

        // The extras set here reach the extension unchanged, because requestConnectVPN forwards
        // this same intent.
        Intent intent = new Intent(application, VPNService.class);
        intent.setAction(ACTION_VPN_CONNECT);
        intent.putExtra("server", params.server);
        // Both DNS servers given gives one space-separated extra, e.g. "a" and "b" give "a b"; one
        // gives just that server; neither leaves "dns_server" unset.
        if((params.p_dns_server != null && !params.p_dns_server.isEmpty()) && (params.s_dns_server != null && !params.s_dns_server.isEmpty())) {
            intent.putExtra("dns_server", (params.p_dns_server + " " + params.s_dns_server));
        } else {
            if(params.p_dns_server != null && !params.p_dns_server.isEmpty()) {
                intent.putExtra("dns_server", params.p_dns_server);
            } else if(params.s_dns_server != null && !params.s_dns_server.isEmpty()) {
                intent.putExtra("dns_server", params.s_dns_server);
            }
        }
        intent.putExtra("secret", params.secret);
        intent.putExtra("user", params.user);
        intent.putExtra("pass", params.pass);
        intent.putExtra("local", params.local);
        intent.putExtra("remote", params.remote);
        if(params.deadPeerDetectionRate >= 0)
            intent.putExtra("dpd", params.deadPeerDetectionRate);
        if(params.lifetimeMinutes >= 0)
            intent.putExtra("lifetime", params.lifetimeMinutes * 60);

        // Both extras are always put, even when the notification is null.
        intent.putExtra(NOTIFICATION_KEY, params.notification);
        intent.putExtra(NOTIFICATION_ID_KEY, params.notification_id);

        if(params.disconnectOnScreenOff >= 0)
            intent.putExtra(SCREEN_OFF_KEY, params.disconnectOnScreenOff);

        // A service started with startForegroundService must call startForeground; the
        // START_FORGROUND flag tells onStartCommand to do so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(params.notification != null) {
                intent.putExtra(START_FORGROUND, true);
                application.startForegroundService(intent);
            }else {
                application.startService(intent);
            }
        }else {
            application.startService(intent);
        }
    }

    //VPNの切断実行
    public static void disconnectVPN(Context application){
        if(!inited) {
            return;
        }

        // Goes through the service so the last error is reset before the extension is asked to
        // disconnect.
        Intent intent = new Intent(application, VPNService.class);
        intent.setAction(ACTION_VPN_DISCONNECT);
        application.startService(intent);
    }

    //Application.onTerminate
    public static void finish(Application application){
        if(!inited) {
            return;
        }
        // Resets the shared status and error and drops all callback handlers before any stop
        // request is sent.
        vpn_connect_status = vpn_status = SDK_STATUS_CODE.DISCONNECTED;
        vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
        callbacks.clear();

        if(startService) {
            Intent intent = new Intent(application, VPNService.class);
            intent.setAction(ACTION_VPN_STOP);
            application.startService(intent);
        }
    }

    //最終接続ステータス
    public static SDK_STATUS_CODE getStatus(){
        // Returns only connection states, so statuses like PREPARE_CANCEL that reach callbacks
        // never show up here.
        return vpn_connect_status;
    }

    private static boolean checkVPNServiceRunning(Context ctx) {
        // Asks for all running services, with no cap, and matches any component whose class name
        // ends in "VpnStateService".
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            ComponentName name = service.service;
            if (name != null && name.getClassName().endsWith("VpnStateService")) {
                return true;
            }
        }
        return false;
    }

    //初期化処理(application.onCreate内で実施)
    public static boolean init(@NonNull Application application){
        //デバッグログ機能初期化
        if(!inited) {
            // Runs only until init succeeds, so repeat calls do not re-initialise logging.
            DebugLogBase.init(application);
        }

        // Runs before the inited check, so a later init call can also detect a VPN that is already
        // up and report CONNECTED to the next registered callback.
        if(vpn_status == SDK_STATUS_CODE.DISCONNECTED && !force_status_callback &&
                checkVPNServiceRunning(application)) {
            vpn_connect_status = vpn_status = SDK_STATUS_CODE.CONNECTED;
            vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
            force_status_callback = true;
        }

        //初期化済み
        if(inited) {
            return true;
        }

        // Without this guard, the CONNECTED status detected above would be overwritten.
        if(!force_status_callback) {
            vpn_connect_status = vpn_status = SDK_STATUS_CODE.DISCONNECTED;
        }

        mContextRef = new WeakReference<>(application.getApplicationContext());

        vpn_connect_status = vpn_status;
        vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
        // Handlers left from a previous run would otherwise get events for the new session.
        callbacks.clear();

        //拡張ライブラリ読み込み
        mClassLoader = new ExtClassLoader(application);

        // On false, all gated APIs stay no-ops, and init can be called again to retry.
        return inited = mClassLoader.init();
    }

    //VPNの準備処理
    public static void prepareVPN(Context application){
        if(!inited) {
            return;
        }

        // Only sends the request; the extension performs the preparation and reports back through
        // status intents.
        Intent intent = new Intent(application, VPNService.class);
        intent.setAction(ACTION_VPN_PREPARE);
        application.startService(intent);
    }

    //VPNの準備ができているか確認
    public static boolean isPrepared(@Nullable Context context){
        Intent intent;

        try {
            // VpnService.prepare returns null when this app already holds VPN consent;
            // IllegalStateException is treated as not prepared.
            intent = VpnService.prepare(context);
        } catch (IllegalStateException e) {
            return false;
        }

        return (intent == null);
    }

    //コールバック停止(application.onStop内で実施)
    public static void pauseCallback(Context context){
        if(!inited) {
            return;
        }

        // The lookup needs the same Context that was passed to registerCallback.
        CallbackHandler handler = callbacks.get(context);
        if(handler != null)
            handler.pause();
    }

    /**
     * Wraps one registered callback and delivers results on the context's main looper. It starts
     * paused, so the first status is queued until resumeCallback.
     */
    static class CallbackHandler {
        /**
         * Weak, so once the context is collected, call drops every result.
         */
        final WeakReference<Context> mContextRef;
        final Handler mHandler;
        final Callback mCallback;
        final List<SDK_STATUS_CODE> status_codes;
        boolean paused;

        CallbackHandler(Context context, Callback callback) {
            mContextRef = new WeakReference<>(context);
            mHandler = new Handler(context.getMainLooper());
            mCallback = callback;
            status_codes = new ArrayList<>();
            paused = true;
        }

        /**
         * While paused only the status is queued and the error is dropped; resume later pairs
         * queued statuses with errors itself.
         */
        synchronized void call(SDK_ERROR_CODE error, SDK_STATUS_CODE status) {
            final Context context = mContextRef.get();
            if(context != null) {
                if(!paused)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Callback callback = mCallback;
                            if (callback != null)
                                callback.callback(error, status);
                        }
                    } );
                else
                    status_codes.add(status);
            }
        }

        /**
         * After this, call queues statuses instead of posting them.
         */
        public void pause() {
            paused = true;
        }

        /**
         * paused is cleared first so the call()s below post rather than re-queue. For example,
         * queued [CONNECTING, CONNECTED] posts CONNECTING with CONNECT_ERROR_NONE, then CONNECTED
         * with the current vpn_last_error.
         */
        void resume() {
            paused = false;
            if(status_codes.size() > 0) {
                //0の場合は、callbackしない
                for (int i = 0; i < status_codes.size()-1; ++i) {
                    call(SDK_ERROR_CODE.CONNECT_ERROR_NONE, status_codes.get(i));
                }
                call(vpn_last_error, status_codes.get(status_codes.size()-1));
            }
            // Clears the queue so the next resume does not replay these statuses again.
            status_codes.clear();
        }
    }

    //コールバック再開(application.onResume内で実施)
    public static void resumeCallback(Context context){
        if(!inited) {
            return;
        }

        CallbackHandler handler = callbacks.get(context);
        if(handler != null)
            handler.resume();
    }

    /**
     * Called on the main thread of the Context passed to registerCallback.
     */
    public static interface Callback {
        public void callback(@NonNull SDK_ERROR_CODE error, @NonNull SDK_STATUS_CODE status);
    }

    /**
     * One handler per Context, so registering again with the same Context replaces the earlier
     * callback.
     */
    private static final Map<Context, CallbackHandler> callbacks = new HashMap<>();
    /**
     * Allowed before inited when init forced a status, which is how a VPN found already running is
     * reported.
     */
    public static synchronized void registerCallback(Context context, Callback callback) {
        if(!inited && !force_status_callback) {
            return;
        }

        force_status_callback = false;
        CallbackHandler handler = new CallbackHandler(context, callback);
        callbacks.put(context, handler);
        // Sends vpn_status, not vpn_connect_status; since the handler starts paused, it arrives at
        // resumeCallback.
        handler.call(SDK_ERROR_CODE.CONNECT_ERROR_NONE, vpn_status);
    }

    public static synchronized void unregisterCallback(Context context) {
        if(!inited) {
            return;
        }

        callbacks.remove(context);
    }

    /**
     * Sends one result to every registered handler; each handler either posts it or queues it
     * depending on its paused state.
     */
    private synchronized void doCallback(SDK_ERROR_CODE error, SDK_STATUS_CODE status) {
        Set<Context> mapKey = callbacks.keySet();
        Iterator it = mapKey.iterator();

        while(it.hasNext()){
            Context key = (Context) it.next();
            CallbackHandler handler = callbacks.get(key);
            if(handler != null)
                handler.call(error, status);
        }
    }

    //通知用API
    public static void setNotification(Context context, Notification notification){
        if(!inited) {
            return;
        }

        // Uses the ID from the last connect intent, so the same ID replaces the foreground
        // notification in place.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(VPN_STATE_NOTIFICATION_ID, notification);
    }

    private void requestPrepareVPN(){
        if(hasBaseApp(this)) {
            Intent intent = new Intent();
            // The extension is addressed by class name in this package, and only its action
            // differs between the three requests.
            intent.setClassName(this, "jp.co.galsalia.nv_vpn_sdk.extension.VpnService");
            intent.setAction("prepare");
            startService(intent);
        }
    }

    private void requestConnectVPN(Intent _intent){
        if(hasBaseApp(this)) {
            // Keeps every extra of the incoming connect intent, replacing only the target
            // component and the action.
            _intent.setClassName(this, "jp.co.galsalia.nv_vpn_sdk.extension.VpnService");
            _intent.setAction("connect");

            startService(_intent);
        }
    }

    private void requestStopVPN(){
        if(hasBaseApp(this)) {
            Intent intent = new Intent();
            intent.setClassName(this, "jp.co.galsalia.nv_vpn_sdk.extension.VpnService");
            intent.setAction("disconnect");
            startService(intent);
        }
    }

    /**
     * mTimeout is in seconds and a negative value turns the feature off. valid is true while a
     * connect is active, so SCREEN_ON keeps the timeout for the next SCREEN_OFF.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        private int mTimeout = -1;
        private boolean valid = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // With the feature off, both screen events are ignored.
            if(mTimeout < 0)
                return;

            if(intent != null) {
                if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    // One-shot job delayed by mTimeout seconds, e.g. 60 means it runs at least 60
                    // seconds after the screen turns off.
                    mywork = new OneTimeWorkRequest.Builder(MyWorker.class)
                            .setInitialDelay(mTimeout, TimeUnit.SECONDS)
                            .build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(mywork);

                } else if(intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    setTimeout(-1);
                }
            }
        }

        private OneTimeWorkRequest mywork = null;

        /**
         * Always cancels pending work first, so the screen turning on or the service being
         * destroyed stops a scheduled disconnect.
         */
        void setTimeout(int timeout){
            if(mywork != null) {
                WorkManager.getInstance(getApplicationContext()).cancelWorkById(mywork.getId());
                mywork = null;
            }

            if(valid) {
                //有効中は負の値で上書きしない
                if(timeout >= 0) {
                    mTimeout = timeout;
                }
            } else {
                mTimeout = timeout;
            }
        }
    }

    /**
     * Runs through WorkManager, so it can fire even when this service instance is busy.
     */
    public static class MyWorker extends Worker {
        private final Context mContext;

        public MyWorker(Context context, WorkerParameters params) {
            super(context, params);

            mContext = context;
        }

        @Override
        public Result doWork() {
            // Sends the normal disconnect action, which does nothing if init has not succeeded.
            disconnectVPN(mContext);
            // Clearing valid lets the next SCREEN_ON reset the timeout to -1, which ends
            // auto-disconnect until the next connect.
            screenOnOffReceiver.valid = false;

            return Result.success();
        }
    }

    /**
     * Static so that MyWorker, which has no service reference, can reach it; onCreate assigns it.
     */
    static ScreenOnOffReceiver screenOnOffReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        screenOnOffReceiver = new ScreenOnOffReceiver();
        screenOnOffReceiver.setTimeout(-1);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen broadcasts are only received while the service exists, between onCreate and
        // onDestroy.
        registerReceiver(screenOnOffReceiver, filter);

        startService = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any scheduled disconnect before the receiver is unregistered.
        screenOnOffReceiver.setTimeout(-1);
        unregisterReceiver(screenOnOffReceiver);

        startService = false;
    }

    @Override
    public int onStartCommand(Intent _intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the service is not restarted with a null intent.
        if(_intent == null || _intent.getAction() == null){
            return START_NOT_STICKY;
        } else if("status".equals(_intent.getAction())){
            // A missing extra defaults to the system-error value, so a status intent with no
            // extras is treated as a system error.
            int code = _intent.getIntExtra("code", SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM.intValue());

            int error = _intent.getIntExtra("error", SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM.intValue());
            // Either field holding the system-error value ends with a DISCONNECTED callback and
            // stops this service.
            if(code == SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM.intValue() ||
                    error == SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM.intValue()) {
                //システムエラーの場合は、切断時エラーで返す
                doCallback(SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM, SDK_STATUS_CODE.DISCONNECTED);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            vpn_status = SDK_STATUS_CODE.valueOf(code);
            if(vpn_status == SDK_STATUS_CODE.CONNECTED ||
                    vpn_status == SDK_STATUS_CODE.CONNECTING ||
                    vpn_status == SDK_STATUS_CODE.DISCONNECTED ||
                    vpn_status == SDK_STATUS_CODE.DISCONNECTING) {
                vpn_connect_status = vpn_status;
            }

            // A NONE report leaves an earlier error in place until the next request resets it.
            SDK_ERROR_CODE er = SDK_ERROR_CODE.valueOf(error);
            if(er != SDK_ERROR_CODE.CONNECT_ERROR_NONE) {
                vpn_last_error = er;
            }
            // Final states carry the error kept from earlier in the session; for example, a
            // CONNECTING report with error X followed by DISCONNECTED with NONE delivers
            // DISCONNECTED with X. Other states carry only this report's error.
            if(vpn_status == SDK_STATUS_CODE.DISCONNECTED || vpn_status == SDK_STATUS_CODE.PREPARE_CANCEL)
                doCallback(vpn_last_error, vpn_status);
            else
                doCallback(er, vpn_status);
        } else if(ACTION_VPN_CONNECT.equals(_intent.getAction())){
            boolean forGround = _intent.getBooleanExtra(START_FORGROUND, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (forGround) {
                    Notification notification = _intent.getParcelableExtra(NOTIFICATION_KEY);
                    // Read before the null check, so the ID is stored even when the start fails.
                    VPN_STATE_NOTIFICATION_ID = _intent.getIntExtra(NOTIFICATION_ID_KEY, 0);
                    // A foreground start without a notification cannot call startForeground, so it
                    // fails with a system error.
                    if (notification == null) {
                        doCallback(SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM, SDK_STATUS_CODE.DISCONNECTED);
                        vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM;
                        stopSelf();
                        return Service.START_NOT_STICKY;
                    }
                    startForeground(VPN_STATE_NOTIFICATION_ID, notification);
                    startServiceForeground = true;
                }
            }

            // Only these four are required; DNS, local, remote, dpd and lifetime are optional.
            int i = 0;
            String[] none_check_values = new String[4];
            none_check_values[i++] = _intent.getStringExtra("user");
            none_check_values[i++] = _intent.getStringExtra("pass");
            none_check_values[i++] = _intent.getStringExtra("secret");
            none_check_values[i++] = _intent.getStringExtra("server");

            for (i = 0; i < none_check_values.length; i++) {
                if(none_check_values[i] == null || TextUtils.isEmpty(none_check_values[i])) {
                    doCallback(SDK_ERROR_CODE.CONNECT_ERROR_PARAM, SDK_STATUS_CODE.DISCONNECTED);
                    vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_PARAM;
                    // Removes the foreground notification before stopSelf when this start made the
                    // service foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(startServiceForeground) {
                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(VPN_STATE_NOTIFICATION_ID);
                            stopForeground(STOP_FOREGROUND_REMOVE | STOP_FOREGROUND_DETACH);
                        }
                    }
                    startServiceForeground = false;
                    startService = false;
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
            }

            // Clears any earlier error so this attempt's outcome is reported on its own.
            vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
            requestConnectVPN(_intent);

            // valid is set before setTimeout so a non-negative value is stored; with valid true, a
            // missing value (-1) leaves any earlier timeout in place.
            int sleep_timeout = _intent.getIntExtra(SCREEN_OFF_KEY, -1);
            screenOnOffReceiver.valid = true;
            screenOnOffReceiver.setTimeout(sleep_timeout);
        } else if(ACTION_VPN_DISCONNECT.equals(_intent.getAction())){
            vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
            requestStopVPN();
        } else if(ACTION_VPN_PREPARE.equals(_intent.getAction())){
            vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
            requestPrepareVPN();
        } else if(ACTION_VPN_STOP.equals(_intent.getAction())){
            // Sent by finish; onDestroy then cancels any pending disconnect work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(startServiceForeground) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(VPN_STATE_NOTIFICATION_ID);
                    stopForeground(STOP_FOREGROUND_REMOVE | STOP_FOREGROUND_DETACH);
                }
            }
            startServiceForeground = false;
            startService = false;
            stopSelf();
        }else {
            // An unknown action only resets the error, and the service keeps running.
            vpn_last_error = SDK_ERROR_CODE.CONNECT_ERROR_NONE;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context. The
        // activity finishes right away, and the caller's thread then sleeps for 100 ms.
        Intent mIntent = new Intent(this, DummyActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(mIntent);
        //sleep
        try { Thread.sleep(100); } catch (InterruptedException e) {}

        super.onTaskRemoved(rootIntent);
    }
}

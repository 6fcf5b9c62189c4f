/*
 * Turns push messaging broadcasts into app callbacks and system notifications, off the main
 * thread. doInBackground passes the first Intent to onHandleWork, which branches on the action.
 * Registration intents store the token and re-register the app, or set a RETRY alarm whose
 * doubling backoff is kept in persistence. RECEIVE intents go through handleMessage, which hands
 * event pushes to the push handler, updates the badge, or sends an ordered broadcast whose result,
 * read in mBoomerangReceiver, decides whether notifyUser builds a notification. Image pushes
 * download first, and downloadComplete resumes notifyUser with the intent saved in
 * mImagePushIntent.
 */
package com.evdenor.manager;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.evdenor.manager.tasks.EvdeNorGetImageTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as a one-shot AsyncTask and also as the image download listener, so its fields carry state
 * from the broadcast result callback to the later download callback.
 */
class PIOFCMAsyncTask extends AsyncTask<Intent, Void, Void> implements EvdeNorGetImageTask.EvdeNorImageDownloadListener
{

    /**
     * Extra holding the push token; it is read only for REGISTRATION intents whose action is not
     * the c2dm one.
     */
    private static final String KEY_REGISTRATIONID = "registration_id";

    /**
     * Read as a String when the configured service is GCM, and as a boolean for any other service.
     */
    private static final String KEY_UNREGISTERED = "unregistered";
    private static final String KEY_ERROR = "error";
    /**
     * Only this error value schedules a retry alarm; any other error code is only logged.
     */
    private static final String ERROR_TYPE_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    /**
     * Set by mBoomerangReceiver just before an image download starts and read by downloadComplete,
     * so it holds the image push that was started last.
     */
    private Intent mImagePushIntent;

    /**
     * Set by the constructor and replaced by the receiver's context in mBoomerangReceiver;
     * notifyUser draws resources, persistence and the notification manager from it.
     */
    private Context mContext;

    PIOFCMAsyncTask(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    /**
     * Uses only params[0]. A null or empty array returns at once with no log, while a null first
     * element logs an error. Cancellation is checked once, before any work, and any exception is
     * logged at debug level and swallowed, so the task always ends with null.
     */
    @Override
    protected Void doInBackground(Intent... params)
    {
        PIOLogger.d("Starting FCMAsynctTask");

        try
        {
            if (params != null)
            {
                if (params.length > 0)
                {
                    Intent intent = params[0];

                    if (intent == null)
                    {
                        PIOLogger.e("PIOFCMAT dIB Unable to start PIOFCMAsyncTask");
                        return null;
                    }
                    else
                    {
                        // Points the intent's component at this class; the branches in
                        // onHandleWork read only the action and the extras.
                        intent.setClassName(mContext, PIOFCMAsyncTask.class.getName());

                        if (!isCancelled())
                        {
                            onHandleWork(intent);
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            PIOLogger.d("PIOFCMAT dIB Error while starting PIOFCMAsyncTask :: " + e.getMessage());
        }

        return null;
    }

    /**
     * Branches on the action: REGISTRATION handles errors, unregistering and tokens; RECEIVE
     * routes messages; RETRY re-sends registration. Any other action does nothing.
     * NameNotFoundException can come only from the version code lookup, and every other exception
     * goes to the crash log manager.
     */
    public final void onHandleWork(Intent intent)
    {
        PIOLogger.v("PIOFCMAT oHW Push Broadcast");
        try
        {
            if (intent == null)
            {
                PIOLogger.e("PIOFCMAT oHW Null Intent found. Skipping the GCM Registration.");
                return;
            }

            PIOCommonUtils.dumpIntent(intent);
            String action = intent.getAction();
            PIOLogger.d("PIOFCMAT oHW Push Broadcast Action: " + action);
            // Both REGISTRATION actions share the error and unregister handling below; only the
            // non-c2dm action stores a token.
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION") || action.equals("com.amazon.device.messaging.intent.REGISTRATION"))
            {
                EvdeNorPersistenceManager prefs = new EvdeNorPersistenceManager(mContext);
                if (intent.hasExtra(KEY_ERROR))
                {
                    if (intent.getStringExtra(KEY_ERROR).equals(ERROR_TYPE_SERVICE_NOT_AVAILABLE))
                    {
                        // A stored 0 means there has been no failure yet or a success reset it, so
                        // the first retry waits 1000 ms. The alarm uses the current value and the
                        // doubled value is saved for the next failure, giving waits of 1000, 2000,
                        // 4000 ms and so on.
                        long backoffTime = prefs.getLong("retry_backoff_time");

                        if (backoffTime == 0)
                        {
                            backoffTime = 1000;
                        }

                        // The alarm uses ELAPSED_REALTIME, so the trigger time must be on the same
                        // clock; SystemClock.elapsedRealtime supplies it.
                        long currentTime = SystemClock.elapsedRealtime();

                        long alarmTime = currentTime + backoffTime;

                        Intent alarmIntent = new Intent("com.evdenor.manager.push.intent.RETRY");
                        int flags = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            flags |= PendingIntent.FLAG_IMMUTABLE;
                        }
                        // The request code and intent are the same on every failure, so each new
                        // alarm replaces the pending one rather than adding a second.
                        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, flags);
                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmTime, pIntent);

                        PIOLogger.e("PIOFCMAT oHW Push source registration error. Not available. Retrying in " + backoffTime + " MS");

                        backoffTime = backoffTime * 2; // Doubles the backoff time, with a max limit of 4 hrs

                        // 1000 * 60 * 60 * 4 is 14,400,000 ms and fits in an int. After the
                        // 8,192,000 ms wait, doubling gives 16,384,000, which is clamped, so every
                        // later retry waits 4 hours.
                        if (backoffTime > 1000 * 60 * 60 * 4)
                        {
                            backoffTime = 1000 * 60 * 60 * 4;
                        }

                        prefs.putLong("retry_backoff_time", backoffTime);
                    }
                    else
                    {
                        PIOLogger.e("PIOFCMAT oHW Push source registration error. Code=" + intent.getStringExtra(KEY_ERROR));
                    }

                    // Returns so that an error intent never reaches the unregister or token steps.
                    return;
                }

                if (intent.hasExtra(KEY_UNREGISTERED))
                {
                    // This branch reads the service from the configuration manager, while the
                    // RECEIVE branch reads it from persistence.
                    String pushSource = PIOConfigurationManager.INSTANCE.getNotificationService();
                    if (!TextUtils.isEmpty(pushSource))
                    {
                        if (pushSource.equalsIgnoreCase("GCM"))
                        {
                            PIOLogger.w("PIOFCMAT oHW unregistered: " + intent.getStringExtra(KEY_UNREGISTERED));
                        }
                        else
                        {
                            try
                            {
                                if (intent.getBooleanExtra(KEY_UNREGISTERED, false))
                                {
                                    PIOLogger.i("PIOFCMAT oHI Unregistered from ADM.");
                                    // For services other than GCM, an unregister clears the
                                    // project id and then calls registerApp, so the app registers
                                    // again from scratch.
                                    PIOConfigurationManager.INSTANCE.setProjectId(null);
                                    EvdeNorManager instance = EvdeNorManager.getInstance(mContext);
                                    instance.registerApp();
                                }
                            }
                            catch (ClassCastException e)
                            {
                                e.printStackTrace();

                            }
                        }
                    }
                    return;
                }

                if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
                {
                    // GCM registration broadcasts carry no token to store here
                }
                else
                {
                    if (intent.hasExtra(KEY_REGISTRATIONID))
                    {
                        String token = intent.getStringExtra(KEY_REGISTRATIONID);
                        PIOLogger.i("PIOFCMAT oHW Push registration received. id: " + token);
                        // Stores the token, then resets the backoff to 0 so the next failure
                        // starts again at 1000 ms. It records the current version code before
                        // registerApp runs.
                        prefs.putString("registration_key", token);
                        prefs.putLong("retry_backoff_time", 0L);
                        int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                        prefs.putInt("last_version", versionCode);
                        EvdeNorManager instance = EvdeNorManager.getInstance(mContext);
                        instance.registerApp();
                        PIOLogger.d("PIOFCMAT oHW Device Token: " + token);
                    }
                }
            }

            else if (action.equals("com.google.android.c2dm.intent.RECEIVE") ||
                    action.equals("com.amazon.device.messaging.intent.RECEIVE"))
            {
                PIOLogger.v("PIOFCMAT oHW Push received!");
                // When hasFCM is true, RECEIVE intents without the "fr" extra are dropped; the log
                // treats them as duplicates of FCM deliveries.
                if (PIOCommonUtils.hasFCM() &&
                        !intent.hasExtra("fr"))
                {
                    PIOLogger.v("PIOFCMAT oHW Ignoring duplicate GCM push since app is using FCM");
                    return;
                }

                String intentPayload = intentToString(intent);
                PIOLogger.d("[PIOEngagement] Received push with payload: " + intentPayload);
                EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(mContext.getApplicationContext());
                // Only a stored service of "GCM" (any case) reaches handleMessage; a different
                // service or an empty value drops the message with a warning.
                String pushSource = persistenceManager.getString("notification_service");
                if (!TextUtils.isEmpty(pushSource)) //Check if any push service is registered
                {
                    if(pushSource.equalsIgnoreCase("GCM"))
                        handleMessage(intent);
                    else
                    {
                        PIOLogger.w("PIOFCMAT oHW Push service registered is different from this message sender. Received message will be ignored");
                    }
                }
                else
                {
                    PIOLogger.w("PIOFCMAT oHW No push service registered. Received message will be ignored");
                }

            }
            else if (action.equals("com.evdenor.manager.push.intent.RETRY"))
            {
                PIOLogger.d("PIOFCMAT oHI Retry received.");

                // GCM retries go to the registration service with the stored project_id as
                // "sender". Other services use the REGISTER action, made explicit on Lollipop and
                // later.
                EvdeNorPersistenceManager prefs = new EvdeNorPersistenceManager(mContext);
                Intent retryIntent = null;
                String pushSource = prefs.getString("notification_service");
                if ("GCM".equalsIgnoreCase(pushSource))
                {
                    retryIntent = new Intent(mContext, PIOGCMRegistrationIntentService.class);
                    String senderId = prefs.getString("project_id");
                    retryIntent.putExtra("sender", senderId);
                }
                else
                {
                    retryIntent = new Intent("com.amazon.device.messaging.intent.REGISTER");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        retryIntent = PIOCommonUtils.createExplicitFromImplicitIntent(mContext, retryIntent);
                    }
                }

                // retryIntent can be null only when the implicit-to-explicit conversion gives
                // null; in that case no work is queued.
                if (retryIntent != null)
                {
                    int intentFlag = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        intentFlag |= PendingIntent.FLAG_IMMUTABLE;

                    // The "app" extra is a PendingIntent built over an empty Intent, so its
                    // creator package identifies this app to whoever receives the request.
                    PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(), intentFlag);
                    retryIntent.putExtra("app", pendIntent);
                    // Both branches enqueue to the same service class with job id 5000;
                    // JobIntentService requires one fixed job id per service class.
                    JobIntentService.enqueueWork(mContext, PIOGCMRegistrationIntentService.class, 5000, retryIntent);
                }
                else
                {
                    PIOLogger.w("PIOFCMAT oHW Device supports no known notification services.");
                }
            }

        }
        catch (PackageManager.NameNotFoundException e)
        {
            PIOLogger.e(e.getMessage());
        }
        catch (Exception e)
        {
            PIOCrashLogManager.getInstance(mContext).handleException(e, Thread.currentThread());
        }
    }

    /**
     * Checks run in order. An "action_one" key stops at once. A p_event_action push goes only to
     * the push handler. A badge push sets the count and then stops unless it carries an engagement
     * id. Every other push is broadcast to the app.
     */
    private void handleMessage(Intent intent)
    {
        if (intent.hasExtra("action_key"))
        {
            String aStr = intent.getStringExtra("action_key");
            PIOLogger.v("PIOFCMAT hM aStr: " + aStr);
            if (!TextUtils.isEmpty(aStr))
            {
                if ("action_one".equalsIgnoreCase(aStr))
                    return;
            }
        }

        if (intent.hasExtra("p_event_action"))
        {
            PIOLogger.v("PIOFCMAT hM intent hasExtra - EvdeNorConstants.PUSH_KEY_EVENT_ACTION)");
            EvdeNorPushHandler pushHandler = EvdeNorPushHandler.INSTANCE;

            EvdeNorLocalEventProcessor instance = EvdeNorLocalEventProcessor.getInstance(mContext);
            // Registers the local event processor only once, so repeated pushes do not add
            // duplicate listeners.
            if (!pushHandler.hasRegisteredListener(instance))
            {
                pushHandler.registerPushMessageListener(instance);
            }

            pushHandler.handlePushMessage(mContext, intent);
            return;
        }
        else if (intent.hasExtra("mc_badge"))
        {
            String badgeCountStr = intent.getStringExtra("mc_badge");
            PIOLogger.v("PIOFCMAT hM Badge Count ::" + badgeCountStr);
            // An empty badge string skips parsing but still reaches the engagement id check, while
            // a string that does not parse ends handling there.
            if (!TextUtils.isEmpty(badgeCountStr))
            {
                try
                {
                    int badgeCount = Integer.parseInt(badgeCountStr);
                    PIOBadgeManager.getInstance(mContext).setBadgeCount(badgeCount, false);
                }
                catch (Exception e)
                {
                    PIOLogger.d("PIOFCMAT badgeCount is invalid");
                    return;
                }
            }
            // Badge pushes that also carry an engagement id fall through to the app broadcast
            // below.
            if (!intent.hasExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY))
                return;
        }

        // For package com.example the broadcast action is com.example.PUSHIOPUSH and the
        // permission is com.example.permission.EVDENOR_MESSAGE. Restricting it to this package and
        // permission keeps it inside the app.
        String packageName = mContext.getPackageName();
        String packageAction = packageName + ".PUSHIOPUSH";
        Intent pushIntent = new Intent(packageAction);
        pushIntent.putExtras(intent);
        pushIntent.setPackage(packageName);
        String EVDENOR_MESSAGE_PERMISSION = packageName + ".permission.EVDENOR_MESSAGE";
        // mBoomerangReceiver is the final result receiver, so it runs after every app receiver. It
        // reads the PUSH_STATUS they left in the result extras, and with a null scheduler it runs
        // on the main thread.
        mContext.sendOrderedBroadcast(pushIntent, EVDENOR_MESSAGE_PERMISSION, mBoomerangReceiver, null, 0, null, null);
    }

    /**
     * Acts on the status left by the app's receivers. A notification status does nothing more. An
     * in-app status stores the engagement key. An unhandled status, which is also the default when
     * no receiver set one, builds a notification when the alert is non-empty. Any other status
     * value does nothing.
     */
    private BroadcastReceiver mBoomerangReceiver = new BroadcastReceiver()
    {
        @Override
        @PIOGenerated
        public void onReceive(Context context, Intent intent)
        {
            mContext = context;
            // Passing true creates an empty result bundle when no receiver set one, so the getInt
            // default applies.
            Bundle results = getResultExtras(true);
            int status = results.getInt(EvdeNorManager.PUSH_STATUS, EvdeNorManager.PUSH_UNHANDLED);
            if (status == EvdeNorManager.PUSH_HANDLED_NOTIFICATION)
            {
                return;
            }
            else if (status == EvdeNorManager.PUSH_HANDLED_IN_APP)
            {
                // Push was handled in the app: keep its engagement key
                PIOEngagementManager.getInstance(mContext).storeEngagementKey(intent);
                PIOLogger.v("PIOFCMAT Not reporting Active Launch");
            }
            else if (status == EvdeNorManager.PUSH_UNHANDLED)
            {
                PIOAppLifecycleManager.AppStatus appStatus = PIOAppLifecycleManager.INSTANCE.getCurrentAppStatus();
                PIOLogger.v("PIOFCMAT App Status: " + appStatus);
                // An open app only changes the log; the notification below is still shown.
                if (appStatus == PIOAppLifecycleManager.AppStatus.OPEN)
                {
                    PIOLogger.v("PIOFCMAT Not reporting Active Launch");
                }
                if (intent.hasExtra("alert") && !TextUtils.isEmpty(intent.getStringExtra("alert")))
                {
                    // Carousel pushes skip the image download even when p_img is set, because
                    // their images come from the carousel builder.
                    if (!(intent.hasExtra("rsys_acar")) || TextUtils.isEmpty(intent.getStringExtra("rsys_acar")))
                    { //If payload doesn't have carousel check for image
                        if (intent.hasExtra("p_img") && !TextUtils.isEmpty(intent.getStringExtra("p_img")))
                        { //If payload has image

                            // Saved before execute so that downloadComplete can find the intent
                            // that started the download.
                            mImagePushIntent = intent;
                            String imageUrl = intent.getStringExtra("p_img");
                            PIOLogger.v("PIOFCMAT Image: " + imageUrl);
                            EvdeNorGetImageTask imageTask = new EvdeNorGetImageTask();
                            imageTask.registerEvdeNorImageDownloadListener(PIOFCMAsyncTask.this);
                            imageTask.execute(imageUrl);
                        }
                        else
                        { //notify user of push
                            // notifyUser decodes bitmaps and loads assets, so it runs on a new
                            // thread rather than in onReceive on the main thread.
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyUser(context, intent, null);
                                }
                            }).start();
                        }
                    }
                    else
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notifyUser(context, intent, null);
                            }
                        }).start();
                    }

                }
            }
        }


    };

    /**
     * Builds the notification in order: title and message, id, tap intent, small icon, sound,
     * channel, builder, tint, picture, buttons, carousel, then posts it. Each later style setter
     * replaces the previous one, so a carousel wins over a picture and a picture wins over big
     * text.
     */
    private void notifyUser(Context context, Intent intent, Bitmap pushImage)
    {
        if(intent == null)
        {
            PIOLogger.v("PIOFCMAT nU Received null intent");
            return;
        }

        // The app config must be initialised before the stacked flag, icons, colour and counter
        // below are read.
        PIOAppConfigManager.INSTANCE.init(mContext);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        String title = getNotificationTitle(intent);
        String message = "";
        if (intent.hasExtra("alert"))
            message = intent.getStringExtra("alert");
        // When notifications are stacked the id stays 0, so each push replaces the last one.
        // Otherwise the counter grows: a stored 4 gives id 5.
        int notificationCount = 0;
        if(!PIOAppConfigManager.INSTANCE.getNotificationStacked())
            notificationCount = getAndIncrementNotificationCount();

        PIOLogger.v("PIOFCMAT nU message: " + message);


        Intent appIntent = new Intent(context, EvdeNorActivityLauncher.class);
        appIntent.putExtra("evdeNorLaunchSource", "pushNotification");
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appIntent.putExtras(intent);
        int intentFlags;
        // Stacked notifications share request code 0, so FLAG_UPDATE_CURRENT gives the tap the
        // newest extras. Unstacked ones use their own id as the request code and fire once.
        if(PIOAppConfigManager.INSTANCE.getNotificationStacked())
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        else
            intentFlags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationCount, appIntent, intentFlags);

        int smallIcon = android.R.drawable.sym_def_app_icon;
        if (intent.hasExtra("badge"))
        {
            // getIdentifier gives 0 when the payload names no drawable in this package; the
            // default icon stays then.
            int badge = mContext.getResources().getIdentifier(intent.getStringExtra("badge"), "drawable", mContext.getPackageName());
            if (badge != 0)
                smallIcon = badge;
        }
        else if (PIOAppConfigManager.INSTANCE.getDefaultSmallIcon() != 0)
        {
            smallIcon = PIOAppConfigManager.INSTANCE.getDefaultSmallIcon();
        }
        else
        {
            ApplicationInfo ai = mContext.getApplicationInfo();
            int icon = 0;
            if (ai != null)
                icon = ai.icon;

            if (icon != 0)
                smallIcon = icon;
        }

        Uri uri = null;
        if (intent.hasExtra("sound"))
        {
            uri = Uri.parse("android.resource://" + mContext.getApplicationContext().getApplicationInfo().packageName + "/raw/" + intent.getStringExtra("sound"));
        }
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(message);
        textStyle.setBigContentTitle(title);
        String CHANNEL_ID = "RSYS_Default_Channel";
        // The channel is created on every push; creating one with an existing id does not change
        // its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "default";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManagerNew = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the notification channel
            if (notificationManagerNew != null)
            {
                notificationManagerNew.createNotificationChannel(mChannel);
            }
        }
        PIOLogger.v("PIOFCMAT nU building notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentText(message)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setStyle(textStyle)
                .setChannelId(CHANNEL_ID);

        // Without a sound extra the builder asks for the default sound; a payload sound replaces
        // that.
        if (uri == null)
        {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        else
        {
            builder = builder.setSound(uri);
        }

        if (PIOAppConfigManager.INSTANCE.getDefaultLargeIcon() != 0)
        {
            builder = builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), PIOAppConfigManager.INSTANCE.getDefaultLargeIcon()));
        }

        int color = PIOAppConfigManager.INSTANCE.getSmallIconColor();
        if (color != 0)
        {
            // On M and later, the small icon resource is also decoded and replaced by a bitmap
            // tinted with the same colour.
            builder.setColor(color);

            if (smallIcon > 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Bitmap smallIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), smallIcon);
                    builder.setSmallIcon(IconCompat.createWithBitmap(PIONotificationManager.INSTANCE.tintImage(smallIconBitmap, color)));
                }
            }
        }

        PIOLogger.v("PIOFCMAT nU image: " + pushImage);
        // A picture replaces the big text style and moves the message into the summary line.
        if(pushImage != null) {
            Bitmap notifImage = prepareNotifImage(pushImage);
            if (notifImage != null)
            {
                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                pictureStyle.setSummaryText(message);
                pictureStyle.bigPicture(notifImage);
                builder.setStyle(pictureStyle);
            }
        }

        // Interactive Notification
        if (intent != null && intent.hasExtra("orcl_category") && intent.hasExtra("orcl_btns"))
        {
            PIOLogger.v("PIOGTS nU Interactive notification");

            String category = intent.getStringExtra("orcl_category");
            if (!TextUtils.isEmpty(category))
            {
                String payload = intent.getStringExtra("orcl_btns");
                PIOInteractiveNotificationCategory interactiveNotificationCategory = parseInteractiveNotificationJsonFromPayload(category, payload);

                // The asset is read again on each call, so the payload actions that
                // ifPredefinedCategory writes into its buttons do not carry over between pushes.
                PIOInteractiveNotificationCategory predefinedCategory = ifPredefinedCategory(interactiveNotificationCategory, getPredefinedNotificationCategories());
                if (predefinedCategory != null)
                {
                    PIOLogger.v("Building actions");
                    for (PIOInteractiveNotificationButton button : predefinedCategory.getInteractiveNotificationButtons())
                    {
                        PIOLogger.v("PIOFCMAT nU button: " + button.getId());
                        PendingIntent actionIntent = createNotificationAction(context, category, button, notificationCount, intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY));
                        builder.addAction(0, button.getLabel(), actionIntent);
                    }
                }
                else if (interactiveNotificationCategory != null)
                {
                    EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(context);
                    if (persistenceManager.containsKey("evdenor_notification_category_" + category))
                    {

                        PIOInteractiveNotificationCategory parentCategory = PIOInteractiveNotificationCategory.getObject(persistenceManager.getString("evdenor_notification_category_" + category));
                        if (parentCategory != null)
                        {
                            for (PIOInteractiveNotificationButton parentButton : parentCategory.getInteractiveNotificationButtons())
                            {
                                for (PIOInteractiveNotificationButton rchBtn : interactiveNotificationCategory.getInteractiveNotificationButtons())
                                {
                                    if (!TextUtils.isEmpty(parentButton.getId()) && parentButton.getId().equalsIgnoreCase(rchBtn.getId()))
                                    {
                                        PIOLogger.v("Action :: " + rchBtn.getAction());

                                        // For stored buttons that share an id with a payload
                                        // button, a stored "BG" action is cleared to null and any
                                        // other stored action takes the payload's. For example,
                                        // stored {id yes, action BG} plus payload {id yes, action
                                        // open} gives action null.
                                        if (!TextUtils.isEmpty(parentButton.getAction()) && parentButton.getAction().equalsIgnoreCase("BG"))
                                        {
                                            parentButton.setAction(null);
                                        }
                                        else
                                            parentButton.setAction(rchBtn.getAction());
                                    }
                                }
                            }

                            // Every saved button is added in saved order, including those the
                            // payload does not mention, which keep their saved action.
                            for (PIOInteractiveNotificationButton button : parentCategory.getInteractiveNotificationButtons())
                            {
                                PendingIntent actionIntent = createNotificationAction(context, category, button, notificationCount, intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY));
                                builder.addAction(0, button.getLabel(), actionIntent);
                            }
                        }
                    }
                    else
                    {
                        PIOLogger.e("PIOFCMAT nU unknown custom notification category: " + category);
                    }
                }
            }
        }

        //Initialize Carousel notification
        if (intent.hasExtra("rsys_acar"))
        {
            // buildCarousel may return null; the notification is then posted without a carousel
            // view.
            PIONotificationManager.INSTANCE.init(mContext);
            RemoteViews rv = PIONotificationManager.INSTANCE.buildCarousel(intent, notificationCount, builder);
            if (rv != null)
            {

                rv.setImageViewResource(R.id.custom_notification_icon, smallIcon);
                rv.setTextViewText(R.id.notification_content_title, title);
                rv.setTextViewText(R.id.notification_content_text, message);
                builder.setStyle(new NotificationCompat.BigPictureStyle())
                        .setCustomBigContentView(rv);

                EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(mContext);
                // Cancels the previous carousel notification (id -1 when none was saved), records
                // this one's id and removes the saved carousel_position.
                int lastNotifId = persistenceManager.getInt("last_carousel_notifid", -1);
                notificationManager.cancel(lastNotifId);
                persistenceManager.putInt("last_carousel_notifid", notificationCount);
                persistenceManager.remove("carousel_position");
            }
        }

        PIOLogger.v("PIOFCMAT nU Displaying notification");
        // Posting with an id already on screen replaces that notification, which is how stacking
        // keeps a single entry.
        notificationManager.notify(notificationCount, builder.build());

    }

    /**
     * Each button opens the launcher with the category, button id, action, notification id and
     * engagement id as extras. The button id is also the intent action, so buttons of one
     * notification differ under Intent.filterEquals and do not share one PendingIntent.
     */
    private PendingIntent createNotificationAction(Context context, String category, PIOInteractiveNotificationButton button, int notificationCount, String engagementId)
    {
        Intent intent = new Intent(context, EvdeNorActivityLauncher.class);
        // Stacked notifications share id 0 and so request code 0; FLAG_UPDATE_CURRENT gives the
        // button the newest push's extras.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_IMMUTABLE;
        }

        PIOLogger.v("ButtonInfo ::" + button.getId() + button.getAction());
        intent.putExtra("orcl_category", category);
        intent.putExtra("id", button.getId());
        intent.putExtra("action", button.getAction());
        intent.putExtra("notification_id", notificationCount);
        intent.putExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY, engagementId);
        intent.setAction(button.getId());
        // The request code is the id times a random value from 0 to 4999. With id 3 and
        // Math.random() giving 0.42 it is 3 * 2100 = 6300, while id 0 always gives 0.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationCount * (int) (Math.random() * 5000), intent, flags);

        return pendingIntent;
    }

    /**
     * Reads PIONotificationCategories.json shaped as
     * {"PIOInteractiveNotificationButtonCategory":[{"categoryId",
     * "PIOInteractiveNotificationButton":[{"id","label"}]}]}. Buttons get an id and label but no
     * action. Categories without a button array are skipped. A missing asset gives an empty list,
     * and malformed JSON returns the categories parsed before the error.
     */
    private List<PIOInteractiveNotificationCategory> getPredefinedNotificationCategories()
    {


        PIOLogger.v("PIOFCMAT In jsonParsing");
        String json = "";
        List<PIOInteractiveNotificationCategory> list = new ArrayList<>();
        try
        {
            InputStream inputStream = mContext.getAssets().open("PIONotificationCategories.json");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String categories;
            while ((categories = bufferedReader.readLine()) != null)
            {
                json += categories + "\n";
            }
            bufferedReader.close();

            if (!TextUtils.isEmpty(json))
            {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray categoryArray = jsonObject.getJSONArray("PIOInteractiveNotificationButtonCategory");
                for (int i = 0; i < categoryArray.length(); i++)
                {
                    PIOInteractiveNotificationCategory category = new PIOInteractiveNotificationCategory();
                    category.setCategory(PIOCommonUtils.optString(categoryArray.getJSONObject(i), "categoryId"));
                    JSONArray actionArray = categoryArray.getJSONObject(i).optJSONArray("PIOInteractiveNotificationButton");
                    if (actionArray != null)
                    {
                        for (int j = 0; j < actionArray.length(); j++)
                        {
                            JSONObject actionObject = actionArray.getJSONObject(j);
                            String id = PIOCommonUtils.optString(actionObject, "id");
                            String actionName = PIOCommonUtils.optString(actionObject, "label");
                            PIOInteractiveNotificationButton button = new PIOInteractiveNotificationButton();
                            button.setId(id);
                            button.setLabel(actionName);
                            category.addInteractiveNotificationButton(button);
                        }

                        PIOLogger.v("PIOFCMAT json parser categoryId");
                        list.add(category);
                    }
                }
            }
        }
        catch (JSONException | IOException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Turns the orcl_btns JSON array into a category. Elements that are not objects are skipped. A
     * button that getObject rejects, or invalid JSON, returns null. An empty payload returns a
     * category with no buttons and no name set.
     */
    public PIOInteractiveNotificationCategory parseInteractiveNotificationJsonFromPayload(String category, String payload)
    {
        PIOInteractiveNotificationCategory interactiveNotificationCategory = new PIOInteractiveNotificationCategory();

        if (!TextUtils.isEmpty(payload))
        {
            PIOCommonUtils.printToLog(payload);
            try
            {

                JSONArray rchBtn = new JSONArray(payload);
                for (int count = 0; count < rchBtn.length(); count++)
                {
                    JSONObject btnObj = rchBtn.optJSONObject(count);
                    if (btnObj != null)
                    {
                        PIOInteractiveNotificationButton btn = PIOInteractiveNotificationButton.getObject(btnObj.toString());
                        if (btn == null)
                        {
                            PIOLogger.v("PIOFCMAT pINJFP button is null at " + count);
                            return null;
                        }

                        interactiveNotificationCategory.addInteractiveNotificationButton(btn);
                    }
                }
                interactiveNotificationCategory.setCategory(category);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return interactiveNotificationCategory;
    }

    /**
     * Finds the first asset category whose name matches (ignoring case) and copies payload actions
     * onto its buttons by case-insensitive id. Payload buttons with no match are ignored, and the
     * category is returned even when no ids match. A null input, an empty list or an empty
     * category name gives null.
     */
    private PIOInteractiveNotificationCategory ifPredefinedCategory(PIOInteractiveNotificationCategory interactiveNotificationCategory, List<PIOInteractiveNotificationCategory> categoryList)
    {
        PIOLogger.v("In ifPredefinedCategory");
        if (interactiveNotificationCategory == null || categoryList == null || categoryList.size() == 0)
        {
            PIOLogger.v("Not a predefined category");
            return null;
        }

        String category = interactiveNotificationCategory.getCategory();
        List<PIOInteractiveNotificationButton> actionsFromJSON = interactiveNotificationCategory.getInteractiveNotificationButtons();
        if (!TextUtils.isEmpty(category))
        {
            for (PIOInteractiveNotificationCategory predefinedCategory : categoryList)
            {
                if (category.equalsIgnoreCase(predefinedCategory.getCategory()))
                {
                    PIOLogger.v("Button comparison");
                    for (PIOInteractiveNotificationButton rchBtn : predefinedCategory.getInteractiveNotificationButtons())
                    {
                        for (PIOInteractiveNotificationButton button : actionsFromJSON)
                        {
                            if (!TextUtils.isEmpty(rchBtn.getId()) && rchBtn.getId().equalsIgnoreCase(button.getId()))
                            {
                                PIOLogger.v("Action :: " + button.getAction());
                                rchBtn.setAction(button.getAction());
                            }
                        }
                    }

                    PIOLogger.v("Ispredefined category");
                    return predefinedCategory;
                }
            }
        }

        PIOLogger.v("Not a predefined category");
        return null;
    }

    /**
     * Resumes notifyUser with the intent saved before the download; a null bitmap gives a
     * notification without a picture.
     */
    @Override
    public void downloadComplete(Bitmap result)
    {
        notifyUser(mContext, mImagePushIntent, result);
    }

    /**
     * Target height is 192 dp in pixels: densityDpi 480 gives 480 * 192 / 160 = 576. A landscape
     * image is scaled to 384 dp wide (1152 px) capped at the screen width, so 1080 x 576 on a 1080
     * px screen. Portrait and square images are padded instead. A 400 px wide image gets |400 -
     * 144| = 256 px extra width and is drawn 128 px from the left.
     */
    private Bitmap prepareNotifImage(Bitmap pushImage) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int deviceWidth = displayMetrics.widthPixels;
        int deviceDensity = displayMetrics.densityDpi;
        int notifImageHeight = deviceDensity * 192 / DisplayMetrics.DENSITY_DEFAULT;

        Bitmap notifImage = pushImage;
        if (notifImage != null) {
            int pushImageWidth = notifImage.getWidth();
            int pushImageHeight = notifImage.getHeight();

            if (pushImageWidth > pushImageHeight) {
                int notifImageWidth = deviceDensity * 384 / DisplayMetrics.DENSITY_DEFAULT;
                if (notifImageWidth > deviceWidth) {
                    notifImageWidth = deviceWidth;
                }
                notifImage = scaleBitmap(notifImage, notifImageWidth, notifImageHeight);
            } else {
                int paddingShortDimen = Math.abs(pushImageWidth - notifImageHeight / 4);
                notifImage = getPaddedBitmap(notifImage, paddingShortDimen, 0, paddingShortDimen / 2, 0);
            }
        }
        return notifImage;
    }

    /**
     * Here it is called only for landscape sources, so only the first branch runs. The portrait
     * branch would keep the aspect ratio by fitting the height, while the other two stretch to
     * both targets.
     */
    private Bitmap scaleBitmap(Bitmap srcBm, int newWidth, int newHeight) {
        Bitmap scaledBm = srcBm;
        if (srcBm != null) {
            int srcBmWidth = srcBm.getWidth();
            int srcBmHeight = srcBm.getHeight();

            if (srcBmWidth > srcBmHeight) {  // Landscape
                int scaledWidth = newWidth;
                scaledBm = Bitmap.createScaledBitmap(srcBm, scaledWidth, newHeight, true);
            } else if (srcBmHeight > srcBmWidth) { // Portrait
                float ratio = (float) srcBmHeight / newHeight;
                int scaledWidth = Math.round(srcBmWidth / ratio);
                scaledBm = Bitmap.createScaledBitmap(srcBm, scaledWidth, newHeight, true);
            } else { // Square
                int scaledWidth = newWidth;
                scaledBm = Bitmap.createScaledBitmap(srcBm, scaledWidth, newHeight, true);
            }
        }
        return scaledBm;
    }

    /**
     * Creates a larger transparent bitmap with the source's config and draws the source at the
     * given offset; the extra space lies to the right and below.
     */
    private Bitmap getPaddedBitmap(Bitmap srcBm, int paddingWidth, int paddingHeight, int paddingLeft, int paddingTop) {
        Bitmap paddedBm = null;
        if (srcBm != null) {
            int paddedWidth = srcBm.getWidth() + paddingWidth;
            int paddedHeight = srcBm.getHeight() + paddingHeight;
            paddedBm = Bitmap.createBitmap(paddedWidth, paddedHeight, srcBm.getConfig());
            Canvas canvas = new Canvas(paddedBm);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(srcBm, paddingLeft, paddingTop, null);
        }
        return paddedBm;
    }

    /**
     * The counter is kept by the config manager and incremented before use, so the first unstacked
     * id is the stored value plus one.
     */
    private int getAndIncrementNotificationCount()
    {
        int notifCount = PIOAppConfigManager.INSTANCE.getNotificationCount();
        notifCount++;
        PIOAppConfigManager.INSTANCE.setNotificationCount(notifCount);
        return notifCount;
    }

    /**
     * Falls back in order: payload title, app label resource, non-localized label, then the alert.
     * A 45-character alert gives its first 30 characters plus "..."; an alert of exactly 30 also
     * gets "..." because the test is >=. With none of these present the title stays null.
     */
    private String getNotificationTitle(Intent intent)
    {
        String title = null;
        // Try the payload title first
        if(intent.hasExtra("title"))
            title = intent.getStringExtra("title");
        // Use the app name as the title
        if(TextUtils.isEmpty(title))
        {
            int stringID = mContext.getApplicationInfo().labelRes;
            if(stringID > 0)
                title = mContext.getString(stringID);
            else
            {
                CharSequence t = mContext.getApplicationInfo().nonLocalizedLabel;
                if(!TextUtils.isEmpty(t))
                    title = t.toString();
            }
        }

        // If the title is still empty use the first 30 characters of the message as title
        if(TextUtils.isEmpty(title) && intent.hasExtra("alert"))
        {
            String alert = intent.getStringExtra("alert");
            if(!TextUtils.isEmpty(alert))
                title = (alert.length() >= 30) ? (alert.substring(0,30) + "...") : alert;
        }

        return title;
    }

    /**
     * Lists each extra on its own line as [key = value], for logging only. A null intent or one
     * without extras gives an empty string.
     */
    private String intentToString(Intent intent)
    {
        StringBuilder stringBuilder = new StringBuilder();

        if (intent == null)
            return stringBuilder.toString();

        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            for (String key : bundle.keySet())
            {
                stringBuilder.append("\n").append("[" + key + " = " + bundle.get(key) + "]");
            }
        }

        return stringBuilder.toString();
    }
}

/*
 * Singleton that stores interactive notification categories, passes on incoming Firebase messages
 * tagged as Responsys pushes, and builds and drives a carousel notification. init must run first,
 * because nearly every other method uses the context and persistence manager it sets. On the
 * carousel path, buildCarousel caches the builder and parseCarouselJson downloads up to five
 * images, resizes them, draws position dots and attaches tap broadcasts. Nav taps reach
 * updateCarouselImage, which steps a persisted position through the persisted image count and
 * re-posts the notification; image taps reach handleImageClick. The manager also reports
 * notification permission for registration and holds one delayed rich push for a later broadcast.
 */
package com.evdenor.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to handle building/updating interactive notifications
 */

enum PIONotificationManager implements PIOContextProviderListener {
    /**
     * Single enum constant, so every caller shares the same context, persistence manager and
     * cached builder.
     */
    INSTANCE;

    /**
     * Set once by init; the null check in handleMessage and getRegistrationContext depends on it
     * staying null until then.
     */
    private Context mContext;
    private EvdeNorPersistenceManager mPersistenceManager;
    /**
     * Builder cached by buildCarousel; before Android 6.0 updateCarouselImage rebuilds the
     * notification from it, so buildCarousel must have run before any nav tap is handled.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Initialize Manager
     * @param context
     */

    void init(Context context) {
        // Only the first call takes effect; later calls with another context are ignored, and the
        // persistence manager is created once.
        if (mContext == null) {
            mContext = context;
            mPersistenceManager = new EvdeNorPersistenceManager(mContext);
        }
    }

    /**
    	 * Add Interactive notification category
    	 * @param category
    	 */
    boolean addInteractiveNotificationCategory(PIOInteractiveNotificationCategory category) {
        // Validation order is null category, empty name, then no buttons, then duplicate button
        // ids; the first failure logs and returns false without saving.
        if (category == null) {
            PIOLogger.e("PIONM aINC Notification category is null");
            return false;
        }

        if (TextUtils.isEmpty(category.getCategory())) {
            PIOLogger.e("PIONM aINC Notification category cannot be empty");
            return false;
        }

        List<PIOInteractiveNotificationButton> buttons = category.getInteractiveNotificationButtons();
        if (buttons == null || buttons.isEmpty()) {
            PIOLogger.e("PIONM aINC Atleast one button is required for this notification category");
            return false;
        }

        //each button should have unique id
        for (int i = 0; i < buttons.size(); i++) {
            // Pairwise check over every later button, so three buttons compare (0,1), (0,2) and
            // (1,2); any equal pair rejects the whole category.
            for (int j = i + 1; j < buttons.size(); j++) {
                PIOLogger.d("PIONM",buttons.get(i).getId()+buttons.get(j));
                if (buttons.get(i).getId().equals(buttons.get(j).getId())) {
                    PIOLogger.e("PIONM aINC ButtonIds should be unique");
                    return false;
                }
            }
        }

        // Stored as JSON under the shared prefix plus the category name, so adding the same name
        // again overwrites the earlier category.
        return mPersistenceManager.putString("evdenor_notification_category_" + category.getCategory(),  category.toJsonString());

    }

    /**
     * Retrieve a NotificationCategory for provided categoryName
     *
     * @param categoryName
     * @return
     */
    PIOInteractiveNotificationCategory getInteractiveNotificationCategory(String categoryName) {
        // Reads the same prefix-plus-name key that addInteractiveNotificationCategory writes; a
        // missing or empty entry yields null rather than an empty category.
        String object = mPersistenceManager.getString("evdenor_notification_category_" + categoryName);
        if (TextUtils.isEmpty(object)) {
            return null;
        } else {
            return PIOInteractiveNotificationCategory.getObject(object);
        }
    }

    /**
     * Delete the Interactive notification category
     * @param categoryName
     * @return
     */
    boolean deleteInteractiveNotificationCategory(String categoryName) {
        if (TextUtils.isEmpty(categoryName)) {
            PIOLogger.e("PIONM aINC Notification category cannot be empty");
            return false;
        }

        boolean deleted = false;
        // Lookup first, so an unknown name logs and returns false instead of removing nothing.
        if (getInteractiveNotificationCategory(categoryName) != null) {
            // User has previously set the category for this
            deleted = mPersistenceManager.remove("evdenor_notification_category_" + categoryName);
        } else {
            PIOLogger.e("PIONM dINC No such category found");
        }

        return deleted;
    }

    /**
     * Clear all interactive notification categories
     */
    void deleteAllInteractiveNotificationCategories() {
        // Removes every key with the category prefix, which covers every category saved by
        // addInteractiveNotificationCategory.
        mPersistenceManager.removeAllWithPrefix("evdenor_notification_category_");
    }

    /**
     * Check if the message received is from Responsys server
     *
     * @param message
     * @return
     */
    boolean isResponsysPush(RemoteMessage message) {
        PIOLogger.v("PIONM iRP");

        if (message == null) {
            return false;
        }
        Map<String, String> data = message.getData();

        // A message counts only if its data has the source key with value "orcl" in any letter
        // case; a missing key, empty value or other value returns false.
        if (data != null && data.containsKey("rsys_src")) {
            String source = data.get("rsys_src");
            if (!TextUtils.isEmpty(source) && (source.equalsIgnoreCase("orcl"))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Handles the push message.
     * @param remoteMessage
     */
    @PIOGenerated void handleMessage(RemoteMessage remoteMessage) {
        PIOLogger.v("PIONM hM");

        // Messages that arrive before init are dropped, not queued.
        if (mContext == null) {
            PIOLogger.v("PIONM hM Context is null... call init() first");
            return;
        }

        if (remoteMessage == null) {
            PIOLogger.v("PIONM hM remoteMessage is null");
            return;
        }

        if (!isResponsysPush(remoteMessage)) {
            PIOLogger.v("PIONM hM Ignoring message");
            return;
        }

        // Copies the message into an Intent with the receive action and an origin extra, then
        // hands it to the async task on the application context for processing off this call.
        Intent pushIntent = new Intent(remoteMessage.toIntent());
        //reset the action to receive
        pushIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        pushIntent.putExtra("fr", "fcmis");
        new PIOFCMAsyncTask(mContext.getApplicationContext()).execute(pushIntent);

    }

    /* Android O Carousel design */

    /**
     * Called to create a Carousel notification Big Top view.
     * @param intent
     * @param notificationId
     * @param builder
     */
    @PIOGenerated RemoteViews buildCarousel(Intent intent, int notificationId, NotificationCompat.Builder builder) {
        // Cached before parsing, so the builder is stored even if the carousel later fails to
        // build.
        mNotificationBuilder = builder;//cache for updating later

        // Init RemoteViews
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_carousel_layout);
        // Carousel JSON comes from the push payload extra; parseCarouselJson returns null on bad
        // JSON or when no images load, and that null passes straight back to the caller.
        String carouselJson = intent.getStringExtra("rsys_acar");

        // Parse json and create populate remoteView
        views = parseCarouselJson(carouselJson, views, intent, notificationId);
        if (views == null) {
            return views;
        }

        PIOLogger.v("PIONM bC creating notif with id: " + notificationId);

        //Carousel callbacks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Add onClick callbacks to next and prev buttons
            Intent prevIntent = new Intent(mContext, PIORemoteViewClickReceiver.class);
            prevIntent.putExtra("nav_id", R.id.notification_nav_left);
            prevIntent.putExtra("click_src", "nav");
            prevIntent.putExtra("notificationId", notificationId);
            // Request codes offset by 3001 and 4002 from the notification id keep the prev and
            // next PendingIntents distinct from each other and per notification, so
            // FLAG_UPDATE_CURRENT does not merge them.
            PendingIntent prevPendingIntent = PendingIntent.getBroadcast(mContext, notificationId + 3001, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.notification_nav_left, prevPendingIntent);

            Intent nextIntent = new Intent(mContext, PIORemoteViewClickReceiver.class);
            nextIntent.putExtra("click_src", "nav");
            nextIntent.putExtra("nav_id", R.id.notification_nav_right);
            nextIntent.putExtra("notificationId", notificationId);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(mContext, notificationId + 4002, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.notification_nav_right, nextPendingIntent);

            //needed to show carousel on Android O Devices
            mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return views;
    }

    /**
     * Parse carousel json and create the views
     */
    @PIOGenerated private RemoteViews parseCarouselJson(String carouselJson, RemoteViews views, Intent intent, int notificationID) {
        try {
            JSONObject carouselJsonObj = new JSONObject(carouselJson);
            JSONArray images = carouselJsonObj.optJSONArray("images");
            // Flip timeout in seconds, 3 when absent; the older path multiplies by 1000, so 3
            // gives a 3000 ms interval.
            int to = carouselJsonObj.optInt("to", 3);

            //Before Android O
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Set the length (seconds to milliseconds) of the Timeout for the image flipping (< Android 8.0)
                views.setInt(R.id.carousel, "setFlipInterval", to * 1000);
            }

            // A JSON object without an images array yields null, so no carousel is shown.
            if (images == null) {
                PIOLogger.v("PIONM pCJ No images found in JSON");
                return null;
            }

            int imageCount = images.length();

            // Create a map of bitmap->deepLinks
            LinkedHashMap<Bitmap, String> carouselImages = new LinkedHashMap<>(5);
            // Only the first five entries are read; for an array of 8, indices 0 to 4 are fetched
            // and the rest ignored.
            if (imageCount > 5) {
                //Carousel can have max 5 images. Ignore rest.
                imageCount = 5;
            }
            for (int i = 0; i < imageCount; i++) {
                //Get each image url
                JSONObject obj = images.optJSONObject(i);
                // Entries that are not objects, or that lack either url or dl, are skipped without
                // stopping the loop.
                if (obj == null) {
                    PIOLogger.v("PIONM pCJ obj at " + i + " is null");
                    continue;
                }
                String url = obj.optString("url");
                String dl = obj.optString("dl");
                PIOLogger.v("PIONM pCJ Getting image.. " + url);
                PIOLogger.v("PIONM pCJ Deeplink: " + dl);

                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dl)) {
                    PIOLogger.v("PIONM pCJ url/dl is null");
                    continue;
                }
                try {
                    URL imageUrl = new URL(url);

                    //convert to Mutable bitmap
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Mutable decoding lets addDotsToImage draw onto the bitmap it receives.
                    options.inMutable = true;

                    //Get Bitmap from url
                    InputStream imageStream = imageUrl.openStream();
                    // Blocking network read on the calling thread; an IOException skips only that
                    // image and the loop continues.
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    imageStream.close();

                    if (bitmap == null) {
                        PIOLogger.v("PIONM pCJ Error decoding fetched image");
                        continue;
                    }
                    //Add the image and deeplink to map
                    carouselImages.put(bitmap, dl);
                } catch (IOException ie) {
                    PIOLogger.v("PIONM pCJ Error fetching image: " + ie.getMessage());
                }
            }

            //the images received and added in linkedhashmap should be the count
            imageCount = carouselImages.size();
            // Positions start at 1 to match the dot loop in addDotsToImage; the LinkedHashMap
            // keeps insertion order, so positions follow the JSON order.
            int currentIndex = 1; //index of current image carousel
            Iterator<Map.Entry<Bitmap, String>> it = carouselImages.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Bitmap, String> pair = it.next();
                Bitmap image = pair.getKey();
                String deeplink = pair.getValue();
                RemoteViews itemsView = new RemoteViews(mContext.getPackageName(), R.layout.item_carousel);
                // Add the image and its dots to the carousel view
                image = resize(image);
                image = addDotsToImage(image, currentIndex, imageCount);
                itemsView.setImageViewBitmap(R.id.image, image);

                //Handle image taps, send the click broadcast
                Intent imgTapIntent = new Intent(mContext, PIORemoteViewClickReceiver.class);
                // The push payload is copied into the tap intent first and the tap-specific extras
                // added after, so those extras override same-named payload keys.
                imgTapIntent.replaceExtras(intent);
                imgTapIntent.putExtra("click_src", "image");
                imgTapIntent.putExtra("notificationId", notificationID);
                imgTapIntent.putExtra("dl", deeplink);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                // The request code comes from the current time plus the image's index so each image
                // gets its own PendingIntent rather than updating another image's dl extra.
                PendingIntent imgTapPendingIntent = PendingIntent.getBroadcast(mContext, (int) System.currentTimeMillis() + currentIndex, imgTapIntent, flags);
                itemsView.setOnClickPendingIntent(R.id.image, imgTapPendingIntent);
                views.addView(R.id.carousel, itemsView);
                currentIndex++;
            }

            // The image count is saved for updateCarouselImage's wraparound; when no image loaded,
            // null is returned so the caller does not show an empty carousel.
            if (imageCount > 0) {
                mPersistenceManager.putInt("carousel_image_count", imageCount);
            } else {
                views = null;
            }
        } catch (JSONException je) {
            PIOLogger.v("PIONM pCJ Error building carousel: " + je.getMessage());
            views = null;
        }

        return views;
    }

    /**
     * Updates the displayed image of the Carousel.
     * @param context <code>Context</code> to use
     * @param notificationID ID of the notification that is active
     * @param forward <code>true</code> if the right button of the Carousel is pressed, otherwise
     * <code>false</code>
     * @param backward <code>true</code> if the left button of the Carousel is pressed, otherwise <code>false</code>
     */

    @PIOGenerated void updateCarouselImage(Context context, int notificationID, boolean forward, boolean backward) {
        PIOLogger.v("PIONM uCI");

        //
        // Get the notification: the active one from Android 6.0 on, otherwise rebuild it from the cached builder.
        //
        Notification notification = null;
        // On Android 6.0 and later the posted notification is fetched from the system; earlier
        // versions rebuild it from the builder cached by buildCarousel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification = getActiveNotification(notificationID);
        } else {
            notification = mNotificationBuilder.build();
        }

        if (notification == null) {
            return;
        }

        RemoteViews rv = getCurrentRemoteView(context, notification);

        if (rv == null) {
            return;
        }

        //
        // Update the Carousel according to the received button event.
        //

        //Persist new position and set it in RemoteViews
        final int imageCount = mPersistenceManager.getInt("carousel_image_count") - 1;

        // Position persists between taps; with 3 images, forward from 2 wraps to 0, and backward
        // from 0 wraps to 2.
        int savedPosition = mPersistenceManager.getInt("carousel_position");
        if (forward) {
            ++savedPosition;
            if (savedPosition > imageCount) {
                savedPosition = 0;
            }
        } else if (backward) {
            --savedPosition;
            if (savedPosition < 0) {
                savedPosition = imageCount;
            }
        }

        // Position the new Carousel image to be displayed
        rv.setDisplayedChild(R.id.carousel, savedPosition);
        mPersistenceManager.putInt("carousel_position", savedPosition);
        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        notificationMgr.notify(notificationID, notification);

    }

    /*
     * Carousel Image Tap
     */
    @PIOGenerated void handleImageClick(Context context, Intent intent) {
        // Intents without a dl extra are ignored entirely, and the notification stays posted.
        if (intent.hasExtra("dl")) {
            Intent launchIntent;
            //Cancel the notification
            int notificationId = intent.getIntExtra("notificationId", -1);
            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(mContext);
            notificationMgr.cancel(notificationId);

            // Close the notification/quick settings drawer
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // Open deeplink
            String deeplink = intent.getStringExtra("dl");
            PIOLogger.v("PIONM hIC Launching " + deeplink);
            // A non-empty deeplink opens as a VIEW intent; an empty one falls back to the app's
            // launcher activity and carries the whole push payload as extras.
            if (!TextUtils.isEmpty(deeplink)) {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(deeplink));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                launchIntent = new Intent(mContext, EvdeNorActivityLauncher.class);
                launchIntent.putExtra("evdeNorLaunchSource", "pushNotification");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                //If deeplink is not available add payload as extras
                launchIntent.putExtras(intent);
            }

            // Nothing may handle the deeplink, so the failure is logged instead of crashing.
            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException ae) {
                PIOLogger.v("PIONM hIC " + ae.getMessage());
            }
        }
    }

    @PIOGenerated private RemoteViews getCurrentRemoteView(Context context, Notification notification) {
        // The expanded view already on the notification is used first; from Android 7.0 on it can
        // be regenerated from a builder recovered from the notification, otherwise null stops the
        // update.
        if (notification.bigContentView != null) {
            return notification.bigContentView;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
                return builder.createBigContentView();
            }

            return null;
        }
    }

    @PIOGenerated private Bitmap addDotsToImage(Bitmap image, int current, int total) {
        final Canvas canvas = new Canvas(image);
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        // Dots are spaced 40 px apart and centred horizontally; for width 384 and 3 images, startX
        // is 192 - 40 = 152, giving dots at 152, 192 and 232.
        float startX = ((width / 2.0f) - (((total - 1) * 40.0f) / 2.0f));
        // The 10 px radius dots sit 19 px above the bottom edge; the current position gets the
        // light paint and all others the dark paint.
        final float y = height - 19;
        final Paint currentImagePaint = new Paint();
        currentImagePaint.setColor(Color.argb(178, 238, 238, 238));
        currentImagePaint.setAntiAlias(true);
        final Paint paint = new Paint();
        paint.setColor(Color.argb(178, 68, 68, 68));
        paint.setAntiAlias(true);
        canvas.save();
        for (int x = 1; x <= total; x++) {
            canvas.drawCircle(startX, y, 10.0f, x == current ? currentImagePaint : paint);
            startX += 40.0f;
        }

        canvas.restore();
        return image;
    }

    /**
     * Fits the image inside a box 384 px wide and 192 dp high (192 scaled by densityDpi/160),
     * keeping the aspect ratio.
     */
    @PIOGenerated private Bitmap resize(Bitmap bitmap) {
        int maxWidth = 384;
        int maxHeight = 192;
        int density = mContext.getResources().getDisplayMetrics().densityDpi;
        maxHeight = (maxHeight * density) / DisplayMetrics.DENSITY_DEFAULT;
        float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        // At density 320 the box is 384x384; an 800x400 image (ratio 2.0) becomes 384x192, and a
        // 400x800 image (ratio 0.5) becomes 192x384.
        if (((float) maxWidth / (float) maxHeight) > aspectRatio) {
            maxWidth = (int) ((float) maxHeight * aspectRatio);
        } else {
            maxHeight = (int) ((float) maxWidth / aspectRatio);
        }
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    @PIOGenerated public Notification getActiveNotification(int notificationID) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = nm.getActiveNotifications();
        // Returns the first active notification with a matching id, whatever its tag; null when
        // none match.
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == notificationID) {
                return notification.getNotification();
            }
        }
        return null;
    }

    /**
     * Build the context map required for registration.
     * @param type
     * @return
     */
    @Override @PIOGenerated public Map<String, String> provideContext(PIOContextType type) {
        // Only REGISTER requests get a map; every other context type returns null.
        if (type == PIOContextType.REGISTER) {
            return getRegistrationContext();
        }

        return null;
    }

    @PIOGenerated private Map<String, String> getRegistrationContext() {
        if (mContext == null) {
            PIOLogger.v("PIONM gRC context is null, call init first.");
            return null;
        }

        Map<String, String> registrationContext = new HashMap<>();
        registrationContext.put("perm", getPermStatus());
        return registrationContext;
    }

    @PIOGenerated private String getPermStatus() {
        JSONArray array = new JSONArray();
        // Yields the JSON array ["alerts"] when notifications are enabled and [] otherwise.
        if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            //push permission is set, send notification
            array.put("alerts");
        }
        return array.toString();
    }

    void setDelayRichPushDisplay(boolean value) {
        // Stored flag only; it is read back by isRichPushDelaySet, and a single delayed message is
        // held by saveRichPush.
        mPersistenceManager.putBoolean("IS_RICHPUSHDELAY", value);
    }

    boolean isRichPushDelaySet() {
        return mPersistenceManager.getBoolean("IS_RICHPUSHDELAY");
    }

    void saveRichPush(String url, String ei) {
        // One slot only: a second call overwrites both the URL and the engagement id.
        mPersistenceManager.putString("delayedRichPush", url);
        mPersistenceManager.putString("delayedRichPush_ei", ei);
    }

    /**
     * Show Rich Push Message if available
     */
    void showRichPushMessage() {
        PIOLogger.v("PIONM sRPM");
        // Both keys are read and removed before the emptiness check, so the stored message is used
        // up even when nothing is sent.
        String msg = mPersistenceManager.getString("delayedRichPush");
        mPersistenceManager.remove("delayedRichPush");

        String ei = mPersistenceManager.getString("delayedRichPush_ei");
        mPersistenceManager.remove("delayedRichPush_ei");
        if (TextUtils.isEmpty(msg)) {
            PIOLogger.v("PIONM sRPM Rich Push Unavailable");
            return;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse(msg));
        intent.putExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY, ei);
        String packageName = mContext.getPackageName();
        intent.setPackage(packageName);
        String permission = packageName + ".permission.EVDENOR_MESSAGE";
        // Ordered broadcast limited to this package, and receivers must hold the package-named
        // message permission.
        mContext.sendOrderedBroadcast(intent, permission);
    }

    Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        // SRC_IN keeps the source alpha and replaces every visible pixel's color, so the shape is
        // kept but painted in one color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // Draws into a new ARGB_8888 bitmap of the same size; the input bitmap is not modified.
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }
}

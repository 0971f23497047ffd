/*
 * Gathers static wrappers that pass their arguments to a single Android or Material constructor,
 * method or BitmapFactory.Options field and return what that produces. The class is final and
 * keeps no state, so its methods can be called in any order.
 */
package io.dcloud.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class ApiCompat {
    /**
     * Reads the EXIF tags from a descriptor the caller has already opened; read failures reach the
     * caller as the IOException.
     */
    public static ExifInterface createExifInterface(FileDescriptor fileDescriptor) throws IOException {
        return new ExifInterface(fileDescriptor);
    }

    /**
     * Works like the descriptor form but reads from a stream, and the IOException also goes
     * straight to the caller.
     */
    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    /**
     * This only builds the channel object, which has no effect until a caller registers it with
     * NotificationManager.
     */
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static NotificationChannelGroup createNotificationChannelGroup(String channelGroupId, CharSequence channelGroupName) {
        return new NotificationChannelGroup(channelGroupId, channelGroupName);
    }

    /**
     * The builder keeps the channel id, so that channel has to be registered before the
     * notification is posted.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Returns the first matching sticky broadcast, or null when there is none.
     */
    public static Intent registerReceiver(AppCompatActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * A null permission means senders need no permission, and a null scheduler runs onReceive on
     * the main thread.
     */
    public static Intent registerReceiver(AppCompatActivity activity, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return activity.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBar, boolean enabled) {
        appBar.setKeyboardNavigationCluster(enabled);
    }

    /**
     * Asks the decoder to produce its pixels in the given color space.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * outColorSpace and outConfig are written by the decoder, so a later decode with these options
     * replaces any value set here.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void noop() {}
    public static void noop1() {}
    public static void noop2() {}
    public static void noop3() {}
    public static void noop4() {}
}

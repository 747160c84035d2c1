package com.ua.obvalin.rnet.api2;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.activities.ott.TvPlayerActivity;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.tv_client.proto.Time;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeApi {

    // Position of pos between min and max, in percent
    public static int percentOf(long pos, long min, long max) {
        double dPercentage = (double) (pos - min) * 100.0 / (double) (max - min);
        return (int)dPercentage;
    }

    private static TimeService getTimeService() {
        return AppUtils.getRetrofit().create(TimeService.class);
    }

    private static Time.TimeRequest buildTimeRequest(String auth) {
        return Time.TimeRequest
                .newBuilder()
                .setAuth(auth)
                .build();
    }

    private interface TimeService {
        @POST("TvServerService/GetTime")
        Call<Time.TimeResponse> getTime(@Body Time.TimeRequest timeRequest);
    }

    /**
     * seconds counts seconds since the epoch and is shown in the device's default time zone.
     */
    public static String formatWeekdayDateTime(long seconds) {
        Calendar calendar = new GregorianCalendar();
        // Multiplying by 1000 overflows only for values far beyond real dates.
        calendar.setTimeInMillis(seconds * 1000);
        // A new formatter per call keeps this free of SimpleDateFormat's thread-safety issues.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd.MM.yy - HH:mm", AppUtils.locale);
        Date date = calendar.getTime();
        String result = sdf.format(date);
        char capitalizedChar = result.toUpperCase().charAt(0);
        result = capitalizedChar + result.substring(1);
        return result;
    }

    public static String formatWeekdayDate(long seconds) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd.MM", AppUtils.locale);
        Date date = calendar.getTime();
        String result = sdf.format(date);
        char capitalizedChar = result.toUpperCase().charAt(0);
        result = capitalizedChar + result.substring(1);
        return result;
    }

    public static String formatShortDateTime(long seconds) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy в HH:mm", AppUtils.locale);
        Date date = calendar.getTime();
        String result = sdf.format(date);
        char capitalizedChar = result.toUpperCase().charAt(0);
        result = capitalizedChar + result.substring(1);
        return result;
    }

    /**
     * 24-hour time only; digits need no capitalization, unlike the other formatters.
     */
    public static String formatTimeOfDay(long seconds) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", AppUtils.locale);
        Date date = calendar.getTime();
        return sdf.format(date);
    }

    /**
     * A response without a time leaves the previous server time unchanged.
     */
    public static void applyServerTime(Time.TimeResponse timeResponse) {
        if (timeResponse.hasTime()) {
            TvPlayerActivity.serverTime = timeResponse.getTime();
        }
    }

    public static void requestServerTime(String auth, ResponseListener responseListener) {
        Time.TimeRequest timeRequest = buildTimeRequest(auth);
        // This only sends the request; the result goes to responseListener and is not applied
        // here.
        AppUtils.sendRequestAsync(getTimeService().getTime(timeRequest), responseListener, 4, 0);
    }
}
